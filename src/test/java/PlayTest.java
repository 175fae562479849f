/*
 * Plays the game from the main menu on with Drive, which keeps the canvas off the display and
 * paints one frame per call, so every transition is counted in frames rather than wall time. Each
 * test sets its own start with toMenu or Drive.startStage, then checks MainCanvas.state. The
 * states are 1 loading, 14 curtain, 10 dialog, 7 play, 15 stage end, 8 continue menu, 9 pause, 3
 * game menu, 88 and 89 confirmations, and 2 main menu. The level, the player and the saved
 * progress are static and carry from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs from the main menu on: new game, play, stage end, death, pause and menus, continue. */
public class PlayTest {

    @BeforeClass
    public static void takeOver() throws Exception {
        // The interruption screen stops the MIDlet's own painting, so the frames the tests paint
        // are the only ones.
        Drive.takeOver();
        Drive.tap('1');                  // the interruption screen gives way to the title
    }

    private static void toMenu() {
        // Asserting state 2 after one tap catches a state left over by an earlier test.
        MainCanvas.setState((byte) 0);
        Drive.tap(Play.FIRE);
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void newGameRunsLoadingBarCurtainAndOpeningDialogIntoPlay() {
        toMenu();
        Drive.tap(Play.FIRE);
        assertEquals(1, MainCanvas.state);
        // Loading reaches the curtain (14) and then the opening dialog (10), within 30 frames
        // each; a new game starts on stage 0.
        assertTrue(Drive.until(14, 30));
        assertEquals(0, Drive.level().stageId);
        assertTrue(Drive.until(10, 30));
        Drive.tap('3');                  // nothing in the dialog
        // FIRE leaves the dialog open; '5' closes it.
        Drive.tap(Play.FIRE);
        assertEquals(10, MainCanvas.state);
        Drive.tap('5');
        assertEquals(7, MainCanvas.state);
        // The spawn point: 287 is 18×16−1, the pixel just above tile row 18, which RulesTest
        // probes as the ground.
        assertEquals(14, Drive.player().x);
        assertEquals(287, Drive.player().y);
    }

    @Test
    public void stageZeroIsPlayedToItsExitWhereTheTrialEnds() throws Exception {
        Drive.startStage(0);
        Drive.walkTo(310);
        assertTrue(Drive.level().coins >= 2);                    // two coins on the way
        assertEquals(1, Drive.player().lane);                    // the first weapon taken
        assertTrue(Drive.player().x > 300);
        Player2 enemy = Drive.level().enemies[0];
        Drive.press(Play.FIRE);
        // Thirty frames of held fire must cost the first enemy at least one of its health points.
        Drive.frames(30);
        Drive.release(Play.FIRE);
        assertTrue(enemy.health < 3);
        Drive.walkTo(640);
        Drive.pullUp();
        assertEquals(255, Drive.player().y);                     // up the ledge
        Drive.walkTo(1120);
        Drive.jumpTo(1140);
        assertEquals(271, Drive.player().y);                     // onto the step
        Drive.jumpTo(1200);                                      // over the crate
        Drive.walkTo(2400);
        assertTrue(Drive.player().health > 0);
        assertEquals(15, MainCanvas.state);
        // Thirty frames of curtain open the activation screen, which this test leaves by answering
        // no twice.
        Drive.frames(30);
        assertTrue(ActivationScreen.activated);
        assertEquals(0, Drive.level().stageId);
        Drive.hold(Play.RIGHT_SOFT);                             // not now (ActivationTest answers it)
        Drive.hold(Play.RIGHT_SOFT);
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void deathOpensTheContinueMenuWhereContinueRetriesAndEndShowsGameOver() {
        Drive.startStage(3);
        // Spawn health is 10, so one hit of 10 kills, and the continue menu (8) shows within 60
        // frames.
        Drive.player().takeDamage(10);
        assertTrue(Drive.until(8, 60));
        Drive.tap(Play.FIRE);                                    // continue
        assertTrue(Drive.until(7, 60));
        Drive.frames(2);
        assertEquals(3, Drive.level().stageId);
        assertEquals(10, Drive.player().health);
        // Continue reloads stage 3 at full health; 511 is 32×16−1.
        assertEquals(511, Drive.player().y);

        Drive.player().takeDamage(10);
        assertTrue(Drive.until(8, 60));
        Drive.tap(Play.DOWN);
        Drive.tap('7');                                          // nothing here
        Drive.tap(Play.FIRE);                                    // end
        assertEquals(89, MainCanvas.state);
        // The right soft key cancels the end confirmation back to the continue menu.
        Drive.tap(Play.RIGHT_SOFT);
        assertEquals(8, MainCanvas.state);
        Drive.tap(Play.UP);                                      // wraps to end
        Drive.tap(Play.LEFT_SOFT);
        assertEquals(89, MainCanvas.state);
        Drive.tap(Play.LEFT_SOFT);
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void pauseGameMenuAndInterruptionEachReturnToPlay() throws Exception {
        Drive.startStage(2);
        Drive.tap(Play.RIGHT_SOFT);
        assertEquals(9, MainCanvas.state);
        // FIRE is ignored while paused; the right soft key both pauses and resumes.
        Drive.tap(Play.FIRE);
        assertEquals(9, MainCanvas.state);
        Drive.tap(Play.RIGHT_SOFT);
        assertEquals(7, MainCanvas.state);

        Drive.tap(Play.LEFT_SOFT);
        assertEquals(3, MainCanvas.state);
        Drive.tap(Play.LEFT_SOFT);                               // resume
        assertEquals(7, MainCanvas.state);
        Drive.tap(Play.LEFT_SOFT);
        Drive.tap(Play.DOWN);
        Drive.tap(Play.LEFT_SOFT);                               // help
        assertEquals(5, MainCanvas.state);
        Drive.tap(Play.RIGHT_SOFT);
        assertEquals(3, MainCanvas.state);
        Drive.tap(Play.UP);                                      // wraps to quit
        Drive.tap(Play.LEFT_SOFT);
        assertEquals(88, MainCanvas.state);
        Drive.tap(Play.RIGHT_SOFT);                              // no: back to the game menu
        assertEquals(3, MainCanvas.state);
        Drive.tap(Play.DOWN);
        Drive.tap(Play.DOWN);
        Drive.tap(Play.LEFT_SOFT);
        Drive.tap(Play.LEFT_SOFT);                               // yes: the main menu
        assertEquals(2, MainCanvas.state);

        Drive.startStage(2);
        // Drive.interrupt parks the canvas on its interruption screen (state 100). After one frame
        // any key, here '9', resumes play.
        Drive.interrupt();
        Drive.frames(1);
        Drive.tap('9');
        assertEquals(7, MainCanvas.state);
    }

    @Test
    public void continueFromTheMainMenuResumesTheSavedStage() {
        Drive.level().stageId = 4;
        // Saves stage 4, then resets stageId to 0, so the later check proves continue read the
        // saved record.
        Drive.level().saveProgress();
        Drive.level().stageId = 0;
        toMenu();
        Drive.tap(Play.DOWN);
        Drive.tap(Play.FIRE);
        assertEquals(1, MainCanvas.state);
        // Continue goes through loading (1) into play. y 719 is 45×16−1, one pixel above tile row
        // 45.
        assertTrue(Drive.until(7, 60));
        Drive.frames(2);
        assertEquals(4, Drive.level().stageId);
        assertEquals(719, Drive.player().y);
    }

    private static void finish() {
        // Each stage's last walk must end it within 5 frames, with the player still alive.
        assertTrue(Drive.until(15, 5));
        assertTrue(Drive.player().health > 0);
    }

    @Test
    public void stagesTwoToSixArePlayedFromTheirSpawnToTheirExitAndTheNextStageIsSaved() {
        Drive.startStage(2);
        // Drive.ladder first walks to column×16−9 (column 161 gives x 2567), then climbs.
        Drive.ladder(161, Play.UP);
        Drive.walkTo(2640);
        Drive.tap(Play.FIRE);                                    // the lamp's trigger
        Drive.frames(8);
        Drive.ladder(161, Play.DOWN);
        Drive.walkTo(2900);
        finish();
        assertTrue(Drive.until(1, 30));                          // the next stage is saved and loads
        assertTrue(Drive.until(7, 60));
        assertEquals(3, Drive.level().stageId);
        // Zeroing stageId first shows that the 3 comes from the saved record, not from the field.
        Drive.level().stageId = 0;
        assertTrue(Drive.level().loadProgress());
        assertEquals(3, Drive.level().stageId);

        // Stages 3 to 6 are only checked to reach their end alive; their saves are not read back.
        Drive.startStage(3);
        Drive.ladder(44, Play.UP);
        Drive.walkTo(0);
        finish();

        Drive.startStage(4);
        Drive.ladder(23, Play.UP);
        Drive.walkTo(320);
        Drive.tap(Play.FIRE);                                    // the lamp's trigger
        Drive.frames(8);
        Drive.ladder(23, Play.DOWN);
        Drive.ladder(60, Play.UP);
        Drive.walkTo(1040);
        Drive.tap(Play.FIRE);                                    // the gates' trigger
        Drive.frames(8);
        Drive.walkTo(1485);
        Drive.tap(Play.UP);                                      // door 0 to door 1
        Drive.frames(40);
        // Door 0 sets x to 189, far left of the 1485 where the walk stopped.
        assertEquals(189, Drive.player().x);
        Drive.ladder(48, Play.UP);
        Drive.walkTo(700);
        Drive.tap(Play.UP);                                      // door 2 to door 3
        Drive.frames(40);
        assertEquals(1757, Drive.player().x);
        Drive.ladder(112, Play.UP);
        Drive.walkTo(1830);
        finish();

        Drive.startStage(5);
        Drive.ladder(58, Play.UP);
        Drive.walkTo(870);
        finish();

        Drive.startStage(6);
        Drive.ladder(46, Play.UP);
        Drive.walkTo(560);
        finish();
    }
}
