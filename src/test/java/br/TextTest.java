/*
 * Checks Text, the byte reader behind each book, against files among the test resources. The tests
 * cover reading unsigned bytes across a large file and past its bounds, keeping every byte when
 * the stream returns short reads, and the static character classes for Windows-1251 text.
 */
package br;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class TextTest {
    @Test
    public void charAtReadsUnsignedBytesAcrossBuffers() throws Exception {
        // Byte i holds i mod 256, so each expected value is pos % 256. Bytes from 128 to 255 show
        // whether charAt returns them as unsigned. The file is written next to page.txt so that
        // Text finds it by the same resource path.
        byte[] bytes = new byte[25000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 256);
        File dir = new File(TextTest.class.getResource("/page.txt").toURI()).getParentFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bytes.txt"))) {
            out.write(bytes);
        }
        Text text = new Text("/bytes.txt", "bytes");
        assertEquals(25000, text.size());
        // Reads on both sides of 10000 and the last byte, then goes back to 3, so an earlier part
        // of the file has to be read again.
        for (int pos : new int[] {255, 9999, 10000, 24999, 3})
            assertEquals(pos % 256, text.charAt(pos));
        // Both one position before the first byte and one past the last must throw.
        for (int pos : new int[] {-1, 25000}) {
            try {
                text.charAt(pos);
                fail("read " + pos);
            } catch (ArrayIndexOutOfBoundsException expected) {
            }
        }
    }

    @Test
    public void shortReadsKeepEveryByteInPlace() throws Exception {
        // A phone's JAR stream may return fewer bytes than asked for before the end; this loader's does.
        ClassLoader trickle = new ClassLoader(TextTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("br.Text")) return super.loadClass(name, resolve);
                byte[] b = bytes("/br/Text.class");
                return defineClass(name, b, 0, b.length);
            }
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }
        };
        Class<?> textClass = trickle.loadClass("br.Text");
        // Loaded this way, this Text is a different class from br.Text, so the test reaches it
        // only through reflection.
        Object text = textClass.getConstructor(String.class, String.class).newInstance("/textfile.txt", "x");
        Method charAt = textClass.getMethod("charAt", int.class);
        byte[] bytes = bytes("/textfile.txt");
        assertEquals(bytes.length, textClass.getMethod("size").invoke(text));
        for (int pos = 0; pos < bytes.length; pos++)
            assertEquals("at " + pos, bytes[pos] & 0xFF, charAt.invoke(text, pos));
    }

    static byte[] bytes(String name) {
        try {
            return Files.readAllBytes(Paths.get(TextTest.class.getResource(name).toURI()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void classesWindows1251Characters() {
        // Word characters include the ASCII letters and, in Windows-1251, the range 0xC0 to 0xFF
        // plus the letters at 0xA8 and 0xB8. The no-break space 0xA0 is neither a word character
        // nor whitespace.
        for (int c : new int[] {'A', 'z', 0xA8, 0xB8, 0xC0, 0xDF, 0xE0, 0xFF}) assertTrue(c + "", Text.isWord(c));
        for (int c : new int[] {'@', '[', '0', 0xA0, 0xB9, 0xBF}) assertFalse(c + "", Text.isWord(c));
        assertTrue(Text.isWS(' ') && Text.isWS('\t') && !Text.isWS(0xA0));
        assertTrue(Text.isEOL('\n') && Text.isEOL('\r') && !Text.isEOL(' '));
    }
}
