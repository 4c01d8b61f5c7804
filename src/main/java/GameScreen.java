/*
 * Runs the game canvas. It loads localized texts from a language file line by line, reads entries
 * out of resource packs, and draws the loading screen with its progress bar. It also turns polled
 * key bits into one boolean field per key. Each frame goes through idle and updateFrame: they wait
 * while paused, draw the frame rate counter, match the last five keys against cheat sequences, and
 * flush the graphics. Pause changes arrive through showNotify and hideNotify under BDME2.pauseLock
 * and are passed on to the current screen. Most state is static and shared with BDME2 and
 * ScreenRenderer.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameView
	{
	//---------------------------------------
	public static final String[] texts = new String[154];
	/**
	 * Raw UTF-8 bytes of lines longer than 64 bytes, decoded by getText on each request; shorter
	 * lines are decoded while loading and kept in texts instead, leaving their slot here null.
	 */
	public static final byte[][] textData = new byte[154][];
	private String[] extraTexts; // index is text index - 500
	//---------------------------------------
	public static int screenWidth, screenHeight, halfWidth, halfHeight, sourceWidth;
	public static int frameTicks, elapsedTicks;
	//---------------------------------------
	public static int sceneIndex, lastSceneIndex, fadeTimer, loadProgress, scrollOffset;
	public static int menuIndex, selectedIndex;
	//---------------------------------------
	public static int gameState, phase, levelNumber;
	//---------------------------------------
	public static int hudOffset, volumeLevel, hudHeight, progressTotal, speedScale, touchSlop, accumulator;
	// soft key size, space kept free below menus, tallest image that is still a header band
	public static int softKeyWidth, softKeyHeight, menuReserve, headerThreshold;
	// cell sizes of the image sheets, set by ScreenRenderer as it loads them
	public static int panelWidth, panelHalfWidth, panelCellHeight, panelHalfHeight, spriteWidth, spriteHeight;
	public static int pieceWidth, pieceHeight, pieceHalfWidth, pieceHalfHeight, badgeWidth, badgeCellHeight;
	public static int iconWidth, iconCellHeight, digitWidth, digitHeight, counterDigitWidth, counterHeight;
	/**
	 * readPackEntry uses its packIndex as an index into this array, so the order fixes which index
	 * reads which pack.
	 */
	public static String[] packFiles =
		{
		"gfx.pack",
		"sfx.pack",
		"music.pack",
		"caves.pack",
		};
	public static String[][] packNames = null;
	/**
	 * Tick value drawn last by drawLoading; it starts at -1 so the first draw can never match it.
	 */
	private long lastProgress;
	private int barY;
	public boolean upPressed, downPressed, leftPressed, rightPressed, firePressed,leftSoftPressed, rightSoftPressed, key0Pressed, key1Pressed,key2Pressed, key3Pressed, key4Pressed, key5Pressed, key6Pressed, key7Pressed, key8Pressed, key9Pressed,starPressed, poundPressed, clearPressed;
	
	/**
	 * Last five nonzero keys, oldest at index 0; each cheat sequence is compared against the whole
	 * array.
	 */
	private static int[] recentKeys = new int[5];
	
	//---------------------------------------
	public static MIDlet midlet;
	public boolean paused = false;
	// true until the first game has ended
	public boolean firstCycle = true;
	// colour a menu was last drawn with, and whether its soft keys are shown
	public int menuColor;
	private boolean menuShown = false;
	
	/**
	 * Language codes whose text file exists, in the order of knownLanguages; filled by
	 * loadLanguages.
	 */
	public final Vector availableLanguages = new Vector();
	
	//---------------------------------------
	public GameScreen(MIDlet midlet_)
		{
		BDME2.gameScreen = this;
		midlet = midlet_;
		// A forced size of zero means none, and the static screen size is left as it was.
		if (0 != BDME2.forcedWidth)
			screenWidth = BDME2.forcedWidth;
		if (0 != BDME2.forcedHeight)
			screenHeight = BDME2.forcedHeight;
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		ScreenRenderer.loadPanelImages();
		lastProgress = -1;
		// Progress bar top sits 11 pixels above the bottom on screens up to 128 high and 16
		// otherwise; a height of 160 gives 144.
		barY = screenHeight -(screenHeight <= 128? 11:16);
		}
	//---------------------------------------
	public void load()
		{
		// The layout sizes the images are measured against: menus keep the soft key bar free, the
		// frame rate counter sits on it, and an image taller than a quarter of the screen is a
		// backdrop, not a header band.
		menuReserve = softKeyHeight;
		hudHeight = softKeyHeight;
		headerThreshold = screenHeight / 4;
		}
	//---------------------------------------
	public void dispose()
		{
		// With no current screen, reset, setPaused and paint(g, frame) skip the delegation, and
		// drawLoading shows the loader again.
		super.currentScreen = null;
		}
	//---------------------------------------
	public void showNotify()
		{
		// Visibility changes before BDME2.running is set leave the pause state alone.
		if (!BDME2.running) return;
		synchronized (BDME2.pauseLock)
			{
			setPaused(false);
			}
		}
	//---------------------------------------
	public void hideNotify()
		{
		if (!BDME2.running) return;
		synchronized (BDME2.pauseLock)
			{
			setPaused(true);
			}
		}
	//---------------------------------------
	public void reset()
		{
		// Unpauses before resetting the current screen, so the screen is told it is unpaused
		// first.
		setPaused(false);
		if (null != super.currentScreen)
			super.currentScreen.reset();
		}
	//--------------------------------------------
	public void setPaused(boolean paused_)
		{
		// Repeated calls with the same value do nothing, so the redraw flag, repaint and screen
		// notification happen only on a real change.
		if (paused == paused_) return;
		paused = paused_;
		// Makes the next updateFrame invalidate the menu screen when the stage is 1.
		if (paused)
			needsRedraw = true;
		repaintScreen();
		if (null != super.currentScreen)
			super.currentScreen.setPaused(paused_);
		}
	//--------------------------------------------
	private final boolean resourceExists(String fileName)
		{
		// Existence is tested by opening the stream; the name comes without extension, so "FR"
		// checks "FR.txt".
		InputStream in = getClass().getResourceAsStream(fileName + ".txt");
		if (null == in) return false;
		try{ in.close();} catch (Exception e) {}
		return true;
		}
	//--------------------------------------------
	private String textFileName(String lcc)
		{
		return lcc + ".txt";
		}
	//--------------------------------------------
	public boolean hasLanguage(String lcc)
		{
		return availableLanguages.contains(lcc);
		}
	//--------------------------------------------
	public void loadLanguages(boolean autoSet)
		{
		String lang = BDME2.forcedLanguage;
		
		String[] knownLanguages = 
			{
			"EN",
			"FR",
			"DE",
			"IT",
			"ES",
			};

		// find the text files for the languages we have available
		availableLanguages.removeAllElements();
		for (int i=0; i<knownLanguages.length; i++)
			{
			String fn = knownLanguages[i];
			if (!resourceExists(fn)) continue;
			availableLanguages.addElement(fn);
			}

		// Falls back to the first language found; with none found, Vector.firstElement throws
		// NoSuchElementException.
		if (!hasLanguage(BDME2.forcedLanguage)) 
			lang = (String)availableLanguages.firstElement();
		
		if (autoSet)
			{
			// Restarts the loading bar at 0 of 19; readTextFile then calls tickFrame on every
			// eighth line, 20 times for 154 lines.
			BDME2.tick = 0;
			BDME2.targetTicks = 19;
			}
		readTextFile(textFileName(lang), texts, textData, autoSet);
		}
	//--------------------------------------------
	private void readTextFile(String fileName, String[] texts, byte[][] bytes, boolean updateLoadProgress)
		{
		InputStream in = null;
		try
			{
			in = getClass().getResourceAsStream(fileName);
			// Three leading bytes are discarded as the UTF-8 byte order mark, so a file must start
			// with one or its first text loses characters.
			in.read(); //utf8ByteOrderMark1
			in.read(); //utf8ByteOrderMark2
			in.read(); //utf8ByteOrderMark3
			byte[] data = new byte[2048];
			for (int textIndex=0; textIndex<texts.length; textIndex++)
				{
				// read a line
				int length = 0;
				// A line ends at a newline or end of stream; carriage returns are dropped so CRLF
				// and LF files read the same. Once the stream ends, every remaining slot receives
				// an empty line.
				while (true)
					{
					int c = in.read();
					if (-1 == c) break;
					if ('\n' == c) break;
					if ('\r' == c) continue;
					data[length++] = (byte)c;
					}
				byte[] temp = new byte[length]; // heap allocation depending on the line length
				System.arraycopy(data, 0, temp, 0, length);
				String text = null;
				// Without a byte table the line is built with the platform default charset, not
				// decodeUtf8.
				if (null != bytes)
					{
					if (length <= 64) // for short lines, do UTF-8 decode on the fly...
						{
						text = decodeUtf8(temp);
						if (null != text && text.startsWith("NULL")) text = null;
						temp = null;
						}
					}
				else
					{
					text = new String(temp);
					}
				texts[textIndex] = text;
				if (null != bytes)
					bytes[textIndex] = temp;
				// track and update the loading screen progress bar.
				if (updateLoadProgress && 0 == (textIndex & 7))
					{
					BDME2.tickFrame();
					}
				}
			}
		catch (Exception ex)
			{
			}
		// Also runs when opening failed; closing a null stream throws inside the try and is
		// ignored.
		try{ in.close();} catch (Exception e) {}
		}
	//--------------------------------------------
	public static String decodeUtf8(byte[] data)
		{
		// Handles one to three byte sequences: a lead byte below 0x80 is copied, below 0xE0 starts
		// two bytes, otherwise three. C3 A9 gives (3<<6)|41 = 233; E2 84 A2 gives
		// (2<<12)|(4<<6)|34 = 8482.
		final int dataLength = data.length;
		char[] buffer = new char[2048];
		int r = 0;
		int w = 0;
		while (r<dataLength)
			{
			int b = data[r++] & 0xFF;
			if (b>=128)
				{
				if (b < 0xE0) // 2 byte sequence, 110bbbbb 10aaaaa
					{
					int ba = data[r++] & 0xFF;
					b = ((b & 31)<<6) | (ba & 63);
					}
				else // 3 byte sequence, 1110cccc 10bbbbbb 10aaaaaa 
					{
					int ba = data[r++] & 0xFF;
					b = ((b & 15)<<12) | ((ba & 63)<<6);
					ba = data[r++] & 0xFF;
					b |= (ba & 63);
					if (b == 65279) continue; // skip byte order marks inside the text
					}
				}
			buffer[w++] = (char)b;
			}
		String s = new String(buffer,0,w);
		// A text starting with "NULL" marks an absent entry and becomes null.
		if (s.startsWith("NULL")) s = null;
		else if (BDME2.utf8Broken) // replace symbols by plain-text forms
			{
			s = BDME2.replaceAll(s, "\u00A9", "(C)");
			s = BDME2.replaceAll(s, "\u00AE", "(R)");
			s = BDME2.replaceAll(s, "\u2122", "(TM)");
			}
		return s;
		}
	//--------------------------------------------
	public String getText(int resIndex)
		{
		// Indexes from 500 come from extraTexts. Others use texts, or decode textData again on
		// every call without caching. %LSK and %RSK are then replaced by texts 149 and 150,
		// swapped when BDME2.softKeySwap is set.
		String res = null;
		if (resIndex >= 500)
			res = extraTexts[resIndex-500];
		else
			{
			res = texts[resIndex];
			if (null == res)
				{
				byte[] data = textData[resIndex];
				if (null != data)
					res = decodeUtf8(data);
				}
			}
		// replace the soft key placeholders
		if (null!=res && 149!=resIndex && 150!=resIndex)
			{
			boolean inverted = BDME2.softKeySwap;
			if (res.indexOf("%LSK")>=0) res = BDME2.replaceAll(res, "%LSK", getText(inverted? 150:149));
			if (res.indexOf("%RSK")>=0) res = BDME2.replaceAll(res, "%RSK", getText(inverted? 149:150));
			}
		return res;
		}
	//------------------------------------------
	public byte[] readPackEntry(int packIndex, int entryIndex)
		{
		// A pack is a 4-byte header followed by entries, each a big-endian 32-bit size and that
		// many bytes. Entries before entryIndex are skipped by their sizes, so index 2 skips two
		// entries. Any failure returns null.
		byte[] data = null;
		String packName = packFiles[packIndex];
		DataInputStream din = null;
		try
			{
			din = new DataInputStream(getClass().getResourceAsStream(packName));
			din.readInt();
			for (int i=0; i<entryIndex; i++)
				{
				int size = (din.readUnsignedByte()<<24) | (din.readUnsignedByte()<<16) | (din.readUnsignedByte()<<8) | din.readUnsignedByte();
				// skipBytes may skip fewer bytes than asked, so it loops until the whole entry is
				// passed.
				while (size>0)
					size -= din.skipBytes(size);
				}
			int size = (din.readUnsignedByte()<<24) | (din.readUnsignedByte()<<16) | (din.readUnsignedByte()<<8) | din.readUnsignedByte();
			// A zero size, or one with the top bit set, is forced into the catch so the result is
			// null.
			if (size<=0) throw new NullPointerException();
			data = new byte[size];
			din.readFully(data);
			}
		catch (Throwable t)
			{
			data = null;
			}
		try{ din.close();} 
		catch (Exception ex){}
		return data;
		}
	
	//----------------------------------------
	public void paint(Graphics g)
		{
		// Painting holds BDME2.paintLock, which other code can take to keep frames from being
		// drawn mid-update.
		synchronized (BDME2.paintLock)
			{
			super.paint(g);
			}
		}
	//----------------------------------------
	public void drawLoading(Graphics g)
		{
		// once a screen exists, draw it instead of the loader
		if (null != super.currentScreen)
			{
			super.paint(g);
			return;
			}
		
		// show the progress bar while loading
		int percent = BDME2.tick;
		int total = BDME2.targetTicks;
		g.setFont(BDME2.font);
		g.setClip(0, 0, screenWidth, screenHeight);
		
		if (BDME2.directDraw)
		{
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
			if (paused)
			{
			g.setColor(15976);
			String text = getText(0);
			if (null!=text) g.drawString(text, halfWidth, halfHeight, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
			// draw logo 
			if (null != BDME2.splashImage)
				{
				g.drawImage(BDME2.splashImage, halfWidth, barY/2, Graphics.HCENTER | Graphics.VCENTER);
				}
				
			// draw progress bar
			if (total != percent || lastProgress != percent)
				if (0 != total)
					{
					int w = halfWidth;
					g.setColor(0);
					g.drawRect(halfWidth-(w/2)-2, barY, w+3, 10);
					g.setColor(16711680);
					g.fillRect(halfWidth-(w/2), barY+2, percent*w/total, 7);
				}
			}
		
		}
		else
		{
		// draw background
			ScreenRenderer.setGraphics(g);
			ScreenRenderer.setColor(19326);
			ScreenRenderer.fillRect(0, 0, screenWidth, screenHeight);
			
		if (paused)
			{
			ScreenRenderer.drawMessageScreen(0);
			}
		else
			{
			// draw progress bar
			if (0 != total)
				{
				// The bar goes 4 pixels below the bottom of the message; w2 is three quarters of
				// the width, 132 on a 176-wide screen.
				int w = BDME2.topMargin+ScreenRenderer.drawMessageScreen(16);
				int w2 = screenWidth-(screenWidth/4);
				ScreenRenderer.setColor(16777215);
				ScreenRenderer.drawRect(halfWidth-(w2/2)-2, w+4, w2+4, 14);
				ScreenRenderer.setColor(3377864);
				ScreenRenderer.fillRect(halfWidth-(w2/2), w+6, percent*w2/total, 11);
				}
			}
		}
		
		// Saved for the comparison in the next call.
		lastProgress = percent;
		}
	//---------------------------------------
	public void paint(Graphics g, int frame)
		{
		// Draws nothing while no screen is set.
		if (null != super.currentScreen)
			super.currentScreen.draw(g);
		}
	//---------------------------------------
	public void toggleMenu()
		{
		// a running menu shows the select and back soft keys
		menuShown = !menuShown;
		if (menuShown)
			{
			pressSoftKey(1);
			pressSoftKey(2);
			}
		else
			releaseAllKeys();
		}
	//---------------------------------------
	public void setMenuColor(int color)
		{
		menuColor = color;
		}
	//---------------------------------------
	public void idle()
		{
		// Soft keys are drawn into ScreenRenderer's graphics before updateFrame, which may block
		// while paused.
		drawSoftKeys(ScreenRenderer.graphics, 0);
		updateFrame();
		}
	//---------------------------------------
	public int updateFlags(int trigger)
		{
		// Polled bits are ORed with trigger, so a caller can inject presses; a trigger of 0x10
		// sets firePressed. The combined mask is returned.
		int flags = pollKeys();
		flags |= trigger;
		leftSoftPressed = 0!=(flags & 0x20000);
		rightSoftPressed = 0!=(flags & 0x40000);
		upPressed = 0!=(flags & 1);
		downPressed = 0!=(flags & 2);
		leftPressed = 0!=(flags & 4);
		rightPressed = 0!=(flags & 8);
		firePressed = 0!=(flags & 0x10);
		key1Pressed = 0!=(flags & 0x20);
		key2Pressed = 0!=(flags & 0x40);
		key3Pressed = 0!=(flags & 0x80);
		key4Pressed = 0!=(flags & 0x100);
		key5Pressed = 0!=(flags & 0x200);
		// Bit 0x100000 (clearPressed) is not part of hasAnyFlag.
		key6Pressed = 0!=(flags & 0x400);
		key7Pressed = 0!=(flags & 0x800);
		key8Pressed = 0!=(flags & 0x1000);
		key9Pressed = 0!=(flags & 0x2000);
		starPressed = 0!=(flags & 0x4000);
		key0Pressed = 0!=(flags & 0x8000);
		poundPressed = 0!=(flags & 0x10000);
		clearPressed = 0!=(flags & 0x100000);
		return flags;
		}
	//---------------------------------------
	public void refreshFlags()
		{
		updateFlags(0);
		}
	
	/**
	 * Reads the fields from the latest updateFlags, so it is only current after updateFlags or
	 * refreshFlags.
	 */
	public boolean hasAnyFlag()
		{
		return (key0Pressed | key1Pressed | key2Pressed | key3Pressed | key4Pressed | key5Pressed | key6Pressed | key7Pressed | key8Pressed | key9Pressed | leftSoftPressed | firePressed
				| rightSoftPressed | leftPressed | upPressed | rightPressed | downPressed | starPressed | poundPressed);
		}

	//------------------------------------------------
	public static void pushRecentKey(int key)
		{
		// Zero is ignored; otherwise all keys shift one place toward index 0, dropping the oldest,
		// so a,b,c,d,e then f gives b,c,d,e,f.
		if (0 == key) return;
		for (int i=0; i<recentKeys.length-1; i++) recentKeys[i] = recentKeys[i+1];
		recentKeys[recentKeys.length-1] = key;
		}

	//------------------------------------------------
	private static void clearRecentKeys()
		{
		for (int i=0; i<recentKeys.length; i++) recentKeys[i] = 0;
		}

	/**
	 * Sequences are tried in order and the first match wins; the win sequence counts only in stage
	 * 2. A true result makes updateFrame skip its flush, as showMessage has already flushed.
	 */
	private boolean checkCheats()
		{
		boolean r = false;
		if (matchSequence(fpsCheat, recentKeys))
			{
			r = true;
			BDME2.showFps = !BDME2.showFps;
			// Restarts the measuring window so the first reading counts only frames drawn after
			// the change.
			frameCounter = 0;
			fpsWindowStart = System.currentTimeMillis();
			showMessage("FPS" + (BDME2.showFps? " on" : " off"), 1000);
			}
		else 
		 if (matchSequence(unlockCheat, recentKeys))
			{
			r = true;
			BDME2.unlockAll = true;
			BDME2.resetUnlocks();
			// The deadline is taken before saving, so the message stays about one second including
			// the save time; showMessage with delay 0 does not wait itself.
			long t = System.currentTimeMillis() + 1000;
			showMessage("All caves unlocked", 0);
			BDME2.saveOptions();
			while (System.currentTimeMillis() < t)
				BDME2.sleepMillis(100);
			}
		else 
		 if (BDME2.stage == 2 && matchSequence(winCheat, recentKeys))
			{
			r = true;
			BDME2.caveWon = true;
			showMessage("Cave won", 1000);
			}
		return r;
		}
		
	//------------------------------------------------
	private void showMessage(String info, int delay)
		{
		ScreenRenderer.drawMessageBox(info, BDME2.topMargin/2+2, 15976);
		flushGraphics();
		
		if (delay > 0)
			{
			// time-consuming, but yeah...
			long t = System.currentTimeMillis() + delay;
			while (System.currentTimeMillis() < t)
				BDME2.sleepMillis(100);
			}
		}
		
	//------------------------------------------------
	private static boolean matchSequence(int[] sequence, int[] keys)
		{
		// on a match, the recent keys are cleared
		if (sequence.length != keys.length) return false;
		// Compared slot by slot from the oldest key.
		for (int i=0; i<sequence.length; i++)
			if (sequence[i] != keys[i]) return false;
		clearRecentKeys();
		return true;
		}
	
	//------------------------------------------

	private int fpsValue = 0;
	/**
	 * Frames counted since fpsWindowStart; both restart each time a reading is taken.
	 */
	private int frameCounter = 0;
	private long fpsWindowStart = 0L;
	private static final int[] fpsCheat = { 16384, 64, 32768, 32768, 512 };

	private static final int[] unlockCheat = { 16384, 64, 32768, 128, 32768 };

	private static final int[] winCheat = { 16384, 32, 8192, 2048, 64 };

	//---------------------------------------
	public boolean needsRedraw = false;

	public void updateFrame()
		{
		if (needsRedraw)
			{
			needsRedraw = false;
			if (1 == BDME2.stage)
				BDME2.menuScreen.invalidate();
			}
		if (paused)
			{
			// Polls every 100 ms while paused or not shown; when BDME2.running is cleared it
			// returns without flushing.
			while (BDME2.running && (paused || !isShown()))
				BDME2.sleepMillis(100);

			if (!BDME2.running)
				return;
			}
		if (BDME2.showFps)
			{
			frameCounter++;

			long now = System.currentTimeMillis();
			long delta = now - fpsWindowStart;
			if (delta > 1000)
				{
				// Integer rate over the window: 25 frames in 1250 ms give 1000*25/1250 = 20.
				fpsValue = (int)(1000 * frameCounter / delta);
				fpsWindowStart = now;
				frameCounter = 0;
				}

			// Three digits, centered horizontally, drawn just above the HUD band.
			ScreenRenderer.drawCounter(fpsValue, (screenWidth - ScreenRenderer.counterWidth(3)) / 2, screenHeight - hudHeight - hudOffset, 3);
			}

		if (!checkCheats())
			flushGraphics();
		}
	}
