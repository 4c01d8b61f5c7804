/*
 * Starts the MIDlet with JAD properties that set the screen size, the font, the sound, the soft
 * keys and the UTF-8 handling, and checks that each one takes effect.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PropertiesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start("FORCESCREENWIDTH: 160", "FORCESCREENHEIGHT: 200", "FONTFACE: 0", "FONTSIZE: 0",
            "SOUNDPRESENT: N", "SOFTKEYSWAP: Y", "UTF8BROKEN: Y");
    }

    @Test
    public void screenSizeAndFontComeFromTheProperties()
    {
        assertEquals(160, GameScreen.screenWidth);
        // The halves are 160 / 2 and 200 / 2.
        assertEquals(80, GameScreen.halfWidth);
        assertEquals(200, GameScreen.screenHeight);
        assertEquals(100, GameScreen.halfHeight);
        assertEquals(14 - 7, BDME2.lineHeight);
    }

    @Test
    public void brokenUtf8ReplacesTheSymbols()
    {
        assertEquals("Caves (C) 2026", BDME2.gameScreen.getText(1));
    }

    @Test
    public void soundStaysOffWithoutSound() throws Exception
    {
        Host.waitForMainMenu();
        assertFalse(BDME2.soundOn);
        // With SOUNDPRESENT set to N, the sound key cannot turn sound on.
        Host.key('#');
        Thread.sleep(800);
        assertFalse(BDME2.soundOn);
    }

    @Test
    public void swappedSoftKeysSwapTheirMasks() throws Exception
    {
        Host.waitForMainMenu();
        Host.key(Host.FIRE);
        Host.waitForLevels();
        // With the keys swapped, the left soft key leaves the level list and the right soft key
        // starts the selected cave.
        Host.key(Host.LEFT_SOFT);
        Host.waitForMainMenu();
        Host.key(Host.FIRE);
        Host.waitForLevels();
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor("cave 1", () -> Host.screen() instanceof PlayScreen);
        // The left soft key now quits the cave and ends the game, but the MIDlet keeps running.
        Host.key('0', Host.LEFT_SOFT);
        Host.waitFor("the game to end", () -> BDME2.gameOver);
        Host.waitForMainMenu();
        assertTrue(BDME2.running);
    }
}
