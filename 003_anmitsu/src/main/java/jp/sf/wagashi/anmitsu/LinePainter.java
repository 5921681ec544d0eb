/*
 * Paints visible markers for tabs, half-width and full-width spaces, line feeds and the end of the
 * text into an Eclipse StyledText, as an IPainter that hooks itself in as an SWT paint listener.
 * The viewer's paint manager calls paint, which on its first call with a document registers
 * paintControl and afterwards asks the widget to redraw either everything or only the caret's
 * line. SWT then calls paintControl, which turns the damaged pixel rectangle into a character
 * range. Each tab, space or line feed in that range has its cell refilled with the selection,
 * current-line or plain background, and its glyph is drawn on top. Flags and colours come from the
 * plugin's preference store and, for current-line highlighting, from the editors' store.
 * propertyChange loads them once, two PropertyEventDispatchers keep them updated, and dispose
 * releases the dispatchers and the colours.
 */
package jp.sf.wagashi.anmitsu;

import java.util.HashMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPaintPositionManager;
import org.eclipse.jface.text.IPainter;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.internal.texteditor.PropertyEventDispatcher;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

public class LinePainter implements IPainter, PaintListener {

	/**
	 * True while this painter is registered as a paint listener on the widget; paint sets it and
	 * deactivate clears it.
	 */
	private boolean fIsActive = false;
	private ITextViewer fTextViewer;
	private StyledText  fTextWidget;
	/**
	 * Result of the constructor's probe: whether a GC on this widget accepts advanced mode, which
	 * decides whether handleDrawRequest touches alpha.
	 */
	private boolean fIsAdvancedGraphicsPresent;

	/**
	 * Mirror of the editors' current-line highlight preference; getColors, getLineFeedColors and
	 * drawEOF use it to choose the current-line colour as background.
	 */
	private boolean fShowHighlightCurrentLine;
	private boolean fEnableLinePainter;
	private boolean fShowTab;
	private boolean fShowHalfSpace;
	private boolean fShowFullSpace;
	private boolean fShowLineFeed;
	private boolean fShowEOF;
	/**
	 * When true, a line feed cell and the rest of its line are refilled by drawLineFeed, so a
	 * selection seems to stop at the line's end.
	 */
	private boolean fIsCutSelectionText;

	/**
	 * Each colour below is allocated by this painter and disposed either by the listener that
	 * replaces it or by dispose.
	 */
	private Color fTabColor;
	private Color fHalfSpaceColor;
	private Color fFullSpaceColor;
	private Color fLineFeedColor;
	private Color fEOFColor;
	private Color fHighlightCurrentColor;

    private PropertyEventDispatcher fEditorDispatcher = null;
    private PropertyEventDispatcher fLinePainterDispatcher = null;

    /**
     * Maps a colour preference key to its current Color; getColors reads foregrounds from here, so
     * the tab and space listeners update their entry when they replace a colour.
     */
    private HashMap<String, Color> fColorMap = new HashMap<String, Color>();

    public LinePainter(ITextViewer textViewer) {
        fTextViewer = textViewer;
        fTextWidget = textViewer.getTextWidget();
        // Probe with a throwaway GC: setAdvanced may be refused, and getAdvanced reports whether
        // advanced graphics is actually available.
        GC gc = new GC(fTextWidget);
        gc.setAdvanced(true);
        fIsAdvancedGraphicsPresent = gc.getAdvanced();
        gc.dispose();
        // Colours must exist before the listeners are added, because each colour listener disposes
        // the current colour before creating its replacement.
        propertyChange();
        addPropertyEventDispatcher();
    }

    private void addPropertyEventDispatcher() {
    	IPreferenceStore store = EditorToolsPlugin.getDefault().getPreferenceStore();
    	fLinePainterDispatcher = new PropertyEventDispatcher(store);

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.ENABLE_LINE_PAINTER, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// The cast expects the new value as a Boolean, and the full redraw repaints every
				// visible marker under the new setting.
				fEnableLinePainter = (Boolean) event.getNewValue();
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.TAB, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fShowTab = (Boolean) event.getNewValue();
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.HALF_SPACE, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fShowHalfSpace = (Boolean) event.getNewValue();
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.FULL_SPACE, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fShowFullSpace = (Boolean) event.getNewValue();
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.LINE_FEED, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fShowLineFeed = (Boolean) event.getNewValue();
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.EOF, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fShowEOF = (Boolean) event.getNewValue();
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.CUT_SELECTION_TEXT, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fIsCutSelectionText = (Boolean) event.getNewValue();
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.TAB_COLOR, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
		  		// The old colour is disposed before it is replaced, and the map entry is updated
		  		// because getColors reads the tab foreground from fColorMap rather than from the
		  		// field.
		  		fTabColor.dispose();
		  		fTabColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(store, EditorToolsConstants.TAB_COLOR));
		  		fColorMap.put(EditorToolsConstants.TAB_COLOR, fTabColor);
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.HALF_SPACE_COLOR, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fHalfSpaceColor.dispose();
				fHalfSpaceColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(store, EditorToolsConstants.HALF_SPACE_COLOR));
				fColorMap.put(EditorToolsConstants.HALF_SPACE_COLOR, fHalfSpaceColor);
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.FULL_SPACE_COLOR, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				fFullSpaceColor.dispose();
				fFullSpaceColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(store, EditorToolsConstants.FULL_SPACE_COLOR));
				fColorMap.put(EditorToolsConstants.FULL_SPACE_COLOR, fFullSpaceColor);
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.LINE_FEED_COLOR, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// getLineFeedColors reads this field directly, so only the field is replaced.
				fLineFeedColor.dispose();
				fLineFeedColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(store, EditorToolsConstants.LINE_FEED_COLOR));
				fTextWidget.redraw();
			}
		});

    	fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.EOF_COLOR, new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// drawEOF reads this field directly, so only the field is replaced.
				fEOFColor.dispose();
				fEOFColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(store, EditorToolsConstants.EOF_COLOR));
				fTextWidget.redraw();
			}
		});

        // Current-line settings live in the editors' shared preference store, so a second
        // dispatcher watches that store.
        IPreferenceStore editorStore = EditorsPlugin.getDefault().getPreferenceStore();
        fEditorDispatcher = new PropertyEventDispatcher(editorStore);

        fEditorDispatcher.addPropertyChangeListener(
                AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE,
                new IPropertyChangeListener() {

                    @Override
					public void propertyChange(PropertyChangeEvent event) {
                    	// Only the flag changes here; the new value applies from the next repaint
                    	// on.
                    	fShowHighlightCurrentLine = (Boolean) event.getNewValue();
                    }
                }
            );
        fEditorDispatcher.addPropertyChangeListener(
                AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR,
                new IPropertyChangeListener() {

                    @Override
					public void propertyChange(PropertyChangeEvent event) {
                    	fHighlightCurrentColor.dispose();
                    	// The replacement is read from editorStore because the key belongs to the
                    	// editors' preferences.
                    	fHighlightCurrentColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(editorStore, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR));
                    }
                }
            );
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.IPainter#dispose()
     */
    @Override
	public void dispose() {
        // The null checks let a second dispose call skip the dispatchers and the colours that
        // their listeners keep.
        if (fEditorDispatcher != null) {
            // Disposing the dispatcher first stops its listeners, so none of them can reach a
            // colour after it is disposed below.
            fEditorDispatcher.dispose();
            fEditorDispatcher = null;
            fHighlightCurrentColor.dispose();
        }
        if (fLinePainterDispatcher != null) {
            fLinePainterDispatcher.dispose();
            fLinePainterDispatcher = null;
            fTabColor.dispose();
            fHalfSpaceColor.dispose();
            fFullSpaceColor.dispose();
            fLineFeedColor.dispose();
            fEOFColor.dispose();
        }

        fTabColor	= null;
        fHalfSpaceColor	= null;
		fFullSpaceColor = null;
		fLineFeedColor 	= null;
		fEOFColor 	 	= null;
		fHighlightCurrentColor = null;

        // With fTextWidget null, paintControl stops drawing even if SWT still delivers a paint
        // event.
        fTextViewer  = null;
        fTextWidget  = null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.IPainter#paint(int)
     */
    @Override
	public void paint(int reason) {

    	// While disabled, paint neither registers nor redraws; the ENABLE_LINE_PAINTER listener
    	// redraws when the feature is switched back on.
    	if (!fEnableLinePainter ) return;

        try {

            IDocument document= fTextViewer.getDocument();
            // Without a document there is nothing to map offsets against, so the painter
            // unregisters itself without a redraw.
            if (document == null) {
                deactivate(false);
                return;
            }

            // First paint call with a document: register for SWT paint events and redraw
            // everything once so the markers appear.
            if (!fIsActive) {
            	fIsActive = true;
                fTextWidget.addPaintListener(this);
                fTextWidget.redraw();

            } else if (reason == IPainter.CONFIGURATION || reason == IPainter.INTERNAL) {
                // Configuration and internal changes can affect any marker, so the whole widget is
                // redrawn.
                fTextWidget.redraw();

            } else if (reason == IPainter.TEXT_CHANGE) {
                try {

                    // For a text change only the caret's line is redrawn. Example: with a visible
                    // region at 180, a caret line at document offset 200 of length 30 maps to
                    // widget offset 20; with 40 characters in the widget the range is cut to
                    // min(30, 40 - 20) = 20 characters.
                    int caret= getDocumentOffset(fTextWidget.getCaretOffset());
                    IRegion line= document.getLineInformationOfOffset(caret);
                    int widgetlineoffset= getWidgetOffset(line.getOffset());
                    int widgetCharCount= fTextWidget.getCharCount();
                    int lineLength= Math.min(line.getLength(), widgetCharCount - widgetlineoffset);
                    // A -1 widget offset means the line is outside the visible region, and a zero
                    // length leaves nothing to redraw.
                    if (widgetlineoffset > -1 && lineLength > 0)
                        fTextWidget.redrawRange(widgetlineoffset, lineLength, true);

                } catch (BadLocationException e) {
                }
            }

        } catch (Exception e) {
	        // Any failure while painting is printed and goes no further than this method.
	        System.out.println(e);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.IPainter#deactivate(boolean)
     */
    @Override
	public void deactivate(boolean redraw) {
        // The flag keeps the listener from being removed twice; the next paint call registers it
        // again.
        if (fIsActive) {
            fIsActive= false;
            fTextWidget.removePaintListener(this);
            if (redraw)
                fTextWidget.redraw();
        }
	}

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.IPainter#setPositionManager(org.eclipse.jface.text.IPaintPositionManager)
     */
    @Override
	public void setPositionManager(IPaintPositionManager manager) {
        // do nothing
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
     */
    @Override
	public void paintControl(PaintEvent event) {
        // fTextWidget is null after dispose; the enable check also covers a painter still
        // registered after the feature is switched off.
        if (fTextWidget != null && fEnableLinePainter ) {
            handleDrawRequest(event.gc, event.x, event.y, event.width, event.height);
        }
    }

    /*ブロックの途中から*/
    private void handleDrawRequest(GC gc, int x, int y, int w, int h) {

        // The damaged rectangle is widened to whole lines. Example: line height 16, top pixel 40,
        // y = 10, h = 30 gives topLine (10 + 40) / 16 = 3 and bottomLine (10 + 30 - 1 + 40) / 16 =
        // 4.
        int lineCount = fTextWidget.getLineCount();
        int topLine = (y + fTextWidget.getTopPixel()) / fTextWidget.getLineHeight();
        int bottomLine = (y + h - 1 + fTextWidget.getTopPixel()) / fTextWidget.getLineHeight();
        if (topLine <= bottomLine && topLine < lineCount) {
            int topOffset = fTextWidget.getOffsetAtLine(topLine);
            // The range ends at the start of the line after bottomLine, so bottomLine's own line
            // feed is included, or at the end of the text when bottomLine is the last line.
            int bottomOffset = bottomLine < lineCount - 1 ? fTextWidget.getOffsetAtLine(bottomLine + 1) : fTextWidget.getCharCount();
            if (fIsAdvancedGraphicsPresent) {
                // Alpha is forced to fully opaque so the refilled backgrounds cover what lies
                // underneath, then restored for whatever paints after this listener.
                int alpha = gc.getAlpha();
                gc.setAlpha(255);
                handleDrawRequest(gc, topOffset, bottomOffset);
                gc.setAlpha(alpha);
            } else {
                handleDrawRequest(gc, topOffset, bottomOffset);
            }
        }
    }

    private void handleDrawRequest(GC gc, int topOffset, int bottomOffset) {

        // Each tab, space or line feed in the range is repainted at its widget offset; all other
        // characters are left as drawn.
        StyledTextContent content = fTextWidget.getContent();
        int count = bottomOffset - topOffset;
        String text = content.getTextRange(topOffset, count);

        for (int i = 0; i <= count; i++) {
            if (i < count) {
                char ch = text.charAt(i);
                switch (ch) {
					case '\t':
						drawTab(gc, topOffset + i);
						break;
					// The full-width space character.
					case '　':
						drawFullSpace(gc, topOffset + i);
						break;
					case ' ':
						drawHalfSpace(gc, topOffset + i);
						break;
					case '\n':
						drawLineFeed(gc, topOffset + i);
						break;
					default:
						break;
                }
            }
        }

        // The end marker is drawn only when the range ends on the content's last line.
        if (content.getLineAtOffset(bottomOffset) == (content.getLineCount() - 1)) {
            drawEOF(gc, bottomOffset);
        }
    }

    private boolean isFoldedLine(int widgetLine) {

        // A widget line counts as folded when the model line after it has no widget line (-1), so
        // it heads a collapsed region. Viewers without ITextViewerExtension5 never report folding.
        if (fTextViewer instanceof ITextViewerExtension5) {
            ITextViewerExtension5 extension = (ITextViewerExtension5) fTextViewer;
            int modelLine = extension.widgetLine2ModelLine(widgetLine);
            int toCheckLine = extension.modelLine2WidgetLine(modelLine + 1);
            if (toCheckLine == -1) {
                // this line is folded (the next line is folded, too)
            	return true;
            }
        }

    	return false;
    }

    private void drawHalfSpace(GC gc, int offset) {

        StyledTextContent content = fTextWidget.getContent();

        // 折り畳みになっている場合はデフォルトの変換記号出力を上書きしない
        if (isFoldedLine(content.getLineAtOffset(offset))) return;

		Color[] color = getColors(offset, EditorToolsConstants.HALF_SPACE_COLOR);

		// The cell's width is the distance to the next character's location.
		Point left0 = fTextWidget.getLocationAtOffset(offset);
		Point right0 = fTextWidget.getLocationAtOffset(offset + 1);

		gc.setForeground(color[0]);
		gc.setBackground(color[1]);

		// Geometry of the dotted box. With charWidth 8: width 3, startx (8 - 7) >> 1 = 0, side
		// dots at x + 0 and x + 6, bottom dots at x + 1, 3, 5. With charWidth 5: width (5 - 1) >>
		// 1 = 2, side dots at x + 0 and x + 4, bottom dots at x + 1 and 3.
		int charWidth = right0.x - left0.x;
		int width  = charWidth >= 7 ? 3 		  : (charWidth - 1) >> 1;
		int startx = charWidth >= 7 ? (charWidth - 7) >> 1 : 0;
		int height =  fTextWidget.getLineHeight() - 1;

        // The cell is refilled first, so its background is repainted even when the marker itself
        // is hidden.
        gc.fillRectangle(left0.x, left0.y, right0.x - left0.x, fTextWidget.getLineHeight());

		if (fShowHalfSpace) {
            // Two dots up each side and a dotted bottom edge form an open box just above the
            // cell's bottom.
            gc.drawPoint(left0.x + startx,		   left0.y + height - 2);
            gc.drawPoint(left0.x + startx,		   left0.y + height - 4);
            gc.drawPoint(left0.x + startx + (width << 1), left0.y + height - 2);
            gc.drawPoint(left0.x + startx + (width << 1), left0.y + height - 4);
            for (int i = 0; i < width; i++) {
                gc.drawPoint(left0.x + 1 + startx + (i << 1), left0.y + height - 1);
            }
		}

    }

    private void drawFullSpace(GC gc, int offset) {

        StyledTextContent content = fTextWidget.getContent();

        // 折り畳みになっている場合はデフォルトの変換記号出力を上書きしない
        if (isFoldedLine(content.getLineAtOffset(offset))) return;

		Color[] color = getColors(offset, EditorToolsConstants.FULL_SPACE_COLOR);

		Point left0 = fTextWidget.getLocationAtOffset(offset);
		Point right0 = fTextWidget.getLocationAtOffset(offset + 1);

		gc.setForeground(color[0]);
		gc.setBackground(color[1]);

		int charwidth =  right0.x - left0.x;
		// Centres a 9-pixel dotted square. With charwidth 16 and line height 18: xoffset 8 - 4 = 4
		// and yoffset 9 - 4 = 5, so the sides are at x + 4 and x + 12 with dots at y + 7, 9, 11,
		// 13, and the top and bottom edges at y + 6 and y + 14 with dots at x + 5, 7, 9, 11.
		int xoffset = (charwidth >> 1) - 4;
		int yoffset = (fTextWidget.getLineHeight() >> 1) - 4;

        gc.fillRectangle(left0.x, left0.y, right0.x - left0.x, fTextWidget.getLineHeight());

		if (fShowFullSpace) {
		    int points = 4;
		    for (int i = 0; i < points; i++) {
		        gc.drawPoint(left0.x + xoffset, left0.y + 2 + yoffset + (i << 1));
		        gc.drawPoint(left0.x + xoffset + 8, left0.y + 2 + yoffset + (i << 1));
		    }
		    for (int i = 0; i < points; i++) {
		        gc.drawPoint(left0.x + 1 + xoffset + (i << 1), left0.y + 1 +  yoffset);
		        gc.drawPoint(left0.x + 1 + xoffset + (i << 1), left0.y + 9 +  yoffset);
		    }
		}

	}

    private void drawTab(GC gc, int offset) {

        StyledTextContent content = fTextWidget.getContent();

        // 折り畳みになっている場合はデフォルトの変換記号出力を上書きしない
        if (isFoldedLine(content.getLineAtOffset(offset))) return;

	    // middle is the vertical middle of the line, where the tab arrow is drawn.
	    int middle = fTextWidget.getLineHeight() >> 1;

	    Color[] color = getColors(offset, EditorToolsConstants.TAB_COLOR);

	    Point left0 = fTextWidget.getLocationAtOffset(offset);
	    Point right0 = fTextWidget.getLocationAtOffset(offset + 1);

	    gc.setForeground(color[0]);
	    gc.setBackground(color[1]);

	    // The filled width is the tab's rendered extent, up to the next character's location.
	    gc.fillRectangle(left0.x, left0.y, right0.x - left0.x, fTextWidget.getLineHeight());

	    if (fShowTab) {
		    // Four dots make a small right-pointing arrow head at the cell's left edge: one above
		    // and one below the middle at x + 1, then two on the middle at x + 2 and x + 3.
		    gc.drawPoint(left0.x + 1, 	  left0.y + middle - 1);
            gc.drawPoint(left0.x + 1,     left0.y + middle + 1);
		    gc.drawPoint(left0.x + 2,     left0.y + middle);
		    gc.drawPoint(left0.x + 3,     left0.y + middle);
	    }

	}

	private void drawLineFeed(GC gc, int offset) {

		FontMetrics fontMetrics = gc.getFontMetrics();

		int widgetWidth = fTextWidget.getBounds().width;
		// w is the width in pixels of the cell kept for the line feed glyph.
		int w = 9;
		Point left0 = fTextWidget.getLocationAtOffset(offset);

        StyledTextContent content = fTextWidget.getContent();

        // 折り畳みになっている場合はデフォルトの変換記号出力を上書きしない
        if (isFoldedLine(content.getLineAtOffset(offset))) return;

	    // One pixel above the font descent, so the glyph sits on the same baseline as the text.
	    int baseline = fTextWidget.getLineHeight() - fontMetrics.getDescent() - 1;

	    Color[] color = getLineFeedColors(offset);

	    gc.setForeground(color[0]);
	    gc.setBackground(color[1]);

	    // The area from the end of the glyph cell to the widget's right edge is refilled with
	    // color[1], and the glyph cell with color[2] when one is set. For a selected line feed
	    // this shows the selection as one line-feed-coloured cell rather than a bar to the widget
	    // edge.
	    if (fIsCutSelectionText) {
            gc.fillRectangle(left0.x + w, left0.y, widgetWidth - (left0.x + w), fTextWidget.getLineHeight());
            if (color[2] != null) gc.setBackground(color[2]);
            gc.fillRectangle(left0.x, left0.y, w, fTextWidget.getLineHeight());
	    }

	    if (fShowLineFeed) {

    	    // The dots and lines draw a return arrow: a head pointing left at x + 1 to x + 3, a
    	    // stem at x + 4 to x + 5, and a vertical line at x + 6 rising from just above the
    	    // baseline.
    	    gc.drawPoint(	  left0.x + 1, left0.y + baseline);
    	    gc.drawLine(	  left0.x + 2, left0.y + baseline - 1, left0.x + 2, left0.y + baseline + 1);
    	    gc.drawLine(	  left0.x + 3, left0.y + baseline - 2, left0.x + 3, left0.y + baseline + 2);
    	    gc.drawLine(	  left0.x + 4, left0.y + baseline,	   left0.x + 5, left0.y + baseline);
    	    gc.drawLine(	  left0.x + 6, left0.y + baseline - 1, left0.x + 6, left0.y + baseline - 6);

	    }
	}

	private void drawEOF(GC gc, int offset) {

		int widgetWidth = fTextWidget.getBounds().width;

        Point left0 = fTextWidget.getLocationAtOffset(offset);

        Color bg;
        // The end area takes the current-line colour only when it is on the caret's line and
        // highlighting is on; unlike getColors, the selection is not checked.
        if (fTextWidget.getLineAtOffset(offset) == fTextWidget.getLineAtOffset(fTextWidget.getCaretOffset()) &&
        		fShowHighlightCurrentLine) {
            bg = fHighlightCurrentColor;
        } else {
        	bg = fTextWidget.getBackground();
        }

	    gc.setForeground(fEOFColor);
	    gc.setBackground(bg);

        // The rest of the last line, from the end position to the widget's right edge, is cleared
        // before the text marker is drawn.
        gc.fillRectangle(left0.x, left0.y, widgetWidth - left0.x, fTextWidget.getLineHeight());

		if (fShowEOF) {
			gc.drawString("[EOF]", left0.x, left0.y);
		}

  }

    private int getWidgetOffset(int documentOffset) {
        // Viewers with ITextViewerExtension5 do their own model-to-widget mapping.
        if (fTextViewer instanceof ITextViewerExtension5) {
            ITextViewerExtension5 extension= (ITextViewerExtension5) fTextViewer;
            return extension.modelOffset2WidgetOffset(documentOffset);
        } else {
            // Otherwise the widget shows one visible region. Example: region offset 100, length
            // 50: document offset 120 gives 20, while 160 gives 60, past the length, so -1.
            IRegion visible= fTextViewer.getVisibleRegion();
            int widgetOffset= documentOffset - visible.getOffset();
            if (widgetOffset > visible.getLength())
                return -1;
            return widgetOffset;
        }
    }

	private Color[] getColors(int offset, String key) {

		// Index 0 is the foreground from fColorMap for key, index 1 the background chosen below.
		Color[] colors = new Color[2];

		Point selectPnt = fTextWidget.getSelection();

		colors[0] = fColorMap.get(key);

		// The selection point holds start and end offsets, so the end character is outside it. The
		// current-line colour applies only on the caret's line and only when the selection does
		// not span lines.
		if (offset >= selectPnt.x && offset < selectPnt.y) {
			colors[1] = fTextWidget.getSelectionBackground();

		} else if (fTextWidget.getLineAtOffset(offset) == fTextWidget.getLineAtOffset(fTextWidget.getCaretOffset()) &&
				   fTextWidget.getLineAtOffset(selectPnt.x) == fTextWidget.getLineAtOffset(selectPnt.y) &&
				   fShowHighlightCurrentLine){

			colors[1] = fHighlightCurrentColor;

		} else {
			colors[1] = fTextWidget.getBackground();
		}

		return colors;

	}

	private Color[] getLineFeedColors(int offset) {

		// Index 0 is the glyph colour and index 1 the background for the rest of the line; index 2
		// fills the glyph cell in cut mode and stays null when not selected.
		Color[] colors = new Color[3];

		Point selectPnt = fTextWidget.getSelection();

		if (offset >= selectPnt.x && offset < selectPnt.y) {
			if (fIsCutSelectionText) {
				// In cut mode a selected line feed draws its glyph in the plain background colour
				// on a cell filled with the line feed colour.
				colors[0] = fTextWidget.getBackground();
				colors[1] = fTextWidget.getBackground();
				colors[2] = fLineFeedColor;
			} else {
				// Without cut mode a selected line feed's glyph is drawn in the line feed colour;
				// drawLineFeed reads index 2 only in cut mode.
				colors[0] = fLineFeedColor;
				colors[1] = fLineFeedColor;
				colors[2] = fTextWidget.getBackground();
			}
		} else {
			colors[0] = fLineFeedColor;
			if (fTextWidget.getLineAtOffset(offset) == fTextWidget.getLineAtOffset(fTextWidget.getCaretOffset()) &&
					   fTextWidget.getLineAtOffset(selectPnt.x) == fTextWidget.getLineAtOffset(selectPnt.y) &&
					   fShowHighlightCurrentLine){
				colors[1] = fHighlightCurrentColor;
			} else {
				colors[1] = fTextWidget.getBackground();
			}
		}

		return colors;

	}

  private int getDocumentOffset(int widgetOffset) {
      if (fTextViewer instanceof ITextViewerExtension5) {
          ITextViewerExtension5 extension= (ITextViewerExtension5) fTextViewer;
          return extension.widgetOffset2ModelOffset(widgetOffset);
      } else {
          // Inverse of getWidgetOffset: with a visible region at offset 100 and length 50, widget
          // offset 20 gives document offset 120, and 60 gives -1.
          IRegion visible= fTextViewer.getVisibleRegion();
          if (widgetOffset > visible.getLength())
              return -1;
          return widgetOffset + visible.getOffset();
      }
  }

  /**
   * Loads every flag and colour from both preference stores and rebuilds fColorMap; the
   * constructor calls it once, before the listeners exist.
   */
  public void propertyChange() {

	  Device device = null;
	  if (fTextWidget != null) device = fTextWidget.getDisplay();

  	  IPreferenceStore store = EditorToolsPlugin.getDefault().getPreferenceStore();

  	  fEnableLinePainter = store.getBoolean(EditorToolsConstants.ENABLE_LINE_PAINTER);
  	  fShowTab 		= store.getBoolean(EditorToolsConstants.TAB);
	  fShowHalfSpace 	= store.getBoolean(EditorToolsConstants.HALF_SPACE);
	  fShowFullSpace   	= store.getBoolean(EditorToolsConstants.FULL_SPACE);
	  fShowLineFeed 	= store.getBoolean(EditorToolsConstants.LINE_FEED);
	  fShowEOF		= store.getBoolean(EditorToolsConstants.EOF);
	  fIsCutSelectionText  = store.getBoolean(EditorToolsConstants.CUT_SELECTION_TEXT);

	  fTabColor		= new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.TAB_COLOR));
	  fHalfSpaceColor 	= new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.HALF_SPACE_COLOR));
	  fFullSpaceColor 	= new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.FULL_SPACE_COLOR));
	  fLineFeedColor  	= new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.LINE_FEED_COLOR));
	  fEOFColor 		= new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.EOF_COLOR));

	  // Clearing first leaves exactly the five painter colours in the map.
	  fColorMap.clear();
	  fColorMap.put(EditorToolsConstants.TAB_COLOR, 	fTabColor);
	  fColorMap.put(EditorToolsConstants.HALF_SPACE_COLOR, 	fHalfSpaceColor);
	  fColorMap.put(EditorToolsConstants.FULL_SPACE_COLOR, 	fFullSpaceColor);
	  fColorMap.put(EditorToolsConstants.LINE_FEED_COLOR, 	fLineFeedColor);
	  fColorMap.put(EditorToolsConstants.EOF_COLOR, 	fEOFColor);

      // The current-line flag and colour come from the editors' store, under the same keys that
      // fEditorDispatcher watches.
      store = EditorsPlugin.getDefault().getPreferenceStore();
	  fShowHighlightCurrentLine = store.getBoolean(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE);
	  fHighlightCurrentColor 	= new Color(device, PreferenceConverter.getColor(store, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR));

  }
}
