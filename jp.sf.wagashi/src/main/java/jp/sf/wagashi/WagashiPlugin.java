/*
 * Reports text editors opening and closing, in every workbench window, to the IEditorListener
 * instances registered with it. The plug-in listens for windows and, in each window, for parts;
 * partOpened and partClosed pass on only parts that are ITextEditor. A listener registered late
 * still learns of the editors already open, because addEditorListener replays them. The window
 * hookup is queued on the display, so it runs after start has returned.
 */
package jp.sf.wagashi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.BundleContext;

/**
 * コアプラグイン. 登録された<code>IEditorListener</code>に、すべてのワークベンチウィンドウで
 * 開いたテキストエディター、クローズしたテキストエディターをUIスレッドで通知する.
 */
public class WagashiPlugin extends AbstractUIPlugin implements IWindowListener, IPartListener2 {
	/** 共有インスタンス. */
	private static WagashiPlugin fgPlugin;
	/** 登録されたリスナー. */
	private final List<IEditorListener> fListeners = new CopyOnWriteArrayList<IEditorListener>();

	/**
	 * コンストラクタ.
	 */
	public WagashiPlugin() {
		fgPlugin = this;
	}

	/**
	 * 共有インスタンスを返す.
	 * @return 共有インスタンス
	 */
	public static WagashiPlugin getDefault() {
		return fgPlugin;
	}

	/**
	 * 開いているウィンドウと、これから開くウィンドウのパートを監視する.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// asyncExec defers the hookup to the display loop, so start does not touch windows itself.
		// Windows that exist when the lambda runs are hooked by the loop, and later ones are
		// hooked by windowOpened through the window listener added just before.
		workbench.getDisplay().asyncExec(() -> {
			workbench.addWindowListener(this);
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
				windowOpened(window);
			}
		});
	}

	/**
	 * リスナーを登録し、すでに開いているテキストエディターを通知する.
	 * @param listener リスナー
	 */
	public void addEditorListener(final IEditorListener listener) {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// syncExec runs the add and the replay on the UI thread and waits for them, so the caller
		// has been told of every open text editor when this method returns. partOpened also runs
		// on that thread, so it cannot run between the add and the replay.
		workbench.getDisplay().syncExec(() -> {
			fListeners.add(listener);
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					for (IEditorReference reference : page.getEditorReferences()) {
						// getEditor(false) gives null for an editor that has not been created yet;
						// null fails the instanceof test, so that editor is skipped here.
						IEditorPart editor = reference.getEditor(false);
						if (editor instanceof ITextEditor) {
							listener.editorOpen((ITextEditor) editor);
						}
					}
				}
			}
		});
	}

	/**
	 * リスナーの登録を解除する.
	 * @param listener リスナー
	 */
	public void removeEditorListener(IEditorListener listener) {
		fListeners.remove(listener);
	}

	/**
	 * 開いたウィンドウのパートを監視する.
	 */
	public void windowOpened(IWorkbenchWindow window) {
		window.getPartService().addPartListener(this);
	}

	/**
	 * クローズしたウィンドウの監視をやめる.
	 */
	public void windowClosed(IWorkbenchWindow window) {
		window.getPartService().removePartListener(this);
	}

	public void windowActivated(IWorkbenchWindow window) {
	}

	public void windowDeactivated(IWorkbenchWindow window) {
	}

	/**
	 * テキストエディターを開いたことを通知する.
	 */
	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		// getPart(false) returns null for a part that is not yet created; null fails the
		// instanceof test, so no listener is called.
		IWorkbenchPart part = partRef.getPart(false);
		if (part instanceof ITextEditor) {
			for (IEditorListener listener : fListeners) {
				listener.editorOpen((ITextEditor) part);
			}
		}
	}

	/**
	 * テキストエディターをクローズしたことを通知する.
	 */
	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		if (part instanceof ITextEditor) {
			for (IEditorListener listener : fListeners) {
				listener.editorClose((ITextEditor) part);
			}
		}
	}
}
