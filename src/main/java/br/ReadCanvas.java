/*
 * Draws a Text as fixed-size glyphs cut from a bitmap font laid out as a grid of 16 columns by 14
 * rows, starting at the State's current character position and optionally turned 90 degrees.
 * During each paint, displayBmpText lays out words, wraps lines and records where the next line
 * and the next page begin. lineDown and pageDown then jump to those recorded positions, so they
 * depend on an earlier paint. Moving backward is computed separately by skipLines from paragraph
 * lengths. keyPressed maps keys, remapped when turned, to these moves, and showInfo shows a form
 * with a clock, a progress gauge and help, where the gauge can set a new position.
 */
package br;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public class ReadCanvas extends Canvas {
    /**
     * Null between books; most navigation and showInfo expect a loaded text.
     */
    Text myText = null;
    Image myFontBitmap = null;
    Image myDblBufImage = null;

    static final Command EXIT_CMD = new Command("Exit", Command.STOP, 1);
    static final Command BACK_CMD = new Command("Read", Command.BACK, 0);
    State myState = null;

    /**
     * Filled by displayBmpText as the start of the second visible line and the start of the next
     * page; they are consumed by lineDown and pageDown.
     */
    int nextLinePos = 0;
    int nextPagePos = 0;

    Form myHelpPage = null;
    Gauge myPerCentGauge = null;

    Display display;
    Image myTransposedFontBitmap = null;
    int myPageWidth;
    int myPageHeight;

    // bitmap font parameters
    int myCharWidth; // in pixels
    int myCharHeight; // in pixels
    /**
     * Recomputed by setOrientation from the logical page width.
     */
    int myCPL; // chars per line


    public static final String HELP_MESSAGE =
        "CALL-options\n" +
        "*-scroller\n" +
        "#-rotate\n" +
        "UP/DOWN/\n LEFT/RIGHT-\n  scroll\n" +
        "2/4/6/8-scroll\n" +
        "1-Home, 7-End";

    private final static int BEHIND = 0;
    private final static int LINE = 1;
    private final static int FRAMED = 2;
    /**
     * shiftScrollView toggles between BEHIND, a grey marker drawn under the text, and LINE, a thin
     * red bar drawn over it.
     */
    int myScrollState = BEHIND;
    /**
     * Set when the user moves the gauge, so that Read applies the gauge position only in that
     * case.
     */
    boolean myPosChanged = false;
    StringItem myLogItem = null;

    public ReadCanvas(Display display, State state) {
        myState = state;
        this.display = display;
        try {
            myFontBitmap = Image.createImage("/font.png");
            // The cell size comes from the grid shape; for example, a 96x112 image gives 6x8-pixel
            // glyphs.
            myCharWidth = myFontBitmap.getWidth() / 16;
            myCharHeight = myFontBitmap.getHeight() / 14;
            // Without the turned font, setOrientation turns font.png itself.
            myTransposedFontBitmap = Image.createImage("/font-lscp.png");

            Logger.log ("dblbuf:" + isDoubleBuffered());
        } catch (Exception e) {
            System.out.println("cant read canvas: " + e);
        }

        // Applies the saved orientation, which sets the page size and the chars per line.
        setOrientation(isTransposed());
    }

    public void setText(Text text){
        myText = text;
        nextLinePos = 0;
        nextPagePos = 0;
        if (myText != null) {
            int pos = myState.getCurPosition();
            System.out.println("setText: Cur position : " + pos);
            // Resets a saved position that falls outside the new text; for example, 5000 in a
            // 3000-char text becomes 0.
            if (pos < 0 || myText == null || pos >= myText.size()) {
                myState.setCurPosition(0);
            }
        }
    }

    private void setOrientation(boolean isTransposed) {
        myState.setTransposed(isTransposed);
        myPageWidth = getWidth();
        myPageHeight = getHeight();

        // A 120-pixel-wide screen is always treated as 160 high.
        if (myPageWidth == 120) {
            myPageHeight = 160;
        }

        // The buffer is created only once, sized to the unturned page, and only when the platform
        // does not double-buffer itself.
        if (myDblBufImage == null && !isDoubleBuffered()) {
            Logger.log("use double buffer");

            myDblBufImage = Image.createImage(myPageWidth, myPageHeight);
        }


        // When turned, logical width and height swap, so text lines run along the physical height.
        if (isTransposed) {
            int x = myPageHeight;
            myPageHeight = myPageWidth;
            myPageWidth = x;

            if (myTransposedFontBitmap == null) {
                // rotate the font bitmap pixel by pixel
                myTransposedFontBitmap = Image.createImage(myFontBitmap.getHeight(), myFontBitmap.getWidth());

                Graphics gc = myTransposedFontBitmap.getGraphics();
                int w = myFontBitmap.getWidth();
                int h = myFontBitmap.getHeight();
                int xx,yy;
                for (int i=0; i< w; i++) {
                    for (int j=0; j< h; j++) {
                        // Source pixel (i, j) must land at (h-1-j, i), which is a clockwise turn.
                        // Each draw clips to that one pixel and offsets the whole image so that
                        // pixel falls inside the clip.
                        xx = h - j - 1;
                        yy = i;
                        gc.setClip(xx, yy, 1, 1);
                        gc.drawImage(myFontBitmap, xx - i, yy - j, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        // For example, a 240-pixel logical width with 6-pixel chars gives 40 chars per line.
        myCPL = myPageWidth / myCharWidth;
    }

    private boolean isTransposed() {
        return myState.isTransposed();
    }

    private void shiftScrollView() {
        if (myScrollState == BEHIND) {
            myScrollState = LINE;
        } else if (myScrollState == LINE) {
            myScrollState = BEHIND;
        }
        repaint();
    }

    public void paint(Graphics gc) {
        if (myDblBufImage != null) {
            Graphics gBuf = myDblBufImage.getGraphics();

            // The buffer's clip is reset because paintGlyph leaves it narrowed to the last glyph
            // drawn.
            gBuf.setClip(0, 0, myDblBufImage.getWidth(), myDblBufImage.getHeight());

            paintText(gBuf);
            gc.drawImage(myDblBufImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            paintText(gc);
        }
    }

    public void paintText(Graphics gc) {
        int x = gc.getClipX();
        int y = gc.getClipY();
        int width = gc.getClipWidth();
        int height = gc.getClipHeight();

        /// white bg
        gc.setColor(0xFFFFFF);
        gc.fillRect(x, y, width, height);
        if (myText == null || myText.size() == 0) {
            gc.drawString("No text", 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            try {

                int pos = myState.getCurPosition();
                // The marker height is proportional to progress; for example, position 1500 of
                // 3000 on a 320-high page gives ypos 160.
                int ypos = myPageHeight * pos / myText.size();
                if (myScrollState == BEHIND) {
                    gc.setColor(0x808080);
                    int gap = 3;
                    if (isTransposed()) {
                        // Maps the logical marker cell (right edge, ypos) to the screen the same
                        // way paintGlyph maps glyphs.
                        gc.fillRoundRect(myPageHeight - ypos - myCharHeight,
                                        myPageWidth - myCharWidth, myCharHeight,
                                         myCharWidth, gap, gap);
                    } else {
                        gc.fillRoundRect(myPageWidth - myCharWidth, ypos,
                                        myCharWidth, myCharHeight, gap, gap);
                    }
                }

                long start = System.currentTimeMillis();
                displayBmpText(gc);
                Logger.LOG.put("paint", "" + (System.currentTimeMillis() - start));

                // The bar is drawn after the text so it stays on top; the clip is widened first
                // because glyph drawing left it on a single cell.
                if (myScrollState == LINE) {
                    gc.setColor(0xFF0000);
                    int gap = 1;
                    if (isTransposed()) {
                        gc.setClip(0, 0, myPageHeight, myPageWidth);
                        gc.fillRect(myPageHeight - ypos - myCharHeight,
                                    myPageWidth - gap, myCharHeight, gap);
                    } else {
                        gc.setClip(0, 0, myPageWidth, myPageHeight);
                        gc.fillRect(myPageWidth - gap, ypos, gap, myCharHeight);
                    }
                }
            } catch (Exception e){
                gc.setClip(0, 0, getWidth(), getHeight());
                gc.drawString("" + e, 0, 0, Graphics.TOP | Graphics.LEFT);
                System.err.println("Cant display page: " + e);
                e.printStackTrace();
            }
        }
    }

    void paintGlyph(Graphics gc, int cp, int x, int y) {
        // Codes up to 32 draw nothing. The grid's first cell matches code 32, so 65 becomes index
        // 33, which is column 1, row 2.
        if (cp <= 32) return;

        cp-=32;
        int column = cp % 16;
        int row = cp / 16;

        if (isTransposed()) {
            // A logical (x, y) becomes screen (pageHeight - y - charHeight, x), so characters run
            // downward and each new line sits further left.
            y = myPageHeight - y - myCharHeight;
            int tmp = x;
            x = y;
            y = tmp;
            gc.setClip(x, y, myCharHeight, myCharWidth);
            // In the turned bitmap, a glyph's row becomes column 13 - row (14 rows) and its column
            // becomes a row.
            gc.drawImage(myTransposedFontBitmap,
                         x-(13-row)*(myCharHeight),
                         y - column*myCharWidth, Graphics.TOP | Graphics.LEFT);
        } else {
            gc.setClip(x, y, myCharWidth, myCharHeight);
            // Draws the whole bitmap, shifted so the chosen cell lands at (x, y); the clip hides
            // every other cell.
            gc.drawImage(myFontBitmap, x-column*myCharWidth, y-row*myCharHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void displayBmpText(Graphics gc) {

        int curPos = myState.getCurPosition();
        int x = 0, y = 0;
        int c;
        int r;
        boolean eolSkipped = false;
        // Both start at the current position, so if no line break occurs, lineDown and pageDown
        // see no change and do nothing.
        nextLinePos = curPos;
        nextPagePos = curPos;
        // The end of the word being drawn, so the wrap check runs only at a word's first char.
        int nextWordPos = curPos;

        int len = myText.size();
        long glyphPaintTime  = 0;
        while (y < myPageHeight && curPos < len) {
            // skip eols
            eolSkipped = false;
            while(curPos < len && myText.isEOLAt(curPos)) { ++curPos; eolSkipped = true;}
            if (curPos>= len) break;

            c = myText.charAt(curPos);

            if (Text.isWord(c)) {
                if (curPos >= nextWordPos) {
                    int endp = curPos + 1;
                    while (endp < len && myText.isWordAt(endp)) ++endp;
                    nextWordPos = endp;

                    int wordLength = nextWordPos - curPos;
                    // A word that fits on a line but not in the space left moves to the next line.
                    // Stepping back and pushing x past the margin makes the increment below
                    // restore curPos and force a break, so the same char is read again at column
                    // 0. For example, with 40 chars per line, an 8-char word at column 35 gives 43
                    // > 40 and wraps. Longer words are split by the ordinary wrap.
                    if (x/myCharWidth + wordLength > myCPL  && wordLength <= myCPL) {
                        --curPos;
                        c = 0;
                        x = myPageWidth - myCharWidth + 1;
                    }
                }
            } else if (Text.isWS(c)) {
                int endp = curPos + 1;
                while (endp < len && myText.isWSAt(endp)) ++endp;
                // A run of spaces inside a line shrinks to one blank cell, as does indentation
                // right after an end of line. At the start of a wrapped line, or at the end of the
                // text, the run is dropped. A run just before an end of line takes one cell and
                // then the line breaks.
                if (endp < len && !myText.isEOLAt(endp) && (eolSkipped || x != 0)) {
                    curPos = endp - 1; // will be incremented by 1 later
                } else {
                    if (endp >= len || !myText.isEOLAt(endp)) {
                        curPos = endp;
                        continue;
                    }
                    curPos = endp - 1;
                }
            }

            long start2 = System.currentTimeMillis();
            if (c>32)
                paintGlyph(gc, c, x, y);

            glyphPaintTime += System.currentTimeMillis() - start2;
            ++curPos;
            x += myCharWidth;
            if (curPos >= len) break;

            if (myText.isEOLAt(curPos) ||
                x + myCharWidth > myPageWidth) {
                x = 0;
                // The first line break marks where line two starts.
                if (y == 0) {
                    nextLinePos = curPos;
                }
                y += myCharHeight;
                // Records a line start only while another full row still fits. For example, on a
                // 160-high page with 8-pixel rows, the lines start at y 0 to 152, and the recorded
                // start is the line at y 144, so the next page repeats the last two lines.
                if ((y + myCharHeight) < myPageHeight) {
                    nextPagePos = curPos;
                }
            }
        }
        Logger.LOG.put("glyphs", "" + glyphPaintTime);
    }

    private void lineUp() {
        skipLines(-1);
        repaint();
    }

    private void lineDown() {
        if (nextLinePos == myState.getCurPosition() ||
            nextLinePos >= myText.size()) return;
        myState.setCurPosition(nextLinePos);
        repaint();
    }

    private void pageUp() {
        // The expression parses as (-height/charHeight) + 1; for example, 160/8 gives -19 lines.
        skipLines(-myPageHeight / myCharHeight+1);
        repaint();
    }

    private void pageDown() {
        if (nextPagePos == myState.getCurPosition() ||
            nextPagePos >= myText.size()) return;
        myState.setCurPosition(nextPagePos);
         repaint();
    }

    private void goHome() {
        myState.setCurPosition(0);
        repaint();
    }

    private void goEnd() {
        // Jumps to the last char and then pages back, so the final screen ends near the end of the
        // text.
        myState.setCurPosition(myText.size()-1);
        pageUp();
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        boolean isTransposed = isTransposed();

        // Fire opens the info page; NONE shares FIRE's value and matches no case below.
        final int NONE = 8;
        final int HELP = FIRE;

        // When turned, the direction keys are rotated to match the screen. Afterward LEFT pages
        // up, RIGHT pages down, UP moves one line up and DOWN one line down.
        if (action == LEFT || keyCode == KEY_NUM4) {
            action = isTransposed ? DOWN : LEFT;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            action = isTransposed ? UP : RIGHT;
        } else if (action == UP || keyCode == KEY_NUM2) {
            action = isTransposed ? LEFT: UP;
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            action = isTransposed ? RIGHT : DOWN;
        } else if (keyCode == KEY_NUM1) {
            if (isTransposed) {
                goEnd();
            } else {
                goHome();
            }
            action = NONE;
        } else if (keyCode == KEY_NUM7 && !isTransposed) {
            goEnd();
            action = NONE;
        } else if (keyCode == KEY_NUM3 && isTransposed) {
            goHome();
            action = NONE;
        } else if (action == HELP) {
            showInfo();
            action = NONE;
        } else if (keyCode == KEY_STAR) {
            shiftScrollView();
            action = NONE;
            repaint();
        } else if (keyCode == KEY_POUND) {
            // Saves the toggled orientation in State and recomputes the page size and chars per
            // line.
            setOrientation(!isTransposed);
            action = NONE;
            repaint();
        }

        switch(action){
        case LEFT:	pageUp();
            break;
        case RIGHT:	pageDown();
            break;
        case UP:	lineUp();
            break;
        case DOWN:	lineDown();
            break;
        }
    }

    /**
     * The form and its listeners are built once; the items are rebuilt on each call. The gauge can
     * be moved only when the text is not empty.
     */
    void showInfo(){
        myPosChanged = false;
        if (myHelpPage == null){
            myPerCentGauge = new Gauge("%", myText.size() > 0, 20, 0);

            myHelpPage = new Form("(c)SampleSoft");
            myHelpPage.addCommand(EXIT_CMD);
            if (myText.size() > 0) {
                myHelpPage.addCommand(BACK_CMD);
            }
            myHelpPage.setCommandListener(
                new CommandListener(){
                    public void commandAction(Command c, Displayable d) {
                        if (c == EXIT_CMD) {
                            BookReader.exitApp();
                        }   else {
                            if (myPosChanged) {
                                // Converts the gauge to a position; for example, 10 of 20 on 3000
                                // chars gives 1500, and 20 gives 3000, which is clamped to 2999.
                                int pos = (myPerCentGauge.getValue() * myText.size()) / myPerCentGauge.getMaxValue();
                                if (pos >= myText.size() ) pos = myText.size() - 1;
                                myState.setCurPosition(pos);
                            }
                            display.setCurrent(ReadCanvas.this);
                            repaint();
                        }
                    }
                });

            myHelpPage.setItemStateListener(new ItemStateListener() {
                public void itemStateChanged(Item item) {
                    if (item == myPerCentGauge) {
                        myPosChanged = true;

                        // The label shows percent and position; for example, 5 of 20 on 3000 chars
                        // gives "25% (750) in 3000".
                        int pos = (myPerCentGauge.getValue() * 100) / (myPerCentGauge.getMaxValue());
                        int bpos = (myPerCentGauge.getValue() * myText.size()) / (myPerCentGauge.getMaxValue());
                        myPerCentGauge.setLabel("" + pos + "% (" + bpos + ") in " + myText.size() );
                    }
                }});
        }

        // All items are appended again below with a fresh clock and log, so the old ones are
        // removed first.
        while (myHelpPage.size()>0)
            myHelpPage.delete(0);


        Calendar time = Calendar.getInstance();
        time.setTime(new Date());
        // Zero-pads the clock as HH:MM; for example, 9:05 becomes "09:05".
        String dt = "" + (time.get(Calendar.HOUR_OF_DAY) > 9?"": "0") + time.get(Calendar.HOUR_OF_DAY) + ":";
        if (time.get(Calendar.MINUTE) < 10) {
            dt += "0";
        }
        dt += time.get(Calendar.MINUTE);
        myHelpPage.append( dt );

        if (myText != null)
            myHelpPage.append(myText.getLabel());
        myHelpPage.append(myPerCentGauge);
        myHelpPage.append(HELP_MESSAGE);

        // Milliseconds taken by glyphs and by the whole paint, from the most recent paint.
        myHelpPage.append("\npaint time: " + Logger.LOG.get("glyphs") + "/" + Logger.LOG.get("paint") + "\n");
        if (Logger.isActive()){
            if (myLogItem == null){
                myLogItem = new StringItem("log", "");
            }
            myHelpPage.append(myLogItem);
            myLogItem.setText(Logger.getMessages());
        }

        if (myText.size() > 0) {
            int pos = myState.getCurPosition();
            // Converts the position to the gauge; for example, 1500 of 3000 with a maximum of 20
            // gives 10.
            myPerCentGauge.setValue(pos * myPerCentGauge.getMaxValue() / myText.size());

            int ppos = (pos * 100) / (myText.size());
            myPerCentGauge.setLabel("" + ppos + "% (" + pos + ") in " + myText.size() );
        } else {
            myPerCentGauge.setLabel("No text");
        }
        display.setCurrent(myHelpPage);
    }

    /**
     * Moves back -pc lines, and ignores pc of zero or more. Each paragraph between ends of line
     * counts as ceil(length / chars per line) rows, which ignores the word wrapping done by
     * displayBmpText.
     */
    void skipLines(int pc) {
        if (pc >= 0) return;
        int pos = myState.getCurPosition() - 1;
        pc = -pc;
        while(pc > 0) {
            while(pos >= 0 && myText.isEOLAt(pos)) --pos;
            if (pos < 0) {
                pos = 0;
                break;
            }
            int end = pos;
            while(pos >= 0 && !myText.isEOLAt(pos)) --pos;
            ++pos; // first symbol of line. absolute pos

            // For example, a 95-char paragraph with 40 chars per line counts as 3 lines.
            int lines = (end - pos + 1) / myCPL;
            if ((end - pos + 1) % myCPL > 0) ++lines;

            if (lines == pc) {
                break;
            } else if (lines > pc) {
                // When the paragraph has more rows than are still needed, the position lands
                // inside it; for example, with 3 rows and pc = 1, it moves to pos + 80.
                pos += (lines - pc) * myCPL;
                break;
            }
            pc -= lines;
            // Stops at the start of the text even if lines remain to skip.
            if (pos == 0) break;
            --pos;
        }
        myState.setCurPosition(pos);
    }
}
