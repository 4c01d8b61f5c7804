/*
 * Checks play in two ways: through keys on the running MIDlet, and by calling step on a PlayScreen
 * built straight from the small cave texts that cave() makes. A stepped screen is never started,
 * so its loop does not run, and each step call is one frame with the given direction mask. The
 * checks read the cell array, which is indexed row times width plus column, along with the falling
 * flags, the counters and the static gameOver flag.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start();
    }

    @Before
    public void mainMenu() throws Exception
    {
        Host.waitForMainMenu();
        // gameOver is static and is set by the crushes and time-outs of other tests, so without
        // this reset a later assertFalse would fail.
        BDME2.gameOver = false;
    }

    @Test
    public void theKeysDigCollectAndGetThePlayerCrushed() throws Exception
    {
        // The first FIRE opens the level list and the second starts cave 1.
        Host.key(Host.FIRE, Host.FIRE);
        Host.waitFor("the play screen", () -> Host.screen() instanceof PlayScreen);
        PlayScreen play = Host.play();
        Thread.sleep(300);
        assertNotNull(play.message);
        // The help box is tall enough for all its wrapped lines: they lay out on the one page drawn.
        assertSame(play.message, Host.renderer("lastText"));
        assertEquals(1, Host.renderer("lineCount"));
        // '0' closes the help, and the moves then bring the player to column 6, row 2, passing
        // cell (2, 2).
        Host.key('0', Host.DOWN, Host.RIGHT, '6', Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertEquals(6, play.playerX);
        assertEquals(2, play.playerY);
        // The cave is 20 cells wide, so row 2, column 2 is index 42, and it is now dug out.
        assertEquals(PlayScreen.EMPTY, play.cells[2 * 20 + 2]);
        assertEquals(1, play.collected);
        assertEquals(10, play.score);

        // Down under a boulder, then one more down: it falls after the player and crushes it.
        Host.key(Host.DOWN, Host.RIGHT, Host.RIGHT, '8');
        Host.waitFor("the game to end", () -> BDME2.gameOver);
        Host.waitForMainMenu();
        // A lost game leaves the current level at 1.
        assertEquals(1, BDME2.currentLevel);
    }

    @Test
    public void aScoreThatMakesTheTableAsksTheNameAndIsSaved() throws Exception
    {
        // The name box opens with this name filled in.
        BDME2.playerName = "ZED";
        PlayScreen play = Host.enterCave();
        // Setting the score directly is enough to put it in the table.
        play.score = 900;
        // Quitting with a score that makes the table asks for a name before the menu comes back.
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor("the name box", () -> BDME2.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) BDME2.display.getCurrent();
        assertEquals("ZED", box.getString());
        // commandAction is called as the box's command would call it, and the trailing space is
        // gone from the saved name.
        box.setString("ANN ");
        play.commandAction(null, box);
        Host.waitForMainMenu();

        String names[] = new String[8];
        int points[] = new int[8];
        BDME2.loadHiscores(names, points);
        assertEquals("ANN", names[0]);
        assertEquals(900, points[0]);
        // The new score takes first place and the earlier rows move down one, so row 1 holds 800
        // and row 7 holds 200.
        assertEquals("---", names[1]);
        assertEquals(800, points[1]);
        assertEquals(200, points[7]);
        RecordStore store = RecordStore.openRecordStore("bd2options", false);
        // Record 5 keeps the last name entered.
        assertEquals("ANN", new String(store.getRecord(5)));
        store.closeRecordStore();
    }

    @Test
    public void boulderAndDiamondFallAndLand()
    {
        // 'o' is a boulder, '*' a diamond, '.' earth, 'P' the player and '#' wall.
        PlayScreen play = cave(1, 99,
            "#####",
            "#o* #",
            "#   #",
            "#. P#",
            "#####");
        // Step 1: the boulder falls from (1, 1) to (1, 2) and is flagged as falling, and the
        // diamond drops to (2, 2).
        play.step(0);
        assertEquals(PlayScreen.BOULDER, play.cells[2 * 5 + 1]);
        assertEquals(PlayScreen.DIAMOND, play.cells[2 * 5 + 2]);
        assertTrue(play.falling[2 * 5 + 1]);
        // Step 2: the boulder lands on the earth and loses its flag, while the diamond falls on to
        // (2, 3).
        play.step(0);
        assertFalse(play.falling[2 * 5 + 1]);
        assertEquals(PlayScreen.DIAMOND, play.cells[3 * 5 + 2]);
        // Step 3: the diamond rests on the wall below it and row 1 is left empty.
        play.step(0);
        assertFalse(play.falling[3 * 5 + 2]);
        assertEquals(PlayScreen.EMPTY, play.cells[1 * 5 + 2]);
    }

    @Test
    public void piecesRollOffRoundPiecesIntoEmptyOnly()
    {
        // The boulder rests on the diamond, and because cells (2, 1) and (2, 2) are empty it rolls
        // left to index 9, which is row 1, column 2.
        PlayScreen left = cave(1, 99, "#######", "#  o P#", "#  *  #", "#######");
        left.step(0);
        assertEquals(PlayScreen.BOULDER, left.cells[7 + 2]);
        // With '=' on its left it rolls right instead, to (4, 1); a boulder also rolls off another
        // boulder.
        PlayScreen right = cave(1, 99, "#######", "# =o P#", "#  o  #", "#######");
        right.step(0);
        assertEquals(PlayScreen.BOULDER, right.cells[7 + 4]);
        // Earth below does not let it roll, so it stays at (3, 1).
        PlayScreen earth = cave(1, 99, "#######", "#  o P#", "#  .  #", "#######");
        earth.step(0);
        assertEquals(PlayScreen.BOULDER, earth.cells[7 + 3]);
    }

    @Test
    public void thePlayerPushesABoulderSidewaysIntoEmptyOnly()
    {
        // The player at (1, 1) pushes the boulder from (2, 1) to (3, 1) and takes its place.
        PlayScreen push = cave(1, 99, "#######", "#Po   #", "#######");
        push.step(PlayScreen.RIGHT);
        assertEquals(2, push.playerX);
        assertEquals(PlayScreen.BOULDER, push.cells[7 + 3]);
        // Earth behind the boulder blocks the push, and the player does not move.
        PlayScreen earth = cave(1, 99, "#######", "#Po.  #", "#######");
        earth.step(PlayScreen.RIGHT);
        assertEquals(1, earth.playerX);
        // Moving up into a boulder neither moves the player nor pushes the boulder, and the player
        // is not harmed.
        PlayScreen up = cave(1, 99, "#####", "#   #", "# o #", "# P #", "#####");
        up.step(PlayScreen.UP);
        assertEquals(3, up.playerY);
        assertEquals(PlayScreen.BOULDER, up.cells[2 * 5 + 2]);
        assertFalse(BDME2.gameOver);
    }

    @Test
    public void aFallingPieceCrushesThePlayerAndARestingOneDoesNot()
    {
        // A boulder that was already resting on the player never crushes it.
        PlayScreen resting = cave(1, 99, "###", "#o#", "#P#", "###");
        resting.step(0);
        resting.step(0);
        assertFalse(BDME2.gameOver);
        // On the first step the boulder falls into the gap, and on the second it lands on the
        // player while still falling.
        PlayScreen falling = cave(1, 99, "###", "#o#", "# #", "#P#", "###");
        falling.step(0);
        assertFalse(BDME2.gameOver);
        falling.step(0);
        assertTrue(BDME2.gameOver);
    }

    @Test
    public void theNeededDiamondsOpenTheExitWhichWinsTheCaveAndUnlocksTheNext() throws Exception
    {
        // With no diamonds collected, the closed exit blocks the player.
        PlayScreen closed = cave(1, 50, "####", "#PX#", "####");
        closed.step(PlayScreen.RIGHT);
        assertEquals(1, closed.playerX);

        // Two diamonds are needed, and the level is set to 15 so that winning unlocks index 15.
        PlayScreen play = cave(2, 50, "######", "#P**X#", "######");
        play.level = 15;
        play.step(PlayScreen.RIGHT);
        assertFalse(play.exitOpen);
        play.step(PlayScreen.RIGHT);
        assertTrue(play.exitOpen);
        assertEquals(PlayScreen.OPEN_EXIT, play.cells[6 + 4]);
        assertEquals(0, BDME2.levelUnlocks[15]);
        play.step(PlayScreen.RIGHT);

        // The score is two diamonds at 10 each, plus 50 that matches the cave's 50 seconds, still
        // whole after three steps.
        assertEquals(20 + 50, play.score);
        assertEquals(16, play.level);
        assertEquals(16, BDME2.currentLevel);
        assertEquals(1, BDME2.levelUnlocks[15]);
        RecordStore store = RecordStore.openRecordStore("bd2options", false);
        assertEquals(1, store.getRecord(4)[15]);
        store.closeRecordStore();
        // Pack 3, entry 15 is cave 16, and its width is the length of the second line, the first
        // row after the header.
        String cave16 = new String(BDME2.gameScreen.readPackEntry(3, 15));
        assertEquals(cave16.indexOf('\n', cave16.indexOf('\n') + 1) - cave16.indexOf('\n') - 1, play.width);
    }

    @Test
    public void theCountdownEndsTheGame()
    {
        // With 2 seconds on the clock, 15 frames leave 1 second and the 16th frame ends the game.
        PlayScreen play = cave(1, 2, "####", "#P #", "####");
        for (int frame = 0; frame < 15; ++frame)
            play.step(0);
        assertEquals(1, play.timeLeft);
        assertFalse(BDME2.gameOver);
        play.step(0);
        assertTrue(BDME2.gameOver);
    }

    private static PlayScreen cave(int needed, int seconds, String... rows)
    {
        // The header line gives the diamonds needed and the seconds, and each row then ends with a
        // newline.
        StringBuffer text = new StringBuffer(needed + " " + seconds + "\n");
        for (String row : rows)
            text.append(row).append('\n');
        PlayScreen play = new PlayScreen(BDME2.gameScreen);
        play.loadCave(text.toString().getBytes());
        return play;
    }
}
