import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the game frame by frame: the canvas is taken off the display (the interruption screen
 * keeps it from painting), a key brings it back, and each frame is one paint, as the host paints
 * it, into an image of the screen's size.
 */
final class Drive {
    static Graphics screen;

    static void takeOver() throws InterruptedException {
        Play.boot();
        interrupt();
        // The screen is 176 × 208; every paint goes into this one image.
        screen = Image.createImage(176, 208).getGraphics();
    }

    /** Another screen takes the display, as a call would: the canvas shows its interruption screen. */
    static void interrupt() throws InterruptedException {
        // Setting the current screen again hides it first, a second hide that could land after the resume.
        if (Display.getDisplay(GameMIDlet.instance).getCurrent() != GameMIDlet.gameScreen) {
            Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.gameScreen);
        }
        // Waits until the canvas is really shown, so the next setCurrent is a real hide that the
        // canvas notices.
        while (!GameMIDlet.gameScreen.isShown()) {
            Thread.sleep(10);
        }
        Display.getDisplay(GameMIDlet.instance).setCurrent(new Form(""));
        // State 100 is the interruption screen; until it is reached a key could still land in the
        // old state.
        while (MainCanvas.state != 100) {
            Thread.sleep(10);
        }
    }

    static GameLevel level() {
        return GameMIDlet.gameScreen.main;
    }

    static PlayerSprite player() {
        return level().player;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Paints on the test thread, one call per frame, so game time moves only as fast as
            // the tests call this.
            GameMIDlet.gameScreen.paint(screen);
        }
    }

    /** Frames until the canvas is in the given state, at most limit of them; true if it got there. */
    static boolean until(int state, int limit) {
        for (int i = 0; i < limit && MainCanvas.state != state; i++) {
            frames(1);
        }
        return MainCanvas.state == state;
    }

    /** Loads stage n as the loading state does and plays it from its spawn point. */
    static void startStage(int n) {
        // The three load steps run in order, as the loading state runs them. State 7 is play, and
        // the two frames let the stage settle at its spawn point.
        level().stageId = (byte) n;
        level().loadStep((byte) 0);
        level().loadStep((byte) 1);
        level().loadStep((byte) 2);
        MainCanvas.setState((byte) 7);
        frames(2);
    }

    static void press(int key) {
        GameMIDlet.gameScreen.keyPressed(key);
    }

    static void release(int key) {
        GameMIDlet.gameScreen.keyReleased(key);
    }

    static void tap(int key) {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    /** For the activation screen, which reads its keys on the frame loop: a press held a few frames. */
    static void hold(int key) throws InterruptedException {
        press(key);
        // The activation screen reads keys on its own loop, so the key stays down for 300 ms and
        // the loop can see it on several frames.
        Thread.sleep(300);
        release(key);
    }

    /** Walks until the player's x passes x or a wall stops it, at most 600 frames. */
    static void walkTo(int x) {
        int key = player().x < x ? Play.RIGHT : Play.LEFT;
        press(key);
        int last = -1, still = 0;
        // Stops at x, after 600 frames, or after four frames in a row with x unchanged while the
        // player is in state 21, which is taken as a wall.
        for (int i = 0; i < 600 && (key == Play.RIGHT ? player().x < x : player().x > x) && still < 4; i++) {
            frames(1);
            still = player().x == last && player().state == 21 ? still + 1 : 0;
            last = player().x;
        }
        release(key);
        frames(2);
    }

    /** Holds a key (up or down on a ladder) until the player stands idle again, at most 400 frames. */
    static void climb(int key) {
        press(key);
        frames(3);
        // State 9 is idle. The three frames before this loop let the climb start, so the check
        // does not pass at once on the idle state the player starts in.
        for (int i = 0; i < 400 && player().state != 9; i++) {
            frames(1);
        }
        release(key);
        frames(2);
    }

    /** To the ladder in the given tile column, centred on it, then up, or crouch and down. */
    static void ladder(int column, int key) {
        // Tiles are 16 pixels wide: column 120 gives x 1911.
        walkTo(column * 16 - 9);
        if (key == Play.DOWN) {
            // Down first crouches on the ladder's top; the climb down starts from there.
            tap(Play.DOWN);
            frames(2);
        }
        climb(key);
    }

    /** Jumps (up) while walking toward x, then walks on to x. */
    static void jumpTo(int x) {
        int key = player().x < x ? Play.RIGHT : Play.LEFT;
        press(key);
        frames(3);
        // Up is pressed while the walk key is held, so the jump carries forward; the twelve frames
        // are the time in the air.
        press(Play.UP);
        frames(1);
        release(Play.UP);
        frames(12);
        release(key);
        frames(3);
        walkTo(x);
    }

    /** Up at a ledge in front of the player: the pull-up, then idle. */
    static void pullUp() {
        tap(Play.UP);
        frames(8);
    }
}
