/*
 * Loads a whole resource into memory as a list of 10000-byte chunks and serves single bytes from
 * it by absolute offset, plus helpers that classify bytes as line ends, blanks or word bytes. The
 * constructor fills each chunk across as many reads as needed before allocating the next. charAt
 * walks the chunks to find the one holding an offset and caches it, so nearby reads skip the walk.
 */
package br;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Text {

	int mySize = 0;
	String mySourceId = null;
	Vector myContentChunks = new Vector();

	public Text(String sourceId, String label) throws IOException {
		mySourceId = sourceId;
		myLabel = label;
		myLastBlock = null;
		myLastBlockStart = -1;
		myLastBlockEnd = -1;
		System.gc();
		InputStream inputStream = getClass().getResourceAsStream(
			mySourceId);
		byte[] chunk = new byte[10000];
		int chunkLength;
		int chunkFill = 0;
		mySize = 0;
		while ((chunkLength = inputStream.read(chunk, chunkFill, chunk.length - chunkFill)) > 0) {
			if (chunkLength <= 0)
				break;

			mySize += chunkLength;
			chunkFill += chunkLength;

			// Added at its first read; a short read leaves it in the list to be filled further.
			if (chunkFill == chunkLength)
				myContentChunks.addElement(chunk);
		
			// Only a full chunk leads to a new allocation. A partly filled last chunk stays longer
			// than the data, which is why charAt clips the cached end to mySize.
			if (chunkFill != chunk.length) {
				continue;
			}
			chunkFill = 0;
			try {
				chunk = new byte[chunk.length];
			}
			catch (OutOfMemoryError e) {
				// If a new chunk cannot be allocated, loading stops early and mySize counts only
				// the bytes read so far.
				break;
			}
     }
		inputStream.close();
	}

	String myLabel = null;
	public String getLabel() {
		return myLabel;
	}

	public int size() {
		return mySize;
	}


	/**
	 * Half-open bounds of the cached chunk; the initial -1 values with a null block force a search
	 * on the first call.
	 */
	int myLastBlockStart = -1, myLastBlockEnd = -1;
	byte[] myLastBlock = null;
	/**
	 * @return the byte at pos as an unsigned value (0..255)
	 * @exception ArrayIndexOutOfBoundsException
	 */
	public int charAt(int pos) throws ArrayIndexOutOfBoundsException {
		if (pos < 0 || pos >= mySize)
			throw new ArrayIndexOutOfBoundsException(
				mySourceId + "[" + pos + "]");
		// Walks chunk by chunk. With full chunks, pos 25000 passes two chunks to start 20000 and
		// reads offset 5000 of the third.
		if (pos < myLastBlockStart || pos >= myLastBlockEnd
				|| myLastBlock == null) {
			myLastBlock = null;
			myLastBlockStart = 0;
			for (int i=0; i<myContentChunks.size(); i++) {
				byte[] chunk = (byte[])myContentChunks.elementAt(i);
				if (pos >= myLastBlockStart
						&& pos < myLastBlockStart + chunk.length) {
					myLastBlock = chunk;
					myLastBlockEnd = myLastBlockStart + myLastBlock.length;
					if (myLastBlockEnd > mySize)
						myLastBlockEnd = mySize;
					break;
				}
				myLastBlockStart += chunk.length;
			}

			// whether source found ?
			if (myLastBlock == null) {
				throw new ArrayIndexOutOfBoundsException(
					mySourceId + "[" + pos + "]");
			}
		} // if (pos < myLastBlockStart || pos >= myLastBlockEnd
			// || myLastBlock == null)

		byte b = myLastBlock[pos - myLastBlockStart];
		// Java bytes are signed, so -1 becomes 255 here.
		return b < 0 ? b + 256 : b;
	} // public int charAt(int pos)


	public static boolean isEOL(int c) {
		return c == 0x0A || c == 0x0D;
	}

	public boolean isEOLAt(int pos) {
		int c = charAt(pos);
		return c == 0x0A || c == 0x0D;
	}

	public boolean isWSAt(int textIndex) {
		int ch = charAt(textIndex);
		return ch == 0x20 || ch == 0x09;
	}
	public static boolean isWS(int ch) {
		return ch == 0x20 || ch == 0x09;
	}

	public boolean isWordAt(int textIndex) {
		return isWord(charAt(textIndex));
	}
	/**
	 * Bytes in 0x41..0x5A, 0x61..0x7A, 0xC0..0xFF, and the single values 0xA8 and 0xB8, count as
	 * word bytes; everything else, digits included, does not.
	 */
	public static boolean isWord(int ch) {
		return ch >= 0xC0 && ch <= 0xDF
			|| ch >= 0xE0 && ch <= 0xFF
			|| ch == 0xA8 || ch == 0xB8
			|| ch >= 0x41 && ch <= 0x5A
			|| ch >= 0x61 && ch <= 0x7A;
	}

}
