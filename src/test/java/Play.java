import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless host, on the system class loader,
 * so the tests see the game's own static state, and plays it through the canvas's key handlers.
 */
final class Play {
    /**
     * The game keys are the host's negative codes; STAR is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    private static boolean booted;
    /** What the display showed first, and the canvas's state when the game screen took over. */
    static Object firstScreen;
    static int stateAtStart = -100;

    static synchronized void boot() throws InterruptedException {
        if (!booted) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDlet" });
            booted = true;
            // The MIDlet starts on another thread, so this waits for both its instance and a first
            // screen.
            while (GameMIDlet.instance == null || Display.getDisplay(GameMIDlet.instance).getCurrent() == null) {
                Thread.sleep(10);
            }
            firstScreen = Display.getDisplay(GameMIDlet.instance).getCurrent();
            // Up to 600 × 50 ms, thirty seconds, for the splash to give way to the game screen.
            for (int i = 0; i < 600 && Display.getDisplay(GameMIDlet.instance).getCurrent() != GameMIDlet.gameScreen; i++) {
                Thread.sleep(50);
            }
            stateAtStart = MainCanvas.state;
        }
    }

    /** A press and its release, as the host sends them for a tap. */
    static void tap(int key) {
        // Both handlers run on the test thread with no frame between them, so only screens that
        // act on the press itself see the key.
        GameMIDlet.gameScreen.keyPressed(key);
        GameMIDlet.gameScreen.keyReleased(key);
    }

    /** Waits, frame by frame, until the canvas is in the given state; false after ten seconds. */
    static boolean waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && MainCanvas.state != state; i++) {
            Thread.sleep(50);
        }
        return MainCanvas.state == state;
    }

    /** Lets the frame loop paint twice, so what a state works out while drawing is in place. */
    static void frames() throws InterruptedException {
        int start = GameMIDlet.frameCount;
        // Counts two frames from now, since a frame already under way may have drawn before the
        // state changed.
        while (GameMIDlet.frameCount < start + 2) {
            Thread.sleep(20);
        }
    }

    /** The canvas's cursor, page and frame counter, which the screens draw from. */
    static int idx() throws Exception {
        // idx is private and static, so it is read by reflection with a null target.
        java.lang.reflect.Field field = MainCanvas.class.getDeclaredField("idx");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** From the title screen or the main menu, the main menu with its cursor on the first entry. */
    static void toMainMenu() throws InterruptedException {
        boot();
        // Setting state 0 brings back the title from any state an earlier test left.
        MainCanvas.setState((byte) 0);
        tap(FIRE);
        waitFor(2);
    }
}
