/*
 * Walks through the main menu's entries with canvas keys: the level list with its locked caves,
 * the options and their saving, the sound key, and the high score table. All tests share one
 * MIDlet, so each one ends back at the main menu and puts back any option it changes.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start();
    }

    @Test
    public void aLockedLevelIsRefusedAndAnUnlockedOneStarts() throws Exception
    {
        Host.key(Host.FIRE);
        Host.waitForMenu("Cave 1");
        int colors[] = Host.menuColors();
        // The list opens at cave 1 here, so row 14 is cave 15, unlocked and white, and row 15 is
        // cave 16, locked and grey.
        assertEquals(0xFFFFFF, colors[14]);
        assertEquals(0x808080, colors[15]);

        // Up wraps round to cave 30, which is locked.
        Host.key(Host.UP, Host.FIRE);
        assertTrue(Host.screen() instanceof MenuScreen);
        // The screen is still the menu and stage is still 1, so the locked cave was refused.
        assertEquals(1, BDME2.stage);

        // From cave 30, three steps down wrap round through caves 1 and 2 to cave 3.
        Host.key(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitFor("cave 3", () -> Host.screen() instanceof PlayScreen);
        assertEquals(3, BDME2.currentLevel);
        assertEquals(3, Host.play().level);

        // Leaving the cave brings the menu back, and its level list starts at cave 3.
        Host.key('0', Host.RIGHT_SOFT);
        Host.waitForMainMenu();
        Host.key(Host.FIRE);
        Host.waitForMenu("Cave 3");
        // The list turns round to start at cave 3, so its last row, 29, is cave 2.
        assertEquals("Cave 2", Host.menu()[29]);
        Host.key(Host.RIGHT_SOFT);
        Host.waitForMainMenu();
    }

    @Test
    public void optionsSwitchInPlaceAndAreSavedOnLeaving() throws Exception
    {
        boolean sound = BDME2.soundOn;
        // The second entry of the main menu opens the options.
        Host.key(Host.DOWN, Host.FIRE);
        Host.waitForMenu("Sound: ");
        // FIRE switches the option in place and the menu stays open.
        Host.key(Host.FIRE);
        assertEquals(!sound, BDME2.soundOn);
        Host.key(Host.DOWN, Host.FIRE);
        assertTrue(BDME2.vibrateOn);
        // The third option row leaves the menu, and that is when the options are saved.
        Host.key(Host.DOWN, Host.FIRE);
        Host.waitForMainMenu();

        // The emulator cannot vibrate, so vibration is saved off.
        RecordStore store = RecordStore.openRecordStore("bd2options", false);
        // Records 1 and 2 hold one byte each, 1 for on and 0 for off.
        assertEquals(!sound ? 1 : 0, store.getRecord(1)[0]);
        assertEquals(0, store.getRecord(2)[0]);
        store.closeRecordStore();
        // The field is reset before loadOptions, so the restored value can only have come from the
        // store.
        BDME2.soundOn = sound;
        BDME2.loadOptions();
        assertEquals(!sound, BDME2.soundOn);
    }

    @Test
    public void theSoundKeySwitchesSoundWithItsNotice() throws Exception
    {
        boolean sound = BDME2.soundOn;
        Host.key('#');
        Host.waitFor("the sound to switch", () -> sound != BDME2.soundOn);
        // The notice holds the menu for half a second.
        Thread.sleep(800);
        Host.key('#');
        Host.waitFor("the sound to switch back", () -> sound == BDME2.soundOn);
        Thread.sleep(800);
    }

    @Test
    public void highScoresShowTheTableAndReturn() throws Exception
    {
        String names[] = { "ANN", "BOB", "CID", "DOT", "EVE", "FAY", "GUS", "HAL" };
        int points[] = { 900, 800, 700, 600, 500, 400, 300, 200 };
        // initMenu runs after the scores are written, so the menu is rebuilt with them.
        BDME2.saveHiscores(names, points);
        BDME2.menuScreen.initMenu();
        Host.key(Host.DOWN, Host.DOWN, Host.FIRE);
        // Rows read "rank. NAME points".
        Host.waitForMenu("1. ANN 900");
        assertEquals("8. HAL 200", Host.menu()[7]);
        // FIRE leaves the table.
        Host.key(Host.FIRE);
        Host.waitForMainMenu();
    }
}
