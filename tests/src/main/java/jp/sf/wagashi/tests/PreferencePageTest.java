/*
 * Opens the Line Painter preference page the way the workbench does, through its id in the
 * preference manager. It works the page's widgets with synthesized events and checks both the
 * store and the marks painted in an editor that stays open through the changes. Buttons are found
 * by data or label through Ide.button. A colour pick skips the colour dialog: it sets the
 * selector's value and fires only the page's own selection listener. tearDown closes the dialog if
 * it is still up, closes the editors and resets the two keys the tests change.
 */
package jp.sf.wagashi.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import jp.sf.wagashi.anmitsu.EditorToolsConstants;
import jp.sf.wagashi.anmitsu.EditorToolsPlugin;
import jp.sf.wagashi.anmitsu.LinePainterPreferencePage;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * The Line Painter page, opened as the workbench opens it, stores its settings and open editors
 * follow them.
 */
public class PreferencePageTest {

    private static final String PAGE_ID = "jp.sf.wagashi.anmitsu.LinePainterPreferencePage";

    private final IPreferenceStore fStore = EditorToolsPlugin.getDefault().getPreferenceStore();

    private PreferenceDialog fDialog;

    @After
    public void tearDown() {
        // The shell is null once the dialog has closed, for example after OK, so close is called
        // only on a dialog that is still showing.
        if (fDialog.getShell() != null) {
            fDialog.close();
        }
        Ide.page().closeAllEditors(false);
        fStore.setToDefault(EditorToolsConstants.HALF_SPACE);
        fStore.setToDefault(EditorToolsConstants.TAB_COLOR);
    }

    /** Opens the page from the workbench's preference manager, by its id. */
    private LinePainterPreferencePage openPage() {
        fDialog = PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, null, null);
        // Without blocking, open returns at once and the test goes on in the UI thread while the
        // dialog is up.
        fDialog.setBlockOnOpen(false);
        fDialog.open();
        Ide.settle();
        return (LinePainterPreferencePage) fDialog.getSelectedPage();
    }

    private void press(Button button) {
        if ((button.getStyle() & SWT.CHECK) != 0) {
            // notifyListeners does not toggle a check box by itself, so the selection is flipped
            // first, as a click would do, and the listeners then see the new state.
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
        Ide.settle();
    }

    private void pressOk() {
        press(Ide.button(fDialog.getShell(), IDialogConstants.OK_ID));
    }

    /** Picks a colour as the colour dialog would hand it back, then tells the page. */
    private void pickColour(LinePainterPreferencePage page, String key) throws Exception {
        Field field = LinePainterPreferencePage.class.getDeclaredField("fSelectorList");
        field.setAccessible(true);
        // The page keeps its colour selectors in the private field fSelectorList, and each
        // selector's button carries its preference key as data.
        for (ColorSelector selector : (List<ColorSelector>) field.get(page)) {
            if (key.equals(selector.getButton().getData())) {
                selector.setColorValue(Ide.RED);
                for (Listener l : selector.getButton().getListeners(SWT.Selection)) {
                    // A listener added through addSelectionListener is wrapped in a TypedListener;
                    // it is unwrapped only to read its class, and the wrapper itself is fired.
                    Object inner = l instanceof TypedListener ? ((TypedListener) l).getEventListener() : l;
                    // Only listeners whose class name starts with the page's class name, such as
                    // its inner classes, are fired; the selector's own listener would open the
                    // colour dialog.
                    if (inner.getClass().getName().startsWith(LinePainterPreferencePage.class.getName())) {
                        Event event = new Event();
                        event.type = SWT.Selection;
                        event.widget = selector.getButton();
                        l.handleEvent(event);
                    }
                }
            }
        }
    }

    @Test
    public void okStoresChangesAndOpenEditorFollows() throws Exception {
        ITextEditor editor = Ide.open("page.txt", "x\n \ty");
        StyledText widget = Ide.widget(editor);
        // In "x\n \ty" offset 2 is the half-width space and 3 is the tab. HALF_SPACE is off by
        // default, so the space has no grey mark yet.
        assertFalse(Ide.shows(widget, 2, Ide.GREY));
        LinePainterPreferencePage page = openPage();
        press(Ide.button(page.getControl(), EditorToolsConstants.HALF_SPACE));
        pickColour(page, EditorToolsConstants.TAB_COLOR);
        pressOk();
        assertTrue(fStore.getBoolean(EditorToolsConstants.HALF_SPACE));
        assertEquals(Ide.RED, PreferenceConverter.getColor(fStore, EditorToolsConstants.TAB_COLOR));
        // After OK the open editor follows the store: the space at 2 now has a grey mark and the
        // tab at 3 is red.
        assertTrue(Ide.shows(widget, 2, Ide.GREY));
        assertTrue(Ide.shows(widget, 3, Ide.RED));
    }

    @Test
    public void restoreDefaultsThenOkBringsDefaultsBack() throws Exception {
        fStore.setValue(EditorToolsConstants.HALF_SPACE, true);
        PreferenceConverter.setValue(fStore, EditorToolsConstants.TAB_COLOR, Ide.RED);
        StyledText widget = Ide.widget(Ide.open("defaults.txt", "x\n \ty"));
        assertTrue(Ide.shows(widget, 3, Ide.RED));
        LinePainterPreferencePage page = openPage();
        // Turning the painter off with its check box disables the options that depend on it,
        // HALF_SPACE among them.
        press(Ide.button(page.getControl(), EditorToolsConstants.ENABLE_LINE_PAINTER));
        Button halfSpace = Ide.button(page.getControl(), EditorToolsConstants.HALF_SPACE);
        assertFalse(halfSpace.isEnabled());
        // The Restore Defaults button is found by the label that JFace's resources give for the
        // key "defaults".
        press(Ide.button(fDialog.getShell(), JFaceResources.getString("defaults")));
        assertFalse(halfSpace.getSelection());
        // Restoring defaults turns the painter flag back on, so HALF_SPACE is enabled again and
        // unchecked, its default.
        assertTrue(halfSpace.isEnabled());
        pressOk();
        // After OK both keys hold their default values, so HALF_SPACE is off and the tab is back
        // to the grey default.
        assertTrue(fStore.isDefault(EditorToolsConstants.HALF_SPACE));
        assertTrue(fStore.isDefault(EditorToolsConstants.TAB_COLOR));
        assertFalse(Ide.shows(widget, 2, Ide.GREY));
        assertTrue(Ide.shows(widget, 3, Ide.GREY));
        assertFalse(Ide.shows(widget, 3, Ide.RED));
    }
}
