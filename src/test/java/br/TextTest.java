package br;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class TextTest {
    @Test
    public void charAtReadsUnsignedBytesAcrossBuffers() throws Exception {
        byte[] bytes = new byte[25000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 256);
        File dir = new File(TextTest.class.getResource("/page.txt").toURI()).getParentFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bytes.txt"))) {
            out.write(bytes);
        }
        Text text = new Text("/bytes.txt", "bytes");
        assertEquals(25000, text.size());
        for (int pos : new int[] {255, 9999, 10000, 24999, 3})
            assertEquals(pos % 256, text.charAt(pos));
        for (int pos : new int[] {-1, 25000}) {
            try {
                text.charAt(pos);
                fail("read " + pos);
            } catch (ArrayIndexOutOfBoundsException expected) {
            }
        }
    }

    @Test
    public void classesWindows1251Characters() {
        for (int c : new int[] {'A', 'z', 0xA8, 0xB8, 0xC0, 0xDF, 0xE0, 0xFF}) assertTrue(c + "", Text.isWord(c));
        for (int c : new int[] {'@', '[', '0', 0xA0, 0xB9, 0xBF}) assertFalse(c + "", Text.isWord(c));
        assertTrue(Text.isWS(' ') && Text.isWS('\t') && !Text.isWS(0xA0));
        assertTrue(Text.isEOL('\n') && Text.isEOL('\r') && !Text.isEOL(' '));
    }
}
