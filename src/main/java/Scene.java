/*
 * A screen that BDME2's update loop installs on the canvas: the menu or the play screen. start
 * returns at once; the screen then runs its own loop, drawing through ScreenRenderer, and when it
 * is done it leaves its result and notifies BDME2.wakeLock.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene
{
    /** Starts the screen's own loop */
    void start();

    /** Draws the screen into the canvas buffer */
    void draw(Graphics g);

    /** Starts the screen over */
    void reset();

    /** Pauses or resumes the screen */
    void setPaused(boolean paused);
}
