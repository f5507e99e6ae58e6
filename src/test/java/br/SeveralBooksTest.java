/*
 * Follows one user through a run with two books labelled by books.jad. The run shows the list at
 * the start, opens the second book at a planted position, shows the log on its info page and goes
 * back to the list. It then restarts inside the same emulator, where the chosen book, its position
 * and the turned view must come back. Phone.start keeps the record store in memory, so it outlives
 * the restart in e_.
 */
package br;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Runs with src/test/books on the class path: the sample book and textfile1.txt, labelled with
 * logging on by books.jad. The tests follow one another as a user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeveralBooksTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("src/test/books/books.jad");
    }

    @Test
    public void a_startsOnTheListOfBooks() throws Exception {
        List list = (List) Phone.current();
        assertEquals("Books", list.getTitle());
        assertEquals(2, list.size());
        assertEquals("Book 1", list.getString(0));
        assertEquals("Second book", list.getString(1));
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void b_opensTheChosenBookAtItsSavedPosition() throws Exception {
        // The position is planted for book 1 before the book is opened, so the 13 seen later must
        // come from the saved state and not from reading.
        BookReader.instance.myState.setPosition(1, 13);
        List list = (List) Phone.current();
        list.setSelectedIndex(1, true);
        Phone.command(BookReader.READ_CMD);
        // The loading form's image is checked before the wait, while the book is still being
        // opened.
        assertNotNull(((ImageItem) BookReader.instance.myLoadingForm.get(0)).getImage());
        ReadCanvas view = BookReader.instance.myView;
        // the first run shows the info page first
        Phone.await(() -> Phone.current() == view.myHelpPage);
        Phone.command(ReadCanvas.BACK_CMD);
        assertSame(view, Phone.current());
        assertEquals("Second book", view.myText.getLabel());
        assertEquals(13, BookReader.instance.myState.getCurPosition());
    }

    @Test
    public void c_infoPageShowsTheLog() throws Exception {
        ReadCanvas view = (ReadCanvas) Phone.current();
        Phone.key(view.getKeyCode(Canvas.FIRE));
        Form info = (Form) Phone.current();
        // The log is the info page's last item, and it shows only because books.jad turns logging
        // on.
        StringItem log = (StringItem) info.get(info.size() - 1);
        assertEquals("log", log.getLabel());
        assertTrue(log.getText().contains("dblbuf"));
    }

    @Test
    public void d_exitOnTheInfoPageGoesBackToTheList() throws Exception {
        // With several books, EXIT on the info page returns to the list and keeps the second book
        // selected.
        Phone.command(ReadCanvas.EXIT_CMD);
        List list = (List) Phone.current();
        assertEquals("Books", list.getTitle());
        assertEquals(1, list.getSelectedIndex());
    }

    @Test
    public void e_theNextStartRemembersBookPositionAndOrientation() throws Exception {
        Phone.command(BookReader.READ_CMD);
        ReadCanvas view = BookReader.instance.myView;
        Phone.await(() -> Phone.current() == view);
        // Moves forward one step and turns the view, so that both must survive the restart. EXIT
        // on the info page and then on the list ends the MIDlet.
        Phone.key(Canvas.KEY_NUM8);
        int pos = BookReader.instance.myState.getCurPosition();
        Phone.key(Canvas.KEY_POUND);
        Phone.key(view.getKeyCode(Canvas.FIRE));
        Phone.command(ReadCanvas.EXIT_CMD);
        Phone.command(BookReader.EXIT_CMD);

        BookReader first = BookReader.instance;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.await(() -> BookReader.instance != first && Phone.current() instanceof List);
        assertEquals(1, ((List) Phone.current()).getSelectedIndex());
        Phone.command(BookReader.READ_CMD);
        Phone.await(() -> Phone.current() instanceof ReadCanvas);
        assertEquals(pos, BookReader.instance.myState.getCurPosition());
        assertTrue(BookReader.instance.myState.isTransposed());
    }
}
