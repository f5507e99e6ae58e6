/*
 * Counts the books bundled with the app by probing the text resources "/textfile.txt",
 * "/textfile1.txt" and so on until one is missing, then restores the saved State or creates a new
 * one. With one book it opens that book directly, and with several it offers a list. Choosing a
 * book stores its index in State and shows a loading form. A background thread (run) then builds
 * the Text and hands it to the single shared ReadCanvas. The lifecycle callbacks save State, and
 * exitApp, called from the reader's info page, either returns to the list or ends the app.
 */
package br;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BookReader extends MIDlet implements CommandListener, Runnable {
	/**
	 * Set in the constructor so the static exitApp can reach the running MIDlet.
	 */
	static BookReader instance = null;


	Display display;
	ReadCanvas myView = null;
	int myBookCount = 0;
	State myState = null;
	/**
	 * True only when no saved State was found; the first loaded book then opens on the info page
	 * instead of the text.
	 */
	boolean myIsFirstTime = false;
	
	static final Command EXIT_CMD = new Command("Exit", Command.STOP, 2);
	static final Command READ_CMD = new Command("Read", Command.ITEM, 0);
	static String ERROR_OUT_OF_MEM = "Sorry, text is too big. Try splitting it onto smaller parts.\nTEKCT HE B/\\E3, nuXAuTE KyCKAMu.";

	public BookReader() {
		instance = this;
		Logger.init("true".equals( getAppProperty("TC-Logging-Active")));

		myBookCount = 0;
		try {
			// Stops at the first absent index, so books must be numbered without gaps; for
			// example, with textfile.txt and textfile1.txt present and textfile2.txt absent, the
			// count is 2.
			for(;;){
				String bookId = getBookId(myBookCount);
				InputStream is = this.getClass().getResourceAsStream(bookId);
				if (is != null) {
					is.close();
					++myBookCount;
				} else {
					break;
				}
			}
			myState = State.read();
			// A null result means nothing was saved, so defaults are created for the discovered
			// book count.
			if (myState == null) {
				myState = new State(false, myBookCount);
				myIsFirstTime = true;
			}
		} catch (Exception e){
			System.out.println("cant init : " + e);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Both commands only come from the book list, which is why d can be cast to List.
		if (c == List.SELECT_COMMAND || c == READ_CMD) {
			List lst = (List) d;
			loadText(lst.getSelectedIndex());
		} else if (c == EXIT_CMD) {
			destroyApp(true);
		}
	}
	/**
	 * Passed from loadText to run(); it is written just before the loader thread starts.
	 */
	private int myCurTextIndex = -1;
	Form myLoadingForm = null;

	public void run() {
		// Ignores indexes outside the discovered books.
		if (myCurTextIndex < 0 || myCurTextIndex >= myBookCount) return;
		try {
			myView.setText(new Text(getBookId(myCurTextIndex), getBookLabel(myCurTextIndex)));
			// On the very first run the info page, with its key help, is shown instead of the
			// text.
			if (myIsFirstTime) {
				myView.showInfo();
				myIsFirstTime = false;
			} else {
				display.setCurrent(myView);
			}
		} catch(OutOfMemoryError oome){
			// Running out of memory while building the Text means the book is too large.
			showMessage(ERROR_OUT_OF_MEM, "Error");
		} catch (Exception e){
			showMessage("cant read text: " + e, "Error");
		}
	}

	/**
	 * The order matters: persist the index, then reuse the canvas and drop its old text so that
	 * memory can be reclaimed before the new book loads, show the loading form, and only then
	 * start the thread.
	 */
	private void loadText(int index) {
		try {
			myState.setCurTextIndex(index);
			myState.save();
			if (myView == null){
				myView = new ReadCanvas(display, myState);
			}else {
				myView.setText(null);
			}

			showLoading();

			myCurTextIndex = index;
			Thread th = new Thread(this);
			th.start();
		} catch(OutOfMemoryError oome){
			showMessage(ERROR_OUT_OF_MEM, "Error");

		} catch (Exception e) {
			System.out.println("Error");
			Alert alert = new Alert("cant read text", e.getMessage(), null, AlertType.ERROR);
			display.setCurrent(alert);
		}
	}

	void showLoading(){
		// The form is built once and reused; if the image fails to load, the form simply has no
		// picture.
		if (myLoadingForm ==null){
			myLoadingForm = new Form("(c)SampleSoft");
			try {
				myLoadingForm.append(new ImageItem("Loading...", Image.createImage("/tcat.png"), ImageItem.LAYOUT_CENTER, null));
				System.out.println("image item created");
			} catch (Exception e){
				System.out.println ("cant create image item: " + e);
			}
		}

		display.setCurrent(myLoadingForm);
	}

	public void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);

		// A single book skips the list entirely.
		if (myBookCount == 1){
			loadText(0);
		} else if (myBookCount>0) {
			List lst = new List  ("Books", Choice.IMPLICIT);
			lst.addCommand(EXIT_CMD);
			lst.addCommand(READ_CMD);
			lst.setCommandListener(this);

			for (int i=0; i < myBookCount; i++){
				lst.append(getBookLabel(i), null);
			}
			// Preselects the book that was read last, as stored in State.
			lst.setSelectedIndex(myState.getCurTextIndex(), true);
			display.setCurrent(lst);
		} else {
			showMessage("No books found in package", "Error");
		}
	}

	private String getBookLabel(int i) {
		// The label comes from an application property, and falls back to "Book 2" for i = 1.
		String s = getAppProperty("TC-Booklet-Label-" + i);
		if (s == null) s = "Book " + (i + 1);
		return s;
	}

	private String getBookId(int i){
		// Index 0 maps to "/textfile.txt", and any other index maps to a name such as
		// "/textfile3.txt".
		return "/" + (i>0 ? "textfile"+i+".txt" : "textfile.txt");
	}

	private void showMessage(String str){
		showMessage(str, "Info");
	}
	private void showMessage(String str, String title){
		Form frm = new Form(title);
		frm.addCommand(EXIT_CMD);
		frm.setCommandListener(this);
		frm.append(str);
		display.setCurrent(frm);
	}

	public void pauseApp() {
		myState.save();
		display = null;
		// The canvas is recreated by the next loadText; startApp fetches the display again.
		myView = null;
	}

	public void destroyApp(boolean unconditional) {
		myState.save();

		notifyDestroyed();
	}

	/**
	 * With several books, calling startApp again rebuilds and shows the book list instead of
	 * exiting.
	 */
	static void exitApp() {
		if (instance.myBookCount > 1) {
			try {
				instance.myState.save();
				instance.startApp();
			} catch (Exception ex) {}
		} else {
			instance.destroyApp(true);
		}
	}
}
