/*
 * The play screen: the caves of caves.pack, one at a time from the level BDME2 selected. Its own
 * thread runs a frame every FRAME_MILLIS: the keys move the player, boulders and diamonds fall and
 * roll, and the countdown runs. Winning a cave unlocks and starts the next one; being crushed,
 * running out of time or leaving with the right soft key ends the game, and a score that makes the
 * high score table asks for the player's name.
 *
 * A cave in caves.pack is text: the diamonds needed and the seconds allowed on the first line,
 * then one line per row, each ending in a newline: '#' steel wall, '=' brick wall, '.' earth,
 * ' ' empty, 'o' boulder, '*' diamond, 'P' the player, 'X' the exit. Steel walls close it in.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PlayScreen implements Scene, Runnable, CommandListener
{
    /** Cell contents, which are also their frames on the piece sheet; the player is a sprite */
    static final byte EMPTY = 0, EARTH = 1, WALL = 2, STEEL = 3, BOULDER = 4, EXIT = 5, OPEN_EXIT = 6,
        DIAMOND = 12, PLAYER = 30;

    /** Key masks: the arrows and 2, 8, 4, 6 move; the right soft key leaves */
    static final int UP = 1 | 64, DOWN = 2 | 4096, LEFT = 4 | 256, RIGHT = 8 | 1024,
        MOVES = UP | DOWN | LEFT | RIGHT, LEAVE = 262144;

    private static final int FRAME_MILLIS = 125;

    private final GameScreen screen;

    /** Cave being played, and the score of this game */
    int level;
    int score;

    /** The cave: its cells row by row, and which of them hold a falling piece */
    byte cells[];
    boolean falling[];
    int width, height;
    int playerX, playerY;
    int exitIndex;
    int needed, collected;
    boolean exitOpen;

    /** Seconds left, counted down every 1000 / FRAME_MILLIS frames */
    int timeLeft;
    private int frames;

    /** Sprite frame of the way the player faces */
    private int facing = 0;

    /** Shown over the cave; the help waits for a key */
    String message = null;

    private boolean paused = false;
    private boolean named = false;

    public PlayScreen(GameScreen screen)
    {
        this.screen = screen;
    }

    /** Clears the play state that outlives a play screen */
    public static void resetShared()
    {
        BDME2.gameOver = false;
        BDME2.caveWon = false;
    }

    /** Starts a game at the level BDME2 selected */
    public void initGame()
    {
        resetShared();
        score = 0;
        level = BDME2.currentLevel;
        startCave();
    }

    /** Level the game ended at */
    public int getLevel()
    {
        return level;
    }

    /** Loads the cave of the current level from caves.pack */
    private void startCave()
    {
        loadCave(screen.readPackEntry(3, level - 1));
    }

    void loadCave(byte data[])
    {
        String text = new String(data);
        int line = text.indexOf('\n');
        int space = text.indexOf(' ');
        needed = Integer.parseInt(text.substring(0, space));
        timeLeft = Integer.parseInt(text.substring(space + 1, line).trim());
        width = text.indexOf('\n', line + 1) - line - 1;
        height = (text.length() - line - 1) / (width + 1);
        cells = new byte[width * height];
        falling = new boolean[cells.length];
        for (int i=0;i<cells.length;++i)
        {
            char c = text.charAt(line + 1 + i / width * (width + 1) + i % width);
            cells[i] = '.' == c ? EARTH : '=' == c ? WALL : '#' == c ? STEEL : 'o' == c ? BOULDER
                : '*' == c ? DIAMOND : 'X' == c ? EXIT : 'P' == c ? PLAYER : EMPTY;
            if (PLAYER == cells[i])
            {
                playerX = i % width;
                playerY = i / width;
            }
            else if (EXIT == cells[i])
                exitIndex = i;
        }
        collected = 0;
        exitOpen = false;
        frames = 0;
        message = BDME2.helpOn ? BDME2.replaceAll(screen.getText(10), "%1", String.valueOf(needed)) : null;
        SoundManager.getInstance().queueSound(13);
    }

    public void start()
    {
        new Thread(this).start();
    }

    public void run()
    {
        // Held direction keys repeat every frame
        screen.setMask(MOVES);
        screen.pressSoftKey(5);
        while (BDME2.running && !BDME2.gameOver)
        {
            long frameStart = System.currentTimeMillis();
            int keys = screen.updateFlags(0);
            if (null != message)
            {
                if (screen.hasAnyFlag())
                    message = null;
            }
            else if (0 != (keys & LEAVE))
                BDME2.gameOver = true;
            else
                step(keys);

            ScreenRenderer.drawFrame();
            SoundManager.getInstance().playQueued();
            screen.updateFrame();
            BDME2.sleepMillis(FRAME_MILLIS - (System.currentTimeMillis() - frameStart));
        }
        screen.setMask(0);
        screen.releaseAllKeys();
        if (BDME2.running)
        {
            message = screen.getText(11);
            ScreenRenderer.drawFrame();
            screen.updateFrame();
            BDME2.sleepMillis(1500);
            enterHiscore();
        }
        synchronized (BDME2.wakeLock)
        {
            BDME2.wakeLock.notifyAll();
        }
    }

    /** One frame of the rules */
    void step(int keys)
    {
        if (BDME2.caveWon)
        {
            BDME2.caveWon = false;
            winCave();
            return;
        }
        if (0 != (keys & LEFT))
            movePlayer(-1);
        else if (0 != (keys & RIGHT))
            movePlayer(1);
        else if (0 != (keys & UP))
            movePlayer(-width);
        else if (0 != (keys & DOWN))
            movePlayer(width);

        // Boulders and diamonds, top row first; a piece that moved is not moved again this frame.
        boolean moved[] = new boolean[cells.length];
        for (int i=0;i<cells.length;++i)
        {
            if (moved[i] || (BOULDER != cells[i] && DIAMOND != cells[i]))
                continue;
            int below = i + width;
            int to = -1;
            if (EMPTY == cells[below])
                to = below;
            else if (PLAYER == cells[below] && falling[i])
                die();
            else if (BOULDER == cells[below] || DIAMOND == cells[below])
            {
                // Rolls off a round piece to a side where both the cell and the one below it are empty
                if (EMPTY == cells[i - 1] && EMPTY == cells[below - 1])
                    to = i - 1;
                else if (EMPTY == cells[i + 1] && EMPTY == cells[below + 1])
                    to = i + 1;
            }
            if (to >= 0)
            {
                move(i, to);
                falling[to] = true;
                moved[to] = true;
            }
            else if (falling[i])
            {
                falling[i] = false;
                SoundManager.getInstance().queueSound(BOULDER == cells[i] ? 6 : 7);
            }
        }

        if (0 == ++frames % (1000 / FRAME_MILLIS) && --timeLeft <= 0)
        {
            SoundManager.getInstance().queueSound(5);
            BDME2.gameOver = true;
        }
    }

    /** Moves the player by offset cells: digs, collects, pushes a boulder sideways or leaves */
    private void movePlayer(int offset)
    {
        int from = playerY * width + playerX;
        int to = from + offset;
        facing = -1 == offset ? 6 : 1 == offset ? 12 : 0;
        byte target = cells[to];
        if (BOULDER == target && (1 == offset || -1 == offset) && EMPTY == cells[to + offset] && !falling[to])
        {
            move(to, to + offset);
            SoundManager.getInstance().queueSound(8);
        }
        else if (DIAMOND == target)
        {
            ++collected;
            score += 10;
            SoundManager.getInstance().playTone(collected % 10);
            if (collected == needed)
            {
                exitOpen = true;
                cells[exitIndex] = OPEN_EXIT;
                SoundManager.getInstance().queueSound(4);
            }
        }
        else if (OPEN_EXIT == target)
        {
            winCave();
            return;
        }
        else if (EARTH == target)
            SoundManager.getInstance().queueSound(9);
        else if (EMPTY == target)
            SoundManager.getInstance().queueSound(10);
        else
            return;
        move(from, to);
        playerX = to % width;
        playerY = to / width;
    }

    private void move(int from, int to)
    {
        cells[to] = cells[from];
        falling[to] = falling[from];
        cells[from] = EMPTY;
        falling[from] = false;
    }

    private void die()
    {
        SoundManager.getInstance().queueSound(2);
        if (BDME2.vibrateOn)
            screen.vibrate(0, 500L);
        BDME2.gameOver = true;
    }

    /** The time left adds to the score; the next cave is unlocked, saved and started */
    private void winCave()
    {
        score += timeLeft;
        SoundManager.getInstance().queueSound(3);
        if (level < 30)
        {
            BDME2.selectLevel(++level);
            startCave();
        }
        else
            BDME2.gameOver = true;
    }

    /** A score above the last of the table asks the player's name and goes into the table */
    private void enterHiscore()
    {
        String names[] = MenuScreen.names;
        int points[] = MenuScreen.points;
        if (score <= points[7])
            return;
        TextBox box = new TextBox(screen.getText(12), BDME2.playerName, 16, TextField.ANY);
        box.addCommand(new Command(screen.getText(13), Command.OK, 1));
        box.setCommandListener(this);
        BDME2.display.setCurrent(box);
        synchronized (this)
        {
            while (BDME2.running && !named)
            {
                try { wait(100); } catch (InterruptedException e) { }
            }
        }
        BDME2.playerName = box.getString().trim();
        BDME2.saveOptions();
        BDME2.display.setCurrent(screen);

        int c = 7;
        while (c > 0 && points[c - 1] < score)
        {
            names[c] = names[c - 1];
            points[c] = points[c - 1];
            --c;
        }
        names[c] = BDME2.playerName;
        points[c] = score;
        BDME2.saveHiscores(names, points);
    }

    public synchronized void commandAction(Command command, Displayable displayable)
    {
        named = true;
        notifyAll();
    }

    public void draw(Graphics g)
    {
        int pieceWidth = GameScreen.pieceWidth;
        int pieceHeight = GameScreen.pieceHeight;
        int top = GameScreen.counterHeight + 2;
        // The view follows the player and stops at the cave's edges; a smaller cave is centred.
        int left = view(playerX * pieceWidth + pieceWidth / 2, width * pieceWidth, GameScreen.screenWidth);
        int up = view(playerY * pieceHeight + pieceHeight / 2, height * pieceHeight, GameScreen.screenHeight - top) - top;
        int frame = ScreenRenderer.frameCounter;

        ScreenRenderer.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        ScreenRenderer.setColor(0);
        ScreenRenderer.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i=0;i<cells.length;++i)
        {
            int x = i % width * pieceWidth - left;
            int y = i / width * pieceHeight - up;
            if (PLAYER == cells[i])
                ScreenRenderer.drawSpriteFrame(facing, x, y);
            else if (EMPTY != cells[i])
            {
                int cycle = FrameTable.cycleLengths[cells[i]];
                ScreenRenderer.drawPiece(cells[i] + (cycle > 0 ? frame % cycle : 0), x, y);
            }
            if (OPEN_EXIT == cells[i])
                ScreenRenderer.drawMarker(1 + (frame & 3), x, y);
        }

        // Diamonds still needed, seconds left and score
        ScreenRenderer.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        ScreenRenderer.setColor(0x004B7E);
        ScreenRenderer.fillRect(0, 0, GameScreen.screenWidth, top);
        int x = 1;
        ScreenRenderer.drawIcon(0, x, 1);
        x += GameScreen.iconWidth + 1;
        ScreenRenderer.drawCounter(Math.max(needed - collected, 0), x, 1, 2);
        x += ScreenRenderer.counterWidth(2) + 4;
        ScreenRenderer.drawIcon(1, x, 1);
        x += GameScreen.iconWidth + 1;
        ScreenRenderer.drawCounter(timeLeft, x, 1, 3);
        x += ScreenRenderer.counterWidth(3) + 4;
        ScreenRenderer.drawIcon(2, x, 1);
        x += GameScreen.iconWidth + 1;
        ScreenRenderer.drawCounter(score, x, 1, 6);

        if (paused)
            ScreenRenderer.drawMessageBox(screen.getText(0), GameScreen.halfHeight, 0x3E68);
        else if (null != message)
            ScreenRenderer.drawMessageBox(message, GameScreen.halfHeight, 0x3E68);
        screen.drawSoftKeys(g, 0);
    }

    /** Left edge of a view of the given size that centres on position within length */
    private static int view(int position, int length, int size)
    {
        if (length <= size)
            return (length - size) / 2;
        return Math.min(Math.max(position - size / 2, 0), length - size);
    }

    public void reset()
    {
        startCave();
    }

    /** Shows or clears the pause notice; the frame loop itself waits in GameScreen.updateFrame */
    public void setPaused(boolean paused)
    {
        this.paused = paused;
        screen.repaintScreen();
    }
}
