/*
 * Drives the running MIDlet through its canvas keys to check the keypad cheat sequences, the win
 * cheat inside a cave, and pausing and resuming the frame loop. Each test relies on the main menu
 * being up when it begins, which the @Before waits for, and each one leaves with the right soft
 * key so the next test finds the menu again. The unlock cheat writes to the bd2options record
 * store, so its effect outlasts the test that runs it.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CanvasTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start();
    }

    @Before
    public void mainMenu() throws Exception
    {
        // waitForMainMenu fails the test if the menu does not show within ten seconds.
        Host.waitForMainMenu();
    }

    @Test
    public void cheatSequencesSwitchTheFrameRateAndUnlockEveryCave() throws Exception
    {
        // FIRE on the main menu opens the level list, where the cheat sequences are typed.
        Host.key(Host.FIRE);
        Host.waitForLevels();
        Host.keys("*2015");
        // The pause gives the screen's loop time to read the keys before the check that this
        // sequence left the frame rate off.
        Thread.sleep(300);
        assertFalse(BDME2.showFps);
        Host.keys("*2005");
        // The screen's own loop reads the keys, so the test polls instead of asserting at once.
        Host.waitFor("the frame rate", () -> BDME2.showFps);
        // The cheat's message holds the frame for a second.
        Thread.sleep(1200);

        Host.keys("*2030");
        Host.waitFor("every cave", () -> BDME2.unlockAll);
        Thread.sleep(1200);
        // Record 4 holds one unlock byte per cave, so the cheat must reach the store as well as
        // the static array.
        RecordStore store = RecordStore.openRecordStore("bd2options", false);
        byte unlocks[] = store.getRecord(4);
        store.closeRecordStore();
        for (int level = 0; level < 30; ++level)
        {
            assertEquals(1, BDME2.levelUnlocks[level]);
            assertEquals(1, unlocks[level]);
        }
        // The list is left and opened again so its rows are rebuilt with the new unlocks.
        Host.key(Host.RIGHT_SOFT);
        Host.waitForMainMenu();
        Host.key(Host.FIRE);
        Host.waitForLevels();
        // Every row is drawn white once every cave is unlocked.
        for (int color : Host.menuColors())
            assertEquals(0xFFFFFF, color);
        Host.key(Host.RIGHT_SOFT);
    }

    @Test
    public void theWinCheatWinsTheCaveInPlay() throws Exception
    {
        PlayScreen play = Host.enterCave();
        Host.keys("*1972");
        // Reaching level 2 shows that the cheat won cave 1.
        Host.waitFor("cave 2", () -> 2 == play.level);
        assertTrue(play.score > 80);
        Thread.sleep(1200);
        // '0' comes first, as enterCave uses it to close the help, and then the right soft key
        // leaves the cave.
        Host.key('0', Host.RIGHT_SOFT);
    }

    @Test
    public void pauseStopsTheFrameLoopAndResumeRestartsIt() throws Exception
    {
        PlayScreen play = Host.enterCave();
        // pauseApp is called directly, as the platform would call it.
        BDME2 midlet = (BDME2) GameScreen.midlet;
        midlet.pauseApp();
        // The paused flag is set before pauseApp returns, so no wait is needed here.
        assertTrue(BDME2.gameScreen.paused);
        // Any frame already under way finishes before the counters are sampled; after that, 1.5
        // seconds must pass with no new frame and no tick of the timer.
        Thread.sleep(300);
        int frame = ScreenRenderer.frameCounter;
        int time = play.timeLeft;
        Thread.sleep(1500);
        assertEquals(frame, ScreenRenderer.frameCounter);
        assertEquals(time, play.timeLeft);

        midlet.startApp();
        assertFalse(BDME2.gameScreen.paused);
        // Eight new frames show that the loop really started again.
        Host.waitFor("the frames to go on", () -> ScreenRenderer.frameCounter > frame + 8);

        // Another screen over the canvas pauses it too, until the canvas is back.
        BDME2.display.setCurrent(new Form("other"));
        // The pause follows the display change on another thread, so the test waits for it.
        Host.waitFor("the pause", () -> BDME2.gameScreen.paused);
        BDME2.display.setCurrent(BDME2.gameScreen);
        Host.waitFor("the resume", () -> !BDME2.gameScreen.paused);
        Host.key(Host.RIGHT_SOFT);
    }
}
