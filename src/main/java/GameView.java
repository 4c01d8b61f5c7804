/*
 * A full-screen GameCanvas that draws the installed screen, or the fallback render path while
 * loading, into its off-screen buffer and flushes it. Key events become bit masks: keyPressed and
 * keyReleased update the masks on the event thread, and pollKeys turns them into the set of new
 * keys for one update. Soft key ids select labels and a left or right slot for drawSoftKeys.
 * Screen size values are written into GameScreen's static fields for the rest of the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameView is the full-screen canvas of the game. It translates key
 * events into key bit masks, draws the current screen and the soft
 * key labels.
 */
public class GameView extends GameCanvas {
    /** Key state bit masks */
    private int heldKeys = 0;
    /**
     * pressedKeys holds keys physically down; heldKeys also keeps keys pressed and released since
     * the last poll, so a short tap is still reported once.
     */
    private int pressedKeys = 0;
    /**
     * Keys in keyMask are reported on every poll while held instead of only on the first.
     */
    private int keyMask = 0;
    /**
     * Keys already reported and still down at the last poll; pollKeys leaves them out unless they
     * are in keyMask.
     */
    private int prevKeys = 0;
    /**
     * Result of the last poll; when non-zero, the next poll first resets heldKeys to the keys
     * still down.
     */
    private int changedKeys = 0;

    /** Screen that currently draws itself */
    public Scene currentScreen = null;
    
    public GameScreen screen = null;

    /** Soft key labels by soft key id */
    private String softLabels[] = null;
    
    /** True for soft keys shown on the left side */
    private boolean softOnLeft[] = null;

    /** Which soft keys are currently pressed */
    private final boolean keyDown[] = new boolean[15];

    /** Soft key shown on the left */
    private int leftSoft = 0;

    /** Soft key shown on the right */
    private int rightSoft = 0;

    /**
     * Canvas constructor.
     */
    public GameView() {
        // false keeps the key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        setFullScreenMode(true);
        GameScreen.screenWidth = getWidth();
        GameScreen.screenHeight = getHeight();
        GameScreen.halfWidth = GameScreen.screenWidth / 2;
        GameScreen.halfHeight = GameScreen.screenHeight / 2;
        // Each soft key is almost half the width: on a 240 pixel screen centerX is 120, 240 / 32
        // is 7, so softKeyWidth is 113.
        GameScreen.softKeyWidth = GameScreen.halfWidth - (GameScreen.screenWidth / 32);
        GameScreen.softKeyHeight = 9 + BDME2.lineHeight;
    }

    public void sizeChanged(int w, int h) {
        // Non-zero FORCESCREENWIDTH and FORCESCREENHEIGHT override the reported size; the soft key
        // sizes keep the values from the constructor.
        GameScreen.screenWidth = BDME2.forcedWidth != 0 ? BDME2.forcedWidth : w;
        GameScreen.screenHeight = BDME2.forcedHeight != 0 ? BDME2.forcedHeight : h;
        GameScreen.halfWidth = GameScreen.screenWidth / 2;
        GameScreen.halfHeight = GameScreen.screenHeight / 2;
    }

    public void initLabels() {
        // Indexed by soft key id 1 to 14; id 0 has no label, so a slot holding 0 draws nothing.
        softLabels = new String[] {
            null,
            BDME2.gameScreen.getText(14),
            BDME2.gameScreen.getText(142),
            BDME2.gameScreen.getText(81),
            BDME2.gameScreen.getText(45),
            BDME2.gameScreen.getText(44),
            BDME2.gameScreen.getText(80),
            BDME2.gameScreen.getText(80),
            BDME2.gameScreen.getText(82),
            BDME2.gameScreen.getText(138),
            BDME2.gameScreen.getText(6),
            BDME2.gameScreen.getText(140),
            BDME2.gameScreen.getText(21),
            BDME2.gameScreen.getText(141),
            BDME2.gameScreen.getText(83).trim()
        };
        // Same ids: true puts the key in the left slot, false in the right.
        softOnLeft = new boolean[] {
            false,
            true,
            false,
            true,
            true,
            false,
            true,
            false,
            false,
            true,
            false,
            true,
            false,
            false,
            true
        };

        // Vibrate toggle
        if (Config.vibrationAvailable)
            Config.vibrationAvailable = vibrate(0, 0L);
    }
    
    public void update() {
    }

    /** Draws the current screen and flushes it to the display. */
    public void repaintScreen() {
        // GameCanvas returns a Graphics for its off-screen buffer; ScreenRenderer.graphics is set first
        // so its drawing helpers use it.
        Graphics g = this.getGraphics();
        ScreenRenderer.graphics = g;

        if (null != currentScreen)
            currentScreen.draw(g);
        else
            BDME2.gameScreen.drawLoading(g);

        // Nothing reaches the display until this flush.
        flushGraphics();
    }

    /**
     * Erase the saved key state.
     */
    public void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        prevKeys = 0;
        changedKeys = 0;
    }

    /**
     * Sets the keys that are reported again while they stay held.
     * @param newMask Mask of keys that repeat.
     */
    public void setMask(int newMask) {
        keyMask = newMask;
    }

    public int getMask() {
        return keyMask;
    }

    public synchronized void keyPressed(int keyCode) {
        int b = keyToMask(keyCode);
        GameScreen.pushRecentKey(b);
        heldKeys |= b;
        pressedKeys |= b;
    }

    public synchronized void keyReleased(int keyCode) {
        int b = keyToMask(keyCode);
        pressedKeys &= ~b;
    }

    /**
     * Polls the key state.
     * @return Keys pressed since the last poll, plus held keys in the mask.
     */
    public synchronized int pollKeys() {
        // After a poll that reported keys, keys released since then are dropped from heldKeys
        // before the new set is computed.
        if (0 != changedKeys)
            heldKeys = pressedKeys;
        // Example with keyMask 0: holding fire (16) reports 16 on the first poll, then prevKeys is
        // 16 and later polls report 0 until it is released and pressed again; with 16 in keyMask
        // it is reported every poll.
        int newKeys = (pressedKeys | heldKeys) & ((~prevKeys) | keyMask);
        prevKeys = pressedKeys & heldKeys;
        heldKeys = pressedKeys;
        changedKeys = newKeys;
        return changedKeys;
    }

    /**
     * Translate a platform specific key code into a key bit mask.
     * @param key MIDP key code.
     * @return Equivalent key bit mask, 0 for unknown keys.
     */
    private int keyToMask(int key) {
        int b;
        switch (key)
        {
        case -5: // FIRE
            b = 16; break;
        case -8:
            b = 1048576; break;
        case -7:
            // softKeySwap exchanges the masks of these two keys.
            b = BDME2.softKeySwap ? 131072 : 262144; break;
        case -6:
            b = BDME2.softKeySwap ? 262144 : 131072; break;
        case Canvas.KEY_NUM0:
            b = 32768; break;
        case Canvas.KEY_NUM1:
            b = 32; break;
        case Canvas.KEY_NUM2:
            b = 64; break;
        case Canvas.KEY_NUM3:
            b = 128; break;
        case Canvas.KEY_NUM4:
            b = 256; break;
        case Canvas.KEY_NUM5:
            b = 512; break;
        case Canvas.KEY_NUM6:
            b = 1024; break;
        case Canvas.KEY_NUM7:
            b = 2048; break;
        case Canvas.KEY_NUM8:
            b = 4096; break;
        case Canvas.KEY_NUM9:
            b = 8192; break;
        case Canvas.KEY_STAR:
            b = 16384; break;
        case Canvas.KEY_POUND:
            b = 65536; break;
        default:
            // Keys without a fixed mapping fall back to the device's game action, so directions
            // come out as 1, 2, 4 and 8 on any layout; anything else is 0.
            switch (getGameAction(key))
            {
            case Canvas.UP:
                b = 1; break;
            case Canvas.LEFT:
                b = 4; break;
            case Canvas.RIGHT:
                b = 8; break;
            case Canvas.DOWN:
                b = 2; break;
            default:
                b = 0; break;
            }
        }
        return b;
    }

    /**
     * Vibrates the device for the given time.
     * @return True if the device supports vibration.
     */
    public boolean vibrate(int millis, long freq) {
        boolean result = false;
        try  {
            // The duration passed to Display.vibrate is freq cast to int; a negative value raises
            // IllegalArgumentException, reported here as false.
            result = Display.getDisplay(GameScreen.midlet).vibrate((int)freq);
        } catch (IllegalArgumentException iae) {
            return false;
        }
        return result;
    }

    public void onPause() {
    }

    /** Key just pressed for graphical feedback */
    public void pressSoftKey(int softKey) {
        if (0 == softKey)
            return;
        // A key takes over its side's slot, replacing whatever key was shown there before.
        if (softOnLeft[softKey])
            leftSoft = softKey;
        else
            rightSoft = softKey;
        keyDown[softKey] = true;
    }

    /** Key just released for graphical feedback */
    public void releaseSoftKey(int softKey) {
        if (0 == softKey)
            return;
        // Releasing empties the key's whole side, even if another key had taken that slot.
        if (softOnLeft[softKey])
            leftSoft = 0;
        else
            rightSoft = 0;
        keyDown[softKey] = false;
    }

    /** All keys released for other reason for graphical feedback */
    public void releaseAllKeys() {
        for (int c = 1; c < 15; ++c)
            releaseSoftKey(c);
    }

    /**
     * Draw the currently selected soft keys.
     * @param g Rendering device context.
     * @param newScreen Unused.
     */
    public void drawSoftKeys(Graphics g, int newScreen) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int cursorL = GameScreen.softKeyWidth / 2;
        int cursorR = GameScreen.screenWidth - GameScreen.softKeyWidth / 2;
        int cursorText = GameScreen.screenHeight - BDME2.lineHeight - 4;
        // leftSoft and rightSoft may be 0, whose null label skips that side.
        String leftLogic = softLabels[leftSoft];
        String rightLogic = softLabels[rightSoft];
        if (BDME2.softKeySwap)
        {
            String temp = leftLogic;
            leftLogic = rightLogic;
            rightLogic = temp;
        }

        if (null != leftLogic)
        {
            g.setColor(0x338AC8);
            // The box is twice the key size and starts off-screen to the left and below the
            // bottom, so only a softKeyWidth by softKeyHeight corner shows, with its top right
            // corner rounded.
            g.fillRoundRect(-GameScreen.softKeyWidth, GameScreen.screenHeight - GameScreen.softKeyHeight,
                2 * GameScreen.softKeyWidth, 2 * GameScreen.softKeyHeight, 32, 32);
            g.setColor(0x3E68);
            g.drawRoundRect(-GameScreen.softKeyWidth, GameScreen.screenHeight - GameScreen.softKeyHeight,
                2 * GameScreen.softKeyWidth, 2 * GameScreen.softKeyHeight, 32, 32);
            g.setColor(0xFFFFFF);
            g.drawString(leftLogic, cursorL, cursorText, Graphics.TOP
                | Graphics.HCENTER);
        }
        if (null != rightLogic)
        {
            g.setColor(0x338AC8);
            // Mirrored on the right: the box starts softKeyWidth from the right edge and extends
            // past it, so only its rounded top left corner shows.
            g.fillRoundRect(1 + GameScreen.screenWidth - GameScreen.softKeyWidth,
                GameScreen.screenHeight - GameScreen.softKeyHeight,
                2 * GameScreen.softKeyWidth, 2 * GameScreen.softKeyHeight, 32, 32);
            g.setColor(0x3E68);
            g.drawRoundRect(GameScreen.screenWidth - GameScreen.softKeyWidth,
                GameScreen.screenHeight - GameScreen.softKeyHeight,
                2 * GameScreen.softKeyWidth, 2 * GameScreen.softKeyHeight, 32, 32);
            g.setColor(0xFFFFFF);
            g.drawString(rightLogic, cursorR, cursorText, Graphics.TOP
                | Graphics.HCENTER);
        }
    } // end drawSoftKeys

     /**
      * Asks the platform to open a URL. Errors are ignored.
      * @param url URL to open.
      */
     public void openUrl(BDME2 midlet, String url) {
        try {
            midlet.platformRequest(url);
        }
        catch (Exception e) {
        }
     }
}
