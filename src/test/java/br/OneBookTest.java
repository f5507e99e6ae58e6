/*
 * Drives one headless run of the reader with a single book. It checks that the first start opens
 * the info page, that the number keys move and turn the view, that the star key toggles the
 * scroller, and that the info page's gauge moves the reading position. The MIDlet is started once
 * for the whole class, and its view and state sit in static fields, so each test begins where the
 * one before it stopped. The letter prefixes set that order under NAME_ASCENDING. From f_ on, the
 * view reads the short page.txt instead of the sample, which keeps the counts in g_ and h_ small.
 */
package br;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Runs with the sample book alone on the class path, on its first run. The first test sees the
 * start and the last one quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OneBookTest {
    /**
     * Static because JUnit builds a new test object for each test, while the MIDlet, its canvas
     * and its state live for the whole class.
     */
    static ReadCanvas view;
    static State state;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Taken once after the start; every later test reads the same canvas and state that the
        // keys act on.
        view = BookReader.instance.myView;
        state = BookReader.instance.myState;
    }

    static int pos() {
        return state.getCurPosition();
    }

    @Test
    public void a_firstRunOpensTheOnlyBookOnItsInfoPage() throws Exception {
        // The info page may appear only after the canvas, so the test waits for it rather than
        // checking at once; 2059 is the size of the sample book.
        Phone.await(() -> Phone.current() == view.myHelpPage);
        assertEquals("Book 1", ((StringItem) view.myHelpPage.get(1)).getText());
        Phone.command(ReadCanvas.BACK_CMD);
        assertSame(view, Phone.current());
        assertEquals(2059, view.myText.size());
    }

    @Test
    public void b_movesThroughTheText() throws Exception {
        // The test expects key 8 to move one step forward and key 2 one step back, so stepping
        // back from the second position returns to 0.
        Phone.key(Canvas.KEY_NUM8);
        int second = pos();
        assertTrue(second > 0);
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(0, pos());

        String before = Phone.rows(view, 12);
        Phone.key(Canvas.KEY_NUM6);
        assertTrue(pos() > second);
        // page down keeps the last lines of the page before
        assertEquals(before.split("\n")[11], Phone.rows(view, 1));
        // Page up must land before the second position, because page down kept the last row of the
        // earlier page on screen.
        Phone.key(Canvas.KEY_NUM4);
        assertTrue(pos() < second);

        // Key 7 jumps to the end, so the position then lies within the last 12 rows of myCPL
        // characters; key 1 returns to 0.
        Phone.key(Canvas.KEY_NUM7);
        assertTrue(pos() > view.myText.size() - 12 * view.myCPL);
        // the last screen ends with the sample's last line, "The end."
        assertEquals("###.####.............", Phone.rows(view, 12).split("\n")[11]);
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(0, pos());
    }

    @Test
    public void c_rotatesAndFollowsTheTextWithTheKeys() throws Exception {
        // The row and the picture are taken upright first, so both the turned view and the turn
        // back can be compared with them.
        String uprightRow = Phone.rows(view, 1);
        Image upright = Phone.paint(view);
        Phone.key(Canvas.KEY_POUND);
        assertTrue(state.isTransposed());
        // the first glyph, turned a quarter turn clockwise, stands at the top right
        Image turned = Phone.paint(view);
        // Pixel (i, j) of the first glyph must reappear at (width-1-j, i). For example, the
        // glyph's top-left pixel (0, 0) lands at (width-1, 0), the top-right corner of the screen.
        for (int i = 0; i < view.myCharWidth; i++)
            for (int j = 0; j < view.myCharHeight; j++)
                assertEquals(Phone.pixel(upright, i, j), Phone.pixel(turned, view.getWidth() - 1 - j, i));

        // While the view is turned the test expects the keys to be remapped: 1 jumps to the end, 3
        // back to the start, 4 steps forward, 6 steps back, 8 pages forward and 2 returns to 0.
        Phone.key(Canvas.KEY_NUM1);
        assertTrue(pos() > view.myText.size() - 12 * view.myCPL);
        Phone.key(Canvas.KEY_NUM3);
        assertEquals(0, pos());
        Phone.key(Canvas.KEY_NUM4);
        int second = pos();
        assertTrue(second > 0);
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(0, pos());
        Phone.key(Canvas.KEY_NUM8);
        assertTrue(pos() > second);
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(0, pos());

        // A second pound turns the view back, and the first row must paint exactly as it did
        // before.
        Phone.key(Canvas.KEY_POUND);
        assertFalse(state.isTransposed());
        assertEquals(uprightRow, Phone.rows(view, 1));
    }

    @Test
    public void d_starShowsTheScroller() throws Exception {
        // With the scroller hidden, pixel (w-4, 7) is grey. Once the scroller is shown, the last
        // column at y 7 turns red and (w-4, 7) turns white, and a second star hides it again.
        int w = view.getWidth();
        assertEquals(0x808080, Phone.pixel(Phone.paint(view), w - 4, 7));
        Phone.key(Canvas.KEY_STAR);
        assertEquals(0xFF0000, Phone.pixel(Phone.paint(view), w - 1, 7));
        assertEquals(0xFFFFFF, Phone.pixel(Phone.paint(view), w - 4, 7));
        Phone.key(Canvas.KEY_STAR);
        assertEquals(0x808080, Phone.pixel(Phone.paint(view), w - 4, 7));
    }

    @Test
    public void e_infoPageJumpsToTheGaugesPlace() throws Exception {
        // FIRE opens the info page, whose items come in this order: a clock as hh:mm, the label,
        // the gauge, the help text and the paint timing.
        Phone.key(view.getKeyCode(Canvas.FIRE));
        Form info = (Form) Phone.current();
        assertEquals("(c)SampleSoft", info.getTitle());
        assertTrue(((StringItem) info.get(0)).getText().matches("\\d\\d:\\d\\d"));
        assertEquals("Book 1", ((StringItem) info.get(1)).getText());
        Gauge gauge = (Gauge) info.get(2);
        assertEquals("0% (0) in 2059", gauge.getLabel());
        assertEquals(ReadCanvas.HELP_MESSAGE, ((StringItem) info.get(3)).getText());
        assertTrue(((StringItem) info.get(4)).getText().startsWith("\npaint time: "));

        // setValue alone does not notify listeners, so the test calls notifyStateChanged as a
        // user's move would. Value 10 gives 1029, which is half of 2059 rounded down, and BACK
        // then applies it.
        gauge.setValue(10);
        gauge.notifyStateChanged();
        assertEquals("50% (1029) in 2059", gauge.getLabel());
        Phone.command(ReadCanvas.BACK_CMD);
        assertSame(view, Phone.current());
        assertEquals(1029, pos());
    }

    @Test
    public void f_readsAPage() throws Exception {
        // Switches the view to the short page.txt, whose first 7 rows end in a blank one. The grey
        // pixel is the same one d_ left behind with the scroller hidden.
        view.setText(new Text("/page.txt", "page"));
        state.setCurPosition(0);
        assertEquals(String.join("\n",
                "###.###.#####........",
                ".####................",
                "#####################",
                "##########...........",
                "####.############....",
                "##########...........",
                "....................."), Phone.rows(view, 7));
        assertEquals(0x808080, Phone.pixel(Phone.paint(view), view.getWidth() - 4, 7));
    }

    @Test
    public void g_skipLinesCountsRowsOfWholeLines() throws Exception {
        // "five" starts at 60; the line before it is 32 chars long, two rows of 22
        state.setCurPosition(60);
        // Each step back lands on the start of a row: 11 back from 60 to 49, then two more rows to
        // 19, and five more stop at 0 rather than going below it.
        view.skipLines(-1);
        assertEquals(60 - 11, pos());
        view.skipLines(-2);
        assertEquals(19, pos());
        view.skipLines(-5);
        assertEquals(0, pos());
        view.skipLines(3);
        assertEquals(0, pos());
    }

    @Test
    public void h_gaugeJumpsOnlyWhenMovedAndStaysInTheText() throws Exception {
        // Opening and closing the info page without touching the gauge must leave the position at
        // 7, because the gauge is applied only after it has been moved.
        state.setCurPosition(7);
        Phone.key(view.getKeyCode(Canvas.FIRE));
        assertEquals("7% (7) in 90", view.myPerCentGauge.getLabel());
        Phone.command(ReadCanvas.BACK_CMD);
        assertSame(view, Phone.current());
        assertEquals(7, pos());

        // Value 20 lands on 89, the last position of the 90 characters, and not on 90, which lies
        // past the end.
        Phone.key(view.getKeyCode(Canvas.FIRE));
        view.myPerCentGauge.setValue(20);
        view.myPerCentGauge.notifyStateChanged();
        Phone.command(ReadCanvas.BACK_CMD);
        assertEquals(89, pos());
    }

    @Test
    public void z_exitOnTheInfoPageQuitsWithOneBook() throws Exception {
        // With one book there is no list to return to, so EXIT on the info page ends the MIDlet;
        // in SeveralBooksTest the same command goes back to the list.
        Phone.key(view.getKeyCode(Canvas.FIRE));
        Phone.command(ReadCanvas.EXIT_CMD);
        // the host's launcher takes over once the MIDlet is destroyed
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof BookReader));
    }
}
