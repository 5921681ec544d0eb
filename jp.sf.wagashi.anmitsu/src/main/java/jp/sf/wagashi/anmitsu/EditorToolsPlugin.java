/*
 * Activator of the editor tools bundle; the constructor stores the instance the platform creates,
 * so getDefault answers null until the bundle is activated.
 */
package jp.sf.wagashi.anmitsu;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in activator: holds the preference store of the Line Painter settings.
 */
public class EditorToolsPlugin extends AbstractUIPlugin {

    private static EditorToolsPlugin fgPlugin;

    public EditorToolsPlugin() {
        fgPlugin = this;
    }

    /**
     * Returns the shared instance.
     */
    public static EditorToolsPlugin getDefault() {
        return fgPlugin;
    }
}
