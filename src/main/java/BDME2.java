/*
 * Runs the game's lifecycle and keeps its shared state. The constructor copies application
 * properties into static settings. startApp creates the canvas and one update thread, whose run
 * loop calls advanceState once per screen change and then blocks on wakeLock until notified.
 * advanceState loads shared data behind splash images on the first pass, then alternates between
 * the menu (stage 1) and play (stage 2) screens, counting loading steps in tick against
 * targetTicks. Options and high scores are fixed sequences of records in two record stores, and
 * storeBusy is raised around every access. Nearly all state is static and shared with the screen
 * classes.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main MIDlet of the game. It prepares the global state of the game,
 * creates the game canvas and runs the thread that switches between
 * the menu and play screens.
 */
public final class BDME2 extends MIDlet implements Runnable
{
    /** The game canvas */
    public static GameScreen gameScreen = null;
    
    /** The menus object */
    public static MenuScreen menuScreen = null;

    
    /** Play screen, only set while a game is running */
    private static PlayScreen playScreen = null;
     
    /** What screen the update loop is currently running */
    public static int stage = 0;
    
    /** True until a level has been selected. Otherwise the menu
     *  starts from the level last played. */
    public static boolean freshStart = true;
    
    /** Object to wake the update loop from when the screen wants to run the next update cycle */
    public static final Object wakeLock = new Object();
    
    public static final Object pauseLock = new Object();
    
    /** Lock held while the canvas buffer is drawn by a menu or painted to the display */
    public static final Object paintLock = new Object();
    
    /** Lock that serializes the MIDlet lifecycle calls */
    public static final Object stateLock = new Object();
    
    /** Loading progress of the current screen */
    public static int tick = 0;
    
    /** Number of loading steps of the current screen */
    public static int targetTicks = 0;
    
    /** Level selected to play */
    public static int currentLevel = 0;
    
    public static int spareIndex = 0;
    
    public static boolean busy = false;
    
    /** If this session is currently playing the bonus levels */
    public static boolean bonusLevel = false;
    
    public static boolean exiting = false;
    
    /** The update thread loop is running */
    public static volatile boolean running = false;
    
    /** The MIDlet's display */
    public static Display display = null;
    
    /**
     * Created fresh in startApp and dropped in destroyApp.
     */
    public static Hashtable cache = null;
    
    /**
     * When false, entering the menu needs only 3 loading steps instead of the targetTicks left
     * over from the previous stage.
     */
    public static boolean introShown = true;
    
    /** Splash image shown while loading */
    public static Image splashImage = null;
    /**
     * Counts splash images shown: steps 1 and 2 load the next image, and 3 ends the splash loop in
     * advanceState; it is reset only in startApp and destroyApp, so the splash sequence runs on
     * the first menu entry only.
     */
    private static int splashStep = 0;
    /**
     * Time at which checkLoading advances to the next splash image even without a key press.
     */
    private static long deadline = 0;
    
    /** Master sound switch */
    public static boolean soundOn;
    
    /** Master vibration switch */
    public static boolean vibrateOn;
    
    /** Language code, from UNITYFORCELANGUAGE or the saved options */
    public static String forcedLanguage = "??";
    
    /** Levels unlocked so far */
    public static byte levelUnlocks[] = null;
    
    /** Player name cache */
    public static String playerName = null;
    
    /** Show player help */
    public static boolean helpOn;
    
    /** Whether UNITYFORCELANGUAGE was in effect */
    public static boolean languageForced = false;
    
    /** FORCESCREENWIDTH application property, 0 if unset */
    public static int forcedWidth = 0;
    
    /** FORCESCREENHEIGHT application property, 0 if unset */
    public static int forcedHeight = 0;
    
    /** EXITURL application property */
    public static String exitUrl = null;
    
    /** EXITLINK application property */
    public static String exitLink = null;
    
    /** SOFTKEYSWAP application property */
    public static boolean softKeySwap = false;
    
    /** SOUNDDEFAULT application property */
    private static boolean soundDefault = false;
    
    /** SOUNDPRESENT application property */
    public static boolean soundPresent;

    /** FONTFACE, FONTSTYLE and FONTSIZE application properties */
    public static int fontFace;
    public static int fontStyle;
    public static int fontSize;
    
    /** Font built from the font properties */
    public static Font font;
    
    /** Text line height derived from the font */
    public static int lineHeight;
    
    /** UTF8BROKEN application property */
    public static boolean utf8Broken = false;
    
    public static int lastSelection = -1;
    
    /** MIDlet property: game name */
    public static String gameName;
    
    /** MIDlet property: vendor name */
    public static String vendorName;
    
    /** MIDlet property: version string */
    public static String gameVersion;
    
    public static boolean gameOver = false;
    
    /** The loading screen draws the splash image and progress bar straight with the canvas graphics */
    public static boolean directDraw = true;
    
    /** Space kept free above the loading title and the cheat messages */
    public static int topMargin = 0;
    
    /** Shows the frame rate; switched by a cheat sequence */
    public static boolean showFps = false;
    
    /** Set by the win cheat; the play screen wins its cave and clears it */
    public static boolean caveWon = false;
    
    /** Unlocks all levels when set */
    public static boolean unlockAll = false;
    
    public static boolean hasBonus = false;
    
    public static boolean hintShown = false;
    
    public static String lastSaved = null;
    
    public static String lastLoaded = null;
    
    /** Set while a record store is being accessed */
    public static volatile boolean storeBusy = false;

    /**
     * Set when an option change is not written at once; advanceState writes it at the next screen
     * change and saveOptions clears it only on success.
     */
    private static boolean saveQueued = false;
    public static boolean pendingExit = false;

    /** One day after the MIDlet was created */
    private static long trialEnd;

    /**
     * Only reads properties and builds the font; the display, canvas and thread are created later
     * in startApp.
     */
    public BDME2()
    {
        // A day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        trialEnd = System.currentTimeMillis() + 24*60*60*1000;
        gameName = getAppProperty("MIDlet-Name");
        vendorName = getAppProperty("MIDlet-Vendor");
        gameVersion = getAppProperty("MIDlet-Version");

        softKeySwap = getBoolProperty("SOFTKEYSWAP", false);
        forcedWidth = getIntProperty("FORCESCREENWIDTH", 0);
        forcedHeight = getIntProperty("FORCESCREENHEIGHT", 0);
        soundDefault = getBoolProperty("SOUNDDEFAULT", false);
        soundPresent = getBoolProperty("SOUNDPRESENT", true);
        fontFace = getIntProperty("FONTFACE", 0);
        fontStyle = getIntProperty("FONTSTYLE", 1);
        fontSize = getIntProperty("FONTSIZE", 0);
        font = Font.getFont(fontFace, fontStyle, fontSize);
        // The line height is the font height minus 7; a font 16 pixels high gives a lineHeight of
        // 9, which also sizes the soft key bar.
        lineHeight = font.getHeight() - 7;
        String localLanguage = getAppProperty("UNITYFORCELANGUAGE");
        if (null != localLanguage)
        {
            // Upper-cased so a property of "en" is stored as "EN"; loadOptions later replaces
            // forcedLanguage with the stored record, or "??" when that record is empty.
            forcedLanguage = localLanguage.toUpperCase();
            languageForced = true;
        }
        exitUrl = getAppProperty("EXITURL");
        exitLink = getAppProperty("EXITLINK");
        utf8Broken = getBoolProperty("UTF8BROKEN", false);
    }
    
    /** Called by the application to start or re-start it. */
    public void startApp() throws MIDletStateChangeException
    {
        synchronized(stateLock)
        {
            // running is set by the update thread itself, so a true value means this is a resume
            // and the thread and canvas already exist.
            if (running)
            {
                // Coming back from the background; the canvas is made current only when it is not,
                // since the host hides a displayable that is made current again.
                if (display.getCurrent() != gameScreen)
                    display.setCurrent(gameScreen);
                gameScreen.setPaused(false);
            }
            else
            {
                // Starting from scratch
                display = Display.getDisplay(this);
                // A fresh cache, canvas and first splash image; currentScreen stays null until
                // advanceState installs a screen, so repaints go to the canvas's own render path
                // meanwhile.
                cache = new Hashtable();
                gameScreen = new GameScreen(this);
                splashImage = ScreenRenderer.loadImage(0);
                splashStep = 0;
                gameScreen.currentScreen = null;
                display.setCurrent(gameScreen);
                
                // The only update thread; it runs run() until running becomes false.
                Thread loop = new Thread(this);
                loop.start();
            }
        }
    }
    
    /** Called when the application is about to be paused. */
    public void pauseApp()
    {
        synchronized(stateLock)
        {
            if (null != gameScreen)
                gameScreen.setPaused(true);
        }
    }
    
    /** Called when the application is about to be destroyed. */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        // Waits for a running record store write or read to finish, so the store is not left half
        // written when resources are released.
        synchronized(stateLock)
        {
            // Wait for a pending record store access
            while (storeBusy)
                sleepMillis(50);
            if (null != gameScreen)
                gameScreen.dispose();
            
            // Game and menu objects
            menuScreen = null;
            playScreen = null;
            
            // Game state and current program information
            stage = 0;
            // Static fields outlive this instance, so they are reset to the same values they start
            // with; a later startApp then sees running false and takes the fresh-start branch.
            freshStart = true;
            tick = 0;
            targetTicks = 0;
            currentLevel = 0;
            spareIndex = 0;
            busy = false;
            bonusLevel = false;
            exiting = false;
            running = false;
            display = null;
            cache = null;
            introShown = true;
            splashImage = null;
            splashStep = 0;
            deadline = 0;
            gameName = null;
            vendorName = null;
            gameVersion = null;
            exitUrl = null;
            exitLink = null;
            gameOver = false;
            unlockAll = false;
            
            ScreenRenderer.releaseImages();
            ScreenRenderer.releaseSpriteSheets(true);
            
            SoundManager.getInstance().stopMusic();
            SoundManager.getInstance().releaseClips();

            gameScreen = null;
        }
    }

    /** Stops the update thread, releases everything and tells the
     * system that the MIDlet has ended. */
    public void quit()
    {
        // running is cleared before the notify, so the woken loop exits instead of advancing
        // again.
        running = false;
        synchronized(wakeLock)
        { wakeLock.notifyAll(); } // force thread to exit
        try { destroyApp(true); }
        catch (MIDletStateChangeException msce) { }
        // notifyDestroyed is called after destroyApp has released everything, since the system
        // does not call destroyApp itself in this case.
        notifyDestroyed();
    }
    
    /** Advance the current screen and transition to menu or game
     * screens when each is finished */
    private void advanceState()
    {
        // Each call ends the current screen and builds the next one; tick restarts at 0 and
        // currentScreen is null while loading, so repaints show loading progress rather than a
        // half-built screen.
        Scene newScreen = null;
        tick = 0;
        gameScreen.currentScreen = null;
        
        switch(stage)
        {
        case 0:
            targetTicks = 20;
            
            // Splash screen
            deadline = System.currentTimeMillis() + 2000;
            gameScreen.repaintScreen();

            // Set up program state while the splash screen shows
            PlayScreen.resetShared();
            // Each tickFrame counts one loading step, repaints the progress and asks for a garbage
            // collection between the heavy loads.
            tickFrame();
            MenuScreen.loadShared();
            tickFrame();
            loadOptions();
            tickFrame();
            gameScreen.loadLanguages(false);
            tickFrame();
            ScreenRenderer.loadPanelImages();
            tickFrame();
            ScreenRenderer.loadSpriteSheets();
            tickFrame();
            SoundManager.getInstance().loadSounds();
            gameScreen.initLabels();
            tickFrame();
            
            break;
        }
        
        // If there were any changes to the settings they will
        // be saved the next time the game transitions screens.
        if (saveQueued)
            saveOptions();

        // Stage sequence: 0 (first load) to 1 (menu) to 2 (play) to 3, which wraps to 1; so after
        // the first game every later cycle is menu then play, with firstCycle cleared.
        stage += 1;
        if (3 <= stage)
        {
            stage = 1;
            gameScreen.firstCycle = false;
        }
        switch(stage)
        {
        case 1: // Title screen
            if (!introShown)
                targetTicks = 3;
            int startLevel = -1;
            // freshStart is false only after selectLevel, so playScreen still holds the finished
            // game here and the menu reopens at its level; on the first menu entry -1 is passed
            // instead.
            if (!freshStart)
                startLevel = playScreen.getLevel();
            playScreen = null;
            tickFrame();
            menuScreen = new MenuScreen(this, gameScreen, startLevel);
            tickFrame();
            menuScreen.initMenu();
            tickFrame();
            newScreen = menuScreen;
            gameScreen.clearKeys();
            
            // Step through the splash images
            while(splashStep < 3)
            {
                sleepMillis(250);
                checkLoading();
            }
            splashImage = null;
            break;
        case 2:
            targetTicks = 3;
            // Only choices 0 and 1 start a game; any other value ends the MIDlet from this thread.
            final int playWhat = menuScreen.getChoice();
            if (playWhat != 1 && playWhat != 0)
            {
                quit();
                return; // Thread has been killed so we must quit immediately
            }
            menuScreen = null;
            tickFrame();
            playScreen = new PlayScreen(gameScreen);
            tickFrame();
            playScreen.initGame();
            tickFrame();
            newScreen = playScreen;
            break;
        }

        // Installed before start() so repaints from then on draw the new screen.
        gameScreen.currentScreen = newScreen;
        newScreen.start();
    }

    /** Update process and other non-UI that can only run leisurely */
    public void run()
    {
        // Any Throwable ends the thread silently; running stays as it was.
        try
        {
            running = true;

            // Game loop, each iteration does a transition from one game screen to the next
            while (running)
            {
                advanceState();

                if (running)
                {
                    // Halt the update loop until the screen wakes it
                    synchronized (wakeLock)
                    {
                        // The update thread sleeps here until a screen or quit() notifies
                        // wakeLock; no timeout is used.
                        try { wakeLock.wait(); }
                        catch (InterruptedException e) { }
                    }
                    Thread.yield();
                }
            }
        }
        catch(Throwable t)
        {
        }
    }

    /** Ask the JVM to do a garbage collection. */
    public static void collectGarbage()
    {
        Runtime.getRuntime().gc();
        // The pause gives a collector that runs in the background time to work before loading
        // continues.
        sleepMillis(50); // Let a potential background garbage collection run
    }
    
    /** Sleep for an interval of time, at least 10 milliseconds */
    public static void sleepMillis(long millis)
    {
        try {
            // Requests below 10 ms, including 0 or negative values, sleep 10 ms; an interrupt just
            // ends the sleep early.
            if (millis < 10)
                Thread.sleep(10);
            else
                Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    /** Zero-pads a number and keeps only its last digits */
    public static String padNumber(int i, int digits)
    {
        // Prefixing six zeros and taking the last digits characters pads or truncates:
        // padNumber(42, 4) gives "00000042", whose last 4 characters are "0042"; digits must not
        // exceed the length of s.
        String s = "000000" + i;
        return s.substring(s.length() - digits);
    }
    
    /** Level played next */
    public static void selectLevel(int level)
    {
        currentLevel = level;
        // Levels 1 to 30 are normal and map to levelUnlocks indices 0 to 29; any higher level is a
        // bonus level and never changes the unlock table.
        bonusLevel = 30 < currentLevel; // difference between normal and extended levels
        freshStart = false;

        // Writes the store only when the level was not yet unlocked; selectLevel(20) sets index 19
        // to 1 and saves once, and a repeat selection saves nothing.
        if (!bonusLevel && 1 != levelUnlocks[currentLevel - 1])
        {
            levelUnlocks[currentLevel - 1] = 1;
            saveOptions();
        }
    }

    /** Toggles the sound option, optionally showing a short notice */
    public static void toggleSound(boolean showInfo, boolean redraw)
    {
        boolean was = soundOn;
        soundOn = !soundOn;
        // Sound can only become on when soundPresent is set; with no sound present and sound off,
        // the flip gives true, the AND gives false, and nothing below runs.
        soundOn = soundPresent && soundOn;
        if (was != soundOn)
        {
            if (showInfo)
            {
                // The deadline is taken before applySound, so the notice stays about 500 ms in
                // total, including the time spent switching the sound.
                long t = System.currentTimeMillis() + 500;

                String diag = "\\c\\v"
                    + gameScreen.getText(19)
                    + (soundOn ? gameScreen.getText(22) : gameScreen.getText(23));
                ScreenRenderer.drawMessageBox(diag, 8 + lineHeight/2, 0x3E68);
                gameScreen.repaintScreen();

                applySound(redraw);

                // Keep the notice visible for a moment
                while (System.currentTimeMillis() < t)
                    sleepMillis(100);
            }
            else
                applySound(redraw);
        }
    }

    private static void applySound(boolean redraw)
    {
        SoundManager.getInstance().stopCurrent();
        // Music is restarted or closed only on the menu stage; in other stages the sound is just
        // stopped.
        if (1 == BDME2.stage)
        {
            if (BDME2.soundOn)
                SoundManager.getInstance().playMusic(gameScreen);
            else
                SoundManager.getInstance().stopMusic();
        }

        // Save now, or with the next screen change
        if (redraw)
            saveOptions();
        else
            saveQueued = true;
    }
    
    /** Display name of a level */
    public static String levelName(int level)
    {
        // Every level above 30 shares one name text; normal level n uses text 45 + n, so level 1
        // uses text 46.
        return level > 30 ? gameScreen.getText(41) : gameScreen.getText(45 + level);
    }
    
    /** Advances the splash images once loading is done, on a key
     * press or after a timeout. */
    private static void checkLoading()
    {
        idle();
        // No splash advance until all loading steps of the stage are counted.
        if (tick < targetTicks)
            return;
        int keys = gameScreen.pollKeys();
        long t = System.currentTimeMillis();
        // Either a key press or the deadline advances one step; the keys are cleared so the same
        // press does not also act on the next screen.
        if (t > deadline || 0 != keys)
        {
            gameScreen.clearKeys();
            ++splashStep;
            deadline = t + 2000;
            if (1 == splashStep)
            {
                // The reference to the previous image is dropped before the next one loads.
                splashImage = null;
                splashImage = ScreenRenderer.loadImage(1);
            }
            else if (2 == splashStep)
            {
                splashImage = null;
                splashImage = ScreenRenderer.loadImage(2);
            }
        }
        gameScreen.repaintScreen();
    }

    /** Called at each loading step of the current screen. */
    public static void tickFrame()
    {
        ++tick;
        // Clamped so the progress never passes targetTicks when a stage does more steps than
        // announced.
        if (tick > targetTicks)
            tick = targetTicks;
        if (null != gameScreen)
            gameScreen.repaintScreen();
        collectGarbage();
    }
    
    private static void idle()
    {
    }
    
    /** Unlocks the first levels, or all of them when unlockAll is set */
    public static void resetUnlocks()
    {
        // 31 entries; indices 0 to 14 start unlocked, so the first 15 levels are playable, and
        // unlockAll sets every entry to 1.
        levelUnlocks = new byte[30+1];
        for (int u=0;u<levelUnlocks.length;++u)
        {
            levelUnlocks[u] = (byte)((u <= 14 ? 1 : 0) | (unlockAll ? 1 : 0));
        }
    }

    /** Load global game options into local variables,
      * including sound, vibration, language, level unlocks and player name */
    public static void loadOptions()
    {
        storeBusy = true;

        // Defaults are set first, so a missing store or empty records leave these values in place.
        soundOn = soundDefault;
        soundOn = soundPresent && soundOn;
        vibrateOn = Config.vibrationAvailable;
        helpOn = true;
        resetUnlocks();
        playerName = "";
        boolean fatal = false;

        RecordStore store = null;
        try
        {
            String name = "bd2options";
            // Opening without create throws a RecordStoreException when the store does not exist,
            // which leads to writing a fresh store below.
            store = RecordStore.openRecordStore(name, false);

            byte[] value2;
            // Records are read by fixed ids 1 to 6 in the order saveOptions adds them: sound,
            // vibration, language, unlocks, player name, help; both methods must change together.
            int nextRecordID = 1;

            value2 = store.getRecord(nextRecordID++);
            if (null == value2)
                soundOn = false;
            else
            {
                soundOn = (value2[0] != 0);
                soundOn = soundPresent && soundOn;
            }

            value2 = store.getRecord(nextRecordID++);
            if (null == value2)
                vibrateOn = false;
            else
                vibrateOn = (value2[0] != 0);

            forcedLanguage = readRecord(store, nextRecordID++, "??");

            value2 = store.getRecord(nextRecordID++);
            // The stored unlock table is used as stored, whatever its length.
            if (null != value2)
                levelUnlocks = value2;
            else
                resetUnlocks();

            playerName = readRecord(store, nextRecordID++, "").trim();

            value2 = store.getRecord(nextRecordID++);
            if (null == value2)
                helpOn = true;
            else
                helpOn = (value2[0] != 0);
        }
        catch (RecordStoreException rse)
        {
            fatal = true;
        }
        // store is still null when the open failed; the catch-all also absorbs that case.
        try { store.closeRecordStore(); } catch (Exception e) { }
        if (fatal)
        {
            // Write a fresh options store
            saveOptions();
        }
        storeBusy = false;
    }

    /** Return the contents of a value from the table of records. */
    public static String readRecord(RecordStore store, int recordId, String defaultValue) throws RecordStoreException
    {
        // getRecord returns null for an empty record, so empty strings come back as defaultValue;
        // the bytes are decoded with the platform's default encoding.
        byte[] value = store.getRecord(recordId);
        if (null == value)
            return defaultValue;
        return new String(value);
    }

    /** Save global game options from local variables,
     * including sound, vibration, language, level unlocks and player name */
    public static void saveOptions()
    {
        storeBusy = true;
        if (!soundPresent)
            soundOn = false;
        if (!Config.vibrationAvailable)
            vibrateOn = false;
        RecordStore store = null;
        // The store is deleted and rebuilt so that the added records get ids 1 to 6 again,
        // matching the order loadOptions reads.
        try { RecordStore.deleteRecordStore("bd2options"); } catch (Exception e) { }
        try
        {
            byte[] value2 = new byte[1];

            String name = "bd2options";
            store = RecordStore.openRecordStore(name, true);

            value2[0] = (byte)(soundOn ? 1 : 0);
            store.addRecord(value2, 0, value2.length);

            value2[0] = (byte)(vibrateOn ? 1 : 0);
            store.addRecord(value2, 0, value2.length);

            // Uses the default encoding, the same one readRecord decodes with.
            byte[] valueString = forcedLanguage.getBytes();
            store.addRecord(valueString, 0, valueString.length);

            store.addRecord(levelUnlocks, 0, levelUnlocks.length);

            valueString = playerName.trim().getBytes();
            store.addRecord(valueString, 0, valueString.length);

            value2[0] = (byte)(helpOn ? 1 : 0);
            store.addRecord(value2, 0, value2.length);
            saveQueued=false;
        }
        catch (RecordStoreException rse)
        {
        }
        try { store.closeRecordStore(); } catch (Exception e) { }
        storeBusy = false;
    }

    /** Load the high score table of 8 names and points */
    public static void loadHiscores(String names[],int points[])
    {
        storeBusy = true;

        RecordStore store = null;
        try
        {
            String name = "bd2hiscores";
            store = RecordStore.openRecordStore(name, false);
            // An empty store leaves the caller's arrays untouched; otherwise 16 records alternate
            // name, then score as decimal text, for 8 entries.
            if (0 != store.getNumRecords())
            {
                int nextRecordID = 1;
                for (int c=0;c<8;++c)
                {
                    names[c] = readRecord(store, nextRecordID++, "");
                    points[c] = Integer.parseInt(readRecord(store,
                        nextRecordID++, "0"));
                }
            }
        }
        catch (RecordStoreException rse)
        {
        }
        try { store.closeRecordStore(); } catch (Exception e) { }
        storeBusy = false;
    }

    /** Save the high score table of 8 names and points */
    public static void saveHiscores(String names[],int points[])
    {
        storeBusy = true;
        RecordStore store = null;
        // Rebuilt from scratch so names and scores land on ids 1 to 16 in the order loadHiscores
        // reads; all 8 names must be non-null.
        try { RecordStore.deleteRecordStore("bd2hiscores"); } catch (Exception e) { }
        try
        {
            byte valueString[];

            String name = "bd2hiscores";
            store = RecordStore.openRecordStore(name, true);
            for (int c=0;c<8;++c)
            {
                valueString = names[c].getBytes();
                store.addRecord(valueString, 0, valueString.length);
    
                valueString = String.valueOf(points[c]).getBytes();
                store.addRecord(valueString, 0, valueString.length);
            }
        }
        catch (RecordStoreException rse)
        {
        }
        try { store.closeRecordStore(); } catch (Exception e) { }
        storeBusy = false;
    }

    /** Replaces every occurrence of find in base */
    public static String replaceAll(String base, String find, String replace)
    {
        int position;
        // Searches again from the start after every replacement: replaceAll("a-b-c", "-", "+")
        // gives "a+b-c" on the first pass and "a+b+c" on the second.
        while (-1 != (position = base.indexOf(find)))
        {
            String begin, end;
            if (position > 0)
                begin = base.substring(0, position);
            else
                begin = "";

            if ((position + find.length()) < base.length())
                end = base.substring(position + find.length(), base.length());
            else
                end = "";

            base = new StringBuffer().append(begin).append(replace).append(end).toString();
        }
        return base;
    }

    private int getIntProperty(String key, int defValue)
    {
        int value = defValue;
        String localValue = getAppProperty(key);
        if (null != localValue)
        {
            // A missing or unparsable property keeps defValue; "12" gives 12, while "12px" gives
            // the default.
            try { value = Integer.parseInt(localValue); } catch (NumberFormatException nfe) { }
        }
        return value;
    }

    private boolean getBoolProperty(String key, boolean defValue)
    {
        boolean value = defValue;
        String localValue = getAppProperty(key);
        if (null != localValue)
        {
            // Only values starting with N or n mean false; any other present value, even "false"
            // or "0", means true.
            boolean valueNo = (localValue.startsWith("N") | localValue.startsWith("n"));
            value = !valueNo;
        }
        return value;
    }
}
