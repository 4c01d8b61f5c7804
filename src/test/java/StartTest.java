import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest
{
    @Test
    public void startsAtTheMainMenuAndExitEndsTheMIDlet() throws Exception
    {
        Host.start();
        assertEquals(1, BDME2.stage);
        assertEquals("Play", BDME2.gameScreen.getText(2));
        assertEquals("Cave 1", BDME2.levelName(1));
        assertTrue(BDME2.running);

        Host.key(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitFor("the MIDlet to end", () -> null == BDME2.gameScreen);
        assertFalse(BDME2.running);
        assertNull(BDME2.menuScreen);
    }
}
