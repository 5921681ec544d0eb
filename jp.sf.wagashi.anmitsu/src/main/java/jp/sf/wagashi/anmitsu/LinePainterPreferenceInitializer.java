/*
 * Registers the plugin's built-in default values in its preference store; the preference page
 * reads them back through its overlay store when the user restores defaults.
 */
package jp.sf.wagashi.anmitsu;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

/**
 * Default preferences.
 */
public class LinePainterPreferenceInitializer extends
    AbstractPreferenceInitializer {

    /**
     * Defaults only apply where no value has been set: every mark is shown except half-width
     * spaces, selection cutting is on, and all five marks share the gray RGB(160, 160, 160), which
     * PreferenceConverter writes as a string.
     */
    public void initializeDefaultPreferences() {
        IPreferenceStore store = EditorToolsPlugin.getDefault()
            .getPreferenceStore();
        // On by default, so the dependent controls on the preference page start enabled.
        store.setDefault(EditorToolsConstants.ENABLE_LINE_PAINTER, true);
        store.setDefault(EditorToolsConstants.TAB, true);
        store.setDefault(EditorToolsConstants.HALF_SPACE, false);
        store.setDefault(EditorToolsConstants.FULL_SPACE, true);
        store.setDefault(EditorToolsConstants.LINE_FEED, true);
        store.setDefault(EditorToolsConstants.EOF, true);
        store.setDefault(EditorToolsConstants.CUT_SELECTION_TEXT, true);
        PreferenceConverter.setDefault(store,
            EditorToolsConstants.TAB_COLOR, new RGB(160, 160, 160));
        PreferenceConverter.setDefault(store,
            EditorToolsConstants.HALF_SPACE_COLOR, new RGB(160, 160, 160));
        PreferenceConverter.setDefault(store,
            EditorToolsConstants.FULL_SPACE_COLOR, new RGB(160, 160, 160));
        PreferenceConverter.setDefault(store,
            EditorToolsConstants.LINE_FEED_COLOR, new RGB(160, 160, 160));
        PreferenceConverter.setDefault(store,
            EditorToolsConstants.EOF_COLOR, new RGB(160, 160, 160));
    }

}
