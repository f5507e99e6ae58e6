package br;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Runs with the program's classes but none of its books on the class path. */
public class NoBooksTest {
    @Test
    public void saysThatThereAreNoBooks() throws Exception {
        Phone.start();
        Form form = (Form) Phone.current();
        assertEquals("Error", form.getTitle());
        assertEquals("No books found in package", ((StringItem) form.get(0)).getText());
    }
}
