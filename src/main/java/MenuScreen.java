/*
 * The menu screen: the main menu, level selection, options and the high score table, each run by
 * ScreenRenderer.runMenu on the screen's own thread. Picking a level or Exit leaves the choice
 * for BDME2 and wakes its update loop.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Scene, Runnable
{
    /** High score table, shared with the play screen */
    public static final String names[] = new String[8];
    public static final int points[] = new int[8];

    private final BDME2 midlet;
    private final GameScreen screen;

    /** Level the level list starts at, -1 before the first game */
    private final int startLevel;

    /** 0 to play the selected level, 2 to end the MIDlet, -1 while the menu runs */
    private int choice = -1;

    private boolean paused = false;

    public MenuScreen(BDME2 midlet, GameScreen screen, int startLevel)
    {
        this.midlet = midlet;
        this.screen = screen;
        this.startLevel = startLevel;
    }

    /** Sets the high score table as it stands while nothing is saved */
    public static void loadShared()
    {
        for (int c=0;c<8;++c)
        {
            names[c] = "---";
            points[c] = (8 - c) * 100;
        }
    }

    /** Reads the saved high scores over the table */
    public void initMenu()
    {
        BDME2.loadHiscores(names, points);
    }

    public int getChoice()
    {
        return choice;
    }

    /** Draws the screen again over what the menu loop last drew */
    public void invalidate()
    {
        screen.repaintScreen();
    }

    public void start()
    {
        SoundManager.getInstance().playMusic(screen);
        new Thread(this).start();
    }

    public void draw(Graphics g)
    {
        // The menus draw themselves in runMenu; only the pause notice goes over them here.
        if (paused)
            ScreenRenderer.drawMessageBox(screen.getText(0), GameScreen.halfHeight, screen.menuColor);
    }

    public void reset()
    {
        invalidate();
    }

    /** Shows or clears the pause notice over the menu */
    public void setPaused(boolean paused)
    {
        this.paused = paused;
        invalidate();
    }

    public void run()
    {
        while (BDME2.running && choice < 0)
        {
            ScreenRenderer.clearMenu();
            ScreenRenderer.addMenuItemDefault(0, 2);
            ScreenRenderer.addMenuItemDefault(1, 3);
            ScreenRenderer.addMenuItemDefault(2, 4);
            ScreenRenderer.addMenuItemDefault(3, 5);
            int id = runMenu(1, 0);
            if (!BDME2.running)
                break;
            if (0 == id)
                chooseLevel();
            else if (1 == id)
            {
                // Sound, vibration and back; runMenu switches them in place and saves on leaving.
                ScreenRenderer.clearMenu();
                ScreenRenderer.addMenuItemDefault(0, 19);
                ScreenRenderer.addMenuItemDefault(2, 8);
                ScreenRenderer.addMenuItemDefault(3, 9);
                runMenu(3, 1);
            }
            else if (2 == id)
            {
                ScreenRenderer.clearMenu();
                for (int c=0;c<8;++c)
                    ScreenRenderer.addMenuItem(c, (c + 1) + ". " + names[c] + " " + points[c], 0xFFFFFF);
                runMenu(4, 0);
            }
            else if (3 == id)
            {
                if (null != BDME2.exitUrl)
                    screen.openUrl(midlet, BDME2.exitUrl);
                choice = 2;
            }
        }
        if (0 == choice)
            SoundManager.getInstance().stopMusic();
        synchronized (BDME2.wakeLock)
        {
            BDME2.wakeLock.notifyAll();
        }
    }

    /** Runs a menu of the rows added, titled by a text, in the menu colours */
    private int runMenu(int title, int type)
    {
        return ScreenRenderer.runMenu(title, null, type, 0x338AC8, 0x3E68, false, screen);
    }

    /** Lists the levels from the one last played on round; a locked level is grey and refused */
    private void chooseLevel()
    {
        int first = startLevel > 0 ? startLevel : 1;
        ScreenRenderer.clearMenu();
        for (int c=0;c<30;++c)
        {
            int level = 1 + (first - 1 + c) % 30;
            ScreenRenderer.addMenuItem(level, BDME2.levelName(level),
                1 == BDME2.levelUnlocks[level - 1] ? 0xFFFFFF : 0x808080);
        }
        int level = runMenu(7, 0);
        if (BDME2.running && level > 0)
        {
            BDME2.selectLevel(level);
            choice = 0;
        }
    }
}
