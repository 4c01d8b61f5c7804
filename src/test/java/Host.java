/*
 * Starts BDME2 in MicroEmulator's headless host, as the README's headless command does, and
 * drives it through the canvas's key methods. The MIDlet keeps its state in static fields, so
 * each test class runs in a JVM of its own (see the pom) and starts it once.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

final class Host
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with the JAD's properties, "NAME: value" lines replacing them, and waits for the main menu */
    static void start(String... properties) throws Exception
    {
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("src/main/resources/BDME2.jad")))
            jad.put(line.substring(0, line.indexOf(':')), line);
        for (String line : properties)
            jad.put(line.substring(0, line.indexOf(':')), line);
        File file = File.createTempFile("bdme2", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file))
        {
            for (String line : jad.values())
                out.write(line + "\n");
        }
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "BDME2", "--propertiesjad", file.getPath() });
        // 0 does nothing in the menus: it only steps through the splash images.
        long end = System.currentTimeMillis() + 20000;
        while (!(screen() instanceof MenuScreen) && System.currentTimeMillis() < end)
        {
            if (null != BDME2.gameScreen)
                BDME2.gameScreen.keyPressed('0');
            Thread.sleep(100);
        }
        waitFor("the main menu", () -> screen() instanceof MenuScreen);
        Thread.sleep(500);
    }

    static Scene screen()
    {
        return null == BDME2.gameScreen ? null : BDME2.gameScreen.currentScreen;
    }

    static PlayScreen play()
    {
        return (PlayScreen) screen();
    }

    /** Presses and releases keys: codes, or the keypad's characters of a string */
    static void key(int... codes) throws InterruptedException
    {
        for (int code : codes)
        {
            BDME2.gameScreen.keyPressed(code);
            BDME2.gameScreen.keyReleased(code);
            Thread.sleep(300);
        }
    }

    static void keys(String keypad) throws InterruptedException
    {
        for (char c : keypad.toCharArray())
            key(c);
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what + " at " + Host.screen() + " " + Arrays.toString(menuOrNull()));
            Thread.sleep(50);
        }
    }

    /** Labels of the menu that ScreenRenderer.runMenu runs, or ran last */
    static String[] menu() throws Exception
    {
        return Arrays.copyOf((String[]) renderer("menuLabels"), (Integer) renderer("menuCount"));
    }

    private static String[] menuOrNull()
    {
        try { return menu(); } catch (Exception e) { return null; }
    }

    static int[] menuColors() throws Exception
    {
        return Arrays.copyOf((int[]) renderer("menuColors"), (Integer) renderer("menuCount"));
    }

    /** A private static field of ScreenRenderer */
    static Object renderer(String name) throws Exception
    {
        Field field = ScreenRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Waits for the menu whose first row is given, and for runMenu to take keys */
    static void waitForMenu(String first) throws Exception
    {
        waitFor("the menu of " + first, () -> screen() instanceof MenuScreen && first.equals(menuOrNull()[0]));
        Thread.sleep(300);
    }

    /** Waits for the level list, which starts at the cave last played */
    static void waitForLevels() throws Exception
    {
        waitFor("the level list", () -> screen() instanceof MenuScreen && menuOrNull()[0].startsWith("Cave "));
        Thread.sleep(300);
    }

    static void waitForMainMenu() throws Exception
    {
        waitForMenu("Play");
    }

    /** From the main menu into the first cave of the level list, its help dismissed */
    static PlayScreen enterCave() throws InterruptedException
    {
        key(FIRE, FIRE);
        waitFor("the play screen", () -> screen() instanceof PlayScreen);
        Thread.sleep(300);
        key('0');
        waitFor("the help to close", () -> null == play().message);
        return play();
    }
}
