/*
 * Runs the MIDlet. startApp shows a first GameCanvas and starts a background thread that loads the
 * stored sound flag, builds and initializes the main GameCanvas, waits until at least five seconds
 * have passed, then shows whatever that canvas's getMenu returns. The static show methods switch
 * the shared Display between the game canvas and InfoForm screens, pausing the maze before leaving
 * it. Two record stores hold data: one holds a one-byte sound flag, and the other holds score
 * records that each pair an int with a UTF name. Rectangles are short arrays of x, y, width and
 * height, used by the overlap, clipping and subtraction helpers.
 */
package com.welronix.mazehunt.reduced;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.GameCanvas;
import unnamed.InfoForm;

public class MazeHunt extends MIDlet implements Runnable{
	/**
	 * Minimum time from the start of run until restoreScreen is called.
	 */
	private static long minSplashMillis = 5000;
	
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 1);
	
	/**
	 * Set by the constructor, so it refers to the most recently constructed MIDlet.
	 */
	public static MazeHunt instance = null;
		
	public static GameCanvas gameScreen;
	public static Display display = null;
	
	public static boolean soundOn = true;
	
	public MazeHunt(){
		instance = this;
	}
	
	public final void startApp(){
		// The null check means a later startApp, such as a resume after pauseApp, does not create
		// a second canvas or thread.
		if(display == null){
			display = Display.getDisplay(this);
			
			Runtime.getRuntime().gc();
			display.setCurrent(new GameCanvas(true));
			Runtime.getRuntime().gc();
			new Thread(this).start();
		}
	}

	/**
	 * Takes the slow setup off the startApp thread while the first canvas stays on screen.
	 */
	public void run() {
		long startTime = System.currentTimeMillis();
		loadSoundSetting();

		Runtime.getRuntime().gc();
		gameScreen = new GameCanvas(false);
		Runtime.getRuntime().gc();
		gameScreen.initialize();
		Runtime.getRuntime().gc();
		
		// Pause for long enough that the opening screen is noticed
		long timeToSleep = minSplashMillis - (System.currentTimeMillis() - startTime);
		// For example, if loading took 1200 ms, the thread sleeps 3800 ms. If loading took longer
		// than 5000 ms, it does not sleep.
		if(timeToSleep > 0){
			try{
			Thread.sleep(timeToSleep);
			}catch(Exception e){
				// Ignore this - the thread was interrupted, but we still want to proceed.
			}
		}
		// Must run after initialize, because it uses gameScreen and its maze.
		restoreScreen();
	}

	public final void pauseApp(){	
	
	}
	
	public final void destroyApp(boolean unconditional){
		notifyDestroyed();
		
	}	
	
	/**
	 * soundOn keeps its default of true when the store is empty or reading fails.
	 */
	private static void loadSoundSetting(){
		RecordStore store = null;
		try{
			store = RecordStore.openRecordStore("soundOn", true);
			
			if(store.getNumRecords() > 0){
				// Only the first enumerated record is read, and only its first byte: nonzero means
				// on.
				byte[] data = store.enumerateRecords(null, null, true).nextRecord();
				soundOn = data[0] != 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(store != null)
					store.closeRecordStore();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static void saveSoundSetting(boolean soundOn){
		// The field changes before storage is touched, so the in-memory setting holds even if the
		// save fails.
		MazeHunt.soundOn = soundOn;
		RecordStore store = null;
		try{
			// Deleting the store first leaves exactly one record after addRecord. A missing store
			// is expected on the first save.
			try{
				RecordStore.deleteRecordStore("soundOn");
			}catch(RecordStoreNotFoundException rsnfe){
			}
			store = RecordStore.openRecordStore("soundOn", true);
			byte[] data = new byte[] {MazeHunt.soundOn ? (byte)1 : (byte)0};
			store.addRecord(data, 0, 1);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
			if(store != null) store.closeRecordStore();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	public static void showGame(){
		gameScreen.getMaze().resume();
		display.setCurrent(gameScreen); 
	}

	/**
	 * If the menu is the game canvas itself, the maze is resumed before it is shown.
	 */
	public static void restoreScreen(){
		Displayable scr = gameScreen.getMenu();
		if(scr == gameScreen)
			gameScreen.getMaze().resume();
		display.setCurrent(scr);
	}
	
	public static void showHighScores(){
		// Each show method hides the canvas and pauses the maze before replacing it. Only name
		// entry passes a real score to InfoForm.
		gameScreen.hideNotify();
		gameScreen.getMaze().pause();
		display.setCurrent(new InfoForm((byte)3, 0));
	}
	
	public static void showNameEntry(int score){
		gameScreen.hideNotify();
		gameScreen.getMaze().pause();
		display.setCurrent(new InfoForm((byte)4, score));
	}
	
	public static void showAbout(){
		gameScreen.hideNotify();
	gameScreen.getMaze().pause();
		display.setCurrent(new InfoForm((byte)2, 0));
	}
	
	public static void showInstructions(){
		gameScreen.hideNotify();
		gameScreen.getMaze().pause();
		display.setCurrent(new InfoForm((byte)1, 0));
	}
	
	/**
	 * Load an image from the given path
	 *@param path Path of image resource
	 *@return	Resulting Image
	 */
	static public Image loadImage(String path) {
		try {
			return Image.createImage(path); 
		} catch(IOException e) {
			System.err.println("Error getting image " + path);
			e.printStackTrace();
			// Only the message is kept, so callers need not handle IOException.
			throw new RuntimeException(e.getMessage());
		}
	}
	

	
	/**
	 * Tests whether two rectangles overlap.
	 * 
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		int right1 = x1 + w1;
		int bottom1 = y1 + h1;
		int right2 = x2 + w2;
		int bottom2 = y2 + h2;

		// The tests are done on each axis, and edges that only touch do not count. For example,
		// (0,0,10,10) and (10,0,5,5) give false because 10 < 10 fails and 15 <= 10 fails.
		return ((x2 <= x1 && right2 >= right1) || (x2 >= x1 && x2 < right1)
				|| (right2 > x1 && right2 <= right1)) &&
			   ((y2 <= y1 && bottom2 >= bottom1) || (y2 >= y1 && y2 < bottom1)
				|| (bottom2 > y1 && bottom2 <= bottom1));
	}

	/**
	 * Removes the parts of the set of rectangles that fall outside the clip
	 * rect. This does not increase the number of rects.
	 */
	public static void clipRectsTo(Vector rects, short[] clipRect) {
		// Walking backwards lets removal happen without skipping elements. Surviving rects are
		// changed in place to their intersection with the clip.
		for (int i = rects.size() - 1; i >= 0; --i) {
			if (!intersectRect(((short[]) rects.elementAt(i)), clipRect)) {
				// The rect is entirely outside the clip, so remove it.
				rects.removeElementAt(i);
			}
		}
	}

	/**
	 * Writes the intersection into r1 and returns true, or leaves r1 as it was and returns false
	 * when nothing remains. For example, (0,0,10,10) with (5,5,10,10) becomes (5,5,5,5).
	 */
	private static boolean intersectRect(short[] r1, short[] r2) {
		short newX = (short) Math.max(r1[0], r2[0]);
		short newY = (short) Math.max(r1[1], r2[1]);
		short newRight = (short) Math.min(r1[0] + r1[2], r2[0] + r2[2]);
		short newBottom = (short) Math.min(r1[1] + r1[3], r2[1] + r2[3]);
		short newWidth = (short) (newRight - newX);
		short newHeight = (short) (newBottom - newY);
		if (newWidth > 0 && newHeight > 0) {
			r1[0] = newX;
			r1[1] = newY;
			r1[2] = newWidth;
			r1[3] = newHeight;
			return true;
		} else {
			return false;
		}
	}

	public static void subtractRect(Vector rects, short[] rect) {
		// Remainders are added at the end, past index i, so the downward loop never checks them
		// again.
		for (int i = rects.size() - 1; i >= 0; --i) {
			short[] comparisonRect = (short[]) rects.elementAt(i);

			if (rectsOverlap(comparisonRect[0], comparisonRect[1],
					comparisonRect[2], comparisonRect[3], rect[0], rect[1],
					rect[2], rect[3])) {
				rects.removeElementAt(i);
				addRemainders(rects, comparisonRect, rect);
			}
		}
	}

	/**
	 * Splits rect into up to four parts around subtractRect: a full-width top strip, a left strip,
	 * a full-width bottom strip and a right strip. The side strips cover only the rows they share.
	 * For example, (0,0,10,10) minus (3,3,4,4) gives (0,0,10,3), (0,3,3,4), (0,7,10,3) and
	 * (7,3,3,4).
	 */
	private static void addRemainders(Vector rects, short[] rect,
			short[] subtractRect) {
		short[] newRect;
		short right = (short) (rect[0] + rect[2]);
		short bottom = (short) (rect[1] + rect[3]);
		short subtractRight = (short) (subtractRect[0] + subtractRect[2]);
		short subtractBottom = (short) (subtractRect[1] + subtractRect[3]);

		if (rect[1] < subtractRect[1]) {
			newRect = new short[4];
			newRect[0] = rect[0];
			newRect[2] = rect[2];
			newRect[1] = rect[1];
			newRect[3] = (short) (subtractRect[1] - rect[1]);
			rects.addElement(newRect);
		}
		if (rect[0] < subtractRect[0]) {
			newRect = new short[4];
			newRect[0] = rect[0];
			newRect[2] = (short) (subtractRect[0] - rect[0]);
			newRect[1] = (short) Math.max(rect[1], subtractRect[1]);
			newRect[3] = (short) (Math.min(bottom, subtractBottom) - newRect[1]);
			rects.addElement(newRect);
		}
		if (bottom > subtractBottom) {
			newRect = new short[4];
			newRect[0] = rect[0];
			newRect[2] = rect[2];
			newRect[1] = subtractBottom;
			newRect[3] = (short) (bottom - subtractBottom);
			rects.addElement(newRect);
		}
		if (right > subtractRight) {
			newRect = new short[4];
			newRect[0] = subtractRight;
			newRect[2] = (short) (right - subtractRight);
			newRect[1] = (short) Math.max(rect[1], subtractRect[1]);
			newRect[3] = (short) (Math.min(bottom, subtractBottom) - newRect[1]);
			rects.addElement(newRect);
		}
	}
	
	/**
	 * Boxed flags for handleHighScores, which returns an Object.
	 */
	private static final Boolean TRUE = new Boolean(true);
	private static final Boolean FALSE = new Boolean(false);
	
	public static void saveScore(String name, int score){
		handleHighScores((byte)1, name, score);
	}
	
	public static boolean isHighScore(int score){
		// A score of zero or less returns false without opening the store.
		return score > 0  && ((Boolean)handleHighScores((byte)2, null, score)).booleanValue();
	}
	
	public static Vector getHighScores(){
		return (Vector) handleHighScores((byte)3, null, 0);
	}
	/**
	 * 
	 * @param action 1: save, 2: isHighScore, 3: getHighScores
	 */
	private static Object handleHighScores(byte action, String name,
			int score) {
		// Every call reads all records and insertion-sorts them highest first. ids runs parallel
		// to scores and holds record ids, or "name: score" strings when listing.
		RecordStore store = null;
		try {
			
			store = RecordStore.openRecordStore("highscores", true);
			Vector scores = new Vector();
			Vector ids = new Vector();
			for (RecordEnumeration re = store.enumerateRecords(null, null, true); re
					.hasNextElement();) {
				int id = re.nextRecordId();
				byte[] record = store.getRecord(id);
				
				DataInputStream record_in = new DataInputStream(
						new ByteArrayInputStream(record));
				int score_val = record_in.readInt();
				String name_val = record_in.readUTF();
				boolean foundIt = false;
				// The strict greater-than places a record after existing ones with an equal score.
				for (int counter = 0; (!foundIt); ++counter) {
					if ((counter >= scores.size())
							|| (score_val > ((Integer)scores
									.elementAt(counter)).intValue())) {
						scores.insertElementAt(new Integer(score_val), counter);
						if (action == 3)
							ids.insertElementAt(name_val + ": " + score_val, counter);
						else
							ids.insertElementAt(new Integer(id), counter);
						foundIt = true;
					}
				}
			}
			// Deletes records from the fifth place down until four remain, then adds the new one,
			// so at most five are stored. It does not check that the score qualifies; callers use
			// isHighScore first. This path ends at the final return null.
			if (action == 1) {
				while (ids.size() >= 5) {
					store.deleteRecord(((Integer) ids.elementAt(4))
							.intValue());
					ids.removeElementAt(4);
				}
				ByteArrayOutputStream b_out = new ByteArrayOutputStream();
				DataOutputStream record_out = new DataOutputStream(b_out);
				record_out.writeInt(score);
				record_out.writeUTF(name);
				byte[] record = b_out.toByteArray();
				store.addRecord(record, 0, record.length);
			} else if (action == 3){	// Get High Scores
				// Drops everything past the top five entries, for example the extra records when
				// more than five exist.
				while (ids.size() > 5) {
					ids.removeElementAt(5);
				}
				return ids;
			}else {
				// Any action other than 1 or 3 ends here. It returns true when fewer than five
				// scores exist, or when the score beats one of the top five.
				for (int counter = 0; counter < 5; ++counter) {
					if ((counter >= scores.size())
							|| (score > ((Integer)scores
									.elementAt(counter)).intValue())) {
						return TRUE;
					}
				}
				return FALSE;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Failures surface as unchecked exceptions carrying only the message, and closing is
			// attempted in either case.
			throw new RuntimeException(e.getMessage());
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}

		return null;

	}

}
