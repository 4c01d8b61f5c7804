import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The loading rules the start rests on: the language file, the packs and the key masks */
public class LoadingTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start("UNITYFORCELANGUAGE: xx");
    }

    @Test
    public void aMissingLanguageFallsBackToTheFirstTextFile()
    {
        assertEquals("XX", BDME2.forcedLanguage);
        assertEquals("Paused", BDME2.gameScreen.getText(0));
        assertEquals("Cave 30", BDME2.levelName(30));
        assertNull(BDME2.gameScreen.getText(15));
        // A line over 64 bytes is decoded when asked for, with the soft key names put in.
        assertTrue(BDME2.gameScreen.getText(10).endsWith("Boulders fall! right soft key quits."));
    }

    @Test
    public void packEntriesAreFoundByTheLengthsBeforeThem()
    {
        assertEquals("6 90\n#####", new String(BDME2.gameScreen.readPackEntry(3, 0), 0, 10));
        assertTrue(new String(BDME2.gameScreen.readPackEntry(3, 29)).indexOf(".X#\n") > 0);
        assertNull(BDME2.gameScreen.readPackEntry(3, 30));
        assertEquals("PNG", new String(BDME2.gameScreen.readPackEntry(0, 14), 1, 3));
        assertEquals(20000, BDME2.gameScreen.readPackEntry(2, 0).length);
    }

    @Test
    public void keysBecomeMasks()
    {
        GameView view = new GameView();
        int keys[][] = { { Host.FIRE, 16 }, { Host.UP, 1 }, { Host.DOWN, 2 }, { Host.LEFT, 4 }, { Host.RIGHT, 8 },
            { '1', 32 }, { '5', 512 }, { '9', 8192 }, { '*', 16384 }, { '0', 32768 }, { '#', 65536 },
            { Host.LEFT_SOFT, 131072 }, { Host.RIGHT_SOFT, 262144 } };
        for (int key[] : keys)
        {
            view.keyPressed(key[0]);
            view.keyReleased(key[0]);
            assertEquals(key[1], view.pollKeys());
            assertEquals(0, view.pollKeys());
        }

        // A held key is reported once, and on every poll while it is in the mask.
        view.keyPressed(Host.FIRE);
        assertEquals(16, view.pollKeys());
        assertEquals(0, view.pollKeys());
        view.setMask(16);
        assertEquals(16, view.pollKeys());
        assertEquals(16, view.pollKeys());
        view.keyReleased(Host.FIRE);
        assertEquals(0, view.pollKeys());
    }
}
