/*
 * Checks the menu screens through MainCanvas.state and the private idx that Play.idx reads by
 * reflection, with Play.tap sending each press and its release straight to the canvas's key
 * handlers. The MIDlet boots once per JVM, so each test first puts the canvas back on the title or
 * main menu. The states seen are 0 title, 2 main menu, 5 help, 6 credits and 20 exit confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void splashLeadsToTitleAndAnyKeyOpensTheMainMenu() throws Exception {
        Play.boot();
        assertTrue(Play.firstScreen instanceof SplashCanvas);
        assertEquals(GameMIDlet.gameScreen, Display.getDisplay(GameMIDlet.instance).getCurrent());
        assertEquals(0, Play.stateAtStart);
        MainCanvas.setState((byte) 0);
        Play.tap('7');
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void cursorWrapsBothWaysAndEachSelectKeyPicksTheEntry() throws Exception {
        Play.toMainMenu();
        // UP on the first entry wraps to 5, the last of six entries; DOWN wraps back to 0.
        Play.tap(Play.UP);
        assertEquals(5, Play.idx());
        Play.tap(Play.DOWN);
        assertEquals(0, Play.idx());
        // '8' moves the cursor down like DOWN, so two presses take it from 0 to 2.
        Play.tap('8');
        Play.tap('8');
        Play.tap('7');                   // nothing in the menu
        Play.tap(Play.RIGHT_SOFT);       // nothing in the menu
        assertEquals(2, Play.idx());
        // '5' selects the entry under the cursor, as FIRE does.
        Play.tap('5');
        assertEquals(5, MainCanvas.state);
        Play.tap(Play.RIGHT_SOFT);
        Play.tap('2');
        Play.tap('2');
        Play.tap(Play.FIRE);
        assertEquals(6, MainCanvas.state);
        Play.tap(Play.RIGHT_SOFT);
        Play.tap(Play.UP);
        Play.tap(Play.LEFT_SOFT);
        assertEquals(20, MainCanvas.state);
    }

    @Test
    public void helpPagesTurnWithinTheirRangeAndCreditsScroll() throws Exception {
        Play.toMainMenu();
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(5, MainCanvas.state);
        // Help works out its page count while drawing, so two painted frames must come before the
        // page keys are checked.
        Play.frames();
        Play.tap(Play.LEFT);             // already on the first page
        assertEquals(0, Play.idx());
        // Six forward presses from page 0 would reach page 6, but paging stops at 4.
        for (int i = 0; i < 6; i++) {
            Play.tap(i % 2 == 0 ? '6' : Play.RIGHT);
        }
        assertEquals(4, Play.idx());     // 25 lines, six a page: the fifth page is the last
        Play.tap('4');
        assertEquals(3, Play.idx());
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(2, MainCanvas.state);

        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        assertEquals(6, MainCanvas.state);
        // idx also serves as the credits' scroll counter, so it grows with each painted frame.
        int scrolled = Play.idx();
        Play.frames();
        assertTrue(Play.idx() > scrolled);
        Play.tap(Play.LEFT_SOFT);        // nothing on the credits
        assertEquals(6, MainCanvas.state);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void exitConfirmationKoReturnsToTheMenu() throws Exception {
        Play.toMainMenu();
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        assertEquals(20, MainCanvas.state);
        // '3' leaves the confirmation open; the right soft key answers no and keeps the game
        // screen on the display.
        Play.tap('3');
        assertEquals(20, MainCanvas.state);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(2, MainCanvas.state);
        assertEquals(GameMIDlet.gameScreen, Display.getDisplay(GameMIDlet.instance).getCurrent());
    }

    @Test
    public void theExitConfirmationWithTheSiteScreenIsDrawn() throws Exception {
        Play.boot();
        // Only checks that drawing the confirmation into an offscreen 176×208 image does not
        // throw.
        SplashCanvas.drawConfirm(Image.createImage(176, 208).getGraphics(), true);
    }
}
