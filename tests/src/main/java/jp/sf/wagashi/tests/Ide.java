/*
 * Drives the running workbench from the UI thread for tests. It puts given text into a workspace
 * file and opens it, pumps the display so that pending events and paints happen, and checks
 * colours by copying a character's cell off the screen. Opening a file and checking a colour both
 * settle first, so assertions see the widget after its paint listeners have run. Errors is a log
 * listener meant to be used in a try-with-resources block.
 */
package jp.sf.wagashi.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Test helpers: opens text files in the running IDE, lets it paint, reads a widget's pixels, and
 * gathers the errors that the IDE logs.
 */
final class Ide {

    static final RGB RED = new RGB(255, 0, 0);
    static final RGB GREY = new RGB(160, 160, 160);

    private Ide() {
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Opens the text in the default editor of a workspace file that holds it. */
    static ITextEditor open(String name, String text) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wagashi");
        if (!project.exists()) {
            // Every test reuses one project; open is called each time because a newly created
            // project starts closed.
            project.create(null);
        }
        project.open(null);
        IFile file = project.getFile(name);
        if (file.exists()) {
            // The old file of the same name is deleted so that create writes the new text instead
            // of failing on an existing resource.
            file.delete(true, null);
        }
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
        // The bytes are UTF-8, so the file's charset is set to match; the editor then reads
        // characters such as U+3000 as written.
        file.setCharset("UTF-8", null);
        // The cast expects the default editor for the file's extension to be a text editor.
        ITextEditor editor = (ITextEditor) IDE.openEditor(page(), file);
        settle();
        return editor;
    }

    static StyledText widget(ITextEditor editor) {
        // Reaches the StyledText through the same adapter that LinePainterStartup uses to find the
        // viewer.
        return ((ITextViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget();
    }

    /** Runs the display loop for a while, so that pending events and paints happen. */
    static void settle() {
        Display display = Display.getCurrent();
        // Pumps for 300 ms in all and sleeps 10 ms whenever the queue is empty, so work that the
        // display queues a little later, such as repaints, still runs.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            // readAndDispatch returns false once nothing is pending, which ends this inner loop.
            while (display.readAndDispatch()) {
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again rather than dropping it; the loop still runs to
                // its deadline.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Whether the colour is on screen in the cell of the character at offset; a line feed's or the
     * end's cell is as wide as the line is high.
     */
    static boolean shows(StyledText widget, int offset, RGB rgb) {
        settle();
        Point at = widget.getLocationAtOffset(offset);
        int height = widget.getLineHeight();
        // A line feed or the end has no next character to measure against, so a square is used: a
        // line height of 15 gives a 15 by 15 cell.
        int width = height;
        // getText(offset, offset) includes both ends, so it returns exactly the one character at
        // offset.
        if (offset < widget.getCharCount() && widget.getText(offset, offset).charAt(0) != '\n') {
            // For "\tx", the tab's width is the x of "x" minus the x of the tab, which spans the
            // tab's whole expanded cell.
            width = widget.getLocationAtOffset(offset + 1).x - at.x;
        }
        Image image = new Image(widget.getDisplay(), width, height);
        GC gc = new GC(widget);
        // Copying from a GC on the widget reads what is currently painted there, so the marks must
        // already be drawn, which is why settle runs first.
        gc.copyArea(image, at.x, at.y);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The palette turns each pixel value into an RGB for direct and indexed data
                // alike; the match must be exact, so a blended shade does not count.
                if (data.palette.getRGB(data.getPixel(x, y)).equals(rgb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first button under root whose data or text equals key. */
    static Button button(Control root, Object key) {
        // Searches depth first and returns the first match. The key is compared with the button's
        // data and with its label, so a preference key or a visible label can both find it.
        if (root instanceof Button && (key.equals(root.getData()) || key.equals(((Button) root).getText()))) {
            return (Button) root;
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                Button b = button(child, key);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Gathers the errors logged while it is registered. */
    static final class Errors implements ILogListener, AutoCloseable {
        final List<IStatus> fErrors = new ArrayList<IStatus>();

        /**
         * Registers when constructed and unregisters in close, so a try-with-resources block
         * bounds what it collects.
         */
        Errors() {
            Platform.addLogListener(this);
        }

        public void logging(IStatus status, String plugin) {
            // Warnings and infos are ignored; only ERROR severity is kept.
            if (status.getSeverity() == IStatus.ERROR) {
                fErrors.add(status);
            }
        }

        public void close() {
            Platform.removeLogListener(this);
        }
    }
}
