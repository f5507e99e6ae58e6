/*
 * Keeps the reading state of a set of texts and persists it as record 1 of the "lastpos" record
 * store. The state is a transposition flag, the current text index and one non-negative position
 * per text. save writes the flag, the current index, the array length and then each position as
 * ints. The private stream constructor reads them back in exactly that order, so the two must
 * change together. read returns null when the store or record is missing or any step fails.
 */
package br;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class State {

	private boolean myIsTransposed = false;
	/**
	 * Not range-checked here; the position accessors treat an index outside positions as position
	 * 0 and ignore writes to it.
	 */
	private int myCurTextIndex = 0;
	private int[] positions = null;

	public State(boolean isTransposed, int textCount) {
		myIsTransposed = isTransposed;
		positions = new int[textCount];
		// positions
		for (int i=0; i<positions.length; i++) {
			positions[i] = 0;
		}
	}

	/**
	 * transposition flag
	 */
	public boolean isTransposed() {
		return myIsTransposed;
	}
	/**
	 * transposition flag
	 */
	public void setTransposed(boolean is) {
		myIsTransposed = is;
	}

	/**
	 * The stream must hold the layout save writes. Positions pass through setPosition, so a stored
	 * negative value comes back as 0.
	 */
	private State(DataInputStream dataIS) throws IOException {
		myIsTransposed = dataIS.readBoolean();
		myCurTextIndex = dataIS.readInt();
		int positionsLength = dataIS.readInt();
		positions = new int[positionsLength];
		for (int i=0; i<positionsLength; i++)
			setPosition(i, dataIS.readInt());
	}

	public int getPosition(int textIndex) {
		return 
			(textIndex >= 0 && textIndex < positions.length)
				? positions[textIndex] : 0;
	}

	/**
	 * Indexes outside the array are ignored, and a negative position is stored as 0.
	 */
	public void setPosition(int textIndex, int newPosition) {
		if (textIndex >= 0 && textIndex < positions.length) {
			if (newPosition < 0)
				newPosition = 0;
			positions[textIndex] = newPosition;
		}
	}

	public void setCurPosition(int curpos) {
		setPosition(myCurTextIndex, curpos);
	}

	public int getCurPosition() {
		return getPosition(myCurTextIndex);
	}

	public int getCurTextIndex() {
		return myCurTextIndex;
	}

	/**
	 * Grows positions to ind+1 entries when ind is past the end, keeping old values and zeroing
	 * new ones. For example, length 2 and ind 3 gives length 4 with entries 2 and 3 at 0. A
	 * negative ind is stored without growth, so the current position then reads as 0.
	 */
	public void setCurTextIndex(int ind) {
		myCurTextIndex = ind;
		if (myCurTextIndex >= positions.length) {
			int[] newPositions = new int[myCurTextIndex + 1];
			System.arraycopy(
				positions, 
				0, 
				newPositions, 
				0, 
				positions.length);
			for (int i=0; i<=myCurTextIndex; i++)
				newPositions[i] = (i < positions.length) ? positions[i] : 0;
			positions = newPositions;
		}
	}

	public static State read() {
		try {
			// With false, a missing store throws, which lands in the catch and returns null.
			RecordStore RS = RecordStore.openRecordStore("lastpos",false);
			if (RS != null) {
				byte[] record = RS.getRecord(1);
				RS.closeRecordStore();
				if (record != null) {
					DataInputStream dataIS = 
						new DataInputStream(new ByteArrayInputStream(record));
					State res = new State(dataIS);
					dataIS.close();
					return res;
				} // if (record != null)
			}
			System.out.println("have read successfully");
		} catch (Exception e) {
			Logger.log("cant read settings: " + e);
		}
		return null;
	}


	public void save() {
		try { 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(myIsTransposed);
			dos.writeInt(myCurTextIndex);
			dos.writeInt(positions.length);
			for (int i=0; i<positions.length; i++)
				dos.writeInt(positions[i]);

			byte[] record = baos.toByteArray();
			dos.close();

			RecordStore RS = RecordStore.openRecordStore("lastpos",true);
			try {
				// getRecord throws InvalidRecordIDException while record 1 does not exist yet,
				// which sends the first save to addRecord instead.
				RS.getRecord(1);
				RS.setRecord(1,record,0,record.length);
			} catch (InvalidRecordIDException e) {
				RS.addRecord(record,0,record.length);
			}
			RS.closeRecordStore();
			System.out.println("Stored successfully");
		}   catch (Exception e) {
			Logger.log("cannot store state: " + e);
		}
		
	}

}
