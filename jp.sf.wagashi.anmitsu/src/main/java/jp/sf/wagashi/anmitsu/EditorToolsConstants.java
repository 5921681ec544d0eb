/*
 * Preference-store keys shared by the default initializer and the preference page: one master flag
 * for the line painter, six booleans choosing which marks are shown plus a selection-cutting
 * option, and five color keys whose values are stored as RGB strings.
 */
package jp.sf.wagashi.anmitsu;

/**
 * Uses the name of property for the shared dialog setting.
 */
public class EditorToolsConstants {

    /**
     * Master switch; the preference page lets the other settings be edited only while this is
     * checked.
     */
    public final static String ENABLE_LINE_PAINTER = "wagashi.anmitsu.enableLinePainter";

    public final static String TAB = "wagashi.anmitsu_tab";

    public final static String HALF_SPACE = "wagashi.anmitsu_halfSpace";
    
    public final static String FULL_SPACE = "wagashi.anmitsu_fullSpace";

    public final static String LINE_FEED = "wagashi.anmitsu_lineFeed";

    public final static String EOF = "wagashi.anmitsu_eof";

    public final static String CUT_SELECTION_TEXT = "wagashi.anmitsu_cutSelectionText";

    public final static String TAB_COLOR = "wagashi.anmitsu_tabColor";

    public final static String HALF_SPACE_COLOR = "wagashi.anmitsu_halfSpaceColor";

    public final static String FULL_SPACE_COLOR = "wagashi.anmitsu_fullSpaceColor";

    public final static String LINE_FEED_COLOR = "wagashi.anmitsu_lineFeedColor";

    public final static String EOF_COLOR = "wagashi.anmitsu_eofColor";

}
