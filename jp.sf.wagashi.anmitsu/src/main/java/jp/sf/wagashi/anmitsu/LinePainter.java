/*
 * Draws visible markers for half-width spaces, full-width spaces, tabs and line feeds, plus an
 * "[EOF]" label, on the StyledText of a JFace text viewer, as an IPainter. The constructor reads
 * every setting into fields and creates the colors through propertyChange(), then registers
 * per-key listeners on two preference stores; each listener updates its field and mostly redraws.
 * paint() adds this object as a paint listener once the painter is enabled and a document exists.
 * paintControl then turns the damaged pixel rectangle into a range of widget offsets and scans its
 * characters, handing each to a draw method whose colors come from getColors or getLineFeedColors,
 * depending on selection and current-line highlighting. The SWT colors are owned here and are
 * disposed when replaced or in dispose().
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
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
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

/**
 * スペースや改行などを表示するための文字の色と形状を設定する.
 */
public class LinePainter implements IPainter, PaintListener, DisposeListener {

  /**
   * True while this object is registered as the widget's paint listener; set in paint() and
   * cleared in deactivate().
   */
  private boolean fIsActive = false;
  /** <code>ITextViewer</code>. */
  private ITextViewer fTextViewer;
  /** <code>StyledText</code>. */
  private StyledText fTextWidget;
  /** 描画時にAlphaを一時的に255へ戻すのか否かを判別するフラグ. */
  private boolean fIsAdvancedGraphicsPresent;
  /** 現在のカーレットが存在する行をハイライトする. */
  private boolean fShowHighlightCurrentLine;
  /** LinePainter機能を使用するのか否かをコントロールするフラグ. */
  private boolean fEnableLinePainter;
  /** Tabを表示する. */
  private boolean fShowTab;
  /** Half Spaceを表示する. */
  private boolean fShowHalfSpace;
  /** Full Spaceを表示する. */
  private boolean fShowFullSpace;
  /** LineFeedを表示する. */
  private boolean fShowLineFeed;
  /** EOFを表示する. */
  private boolean fShowEOF;
  /** 選択範囲のLineFeedをカット表示するのか否かのフラグ. */
  private boolean fIsCutSelectionText;
  /** Tabの色. */
  private Color fTabColor;
  /** Half Spaceの色. */
  private Color fHalfSpaceColor;
  /** Full Spaceの色. */
  private Color fFullSpaceColor;
  /** LineFeedの色. */
  private Color fLineFeedColor;
  /** EOFの色. */
  private Color fEOFColor;
  /** カレントラインの色. */
  private Color fHighlightCurrentColor;
  /** <code>PropertyEventDispatcher</code>. */
  private PropertyEventDispatcher fEditorDispatcher = null;
  /** <code>PropertyEventDispatcher</code>. */
  private PropertyEventDispatcher fLinePainterDispatcher = null;
  /** Text属性のカラーを管理するMap. */
  private HashMap<String, Color> fColorMap = new HashMap<String, Color>();
  /** <code>IPreferenceStore</code>. */
  final IPreferenceStore fStore = EditorToolsPlugin.getDefault().getPreferenceStore();
  /** エディタの<code>IPreferenceStore</code>. */
  final IPreferenceStore fEditorStore = EditorsPlugin.getDefault().getPreferenceStore();
  /** LinePainter機能を使用するのか否かのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fLinePainterPropertyChangeListener = new IPropertyChangeListener() {
    // The dispatcher hands over only events for the enable key, so event.getProperty() is that key
    // and the store is re-read with it.
    public void propertyChange(PropertyChangeEvent event) {
      fEnableLinePainter = fStore.getBoolean(event.getProperty());
      // A painter that was off from the start has not added its paint listener yet.
      paint(IPainter.CONFIGURATION);
      // With the flag off, both paint() and paintControl return early, so this full redraw
      // repaints the text without any markers.
      fTextWidget.redraw();
    }
  };
  /** Tabのフラグのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fTabPropertyChangeListener = new IPropertyChangeListener() {
    // Each flag listener follows the same pattern: re-read the boolean under the event's key, then
    // redraw everything. The flag only hides the dot marks; the draw methods still fill the
    // background cell.
    public void propertyChange(PropertyChangeEvent event) {
      fShowTab = fStore.getBoolean(event.getProperty());
      fTextWidget.redraw();
    }
  };
  /** Half Spaceのフラグのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fHalfSpacePropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      fShowHalfSpace = fStore.getBoolean(event.getProperty());
      fTextWidget.redraw();
    }
  };
  /** Full Spaceのフラグのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fFullSpacePropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      fShowFullSpace = fStore.getBoolean(event.getProperty());
      fTextWidget.redraw();
    }
  };
  /** LineFeedのフラグのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fLineFeedPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      fShowLineFeed = fStore.getBoolean(event.getProperty());
      fTextWidget.redraw();
    }
  };
  /** EOFのフラグのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fEOFPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      fShowEOF = fStore.getBoolean(event.getProperty());
      fTextWidget.redraw();
    }
  };
  /** Cut Selection Textのフラグのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fCutSelectionTextPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      fIsCutSelectionText = fStore.getBoolean(event.getProperty());
      fTextWidget.redraw();
    }
  };
  /** Tabの色についてのリスナー. */
  private IPropertyChangeListener fTabColorPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      // The color is re-read from the store rather than from the event value, and the old one is
      // released. The map entry is replaced so getColors uses the new color.
      fTabColor.dispose();
      fTabColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(fStore, EditorToolsConstants.TAB_COLOR));
      fColorMap.put(EditorToolsConstants.TAB_COLOR, fTabColor);
      fTextWidget.redraw();
    }
  };
  /** Half Spaceの色についてのリスナー. */
  private IPropertyChangeListener fHalfSpaceColorPropertyChangeListener = new IPropertyChangeListener() {
    // Same sequence as the tab color: dispose the old color, build a new one from fStore, replace
    // the map entry, redraw.
    public void propertyChange(PropertyChangeEvent event) {
      fHalfSpaceColor.dispose();
      fHalfSpaceColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(fStore, EditorToolsConstants.HALF_SPACE_COLOR));
      fColorMap.put(EditorToolsConstants.HALF_SPACE_COLOR, fHalfSpaceColor);
      fTextWidget.redraw();
    }
  };
  /** Full Spaceの色についてのリスナー. */
  private IPropertyChangeListener fFullSpaceColorPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      fFullSpaceColor.dispose();
      fFullSpaceColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(fStore, EditorToolsConstants.FULL_SPACE_COLOR));
      fColorMap.put(EditorToolsConstants.FULL_SPACE_COLOR, fFullSpaceColor);
      fTextWidget.redraw();
    }
  };
  /** LineFeedの色についてのリスナー. */
  private IPropertyChangeListener fLineFeedColorPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      // No map update is needed here, because getLineFeedColors reads fLineFeedColor directly
      // instead of going through fColorMap.
      fLineFeedColor.dispose();
      fLineFeedColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(fStore, EditorToolsConstants.LINE_FEED_COLOR));
      fTextWidget.redraw();
    }
  };
  /** EOFの色についてのリスナー. */
  private IPropertyChangeListener fEOFColorPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      System.out.println("fEOFColor");
      // drawEOF uses fEOFColor directly, so only the field is replaced.
      fEOFColor.dispose();
      fEOFColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(fStore, EditorToolsConstants.EOF_COLOR));
      fTextWidget.redraw();
    }
  };
  /** カレントラインのフラグのプロパティ値の変更を扱うリスナー. */
  private IPropertyChangeListener fHighlightCurrentLinePropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      // No redraw is requested here, so the new setting only shows on the widget's next repaint.
      fShowHighlightCurrentLine = fEditorStore.getBoolean(event.getProperty());
    }
  };
  /** カレントライン色についてのリスナー. */
  private IPropertyChangeListener fHighlightCurrentColorPropertyChangeListener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      // The old current-line color is disposed before the new one is read from the editor store's
      // current-line color key.
      fHighlightCurrentColor.dispose();
      fHighlightCurrentColor = new Color(fTextWidget.getDisplay(), PreferenceConverter.getColor(fEditorStore, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR));
    }
  };

  /**
   * コンストラクタ.
   * 
   * @param textViewer <code>ITextViewer</code>
   */
  public LinePainter(ITextViewer textViewer) {
    // The widget must be set before propertyChange() runs, because that method takes its Device
    // from it.
    fTextViewer = textViewer;
    fTextWidget = textViewer.getTextWidget();
    // A temporary GC is used only to test whether advanced graphics can be switched on; the result
    // is kept for handleDrawRequest and the GC is disposed at once.
    GC gc = new GC(fTextWidget);
    gc.setAdvanced(true);
    fIsAdvancedGraphicsPresent = gc.getAdvanced();
    gc.dispose();
    // Colors must exist before any listener is registered, since the color listeners dispose the
    // current color before replacing it. The paint listener itself is added later, in paint().
    propertyChange();
    addPropertyEventDispatcher();
  }

  /**
   * Listenerの登録.
   */
  private void addPropertyEventDispatcher() {
    // Anmitsuの設定
    fLinePainterDispatcher = new PropertyEventDispatcher(fStore);
    // Listeners are keyed by preference name, which is why each one can read the store with
    // event.getProperty() and still get its own setting.
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.ENABLE_LINE_PAINTER, fLinePainterPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.TAB, fTabPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.HALF_SPACE, fHalfSpacePropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.FULL_SPACE, fFullSpacePropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.LINE_FEED, fLineFeedPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.LINE_FEED, fLineFeedPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.EOF, fEOFPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.CUT_SELECTION_TEXT,
        fCutSelectionTextPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.TAB_COLOR, fTabColorPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.HALF_SPACE_COLOR, fHalfSpaceColorPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.FULL_SPACE_COLOR, fFullSpaceColorPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.LINE_FEED_COLOR, fLineFeedColorPropertyChangeListener);
    fLinePainterDispatcher.addPropertyChangeListener(EditorToolsConstants.EOF_COLOR, fEOFColorPropertyChangeListener);

    // 現在のカーレットが存在する行をハイライトの設定
    fEditorDispatcher = new PropertyEventDispatcher(fEditorStore);
    fEditorDispatcher.addPropertyChangeListener(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE,
        fHighlightCurrentLinePropertyChangeListener);
    fEditorDispatcher.addPropertyChangeListener(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR,
        fHighlightCurrentColorPropertyChangeListener);
  }

  /**
   * リソースの解放.
   */
  public void dispose() {
    // Each dispatcher is disposed once and then nulled, so a second dispose() call skips it and
    // the colors that its listeners keep.
    if (fEditorDispatcher != null) {
      // Colors are disposed only inside these null checks, which run once each. All references are
      // then cleared; paintControl tests fTextWidget for null and so draws nothing after this.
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
    fTabColor = null;
    fHalfSpaceColor = null;
    fFullSpaceColor = null;
    fLineFeedColor = null;
    fEOFColor = null;
    fHighlightCurrentColor = null;
    fTextViewer = null;
    fTextWidget = null;
  }

  /**
   * IPainter callback. If disabled, nothing happens. The first enabled call with a document
   * registers the paint listener and redraws everything. Later calls redraw everything for
   * CONFIGURATION or INTERNAL, and only the caret's line for TEXT_CHANGE. Any other reason does
   * nothing.
   */
  public void paint(int reason) {

    if (!fEnableLinePainter) {
      return;
    }

    try {
      IDocument document = fTextViewer.getDocument();
      if (document == null) {
        // Without a document there is nothing to mark, so the paint listener is removed without a
        // redraw.
        deactivate(false);
        return;
      }

      if (!fIsActive) {
        fIsActive = true;

        fTextWidget.addPaintListener(this);

        fTextWidget.redraw();
      } else {

        if (reason == IPainter.CONFIGURATION || reason == IPainter.INTERNAL) {
          fTextWidget.redraw();
        } else if (reason == IPainter.TEXT_CHANGE) {

          // redraw current line
          try {
            // The caret's widget offset is mapped to a document offset, the document line
            // containing it is found, and its start is mapped back to a widget offset. Example
            // without projection: visible region at 100, caret at widget 5 gives document offset
            // 105; if that line starts at 100, widgetOffset is 0.
            IRegion line = document.getLineInformationOfOffset(getDocumentOffset(fTextWidget.getCaretOffset()));
            int widgetOffset = getWidgetOffset(line.getOffset());

            int count = fTextWidget.getCharCount();
            // The length is clamped to the characters the widget still holds after the line start.
            // Example: line length 40, widgetOffset 30, char count 60 gives min(40, 30) = 30.
            int length = Math.min(line.getLength(), count - widgetOffset);

            // getWidgetOffset returns -1 when the line start lies outside the visible region, and
            // an empty line has nothing to redraw; both cases are skipped.
            if (widgetOffset >= 0 && length > 0) {
              fTextWidget.redrawRange(widgetOffset, length, true);
            }

          } catch (BadLocationException e) {
            // happens when a line has been deleted e.g.
          }

        }
      }
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Acts only while active. It removes the paint listener, so no markers are drawn until paint()
   * activates again.
   */
  public void deactivate(boolean redraw) {

    if (fIsActive) {

      fIsActive = false;
      fTextWidget.removePaintListener(this);

      if (redraw) {
        fTextWidget.redraw();
      }

    }
  }

  /**
   * Positions are not tracked; the painter recomputes everything from the widget on each paint.
   */
  public void setPositionManager(IPaintPositionManager manager) {}

  public void paintControl(PaintEvent event) {

    // fTextWidget is null after dispose(), and the enable flag can be switched off while the
    // listener is still registered.
    if (fTextWidget == null || !fEnableLinePainter) {
      return;
    }

    // The event's rectangle is in widget client pixels; the overload below turns it into lines.
    handleDrawRequest(event.gc, event.x, event.y, event.width, event.height);
  }

  /**
   * 描画.
   * 
   * @param gc <code>GC</code>
   * @param x X軸
   * @param y Y軸
   * @param w 幅
   * @param h 高さ
   */
  private void handleDrawRequest(GC gc, int x, int y, int w, int h) {

    // Lines are found by dividing scrolled pixel positions by a single line height. Example:
    // topPixel 0, height 16, y 20, h 40 gives firstLine 20/16 = 1 and lastLine 59/16 = 3.
    int widgetlineCount = fTextWidget.getLineCount();
    int firstLine = (y + fTextWidget.getTopPixel()) / fTextWidget.getLineHeight();
    int lastLine = (y + h - 1 + fTextWidget.getTopPixel()) / fTextWidget.getLineHeight();

    // A damaged area that lies wholly below the last line maps to no text, so nothing is drawn.
    if (firstLine > lastLine || firstLine >= widgetlineCount) {
      return;
    }

    int firstLineStart = fTextWidget.getOffsetAtLine(firstLine);
    // The end is exclusive: the start of the line after lastLine, or the character count when
    // lastLine is the last line or lies past it.
    int nextLineStart = lastLine < widgetlineCount - 1 ? fTextWidget.getOffsetAtLine(lastLine + 1) : fTextWidget.getCharCount();

    if (fIsAdvancedGraphicsPresent) {
      // reset possibly modified alpha from Selection- and CurrentLineHighlighting
      int alpha = gc.getAlpha();
      gc.setAlpha(255);
      handleDrawRequest(gc, firstLineStart, nextLineStart);
      // The caller's alpha is restored so drawing after this listener is unaffected.
      gc.setAlpha(alpha);
    } else {
      handleDrawRequest(gc, firstLineStart, nextLineStart);
    }
  }

  /**
   * 描画.
   * 
   * @param gc <code>GC</code>
   * @param startOffset startOffset
   * @param endOffset endOffset
   */
  private void handleDrawRequest(GC gc, int startOffset, int endOffset) {
    // Scans whole lines from startOffset up to endOffset, including their line delimiters, and
    // draws a marker for each matching character.
    StyledTextContent content = fTextWidget.getContent();

    int length = endOffset - startOffset;
    String text = content.getTextRange(startOffset, length);

    for (int i = 0; i <= length; i++) {

      // the last line has a fake EOL at its end ...
      if (i < length) {
        char c = text.charAt(i);
        // Only '\n' gets a line-feed marker, so in a CRLF line the marker sits on the '\n' and the
        // '\r' falls to the default case.
        switch (c) {
          case ' ':
            drawHalfSpace(gc, startOffset + i);
            break;
          // This case is U+3000, the ideographic full-width space.
          case '　':
            drawFullSpace(gc, startOffset + i);
            break;
          case '\t':
            drawTab(gc, startOffset + i);
            break;
          case '\n':
            drawLineFeed(gc, startOffset + i);
            break;
          default:
            break;
        }
      }
    }
    // 行数は原則、最後の行削除すると行数はへってしまう。
    if (content.getLineAtOffset(endOffset) == content.getLineCount() - 1) {
      drawEOF(gc, endOffset);
    }
  }

  /**
   * 折り畳まれたかの判別処理.
   * 
   * @param widgetLine widgetLine
   * @return 折り畳まれたか
   */
  private boolean isFoldedLine(int widgetLine) {
    // A widget line counts as folded when the model line after it has no widget line (-1), which
    // means the following model lines are hidden. Viewers without ITextViewerExtension5 never
    // report folding.
    if (fTextViewer instanceof ITextViewerExtension5) {
      ITextViewerExtension5 extension = (ITextViewerExtension5) fTextViewer;
      int modelLine = extension.widgetLine2ModelLine(widgetLine);
      int nextWidgetLine = extension.modelLine2WidgetLine(modelLine + 1);
      if (nextWidgetLine == -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Half Spaceの描画.
   * 
   * @param gc <code>GC</code>
   * @param offset Offset
   */
  private void drawHalfSpace(GC gc, int offset) {
    StyledTextContent content = fTextWidget.getContent();

    if (isFoldedLine(content.getLineAtOffset(offset))) {
      return;
    }
    Color[] color = getColors(offset, EditorToolsConstants.HALF_SPACE_COLOR);
    // The pixel positions of this offset and the next give the horizontal extent of the character
    // cell.
    Point pos = fTextWidget.getLocationAtOffset(offset);
    Point pos2 = fTextWidget.getLocationAtOffset(offset + 1);
    gc.setForeground(color[0]);
    gc.setBackground(color[1]);

    int spaceWidth = pos2.x - pos.x;
    // Draws an open bracket along the bottom of the cell. Example width 8: halfW 3, startx
    // (8-7)>>1 = 0; ticks at x+0 and x+6 on rows lineH-2 and lineH-4, with dots at x+1, 3, 5 on
    // row lineH-1. Example width 5: halfW 2, startx 0.
    int halfW = spaceWidth >= 7 ? 3 : (spaceWidth - 1) >> 1;
    int startx = spaceWidth >= 7 ? (spaceWidth - 7) >> 1 : 0;
    int lineH = fTextWidget.getLineHeight() - 1;
    // The cell is always filled with the chosen background, even when the marker is hidden, so
    // selection and current-line colors still apply.
    gc.fillRectangle(pos.x, pos.y, pos2.x - pos.x, fTextWidget.getLineHeight());
    if (fShowHalfSpace) {
      gc.drawPoint(pos.x + startx, pos.y + lineH - 2);
      gc.drawPoint(pos.x + startx, pos.y + lineH - 4);
      gc.drawPoint(pos.x + (halfW << 1) + startx, pos.y + lineH - 2);
      gc.drawPoint(pos.x + (halfW << 1) + startx, pos.y + lineH - 4);
      for (int i = 0; i < halfW; i++) {
        gc.drawPoint(pos.x + startx + 1 + (i << 1), pos.y + lineH - 1);
      }
    }
  }

  /**
   * Full Spaceの描画.
   * 
   * @param gc <code>GC</code>
   * @param offset Offset
   */
  private void drawFullSpace(GC gc, int offset) {
    StyledTextContent content = fTextWidget.getContent();

    if (isFoldedLine(content.getLineAtOffset(offset))) {
      return;
    }
    Color[] color = getColors(offset, EditorToolsConstants.FULL_SPACE_COLOR);

    Point pos = fTextWidget.getLocationAtOffset(offset);
    Point pos2 = fTextWidget.getLocationAtOffset(offset + 1);
    gc.setForeground(color[0]);
    gc.setBackground(color[1]);

    int spaceWidth = pos2.x - pos.x;
    // Draws a dotted square, 8 px across, near the cell center. Example width 14, line height 18:
    // startx 3, starty 5; the sides at startx and startx+8 cover rows starty+2..+8 in steps of 2,
    // and the top and bottom rows starty+1 and +9 cover columns startx+1..+7.
    int startx = (spaceWidth >> 1) - 4;
    int starty = (fTextWidget.getLineHeight() >> 1) - 4;
    gc.fillRectangle(pos.x, pos.y, pos2.x - pos.x, fTextWidget.getLineHeight());
    if (fShowFullSpace) {
      for (int i = 0; i < 4; i++) {
        gc.drawPoint(pos.x + startx, 2 + pos.y + starty + (i << 1));
        gc.drawPoint(pos.x + startx + 8, 2 + pos.y + starty + (i << 1));
      }
      for (int i = 0; i < 4; i++) {
        gc.drawPoint(1 + pos.x + startx + (i << 1), 1 + pos.y + starty);
        gc.drawPoint(1 + pos.x + startx + (i << 1), 9 + pos.y + starty);
      }
    }
  }

  /**
   * Tabの描画.
   * 
   * @param gc <code>GC</code>
   * @param offset Offset
   */
  private void drawTab(GC gc, int offset) {
    StyledTextContent content = fTextWidget.getContent();

    if (isFoldedLine(content.getLineAtOffset(offset))) {
      return;
    }
    // middle is the vertical middle of the line. The tab marker is a small chevron pointing right:
    // dots at x+1 one pixel above and below the middle, then x+2 and x+3 on it.
    int middle = fTextWidget.getLineHeight() >> 1;
    // Tab colors come from fColorMap under the tab key, with the background chosen by selection
    // and caret line.
    Color[] color = getColors(offset, EditorToolsConstants.TAB_COLOR);

    Point pos = fTextWidget.getLocationAtOffset(offset);
    Point pos2 = fTextWidget.getLocationAtOffset(offset + 1);
    gc.setForeground(color[0]);
    gc.setBackground(color[1]);

    // The fill spans the tab's full expanded width, from this offset's x to the next offset's x.
    gc.fillRectangle(pos.x, pos.y, pos2.x - pos.x, fTextWidget.getLineHeight());
    if (fShowTab) {
      gc.drawPoint(pos.x + 1, pos.y + middle - 1);
      gc.drawPoint(pos.x + 1, pos.y + middle + 1);
      gc.drawPoint(pos.x + 2, pos.y + middle);
      gc.drawPoint(pos.x + 3, pos.y + middle);
    }
  }

  /**
   * LineFeedの描画.
   * 
   * @param gc <code>GC</code>
   * @param offset Offset
   */
  private void drawLineFeed(GC gc, int offset) {
    FontMetrics fontMetrics = gc.getFontMetrics();
    // The widget's full width is used to fill from the marker to the right edge when the
    // cut-selection option is on.
    int cx = fTextWidget.getBounds().width;
    int lineFeedWidth = 9;
    Point pos = fTextWidget.getLocationAtOffset(offset);
    StyledTextContent content = fTextWidget.getContent();

    if (isFoldedLine(content.getLineAtOffset(offset))) {
      return;
    }
    // baseline sits one pixel above the font descent. The marker is an arrowhead at x+1..x+3 with a
    // shaft to x+5 and a stroke rising 6 px at x+6, all within the 9 px lineFeedWidth.
    int baseline = fTextWidget.getLineHeight() - fontMetrics.getDescent() - 1;
    Color[] color = getLineFeedColors(offset);
    gc.setForeground(color[0]);
    gc.setBackground(color[1]);

    // With cut-selection on, the area right of the 9 px marker cell is filled with color[1], then
    // the cell itself with color[2] when one is set. Outside the selection color[2] is null, so
    // the cell keeps color[1]. With the option off, nothing is filled here.
    if (fIsCutSelectionText) {
      gc.fillRectangle(pos.x + lineFeedWidth, pos.y, cx - (pos.x + lineFeedWidth), fTextWidget.getLineHeight());
      if (color[2] != null) {
        gc.setBackground(color[2]);
      }
      gc.fillRectangle(pos.x, pos.y, lineFeedWidth, fTextWidget.getLineHeight());
    }
    if (fShowLineFeed) {
      gc.drawPoint(pos.x + 1, pos.y + baseline);
      gc.drawLine(pos.x + 2, pos.y + baseline - 1, pos.x + 2, pos.y + baseline + 1);
      gc.drawLine(pos.x + 3, pos.y + baseline - 2, pos.x + 3, pos.y + baseline + 2);
      gc.drawLine(pos.x + 4, pos.y + baseline, pos.x + 5, pos.y + baseline);
      gc.drawLine(pos.x + 6, pos.y + baseline - 1, pos.x + 6, pos.y + baseline - 6);

    }
  }

  /**
   * EOFの描画.
   * 
   * @param gc <code>GC</code>
   * @param offset Offset
   */
  private void drawEOF(GC gc, int offset) {
    int cx = fTextWidget.getBounds().width;
    Point pos = fTextWidget.getLocationAtOffset(offset);
    Color bg;
    // The EOF background is the current-line color when the caret is on the EOF line and
    // highlighting is on. Unlike getColors, the selection is not checked.
    if ((fTextWidget.getLineAtOffset(offset) == fTextWidget.getLineAtOffset(fTextWidget.getCaretOffset()))
        && fShowHighlightCurrentLine) {
      bg = this.fHighlightCurrentColor;
    } else {
      bg = fTextWidget.getBackground();
    }
    gc.setForeground(fEOFColor);
    gc.setBackground(bg);
    // Fills from the EOF position to the widget's right edge for one line height.
    gc.fillRectangle(pos.x, pos.y, cx - pos.x, fTextWidget.getLineHeight());
    if (fShowEOF) {
      gc.drawString("[EOF]", pos.x, pos.y);
    }
  }

  /**
   * widgetOffsetの取得.
   * 
   * @param documentOffset documentOffset
   * @return widgetOffset
   */
  private int getWidgetOffset(int documentOffset) {
    // With ITextViewerExtension5 the viewer maps offsets itself. Otherwise the visible region's
    // offset is subtracted. Example: region at 100 with length 50 maps 130 to 30, and 160 to -1
    // because 60 > 50.
    if (fTextViewer instanceof ITextViewerExtension5) {
      ITextViewerExtension5 extension = (ITextViewerExtension5) fTextViewer;
      return extension.modelOffset2WidgetOffset(documentOffset);
    }

    IRegion visible = fTextViewer.getVisibleRegion();

    int widgetOffset = documentOffset - visible.getOffset();
    if (widgetOffset > visible.getLength()) {
      return -1;
    }

    return widgetOffset;
  }

  /**
   * Colorsの取得.
   * 
   * @param offset offset
   * @param key キー
   * @return Color[0]=text_Color, Color[1]=Back_Color
   */
  private Color[] getColors(int offset, String key) {
    // The foreground comes from fColorMap by key. Background is the selection color when offset is
    // in [selection.x, selection.y). Otherwise it is the current-line color when the offset is on
    // the caret's line, the selection stays within one line and highlighting is on. Otherwise it
    // is the widget background. Example: with selection (10, 15), offset 15 is outside.
    Color[] colors = new Color[2];
    Point selection = fTextWidget.getSelection();
    colors[0] = fColorMap.get(key);
    // 文字色はプレフリストに保存。
    if (offset < selection.x || offset >= selection.y) {
      if (fTextWidget.getLineAtOffset(offset) == fTextWidget.getLineAtOffset(fTextWidget.getCaretOffset())
          && fTextWidget.getLineAtOffset(selection.x) == fTextWidget.getLineAtOffset(selection.y) && fShowHighlightCurrentLine) {

        colors[1] = this.fHighlightCurrentColor;
      } else {
        colors[1] = fTextWidget.getBackground();
      }
    } else {
      colors[1] = fTextWidget.getSelectionBackground();
    }
    return colors;
  }

  /**
   * ラインフィードの色の取得.
   * 
   * @param offset offset
   * @return Color[0]=text_Color, Color[1]=Back_Color
   */
  private Color[] getLineFeedColors(int offset) {
    // Same background rules as getColors, plus a third entry for the marker cell that drawLineFeed
    // uses with cut-selection on. It stays null outside the selection. Inside, cut mode paints the
    // line with the background and the cell with the line-feed color; otherwise the roles swap.
    Color[] colors = new Color[3];
    Point selection = fTextWidget.getSelection();
    if (offset < selection.x || offset >= selection.y) {
      colors[0] = fLineFeedColor;
      if (fTextWidget.getLineAtOffset(offset) == fTextWidget.getLineAtOffset(fTextWidget.getCaretOffset())
          && fTextWidget.getLineAtOffset(selection.x) == fTextWidget.getLineAtOffset(selection.y) && fShowHighlightCurrentLine) {
        colors[1] = this.fHighlightCurrentColor;
      } else {
        colors[1] = fTextWidget.getBackground();
      }
    } else {
      if (fIsCutSelectionText) {
        colors[0] = fTextWidget.getBackground();
        colors[1] = fTextWidget.getBackground();
        colors[2] = fLineFeedColor;
      } else {
        colors[0] = fLineFeedColor;
        colors[1] = fLineFeedColor;
        colors[2] = fTextWidget.getBackground();
      }
    }
    return colors;
  }

  /**
   * documentOffsetを取得.
   * 
   * @param widgetOffset widget offset
   * @return documentOffset
   */
  private int getDocumentOffset(int widgetOffset) {

    // Inverse of getWidgetOffset. Example: region at 100 with length 50 maps widget 20 to 120, and
    // widget 51 to -1.
    if (fTextViewer instanceof ITextViewerExtension5) {
      ITextViewerExtension5 extension = (ITextViewerExtension5) fTextViewer;
      return extension.widgetOffset2ModelOffset(widgetOffset);
    }

    IRegion visible = fTextViewer.getVisibleRegion();
    if (widgetOffset > visible.getLength()) {
      return -1;
    }
    return widgetOffset + visible.getOffset();
  }

  /**
   * 属性変更に伴う処理.
   */
  public void propertyChange() {
    // The Device is taken from the widget when one is set; the constructor sets it before calling
    // this method.
    Device device = null;
    if (fTextWidget != null) {
      device = fTextWidget.getDisplay();
    }
    IPreferenceStore store = EditorToolsPlugin.getDefault().getPreferenceStore();

    // Anmitsu
    this.fEnableLinePainter = store.getBoolean(EditorToolsConstants.ENABLE_LINE_PAINTER);
    this.fShowTab = store.getBoolean(EditorToolsConstants.TAB);
    this.fShowHalfSpace = store.getBoolean(EditorToolsConstants.HALF_SPACE);
    this.fShowFullSpace = store.getBoolean(EditorToolsConstants.FULL_SPACE);
    this.fShowLineFeed = store.getBoolean(EditorToolsConstants.LINE_FEED);
    this.fShowEOF = store.getBoolean(EditorToolsConstants.EOF);
    this.fIsCutSelectionText = store.getBoolean(EditorToolsConstants.CUT_SELECTION_TEXT);
    this.fTabColor = new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.TAB_COLOR));
    this.fHalfSpaceColor = new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.HALF_SPACE_COLOR));
    this.fFullSpaceColor = new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.FULL_SPACE_COLOR));
    this.fLineFeedColor = new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.LINE_FEED_COLOR));
    this.fEOFColor = new Color(device, PreferenceConverter.getColor(store, EditorToolsConstants.EOF_COLOR));
    // The map is cleared and refilled so getColors sees the colors created just above.
    fColorMap.clear();
    fColorMap.put(EditorToolsConstants.TAB_COLOR, fTabColor);
    fColorMap.put(EditorToolsConstants.HALF_SPACE_COLOR, fHalfSpaceColor);
    fColorMap.put(EditorToolsConstants.FULL_SPACE_COLOR, fFullSpaceColor);
    fColorMap.put(EditorToolsConstants.LINE_FEED_COLOR, fLineFeedColor);
    fColorMap.put(EditorToolsConstants.EOF_COLOR, fEOFColor);

    // Editor
    store = EditorsPlugin.getDefault().getPreferenceStore();
    fShowHighlightCurrentLine = store.getBoolean(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE);
    fHighlightCurrentColor = new Color(device, PreferenceConverter.getColor(store, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR));
  }

  /**
   * Removes every registered listener from both dispatchers. Both must still be non-null, so this
   * has to run before dispose() clears them.
   */
  public void widgetDisposed(DisposeEvent event) {
    fLinePainterDispatcher.removePropertyChangeListener(fLinePainterPropertyChangeListener);

    // Anmitsu
    fLinePainterDispatcher.removePropertyChangeListener(fTabPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fHalfSpacePropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fFullSpacePropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fLineFeedPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fLineFeedPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fEOFPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fCutSelectionTextPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fTabColorPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fHalfSpaceColorPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fFullSpaceColorPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fLineFeedColorPropertyChangeListener);
    fLinePainterDispatcher.removePropertyChangeListener(fEOFColorPropertyChangeListener);
    // Editor
    fEditorDispatcher.removePropertyChangeListener(fHighlightCurrentLinePropertyChangeListener);
    fEditorDispatcher.removePropertyChangeListener(fHighlightCurrentColorPropertyChangeListener);
  }
}
