/*
 * Checks that the core tells a listener of text editors opening and closing. Through those
 * notifications the line painter draws tab, full-width space and end marks in the colours held in
 * the editor tools store, and it follows changes to that store in editors already open. Each test
 * opens a workspace file through Ide and reads pixels off the screen. tearDown closes all editors
 * and sets the four keys the tests change back to their defaults, so each test starts from the
 * same state.
 */
package jp.sf.wagashi.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.sf.wagashi.IEditorListener;
import jp.sf.wagashi.WagashiPlugin;
import jp.sf.wagashi.anmitsu.EditorToolsConstants;
import jp.sf.wagashi.anmitsu.EditorToolsPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * Text editors get their whitespace marks through the core's editor notification.
 */
public class EditorMarksTest {

    /**
     * The plug-in's own store: values set here reach the painters of open editors without
     * reopening them.
     */
    private final IPreferenceStore fStore = EditorToolsPlugin.getDefault().getPreferenceStore();

    @After
    public void tearDown() {
        // The false argument closes the editors without asking to save them.
        Ide.page().closeAllEditors(false);
        for (String key : new String[] {EditorToolsConstants.ENABLE_LINE_PAINTER, EditorToolsConstants.TAB_COLOR,
            EditorToolsConstants.FULL_SPACE_COLOR, EditorToolsConstants.EOF_COLOR}) {
            fStore.setToDefault(key);
        }
        // Lets the close and the preference change events finish before the next test begins.
        Ide.settle();
    }

    @Test
    public void coreTellsListenerOfOpenAndClose() throws Exception {
        final List<ITextEditor> opened = new ArrayList<ITextEditor>();
        final List<ITextEditor> closed = new ArrayList<ITextEditor>();
        IEditorListener listener = new IEditorListener() {
            public void editorOpen(ITextEditor editor) {
                opened.add(editor);
            }

            public void editorClose(ITextEditor editor) {
                closed.add(editor);
            }
        };
        WagashiPlugin.getDefault().addEditorListener(listener);
        try {
            // tearDown leaves no editor open, so the replay in addEditorListener adds nothing and
            // opened can hold only this editor. Ide.open settles the display, so the notification
            // has arrived when the assertion runs.
            ITextEditor editor = Ide.open("told.txt", "text\n");
            assertEquals(List.of(editor), opened);
            Ide.page().closeEditor(editor, false);
            Ide.settle();
            assertEquals(List.of(editor), closed);
        } finally {
            // Removing the listener in finally keeps it from collecting the editors of later tests
            // even after a failed assertion.
            WagashiPlugin.getDefault().removeEditorListener(listener);
        }
    }

    @Test
    public void openedEditorDrawsMarksInStoredColours() throws Exception {
        PreferenceConverter.setValue(fStore, EditorToolsConstants.TAB_COLOR, Ide.RED);
        PreferenceConverter.setValue(fStore, EditorToolsConstants.FULL_SPACE_COLOR, Ide.RED);
        // In this text the tab is at offset 0, "x" at 1, the line feed at 2 and the ideographic
        // space at 3. The end offset is the character count, just after "last".
        ITextEditor editor = Ide.open("marks.txt", "\tx\n\u3000y\nlast");
        StyledText widget = Ide.widget(editor);
        assertTrue(Ide.shows(widget, 0, Ide.RED));
        assertTrue(Ide.shows(widget, 3, Ide.RED));
        // EOF_COLOR is left at its default here, and the end mark is expected in GREY.
        assertTrue(Ide.shows(widget, widget.getCharCount(), Ide.GREY));
        // Turning the flag off in the store must clear the marks from the editor that is already
        // open.
        fStore.setValue(EditorToolsConstants.ENABLE_LINE_PAINTER, false);
        assertFalse(Ide.shows(widget, 0, Ide.RED));
        assertFalse(Ide.shows(widget, widget.getCharCount(), Ide.GREY));
    }

    @Test
    public void editorOpenedWhilePainterIsOffShowsMarksWhenSwitchedOn() throws Exception {
        fStore.setValue(EditorToolsConstants.ENABLE_LINE_PAINTER, false);
        PreferenceConverter.setValue(fStore, EditorToolsConstants.TAB_COLOR, Ide.RED);
        // editorOpen attaches the painter whatever the flag says, so only the store change is
        // needed for marks to appear later.
        StyledText widget = Ide.widget(Ide.open("off.txt", "\tx"));
        assertFalse(Ide.shows(widget, 0, Ide.RED));
        fStore.setValue(EditorToolsConstants.ENABLE_LINE_PAINTER, true);
        assertTrue(Ide.shows(widget, 0, Ide.RED));
    }

    @Test
    public void closingEditorTakesPainterOffWithoutError() throws Exception {
        ITextEditor editor = Ide.open("closed.txt", "\tx\n");
        try (Ide.Errors errors = new Ide.Errors()) {
            Ide.page().closeEditor(editor, false);
            Ide.settle();
            // a painter still listening would now redraw a disposed widget
            PreferenceConverter.setValue(fStore, EditorToolsConstants.EOF_COLOR, Ide.RED);
            fStore.setValue(EditorToolsConstants.ENABLE_LINE_PAINTER, false);
            // Only ERROR statuses logged between creating errors and closing it are collected, so
            // an empty list means closing the editor and the later store changes logged no error.
            assertEquals(List.of(), errors.fErrors);
        }
    }
}
