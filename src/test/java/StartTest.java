/*
 * Starts the MIDlet with an exit URL, checks the main menu and first cave name, then selects Exit
 * by keys and waits until the game screen clears and a reported message contains the exit URL.
 */
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest
{
    @Test
    public void startsAtTheMainMenuAndExitEndsTheMIDletAndOpensTheExitUrl() throws Exception
    {
        Host.start("EXITURL: http://localhost/bye");
        assertEquals(1, BDME2.stage);
        assertEquals("Play", Host.menu()[0]);
        assertEquals("Exit", Host.menu()[3]);
        assertEquals("Cave 1", BDME2.levelName(1));
        assertTrue(BDME2.running);

        Vector<String> messages = new Vector<>();
        // Registered before the keys are sent, so the message carrying the exit URL is recorded.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // Three DOWN presses move from Play at index 0 to Exit at index 3; FIRE chooses it.
        Host.key(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitFor("the MIDlet to end", () -> null == BDME2.gameScreen);
        assertFalse(BDME2.running);
        assertNull(BDME2.menuScreen);
        Host.waitFor("the exit URL", () -> messages.toString().contains("http://localhost/bye"));
    }
}
