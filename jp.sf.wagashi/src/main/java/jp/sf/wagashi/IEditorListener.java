/*
 * Callback pair that hands implementers the affected ITextEditor on open and close.
 */
package jp.sf.wagashi;

import org.eclipse.ui.texteditor.ITextEditor;

/**
 * 開いたエディター、クローズしたエディターを通知するリスナーインターフェース
 */
public interface IEditorListener {
	void editorOpen(ITextEditor editor);
    void editorClose(ITextEditor editor);
}
