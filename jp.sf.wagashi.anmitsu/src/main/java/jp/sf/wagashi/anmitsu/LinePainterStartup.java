/*
 * Attaches a LinePainter to the viewer of each text editor, from workbench start until the editor
 * closes. At early startup it registers with the core plug-in, which then calls editorOpen for
 * editors already open and for each new one, and editorClose when one closes. Each painter is kept
 * in a map under its editor so that the close can find it and detach it from the same viewer.
 */
package jp.sf.wagashi.anmitsu;

import java.util.HashMap;

import jp.sf.wagashi.IEditorListener;
import jp.sf.wagashi.WagashiPlugin;

import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Puts a LinePainter on the viewer of every text editor, from the start of the workbench.
 */
public class LinePainterStartup implements IStartup, IEditorListener {

    /**
     * Holds only editors whose viewer accepted a painter, so editorClose gets null for any other
     * editor and does nothing.
     */
    private HashMap<ITextEditor, LinePainter> fPainters = new HashMap<ITextEditor, LinePainter>();

    /**
     * Registers with the core, which then tells of the text editors already open too.
     */
    public void earlyStartup() {
        WagashiPlugin.getDefault().addEditorListener(this);
    }

    /**
     * Adds a LinePainter to the editor's viewer, and to its widget as a DisposeListener.
     */
    public void editorOpen(ITextEditor editor) {
        Object target = editor.getAdapter(ITextOperationTarget.class);
        // An operation target without ITextViewerExtension2 cannot take a painter, so that editor
        // is left out of the map.
        if (!(target instanceof ITextViewerExtension2)) {
            return;
        }
        ITextViewer viewer = (ITextViewer) target;
        LinePainter painter = new LinePainter(viewer);
        ((ITextViewerExtension2) viewer).addPainter(painter);
        viewer.getTextWidget().addDisposeListener(painter);
        fPainters.put(editor, painter);
    }

    /**
     * Takes the painter off the viewer while its widget still lives, so that the viewer does not
     * dispose it before the widget's dispose listener releases its property listeners.
     */
    public void editorClose(ITextEditor editor) {
        LinePainter painter = fPainters.remove(editor);
        if (painter != null) {
            ((ITextViewerExtension2) editor.getAdapter(ITextOperationTarget.class)).removePainter(painter);
        }
    }
}
