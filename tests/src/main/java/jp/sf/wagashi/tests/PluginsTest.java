/*
 * Checks inside the running IDE that the core, editor tools and translate bundles are active. It
 * also checks that the two plug-ins' stores answer the defaults their initializers set, that a
 * stored value wins over a default until setToDefault removes it, and that the message classes of
 * both plug-ins have a loaded text in every field. The message classes are loaded by name through
 * their own bundles and read by reflection.
 */
package jp.sf.wagashi.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.sf.wagashi.anmitsu.EditorToolsConstants;
import jp.sf.wagashi.anmitsu.EditorToolsPlugin;
import jp.sf.wagashi.sakuramochi.TranslateConstants;
import jp.sf.wagashi.sakuramochi.TranslatePlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The plug-ins start in the IDE, their stores answer what the initializers set, their labels load.
 */
public class PluginsTest {

    @Test
    public void pluginsStartWithTheInitializersDefaults() {
        IPreferenceStore anmitsu = EditorToolsPlugin.getDefault().getPreferenceStore();
        assertTrue(anmitsu.getBoolean(EditorToolsConstants.ENABLE_LINE_PAINTER));
        assertFalse(anmitsu.getBoolean(EditorToolsConstants.HALF_SPACE));
        assertEquals(Ide.GREY, PreferenceConverter.getColor(anmitsu, EditorToolsConstants.TAB_COLOR));
        IPreferenceStore sakuramochi = TranslatePlugin.getDefault().getPreferenceStore();
        assertEquals("en|ja", sakuramochi.getString(TranslateConstants.TRANSLATE_PAIR));
        for (String name : new String[] {"jp.sf.wagashi", "jp.sf.wagashi.anmitsu", "jp.sf.wagashi.sakuramochi"}) {
            // The bundle name is the assertion message, so a failure shows which bundle is not
            // ACTIVE.
            assertEquals(name, Bundle.ACTIVE, Platform.getBundle(name).getState());
        }
    }

    @Test
    public void storedTranslatePairWinsOverTheDefault() {
        IPreferenceStore store = TranslatePlugin.getDefault().getPreferenceStore();
        store.setValue(TranslateConstants.TRANSLATE_PAIR, "ja|en");
        assertEquals("ja|en", store.getString(TranslateConstants.TRANSLATE_PAIR));
        // setToDefault removes the stored value, so the default "en|ja" shows again and the store
        // is left as the test found it.
        store.setToDefault(TranslateConstants.TRANSLATE_PAIR);
        assertEquals("en|ja", store.getString(TranslateConstants.TRANSLATE_PAIR));
    }

    @Test
    public void everyLabelLoads() throws Exception {
        String[][] messages = {{"jp.sf.wagashi.anmitsu", "jp.sf.wagashi.anmitsu.EditorToolsMessages"},
            {"jp.sf.wagashi.sakuramochi", "jp.sf.wagashi.sakuramochi.TranslateMessages"}};
        for (String[] m : messages) {
            Class<?> c = Platform.getBundle(m[0]).loadClass(m[1]);
            Method bundle = c.getMethod("getBundleForConstructedKeys");
            bundle.setAccessible(true);
            // invoke gets null as its target, so the method looked up by name must be public and
            // static.
            assertNotNull(bundle.invoke(null));
            // getFields returns only public fields; get(null) reads them as static fields.
            for (Field f : c.getFields()) {
                f.setAccessible(true);
                String label = (String) f.get(null);
                // A field without a message holds text that begins "NLS missing message", which is
                // what this check looks for; the label is also the failure message.
                assertFalse(label, label.startsWith("NLS missing message"));
            }
        }
    }
}
