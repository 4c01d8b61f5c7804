/*
 * Checks SoundManager by capturing System.out, where each clip or tone logs a line such as
 * "[sound] clip of N bytes playing", and reading only the text written after a mark taken from the
 * log's size. The tests run in name order, so the shutdown test comes last. soundOn presses '#' on
 * the main menu only when the switch differs from the state wanted.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sound through SoundManager, read off the stand-in's log of what it plays; the last test exits */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception
    {
        // The capture is in place before the MIDlet starts, so all of its output lands in the log,
        // and the autoflushing stream writes each line at once.
        System.setOut(new PrintStream(log, true));
        Host.start();
    }

    @Test
    public void effectsQueueKeepTheLowestIdAndRefuseEmptySlots() throws Exception
    {
        soundOn(true);
        SoundManager sound = SoundManager.getInstance();
        int mark = log.size();
        // Four ids are queued, and only one clip, of 390 bytes, plays.
        sound.queueSound(9);
        sound.queueSound(6);
        sound.queueSound(0);
        sound.queueSound(12);
        sound.playQueued();
        assertEquals("[sound] clip of 390 bytes playing", since(mark).trim());

        // A less urgent clip is dropped while one plays, and plays once that one has ended.
        mark = log.size();
        // While that clip plays, the queued 9 yields no output at all.
        sound.queueSound(9);
        sound.playQueued();
        assertEquals("", since(mark));
        // Once the clip has stopped, the same id plays its 270-byte clip.
        Host.waitFor("the clip to end", () -> log.toString().contains("390 bytes stopped"));
        sound.queueSound(9);
        sound.playQueued();
        assertTrue(since(mark).contains("clip of 270 bytes playing"));
    }

    @Test
    public void musicFollowsTheSoundSwitch() throws Exception
    {
        soundOn(true);
        // Turning sound on starts the 20000-byte music clip.
        assertTrue(log.toString().contains("clip of 20000 bytes playing"));
        int mark = log.size();
        soundOn(false);
        // Turning sound off releases the music clip rather than only stopping it.
        assertTrue(since(mark).contains("clip of 20000 bytes released"));
        mark = log.size();
        soundOn(true);
        assertTrue(since(mark).contains("clip of 20000 bytes playing"));
    }

    @Test
    public void musicAskedForWhilePausedIsMadeOnceAndReleasedByTheStop() throws Exception
    {
        soundOn(true);
        SoundManager sound = SoundManager.getInstance();
        sound.stopMusic();
        BDME2 midlet = (BDME2) GameScreen.midlet;
        // While paused, the two requests make the clip only once and play nothing, and the stop
        // then logs exactly one release.
        midlet.pauseApp();
        int mark = log.size();
        sound.playMusic(BDME2.gameScreen);
        sound.playMusic(BDME2.gameScreen);
        sound.stopMusic();
        midlet.startApp();
        assertEquals("[sound] clip of 20000 bytes released", since(mark).trim());
        // Music is started again for the tests that follow.
        sound.playMusic(BDME2.gameScreen);
    }

    @Test
    public void nothingPlaysWithSoundOff() throws Exception
    {
        soundOn(false);
        int mark = log.size();
        SoundManager sound = SoundManager.getInstance();
        sound.queueSound(6);
        sound.playQueued();
        sound.playTone(0);
        sound.playMusic(BDME2.gameScreen);
        // The pause gives any playback time to log before the check.
        Thread.sleep(200);
        assertFalse(since(mark).contains("playing"));
        // Sound is switched back on for the tests that follow.
        soundOn(true);
    }

    @Test
    public void playingACaveMakesItsSounds() throws Exception
    {
        soundOn(true);
        int mark = log.size();
        Host.enterCave();
        // Entering the cave stops the music, and the moves through it play a 270-byte clip and a
        // 783 Hz tone.
        Host.key(Host.DOWN, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertTrue(since(mark).contains("clip of 20000 bytes stopped"));
        assertTrue(since(mark).contains("clip of 270 bytes playing"));
        assertTrue(since(mark).contains("tone of 783 Hz playing"));
        Host.key(Host.RIGHT_SOFT);
        Host.waitForMainMenu();
    }

    @Test
    public void shutdownStopsTheMusicAndReleasesTheClips() throws Exception
    {
        soundOn(true);
        int mark = log.size();
        // Up wraps round to the last main-menu entry, which ends the MIDlet and clears gameScreen.
        Host.key(Host.UP, Host.FIRE);
        Host.waitFor("the MIDlet to end", () -> null == BDME2.gameScreen);
        assertTrue(since(mark).contains("clip of 20000 bytes released"));
        // The ten effect clips are 150, 180 and so on up to 420 bytes.
        for (int clip = 0; clip < 10; ++clip)
            assertTrue(since(mark).contains("clip of " + (150 + 30 * clip) + " bytes released"));
    }

    private static void soundOn(boolean on) throws Exception
    {
        if (on != BDME2.soundOn)
        {
            Host.key('#');
            Host.waitFor("the sound to switch", () -> on == BDME2.soundOn);
            // The notice holds the menu for half a second.
            Thread.sleep(800);
        }
    }

    private static String since(int mark)
    {
        // Only the output written after the mark is returned.
        return log.toString().substring(mark);
    }
}
