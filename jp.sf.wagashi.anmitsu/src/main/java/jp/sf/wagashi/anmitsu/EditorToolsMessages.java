/*
 * Supplies localized strings through Eclipse NLS: the static block makes NLS fill each public
 * static String field from the properties bundle named after this class, matching field names to
 * keys. A separately loaded ResourceBundle of the same name is exposed for keys built at run time.
 */
package jp.sf.wagashi.anmitsu;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * This class is used for internationalization
 */
final class EditorToolsMessages extends NLS {

    /**
     * Same base name as BUNDLE_NAME, so both lookups read one set of properties files.
     */
    private static final String BUNDLE_FOR_CONSTRUCTED_KEYS = "jp.sf.wagashi.anmitsu.EditorToolsMessages"; //$NON-NLS-1$

    /**
     * Loaded eagerly during class initialization; if the bundle is missing, getBundle throws
     * MissingResourceException and the class fails to initialize.
     */
    private static ResourceBundle fgBundleForConstructedKeys = ResourceBundle
        .getBundle(BUNDLE_FOR_CONSTRUCTED_KEYS);

    private static final String BUNDLE_NAME = EditorToolsMessages.class.getName();

    public static String LinePainterPreferencePage_enableLinePainter;

    public static String LinePainterPreferencePage_group_options;

    public static String LinePainterPreferencePage_group_colors;

    public static String LinePainterPreferencePage_showTab;

    public static String LinePainterPreferencePage_showHalfSpace;

    public static String LinePainterPreferencePage_showFullSpace;

    public static String LinePainterPreferencePage_showLineFeed;

    public static String LinePainterPreferencePage_showEOF;

    public static String LinePainterPreferencePage_cutAtLineFeed;

    public static String LinePainterPreferencePage_tabColor;

    public static String LinePainterPreferencePage_halfSpaceColor;

    public static String LinePainterPreferencePage_fullSpaceColor;

    public static String LinePainterPreferencePage_lineFeedColor;

    public static String LinePainterPreferencePage_EOFColor;

    static {
        // initialize resource bundles
        NLS.initializeMessages(BUNDLE_NAME, EditorToolsMessages.class);
    }

    /**
     * Private because the class only holds static fields.
     */
    private EditorToolsMessages() {
    }

    public static ResourceBundle getBundleForConstructedKeys() {
        return fgBundleForConstructedKeys;
    }

}
