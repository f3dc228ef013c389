package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Starts the game as the phone does (CatMID in MicroEmulator's headless mode, real data files)
// and drives it with key codes through GameScreen.
final class Phone {
    /**
     * Key codes handed to GameScreen: negative ones for arrows, fire and soft keys; 53 is the
     * character code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_5 = 53;

    static GameScreen screen;

    // what the emulator was told, such as the links the game asked the phone to open
    static final StringBuffer messages = new StringBuffer();

    // what the phone showed from the start: "splash" while the splash is current, then each GameScreen state
    static final StringBuffer seen = new StringBuffer();

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the game once per JVM and later calls return the same screen, so every test class
     * shares one running game. The listener is added before the emulator starts so that no message
     * is missed.
     */
    static synchronized GameScreen start() throws Exception {
        if (screen != null) {
            return screen;
        }
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text).append('\n');
            }
        });
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "jdev.CatMID"});
        // Polls the current Displayable every 5 ms and logs each change; a state current for less
        // than one poll may go unlogged. It ends once CatMID.instance is null and, as a daemon,
        // never holds the JVM open.
        Thread watcher = new Thread() {
            public void run() {
                String last = "";
                while (CatMID.instance != null) {
                    Object current = Display.getDisplay(CatMID.instance).getCurrent();
                    String now = current instanceof GameScreen ? String.valueOf(get(current, "state")) : current instanceof SplashCanvas ? "splash" : "";
                    if (!now.equals(last) && now.length() > 0) {
                        seen.append(now).append(',');
                        last = now;
                    }
                    pause(5);
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        // State 13 follows the splash and state 1; the right soft key below leads on to the menu.
        waitFor(new Condition() {
            public boolean holds() {
                return seen.toString().endsWith(",13,");
            }
        }, 10000);
        screen = (GameScreen) Display.getDisplay(CatMID.instance).getCurrent();
        press(RIGHT_SOFT);
        waitState(100);
        return screen;
    }

    // back at the main menu with the first item selected
    static GameScreen menu() throws Exception {
        start();
        waitState(100);
        while (selection() != 0) {
            press(UP);
        }
        return screen;
    }

    // opens a main menu item, walking there with the down key
    static void open(int item) throws Exception {
        menu();
        // The down key cycles through every item, so any item is reached: open(5) passes 1, 2, 3,
        // 4 and 8 first.
        while (selection() != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void press(int key) throws Exception {
        hold(key, 2);
    }

    // keeps the key down for the given number of frames, then lets it go
    static void hold(int key, final int frames) throws Exception {
        // Waits are counted in game frames, not milliseconds, so the key is held equally long on
        // any machine; the two frames after release let the game see it before the next key.
        final int frame = screen.frameCounter;
        screen.keyPressed(key);
        waitFor(new Condition() {
            public boolean holds() {
                return screen.frameCounter >= frame + frames;
            }
        }, 3000);
        screen.keyReleased(key);
        final int released = screen.frameCounter;
        waitFor(new Condition() {
            public boolean holds() {
                return screen.frameCounter >= released + 2;
            }
        }, 2000);
    }

    static int state() {
        return number(screen, "state");
    }

    static int selection() {
        return number(screen, "selection");
    }

    static int tableState() {
        return number(CardGame.class, "state");
    }

    // starts a free game from the main menu: mode 0 three players, 1 four, against the first characters of the wheel
    static CardGame freeTable(int mode) throws Exception {
        open(1);
        waitState(9);
        // Mode 1 takes one right press for the four-player table; then mode + 2 opponents are
        // chosen, 2 or 3.
        if (mode == 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitState(8);
        for (int i = 0; i < mode + 2; ++i) {
            press(FIRE);
            press(LEFT);
        }
        press(LEFT_SOFT);
        waitState(101);
        return screen.gameLogic.cardGame;
    }

    // plays the human player's part until the condition holds: deals, bids, leads a single card, otherwise passes
    static void play(Condition until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before every step, so it may press keys itself.
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("table stuck in state " + tableState());
            }
            CardGame game = screen.gameLogic.cardGame;
            int table = tableState();
            if (state() != 101) {
                pause(20);
            }
            else if (table == 0 && !((Boolean) get(game, "started")).booleanValue() || ((Boolean) get(game, "subMenuOpen")).booleanValue()) {
                press(FIRE);
            }
            else if (table == 9) {
                press(LEFT_SOFT);
            }
            else if (table == 3 && number(game, "prevTurn") == 0 && !((Boolean) get(game, "roundLocked")).booleanValue()) {
                byte[][] played = (byte[][]) get(game, "played");
                boolean lead = true;
                for (int i = 1; i < played.length; ++i) {
                    lead &= played[i][0] == -1;
                }
                if (lead) {
                    press(UP);
                    press(FIRE);
                }
                else {
                    press(RIGHT_SOFT);
                }
            }
            else {
                pause(20);
            }
        }
    }

    // plays until the table reaches its play stage
    static void toPlay() throws Exception {
        play(new Condition() {
            public boolean holds() {
                return state() == 101 && tableState() == 3;
            }
        }, 30000);
    }

    // from the table to the main menu through the in-game menu
    static void leave() throws Exception {
        toPlay();
        press(LEFT_SOFT);
        waitState(12);
        while (selection() != 4) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        waitState(100);
    }

    static void waitState(final int wanted) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return state() == wanted;
            }
        }, 10000);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // screen is still null while start waits for the first states.
                throw new AssertionError("timed out; game state " + (screen == null ? "-" : String.valueOf(state())));
            }
            pause(10);
        }
    }

    // paints the screen as the phone does; true when it shows more than one colour
    static boolean drawn() {
        // True when any pixel differs from the first; a screen of one colour counts as blank.
        int[] rgb = pixels();
        for (int i = 1; i < rgb.length; ++i) {
            if (rgb[i] != rgb[0]) {
                return true;
            }
        }
        return false;
    }

    // the screen as the phone paints it, row by row
    static int[] pixels() {
        // Same 240 x 320 as the device size given to the emulator; pixel (x, y) is at y * 240 + x.
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static Object get(Object owner, String name) {
        try {
            // A Class owner reads a static field.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int number(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on that exact class, not inherited ones;
            // a missing one fails the test.
            Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
        catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(int millis) {
        try {
            // An interrupted sleep just ends early.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }
}
