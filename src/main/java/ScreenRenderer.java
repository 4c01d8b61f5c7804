/*
 * Draws every menu and text screen of the game on a MIDP Graphics context: it loads image sheets,
 * draws the cells of those sheets, renders a bitmap font, lays out marked-up text into pages, and
 * runs a modal menu loop. Image loaders store each sheet in a static field and write the cell
 * sizes they derive into GameScreen's static fields. The cell drawers use those sizes to clip one
 * cell and shift the whole sheet under the clip. layoutText fills parallel segment arrays and
 * keeps the source string in lastText, and drawLayoutLines reads both back, so layout must come
 * before drawing a page. runMenu holds the menu arrays filled by addMenuItem, polls the owner's
 * key flags about every 100 ms, and redraws under BDME2.paintLock until a choice or cancel ends
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
    // High-level menu and screen renderer.

    private ScreenRenderer() {
        // Runs once, when sharedInstance is built during class initialization.
        frameCounter = 0;
        spareCounter = 0;
    }

    private static final ScreenRenderer sharedInstance = new ScreenRenderer();

    /**
     * Target of every drawing call in this class, so setGraphics must run before any draw.
     */
    public static Graphics graphics;
    private static Image spriteSheet;
    private static Image pieceSheet;
    private static Image markerSheet;
    private static Image iconSheet;
    private static Image badgeSheet;
    public static Image panelImage;
    public static Image headerImage;
    public static int headerHeight;
    public static Image numberSheet;
    private static Image counterStrip;
    private static Image frameImage;
    private static final int[] pingPongOffsets = new int[] { 0, 0, 1, 2, 3, 2, 1, 0 };
    public static int frameCounter = 0;
    /**
     * Page label from the last drawTitledHeader call and the page numbers it was built for. It is
     * rebuilt only when those numbers change.
     */
    private static String cachedPageText;
    private static int cachedPage;
    private static int cachedPageCount;

    // Position and animation tick of the icon cell drawn beside laid-out text.
    private static int anchorX;
    private static int anchorY;
    private static int animTick = 0;
    private static final int[] frameCycle = new int[] { 0, 1, 2, 3 };
    private static int spareCounter = 0;

    // State for laid-out multi-line text.
    private static int lineCount = 0;
    private static int segmentCount = 0;
    private static int spareIndex = 0;
    private static int scratch = 0;
    /**
     * Parallel arrays indexed by segment number, one entry per run of text on one line: screen
     * position, bold flag, and start and length in lastText. They hold at most 240 segments.
     */
    private static final short[] segmentLeft = new short[240];
    private static final short[] segmentTop = new short[240];
    private static final boolean[] segmentBold = new boolean[240];
    private static final short[] segmentStart = new short[240];
    private static final byte[] segmentLength = new byte[240];
    /**
     * Index of the first segment of each page. The slot after the last page holds segmentCount, so
     * page p spans lineStarts[p] up to lineStarts[p + 1].
     */
    private static final short[] lineStarts = new short[40 + 1];
    /**
     * Icon id for each page from a \i token, or -1 when the page has no icon.
     */
    private static final short[] lineIcons = new short[40];

    /**
     * Compared by reference in layoutText, so only the same String object counts as a cache hit.
     */
    private static String lastText = null;
    private static int cachedWidthKey = -1;
    private static boolean centerText = false;
    private static boolean verticalCenter = false;

    private static int menuCount;
    /**
     * Parallel menu arrays with room for 32 items. menuCount is the next free slot and addMenuItem
     * advances it.
     */
    private static final int[] menuIds = new int[32];
    private static final String[] menuLabels = new String[32];
    private static final int[] menuColors = new int[32];

    private static int menuAvailHeight;

    private static Image fontImage; // glyph atlas of the bitmap font
    /**
     * Four bytes per glyph: x, y, width and height of its cell in fontImage. Entries are found
     * through glyphIndex.
     */
    private static byte[] glyphTable;
    /**
     * The position of a character in this string sets its glyph entry. It starts at index 96,
     * right after the 96 entries for characters 32 to 127.
     */
    private static String extendedChars;

    /**
     * Loads the font and the panel, sprite, header, frame and marker images, requesting a repaint
     * after each image it loads. The font and glyph table are reassigned on every call.
     */
    public static void loadPanelImages() {
        BDME2.gameScreen.load();

        fontImage = loadImage(14);

        extendedChars = "\u00c0\u00c2\u00c4\u00c1\u00c7\u00d1\u00c8\u00ca\u00cb\u00c9\u00cc\u00cf\u00cd\u00d6\u00d3\u00d9\u00dc\u00da\u00e0\u00e2\u00e4\u00e1\u00e8\u00ea\u00e9\u00eb\u00ef\u00ed\u00ec\u00f9\u00fc\u00fa\u00fb\u00f1\u00e7\u00f6\u00f3\u00df\u00a9\u00ae\u2122\u0153\u00bf\u00ee\u00f4\u00b0\u00a1\u00f2";
        glyphTable = new byte[] { 0, 0, 3, 11, 97, 33, 1, 11, 116, 33, 3, 11, 102, 33, 5, 11, 0, 0, 0, 0, 48, 44, 9, 11,
                57, 44, 6, 11, 70, 44, 1, 11, 63, 44, 3, 11, 66, 44, 3, 11, 75, 33, 5, 11, 70, 33, 5, 11, 124, 33, 2,
                11, 80, 33, 3, 11, 127, 33, 1, 11, 84, 33, 4, 11, 0, 44, 5, 11, 78, 44, 5, 11, 8, 44, 5, 11, 13, 44, 5,
                11, 18, 44, 5, 11, 23, 44, 5, 11, 28, 44, 5, 11, 33, 44, 5, 11, 38, 44, 5, 11, 43, 44, 5, 11, 120, 33,
                1, 11, 122, 33, 2, 11, 88, 33, 5, 11, 107, 33, 4, 11, 0, 0, 0, 0, 93, 33, 4, 11, 119, 11, 8, 11, 5, 0,
                6, 11, 11, 0, 5, 11, 16, 0, 6, 11, 22, 0, 6, 11, 28, 0, 5, 11, 33, 0, 5, 11, 38, 0, 6, 11, 44, 0, 6,
                11, 50, 0, 3, 11, 53, 0, 4, 11, 57, 0, 5, 11, 62, 0, 5, 11, 67, 0, 7, 11, 74, 0, 6, 11, 80, 0, 7, 11,
                87, 0, 5, 11, 92, 0, 7, 11, 99, 0, 5, 11, 104, 0, 5, 11, 109, 0, 7, 11, 116, 0, 6, 11, 122, 0, 6, 11,
                0, 11, 7, 11, 7, 11, 5, 11, 12, 11, 5, 11, 17, 11, 5, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 111, 33, 5, 11, 70, 44, 1, 11, 0, 22, 4, 11, 4, 22, 4, 11, 8, 22, 4, 11, 12, 22, 4, 11, 16, 22, 4,
                11, 20, 22, 4, 11, 24, 22, 4, 11, 28, 22, 4, 11, 32, 22, 1, 11, 33, 22, 3, 11, 36, 22, 4, 11, 40, 22,
                1, 11, 41, 22, 7, 11, 48, 22, 4, 11, 52, 22, 4, 11, 56, 22, 4, 11, 60, 22, 4, 11, 64, 22, 3, 11, 67,
                22, 4, 11, 71, 22, 4, 11, 75, 22, 4, 11, 79, 22, 4, 11, 83, 22, 5, 11, 88, 22, 4, 11, 92, 22, 4, 11,
                96, 22, 3, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 11, 6, 11, 28, 11, 6,
                11, 34, 11, 6, 11, 40, 11, 6, 11, 46, 11, 6, 11, 52, 11, 6, 11, 58, 11, 5, 11, 63, 11, 5, 11, 68, 11,
                5, 11, 73, 11, 5, 11, 78, 11, 3, 11, 81, 11, 3, 11, 84, 11, 3, 11, 87, 11, 7, 11, 94, 11, 7, 11, 101,
                11, 6, 11, 107, 11, 6, 11, 113, 11, 6, 11, 99, 22, 4, 11, 103, 22, 4, 11, 107, 22, 4, 11, 111, 22, 4,
                11, 115, 22, 4, 11, 119, 22, 4, 11, 123, 22, 4, 11, 0, 33, 4, 11, 4, 33, 3, 11, 7, 33, 2, 11, 9, 33,
                2, 11, 11, 33, 4, 11, 15, 33, 4, 11, 19, 33, 4, 11, 23, 33, 4, 11, 27, 33, 4, 11, 31, 33, 4, 11, 35,
                33, 4, 11, 39, 33, 4, 11, 43, 33, 4, 11, 47, 33, 8, 11, 55, 33, 8, 11, 63, 33, 7, 11, 71, 44, 7, 11,
                98, 33, 4, 11, 83, 44, 3, 11, 86, 44, 4, 11, 92, 44, 4, 11, 97, 44, 1, 11, 99, 44, 4, 11 };

        // Each image loads only while its field is null, so repeated calls keep existing images.
        // The cell sizes in GameScreen are derived from the sheet grid.
        if (null == panelImage) {
            panelImage = loadImage(3);
            // The panel sheet is four cell rows high. drawPanelImage uses the half sizes to cut
            // halves and quarters out of it.
            GameScreen.panelCellHeight = panelImage.getHeight() / 4;
            GameScreen.panelHalfHeight = GameScreen.panelCellHeight / 2;
            GameScreen.panelWidth = panelImage.getWidth();
            GameScreen.panelHalfWidth = GameScreen.panelWidth / 2;

            BDME2.gameScreen.repaintScreen();
        }

        if (null == spriteSheet) {
            spriteSheet = loadImage(4);
            // Sprite sheet grid of 5 columns by 6 rows. drawSpriteFrame numbers its cells down
            // each column.
            GameScreen.spriteWidth = spriteSheet.getWidth() / 5;
            GameScreen.spriteHeight = spriteSheet.getHeight() / 6;

            BDME2.gameScreen.repaintScreen();
        }

        if (null == headerImage) {
            headerImage = loadImage(5);
            headerHeight = headerImage.getHeight();
            // A header taller than the threshold is drawn full screen by drawHeaderImage, so it
            // takes no band height.
            if (headerHeight > GameScreen.headerThreshold) {
                headerHeight = 0;
            }

            BDME2.gameScreen.repaintScreen();
        }

        if (null == frameImage) {
            frameImage = loadImage(6);

            BDME2.gameScreen.repaintScreen();
        }

        if (null == markerSheet) {
            markerSheet = loadImage(7);

            BDME2.gameScreen.repaintScreen();
        }
    }

    /**
     * Only these five images are dropped. The font stays, and the next loadPanelImages call
     * reloads each image, because its field is now null.
     */
    public static void releaseImages() {
        panelImage = null;
        spriteSheet = null;
        headerImage = null;
        frameImage = null;
        markerSheet = null;
    }

    /**
     * Load an image from the game's resource archive.
     * Catches any errors (e.g., missing resources) and returns null.
     */
    public static Image loadImage(int index) {
        // Returns null when the archive read or the decoding throws, so callers get null instead
        // of an exception.
        Image image = null;
        try {
            byte[] data = BDME2.gameScreen.readPackEntry(0, index);
            image = Image.createImage(data, 0, data.length);
        } catch (Throwable ignored) {
        }
        return image;
    }

    public static ScreenRenderer getInstance() {
        return sharedInstance;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Paints with the current frameCounter before advancing it. The blink and step animations in
     * drawAnimatedCell read that counter.
     */
    public static void drawFrame() {
        renderScreen();
        frameCounter++;
    }

    /**
     * Drops the sheets only when release is true. loadSpriteSheets reloads the ones that are null.
     */
    public static void releaseSpriteSheets(boolean release) {
        if (release) {
            pieceSheet = null;
            badgeSheet = null;
            iconSheet = null;
            numberSheet = null;
            counterStrip = null;
        }
    }

    public static void loadSpriteSheets() {
        // A throw from any step, including a null image from loadImage, ends the method silently.
        // The later sheets stay unloaded until the next call.
        try {
            if (null == pieceSheet) {
                // 7 x 6
                pieceSheet = loadImage(8);
                // Each cell is one seventh of the sheet width and one sixth of its height.
                // drawPiece numbers cells down each column.
                GameScreen.pieceWidth = pieceSheet.getWidth() / 7;
                GameScreen.pieceHeight = pieceSheet.getHeight() / 6;
                GameScreen.pieceHalfWidth = GameScreen.pieceWidth / 2;
                GameScreen.pieceHalfHeight = GameScreen.pieceHeight / 2;

                BDME2.gameScreen.repaintScreen();
            }

            if (null == badgeSheet) {
                // 1 x 6
                badgeSheet = loadImage(9);
                GameScreen.badgeWidth = badgeSheet.getWidth();
                GameScreen.badgeCellHeight = badgeSheet.getHeight() / 6;

                BDME2.gameScreen.repaintScreen();
            }

            if (null == iconSheet) {
                // 1 x 3
                iconSheet = loadImage(10);
                GameScreen.iconWidth = iconSheet.getWidth();
                GameScreen.iconCellHeight = iconSheet.getHeight() / 3;

                BDME2.gameScreen.repaintScreen();
            }

            if (null == numberSheet) {
                // 10 x 3
                numberSheet = loadImage(11);
                GameScreen.digitWidth = numberSheet.getWidth() / 10;
                GameScreen.digitHeight = numberSheet.getHeight() / 3;

                BDME2.gameScreen.repaintScreen();
            }

            if (null == counterStrip) {
                // 10 x 1
                counterStrip = loadImage(12);
                GameScreen.counterDigitWidth = counterStrip.getWidth() / 10;
                GameScreen.counterHeight = counterStrip.getHeight();

                BDME2.gameScreen.repaintScreen();
            }
        } catch (Throwable ignored) {
        }
    }

    public static int measureText(String text) {
        if (null == text) {
            return 0;
        }

        // Starts at -1 because charWidth adds a one-pixel gap after each glyph, and this drops the
        // trailing gap. Null gives 0 and an empty string gives -1.
        int width = -1;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    private static int charWidth(char ch) {
        // Advance is the glyph's width from the table plus one pixel of spacing.
        return 1 + glyphTable[glyphIndex(ch) * 4 + 2];
    }

    /**
     * Centers the text on the screen midline. When small is true, the centre moves left by half a
     * panel width to leave room for the menu's scroll column.
     */
    public static void drawTextAligned(String text, int y, int color, boolean small) {
        drawString(text, GameScreen.halfWidth - (small ? GameScreen.panelWidth / 2 : 0) - measureText(text) / 2, y,
                colorCategory(color));
    }

    public static void drawTextWithColor(String text, int x, int y, int color) {
        drawString(text, x, y, colorCategory(color));
    }

    public static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * The clip starts one pixel larger so the border fits. The top and left edges use a light
     * colour and the right and bottom edges black.
     */
    public static void drawPanel(int x, int y, int width, int height) {
        setClip(x - 1, y - 1, 2 + width, 2 + height);
        setColor(0x00FFB628);
        graphics.fillRect(x, y, width, height);

        graphics.setColor(0x00FFE1A8);
        graphics.drawLine(x - 1, y - 1, x + width, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y + height);

        graphics.setColor(0);
        graphics.drawLine(x + width, y - 1, x + width, y + height);
        graphics.drawLine(x, y + height, x + width, y + height);

        // Leaves the clip set to the interior, so text drawn next stays inside the box.
        setClip(x, y, width, height);
    }

    public static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void drawSpriteFrame(int frame, int x, int y) {
        setClip(x, y, GameScreen.spriteWidth, GameScreen.spriteHeight);

        // Cells are numbered down each 6-row column. Frame 8 gives column 1 and row 2, so the
        // sheet shifts left one cell width and up two cell heights under the clip.
        int column = frame / 6;
        int row = frame % 6;

        graphics.drawImage(spriteSheet, x - column * GameScreen.spriteWidth, y - row * GameScreen.spriteHeight,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The marker sheet is one column of piece-sized cells, so the frame only moves the sheet
     * upward.
     */
    public static void drawMarker(int frame, int x, int y) {
        setClip(x, y, GameScreen.pieceWidth, GameScreen.pieceHeight);
        graphics.drawImage(markerSheet, x, y - frame * GameScreen.pieceHeight, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawPiece(int frame, int x, int y) {
        setClip(x, y, GameScreen.pieceWidth, GameScreen.pieceHeight);

        int column = frame / 6;
        int row = frame % 6;

        graphics.drawImage(pieceSheet, x - column * GameScreen.pieceWidth, y - row * GameScreen.pieceHeight,
                Graphics.LEFT | Graphics.TOP);
    }

    public static void drawBadge(int frame, int x, int y) {
        setClip(x, y, GameScreen.badgeWidth, GameScreen.badgeCellHeight);
        graphics.drawImage(badgeSheet, x, y - frame * GameScreen.badgeCellHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The frame is taken modulo 3, so any value picks one of the three rows.
     */
    public static void drawIcon(int frame, int x, int y) {
        int row = frame % 3;

        setClip(x, y, GameScreen.iconWidth, GameScreen.iconCellHeight);
        graphics.drawImage(iconSheet, x, y - row * GameScreen.iconCellHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Index 0 and 1 are the left and right halves of the first cell row. Index 2 and 3 are
     * full-width, half-height strips one cell row down, and index 3 sits half a cell lower.
     * Setting partial moves down half the sheet height to take the same piece from the lower half.
     */
    public static void drawPanelImage(int index, int x, int y, boolean partial) {
        int offsetX = 1 == index ? GameScreen.panelHalfWidth : 0;
        int offsetY = (partial ? panelImage.getHeight() / 2 : 0)
                + (2 == index || 3 == index ? GameScreen.panelCellHeight : 0)
                + (3 == index ? GameScreen.panelHalfHeight : 0);

        setClip(x, y, 0 == index || 1 == index ? GameScreen.panelHalfWidth : GameScreen.panelWidth,
                0 == index || 1 == index ? GameScreen.panelCellHeight : GameScreen.panelHalfHeight);
        graphics.drawImage(panelImage, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws value with width digits, at most six, from the most significant digit down. For value
     * 4072 and width 4, the loop draws the digits for scales 1000, 100 and 10 (4, 0, 7), and the
     * last step draws 2.
     */
    public static void drawCounter(int value, int x, int y, int width) {
        if (null == counterStrip) {
            return;
        }

        // The six places run from 100000 down to 10. A place is drawn only while its digit
        // position, 6 down to 2, is at most width.
        long scale = 100000L;
        int digit = 6;
        while (scale > 1) {
            if (width >= digit) {
                graphics.setClip(x, y, GameScreen.counterDigitWidth, GameScreen.counterHeight);
                graphics.drawImage(counterStrip, x - GameScreen.counterDigitWidth * ((int) (value / scale) % 10), y,
                        Graphics.LEFT | Graphics.TOP);

                // Each step adds one pixel less than a digit cell, so neighbouring digits overlap
                // by a pixel. counterWidth uses the same pitch.
                x += GameScreen.counterDigitWidth - 1;
            }

            digit--;
            scale /= 10L;
        }

        // The units digit is always drawn, so a width below 1 still shows one digit.
        graphics.setClip(x, y, GameScreen.counterDigitWidth, GameScreen.counterHeight);
        graphics.drawImage(counterStrip, x - GameScreen.counterDigitWidth * (value % 10), y,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Matches drawCounter's pitch. With cells 8 wide, four digits take 1 + 4 * 7 = 29 pixels.
     */
    public static int counterWidth(int digits) {
        return 1 + digits * (GameScreen.counterDigitWidth - 1);
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void translate(int x, int y) {
        graphics.translate(x, y);
    }

    /**
     * Shows the first page of a text below a header with no title. It returns the y of the last
     * text segment drawn.
     */
    public static int drawMessageScreen(int messageId) {
        int top = drawTitledHeader(null, 0, 0);
        // The text area stops 16 pixels above the reserved area at the bottom of the screen.
        int bottom = GameScreen.screenHeight - GameScreen.menuReserve - 16;

        layoutText(BDME2.gameScreen.getText(messageId), 0, top, GameScreen.screenWidth, bottom);
        return drawLayoutLines(1, 0x00FFFFFF, 0x00FFB628);
    }

    public static void drawMessageBox(String text, int y, int color) {
        if (null == text) {
            return;
        }

        int height = 4 + BDME2.lineHeight;
        int width = 8 + measureText(text);
        boolean wrapped = false;

        // Estimates the wrapped line count: each extra line takes three quarters of the screen
        // width off the single-line width. On a 176-pixel screen a 308-pixel text needs three
        // lines and a fixed box width of 132. Each extra line adds the line pitch, lineHeight + 1.
        while (width >= GameScreen.screenWidth) {
            height += 1 + BDME2.lineHeight;
            width -= GameScreen.screenWidth - GameScreen.screenWidth / 4;
            wrapped = true;
        }

        if (wrapped) {
            width = GameScreen.screenWidth - GameScreen.screenWidth / 4;
        }

        // The box is centered on y but never starts above the top edge of the screen.
        int top = y - height / 2;
        if (top < 0) {
            top = 0;
        }

        int left = (GameScreen.screenWidth - width) / 2;
        // The text area is inset two pixels inside the box on each side.
        layoutText(text, 2 + left, 2 + top, 2 + left + width - 4, 2 + top + height - 4);

        drawPanel(left, top, width, height);
        drawLayoutLines(1, color, color);
    }

    /**
     * Draws only a header image taller than the threshold, bottom-centred on a black screen.
     * drawTitledHeader draws shorter ones.
     */
    public static void drawHeaderImage() {
        if (null == headerImage) {
            return;
        }

        if (headerImage.getHeight() > GameScreen.headerThreshold) {
            setColor(0);
            fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            graphics.drawImage(headerImage, GameScreen.halfWidth, GameScreen.screenHeight - 1,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public static int drawTitledHeader(String title, int frame, int frameCount) {
        // Draws header band and optional page counter; returns Y where body content can
        // start.
        setColor(0x004B7E);
        setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        int titleWidth = measureText(title);
        // A short header image sits at the top centre, and headerHeight keeps the band below it
        // free.
        if (null != headerImage && headerImage.getHeight() < GameScreen.headerThreshold) {
            graphics.drawImage(headerImage, GameScreen.halfWidth, 0, Graphics.HCENTER | Graphics.TOP);
        }

        String frameLabel = null;
        int frameWidth = 0;

        // A page label shows only when there is more than one page. The cache starts at 0 of 0, so
        // the first call always builds the label.
        if (frameCount > 1) {
            if (frame == cachedPage && frameCount == cachedPageCount) {
                frameLabel = cachedPageText;
            } else {
                // The zero goes before the whole template. With a template such as %1/%2, page 3
                // of 12 reads 03/12.
                String prefix = frame < 10 && frameCount >= 10 ? "0" : "";
                frameLabel = prefix + BDME2.gameScreen.getText(43);
                frameLabel = BDME2.replaceAll(frameLabel, "%1", String.valueOf(frame));
                frameLabel = BDME2.replaceAll(frameLabel, "%2", String.valueOf(frameCount));

                cachedPageText = frameLabel;
                cachedPage = frame;
                cachedPageCount = frameCount;
            }

            if (null != frameLabel) {
                frameWidth = 1 + measureText(frameLabel);
            }
        }

        // Without a title, the body starts one pixel below the header band.
        int y = headerHeight;
        if (null != title) {
            int headerFrameWidth = 0;

            graphics.setColor(0x003E68);
            graphics.drawLine(0, y, GameScreen.screenWidth, y);
            y++;

            graphics.setColor(0x338AC8);
            graphics.fillRect(0, y, GameScreen.screenWidth, 2 + BDME2.lineHeight);
            y++;

            // The page label is drawn at the right edge only when it fits next to the title. The
            // title is then centered in the width left over.
            if (null != frameLabel && GameScreen.screenWidth >= titleWidth + frameWidth) {
                drawTextWithColor(frameLabel, GameScreen.screenWidth - frameWidth, y, 0x004B7E);
                headerFrameWidth = frameWidth;
            }

            drawTextWithColor(title, (GameScreen.screenWidth - headerFrameWidth) / 2 - titleWidth / 2, y, 0x00FFFFFF);
            y += 2 + BDME2.lineHeight - 1;

            graphics.setColor(0x003E68);
            graphics.drawLine(0, y, GameScreen.screenWidth, y);
            y++;
        }

        // Returns the first free y below the title band and its bottom line.
        return 1 + y;
    }

    private static void renderScreen() {
        BDME2.gameScreen.paint(graphics, frameCounter);
    }

    /**
     * Draws the icon cell of a page at the anchor position: the frame image, with a sprite, marker
     * or piece centered inside it.
     */
    private static void drawAnimatedCell(int lineIndex) {
        // Icon is the small animated emblem rendered beside some text lines.
        int icon = lineIcons[lineIndex];
        if (icon < 0) {
            return;
        }

        // Ids 18 and 26 step through four frames: 18 to 21 and 26 to 29, one step per call.
        int animA = 18 + frameCycle[animTick % frameCycle.length];
        int animB = 26 + (animTick & 3);

        setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.drawImage(frameImage, anchorX, anchorY, Graphics.LEFT | Graphics.TOP);

        // Id 0 alternates sprite frames 4 and 5, changing every two paint frames.
        if (0 == icon) {
            drawSpriteFrame(4 + (frameCounter >> 1 & 1),
                    anchorX + (frameImage.getWidth() - GameScreen.spriteWidth) / 2,
                    anchorY + (frameImage.getHeight() - GameScreen.spriteHeight) / 2);
        } else if (99 == icon) {
            // Id 99 cycles marker frames 1 to 4, one per paint frame.
            drawMarker(1 + (frameCounter & 3),
                    anchorX + (frameImage.getWidth() - GameScreen.pieceWidth) / 2,
                    anchorY + (frameImage.getHeight() - GameScreen.pieceHeight) / 2);
        } else {
            switch (icon) {
                case 18:
                    icon = animA;
                    break;
                case 26:
                    icon = animB;
                    break;
                case 34:
                    icon = 34;
                    break;
                default:
                    // Other ids advance every second call over the cycle length stored for them.
                    // For a cycle of 3 and animTick 9, frameIndex is 4, and the piece drawn is the
                    // id plus 1.
                    int frameIndex = animTick >> 1;
                    byte cycle = FrameTable.cycleLengths[icon];
                    if (cycle > 0) {
                        icon += frameIndex % cycle;
                    }
                    break;
            }

            drawPiece(icon,
                    anchorX + (frameImage.getWidth() - GameScreen.pieceWidth) / 2,
                    anchorY + (frameImage.getHeight() - GameScreen.pieceHeight) / 2);
        }

        setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // animTick advances once per drawn cell and wraps at 16 bits.
        animTick++;
        animTick &= 0xFFFF;

    }

    public static int layoutText(String raw, int left, int top, int right, int bottom) {
        // Markup tokens:
        // \c center-align, \v vertical center, \n newline, \p page break, \b bold toggle,
        // \x ... \y a block that is moved whole to the next page when it does not fit,
        // \i followed by a two-digit icon id places an icon cell.
        if (raw == null) {
            return 0;
        }

        if (left <= 0) {
            left += 1;
        }

        if (right >= GameScreen.screenWidth - 1) {
            right -= 1;
        }

        // A repeat call with the same String object and the same width returns the stored page
        // count without laying out again.
        if (lastText == raw && cachedWidthKey == right - left) {
            return lineCount;
        }

        cachedWidthKey = right - left;
        // The state for the \x block. If a page ends inside the block, index, segment count and
        // bold mode go back to where the block started.
        int index = 0;
        boolean rollback = false;
        int rollbackIndex = -1;
        int pendingSegmentCount = -1;
        boolean rollbackBold = false;
        boolean bold = false;
        int lineWidth = 0;
        int cursor = 0;

        int lengthVal = raw.length();
        boolean lineFinished = false;
        int cellEndX = 0;
        int cellEndY = 0;
        int x = left;
        int y = top;
        lineCount = 0;
        segmentCount = 0;
        // Pages are numbered from 0 here. lineCount counts finished pages and becomes the return
        // value.
        lineIcons[lineCount] = -1;
        lineStarts[lineCount] = 0;

        centerText = false;
        verticalCenter = false;

        boolean reachedEnd = false;
        while (index < lengthVal) {
            if (raw.startsWith("\\c", index)) {
                // Center-align the following text.
                centerText = true;
                index += 2;
            } else if (raw.startsWith("\\v", index)) {
                // Center each page vertically once it is complete.
                verticalCenter = true;
                index += 2;
            } else if (raw.startsWith("\\n", index)) {
                // Force a line break.
                index += 2;
                cursor = 1;
            } else if (raw.startsWith("\\p", index)) {
                // Force a page break.
                index += 2;
                cursor = 1;
                lineFinished = true;
            } else if (raw.startsWith("\\x", index)) {
                // Start a block; remember where it begins so a page break can restart it.
                index += 2;
                rollback = true;
                rollbackIndex = index;
                pendingSegmentCount = segmentCount;
                rollbackBold = bold;
            } else if (raw.startsWith("\\y", index)) {
                // End of the block.
                rollback = false;
                index += 2;
            } else if (raw.startsWith("\\b", index)) {
                // Flip bold mode.
                bold = !bold;
                index += 2;
            } else if (raw.startsWith("\\i", index)) {
                // The icon cell fills the top-left of the area. The text on its lines starts just
                // right of it until y passes cellEndY.
                cellEndX = 2 + left + frameImage.getWidth();
                cellEndY = 2 + top + frameImage.getHeight();

                x = cellEndX;
                anchorX = 0;
                anchorY = 4 + y;

                index += 2;
                try {
                    // Reads the two digits after \i. A non-numeric pair leaves the page's icon
                    // unchanged.
                    int iconId = Integer.parseInt(raw.substring(index, index + 2));
                    lineIcons[lineCount] = (short) iconId;
                } catch (NumberFormatException ignored) {
                }

                index += 2;
            } else {
                // Position after the last space that still fits on the line.
                int breakIndex = index;
                int segmentEnd = index;
                while (segmentEnd < lengthVal) {
                    char ch = raw.charAt(segmentEnd);
                    if ('\\' == ch) {
                        break;
                    }

                    // A text run grows one character at a time until a backslash, the end of the
                    // text or the right edge.
                    lineWidth += charWidth(ch);
                    if (x + lineWidth <= right) {
                        if (' ' == ch) {
                            breakIndex = segmentEnd + 1;
                        }
                        segmentEnd++;
                        continue;
                    }

                    // The character overflows, so the line ends here. An overflowing space is kept
                    // in the segment, but its width is not counted.
                    cursor = 1;
                    if (' ' == ch) {
                        lineWidth -= charWidth(ch);
                        segmentEnd++;
                    } else {
                        // The run is cut after its last space. If there was no space and the run
                        // started mid-line, segmentEnd becomes index, so the whole word moves to
                        // the next line. Only a word with no space that starts at the left margin
                        // is split at the overflow.
                        if (breakIndex != index || x != left) {
                            segmentEnd = breakIndex;
                        }

                        // The width is measured again for the part kept, so centering uses the
                        // real segment width.
                        lineWidth = measureText(raw.substring(index, segmentEnd));
                    }
                    break;
                }

                segmentBold[segmentCount] = bold;
                // A centered segment is shifted by half the free width. For a 150-pixel area and a
                // 90-pixel run, it moves 30 pixels right.
                if (centerText) {
                    x += (right - left - lineWidth) / 2;
                }

                // Empty runs add no segment. This happens when a word is pushed to the next line.
                if (segmentEnd > index) {
                    segmentLeft[segmentCount] = (short) x;
                    segmentTop[segmentCount] = (short) y;
                    segmentStart[segmentCount] = (short) index;
                    segmentLength[segmentCount] = (byte) (segmentEnd - index);

                    segmentCount++;
                    index = segmentEnd;
                }

                if (!centerText) {
                    x += lineWidth;
                    lineWidth = 0;
                }
            }

            if (cursor != 0 || lineFinished) {
                lineWidth = 0;
                cursor = 0;

                // The line pitch is lineHeight + 1. The next line returns to the left margin only
                // after it passes below the icon cell.
                y += 1 + BDME2.lineHeight;
                if (y > cellEndY) {
                    x = left;
                } else {
                    x = cellEndX;
                }
            }

            // Another line fits while y stays below bottom - lineHeight + 1. With top 20, bottom
            // 100 and lineHeight 10, lines start at 20, 31 and so on up to 86, so seven lines fit
            // before the page ends.
            if (!lineFinished && y < bottom - BDME2.lineHeight + 1) {
                continue;
            }

            lineCount++;
            lineIcons[lineCount] = -1;
            // A page that ends inside an open \x block drops that block's segments and starts the
            // next page with the block.
            if (rollback) {
                index = rollbackIndex;
                segmentCount = pendingSegmentCount;
                bold = rollbackBold;

                rollback = false;
            }

            // Records where the next page starts, then applies vertical centering to the page just
            // closed.
            lineStarts[lineCount] = (short) segmentCount;
            justifyLine(y, bottom - 1);

            x = left;
            y = top;
            cellEndY = 0;
            lineFinished = false;
            // The text ran out exactly at a page end. The empty page just opened is taken back.
            if (index >= lengthVal) {
                lineCount--;

                reachedEnd = true;
                break;
            }
        }

        // Closes the last page and records its end. That page is centered here unless the loop
        // already did it.
        lineCount++;
        lineStarts[lineCount] = (short) segmentCount;
        if (!reachedEnd) {
            justifyLine(y, bottom - 1);
        }

        lastText = raw;
        return lineCount;
    }

    private static void justifyLine(int cursorY, int lineBottom) {
        // Applies \v by shifting the segments of the finished page toward the vertical center.
        if (verticalCenter) {
            // Half the free space below the last line, minus three pixels. With cursorY 75,
            // lineBottom 99 and lineHeight 10, it gives (99 - 75 - 10 - 3) / 2 = 5.
            int shift = (lineBottom - cursorY - BDME2.lineHeight - 3) / 2;
            if (shift > 0) {
                for (int segment = lineStarts[lineCount - 1]; segment < segmentCount; segment++) {
                    segmentTop[segment] += shift;
                }
            }
        }
    }

    /**
     * Draws the page numbered from 1 from the last layoutText result, then that page's icon cell.
     * It returns the y of the last segment drawn, or 0 for an empty page.
     */
    public static int drawLayoutLines(int start, int normalColor, int boldColor) {
        start--;
        short finalSegmentY = 0;
        int index = 0;

        setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // Draws the segments from this page's start up to the next page's start.
        int end = lineStarts[start + 1];
        for (index = lineStarts[start]; index < end; index++) {
            int color = segmentBold[index] ? boldColor : normalColor;
            drawTextWithColor(lastText.substring(segmentStart[index], segmentStart[index] + segmentLength[index]),
                    segmentLeft[index], segmentTop[index], color);

            finalSegmentY = segmentTop[index];
        }

        drawAnimatedCell(start);
        return finalSegmentY;
    }

    public static void clearMenu() {
        menuCount = 0;
    }

    /**
     * No bounds check is made here. The caller must call clearMenu before building a new menu.
     */
    public static void addMenuItem(int id, String caption, int color) {
        menuIds[menuCount] = id;
        menuLabels[menuCount] = caption;
        menuColors[menuCount] = color;
        menuCount++;
    }

    public static void addMenuItemById(int id, int stringId, int color) {
        addMenuItem(id, BDME2.gameScreen.getText(stringId), color);
    }

    public static void addMenuItemDefault(int id, int stringId) {
        addMenuItemById(id, stringId, 0x00FFFFFF);
    }

    public static int runMenu(int headerStringId, String extraText, int menuType, int titleColor, int footerColor,
            boolean compact, GameScreen owner) {
        // With menuType 1 the items 0-2 show their on/off state and are handled in place;
        // item 3 closes the menu. extraText and compact are not used.
        String title = null;
        if (headerStringId >= 0) {
            title = owner.getText(headerStringId);
        }

        owner.toggleMenu();
        owner.clearKeys();
        owner.setMenuColor(titleColor);
        owner.setMenuColor(footerColor);

        // Row pitch is lineHeight + 2. The list area leaves out the reserve, the header, one row
        // for the title and half a line. With a screen height of 208, a reserve of 20, a header of
        // 30 and lineHeight 10, this gives 141 pixels and 11 visible rows.
        int lineHeight = 2 + BDME2.lineHeight;
        menuAvailHeight = GameScreen.screenHeight - GameScreen.menuReserve - headerHeight - lineHeight
                - BDME2.lineHeight / 2;

        int visibleRows = menuAvailHeight / lineHeight;

        boolean scrollable = menuCount > visibleRows;
        int firstRow = 0;
        int selectedRow = 0;
        int visibleCount = menuCount > visibleRows ? visibleRows : menuCount;
        while (BDME2.running) {
            // Each pass handles one key, redraws, then sleeps for the rest of a 100 ms tick.
            long tickStart = System.currentTimeMillis();

            owner.refreshFlags();

            if (owner.firePressed || owner.clearPressed || owner.leftSoftPressed) {
                owner.leftSoftPressed = false;
                owner.clearPressed = false;
                owner.firePressed = false;

                // Rows added with colour 0x808080 (8421504) ignore selection, and the loop keeps
                // running.
                if (8421504 != menuColors[selectedRow]) {
                    if (menuType != 1) {
                        break;
                    }

                    // In the options menu, ids 0 to 2 act in place and the menu stays open. Id 3
                    // leaves with its id, and any other id leaves with -1.
                    int id = menuIds[selectedRow];
                    if (0 == id) {
                        BDME2.toggleSound(false, false);
                    } else if (1 == id) {
                        BDME2.soundOn = !BDME2.soundOn;
                        BDME2.saveOptions();
                    } else if (2 == id) {
                        BDME2.vibrateOn = !BDME2.vibrateOn;
                    } else if (3 == id) {
                        break;
                    } else {
                        selectedRow = -1;
                        break;
                    }
                }
            } else if (owner.rightSoftPressed) {
                owner.rightSoftPressed = false;
                selectedRow = -1;
                break;
            } else if (owner.upPressed || owner.key2Pressed) {
                owner.key2Pressed = false;
                owner.upPressed = false;

                // Moving up from the first row wraps to the last row and scrolls the window to the
                // end of the list.
                selectedRow--;
                if (selectedRow < 0) {
                    selectedRow = menuCount - 1;
                    firstRow = menuCount - visibleCount;
                    if (firstRow < 0) {
                        firstRow = 0;
                    }
                }

                if (scrollable) {
                    if (selectedRow == menuCount - 1) {
                        firstRow = selectedRow - visibleRows + 1;
                    }

                    if (selectedRow < firstRow) {
                        firstRow = selectedRow;
                    }
                }
            } else if (owner.downPressed || owner.key8Pressed) {
                owner.key8Pressed = false;
                owner.downPressed = false;

                // Moving down from the last row wraps to row 0, and the window jumps back to the
                // top.
                selectedRow++;
                selectedRow %= menuCount;

                if (scrollable) {
                    if (0 == selectedRow) {
                        firstRow = 0;
                    }

                    if (selectedRow > firstRow + visibleRows - 1) {
                        firstRow = selectedRow - visibleRows + 1;
                    }
                }
            } else if (owner.poundPressed && menuType == 1) {
                owner.poundPressed = false;
                BDME2.toggleSound(false, false);
            }

            // The screen is drawn under the paint lock so that painting from elsewhere does not
            // interleave with it.
            synchronized (BDME2.paintLock) {
                setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                int menuTop = drawTitledHeader(title, 0, 0);
                int menuBottom = GameScreen.screenHeight - GameScreen.menuReserve;
                int menuHeight = visibleCount * lineHeight;
                // The visible rows are centered vertically between the header bottom and the
                // reserved area.
                int cursorY = menuTop + ((menuBottom - menuTop) / 2 - menuHeight / 2);

                int firstY = cursorY;

                // Keep the selected row inside the visible window.
                while (selectedRow - firstRow >= visibleCount) {
                    firstRow++;
                }
                while (selectedRow - firstRow < 0) {
                    firstRow--;
                }

                int rowIndex = firstRow;
                int row = 0;
                while (row < visibleCount) {
                    int currentId = menuIds[rowIndex];
                    String label = menuLabels[rowIndex];

                    StringBuffer rowText = new StringBuffer(label);
                    if (menuType == 1 && -1 != currentId && 3 != currentId) {
                        // Ids 0 and 1 both show the sound flag and other ids the vibration flag.
                        // The text appended depends on whether that flag is on.
                        boolean state = 0 == currentId ? BDME2.soundOn
                                : 1 == currentId ? BDME2.soundOn : BDME2.vibrateOn;

                        rowText.append(state ? owner.getText(0x16) : owner.getText(0x17));
                    }

                    int textColor = rowIndex == selectedRow ? 0x003E68 : menuColors[rowIndex];
                    if (rowIndex == selectedRow) {
                        setColor(0x00FFB628);
                        // When the list scrolls, the highlight stops short of the scroll column on
                        // the right.
                        fillRect(0, cursorY, GameScreen.screenWidth - (visibleCount < menuCount ? 2 + GameScreen.panelWidth : 0),
                                lineHeight);
                    }

                    drawTextAligned(rowText.toString(), 1 + cursorY, textColor, visibleCount < menuCount);

                    cursorY += lineHeight;
                    row++;
                    rowIndex++;
                    rowIndex %= menuCount;
                }

                if (visibleCount < menuCount) {
                    // The scroll column is a filled slot between two panel pieces. The top piece
                    // uses its lower-sheet variant when rows are hidden above, and the bottom
                    // piece when rows are hidden below.
                    int lastY = cursorY - GameScreen.panelHalfHeight - 1;
                    int slotWidth = GameScreen.panelWidth / 4;
                    int slotHeight = lastY - firstY - GameScreen.panelHalfHeight - 1;
                    int slotX = GameScreen.screenWidth - GameScreen.panelWidth / 2 - slotWidth / 2 - 1;
                    int slotY = firstY + GameScreen.panelHalfHeight;

                    setColor(0x338AC8);
                    fillRect(slotX, slotY, slotWidth, slotHeight);

                    setColor(0x003E68);
                    graphics.drawRect(slotX, slotY, slotWidth, slotHeight);

                    drawPanelImage(2, GameScreen.screenWidth - GameScreen.panelWidth, firstY, firstRow > 0);
                    drawPanelImage(3, GameScreen.screenWidth - GameScreen.panelWidth, lastY, firstRow + row < menuCount);
                }
            }

            processPending(owner);

            // A pass that took 100 ms or more passes a value of zero or less to sleepMillis.
            BDME2.sleepMillis(100L - (System.currentTimeMillis() - tickStart));
        }

        owner.clearKeys();
        // Leaving the options menu shows a final message screen and saves the options.
        if (1 == menuType) {
            drawMessageScreen(0x98);
            processPending(owner);
            BDME2.saveOptions();
        }
        owner.toggleMenu();

        // Cancel and the unknown ids in the options menu leave selectedRow at -1, and the method
        // returns -1.
        if (selectedRow >= 0) {
            return menuIds[selectedRow];
        }

        return -1;
    }

    private static void processPending(GameScreen owner) {
        // A pending # (switch sound) is consumed once and replaces the idle call for this pass.
        if (owner.poundPressed) {
            owner.poundPressed = false;
            BDME2.toggleSound(true, true);
            return;
        }

        BDME2.gameScreen.idle();
    }

    private static int glyphIndex(char ch) {
        if (ch < 32 || ch >= 0x80) {
            // Characters outside 32 to 127 map after the first 96 entries. A character not in
            // extendedChars gets indexOf -1, and so index 0x80 - 1 - 32 = 95, the same entry as
            // character 127.
            return 0x80 + extendedChars.indexOf(ch) - 32;
        }

        return ch - 32;
    }

    /**
     * Picks one of the four colour bands stacked in the font image. Colours not listed use band 0.
     */
    private static int colorCategory(int color) {
        switch (color) {
            case 0x00003E68:
            case 0x00004B7E:
            case 0x00338AC8:
                return 3;
            case 0x00808080:
                return 1;
            case 0x00CC3300:
            case 0x00FFB628:
            case 0x00FFFF00:
                return 2;
            default:
                return 0;
        }
    }

    private static void drawString(String text, int x, int y, int colorIndex) {
        // Draws the text glyph by glyph from the bitmap font and restores the clip afterwards.
        int clipLeft = graphics.getClipX();
        int clipTop = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int end = text.length();

        for (int i = 0; i < end; i++) {
            char ch = text.charAt(i);

            drawGlyph(ch, x, y, colorIndex);
            x += charWidth(ch);
        }

        // drawGlyph narrows the clip for each glyph, so the caller's clip is restored at the end.
        graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
    }

    private static void drawGlyph(char ch, int x, int y, int colorIndex) {
        int glyphOffset = glyphIndex(ch) * 4;
        byte offsetX = glyphTable[glyphOffset];
        // The font image holds four copies of the font, one per colour band and each a quarter of
        // its height. The band index moves the cell down by whole bands.
        int offsetY = glyphTable[glyphOffset + 1] + colorIndex * (fontImage.getHeight() / 4);
        byte glyphWidth = glyphTable[glyphOffset + 2];
        byte glyphHeight = glyphTable[glyphOffset + 3];

        // A zero-width entry draws nothing, but drawString still advances x by one pixel for it.
        if (0 == glyphWidth) {
            return;
        }

        graphics.setClip(x, y, glyphWidth, glyphHeight);
        graphics.drawImage(fontImage, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
    }
}
