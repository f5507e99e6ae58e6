package br;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BookReader in MicroEmulator without a window, delivers keys and soft keys as the phone
 * does, and reads a painted page back.
 */
class Phone {

    static void start(String... jad) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "br.BookReader"));
        if (jad.length > 0) {
            args.add("--propertiesjad");
            args.add(jad[0]);
        }
        Headless.main(args.toArray(new String[0]));
        await(() -> BookReader.instance != null && MIDletBridge.getCurrentMIDlet() == BookReader.instance && current() != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to five seconds for the emulator's thread to bring the condition about. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out, showing " + current());
    }

    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    static void command(Command c) throws InterruptedException {
        display().commandAction(c, current());
        settle();
    }

    /**
     * Returns once the emulator's thread has handled the events queued before, and then those
     * that they queued: a key that shows another screen queues the change of screen.
     */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            CountDownLatch handled = new CountDownLatch(1);
            display().getDisplay().callSerially(handled::countDown);
            assertTrue(handled.await(5, TimeUnit.SECONDS));
        }
    }

    static Image paint(ReadCanvas view) {
        Image img = Image.createImage(view.getWidth(), view.getHeight());
        view.paint(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The first rows of the upright page, a character a cell: '#' where the cell is not all white.
     * The last column, where the position marker stands, is left out.
     */
    static String rows(ReadCanvas view, int count) {
        Image img = paint(view);
        int w = view.myCharWidth, h = view.myCharHeight;
        int[] rgb = new int[w * h];
        StringBuilder page = new StringBuilder();
        for (int r = 0; r < count; r++) {
            page.append(r > 0 ? "\n" : "");
            for (int x = 0; x + 2 * w <= view.getWidth(); x += w) {
                img.getRGB(rgb, 0, w, x, r * h, w, h);
                char cell = '.';
                for (int p : rgb) if ((p & 0xFFFFFF) != 0xFFFFFF) cell = '#';
                page.append(cell);
            }
        }
        return page.toString();
    }
}
