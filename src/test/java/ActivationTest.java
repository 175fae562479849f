/*
 * Plays stage 0 to its exit so the activation screen opens, then uses the left soft key to send
 * the activation request to a local BillingServer on port 8088. It checks the answer text,
 * ActivationRequest.activated and record store "9". The tests share one static server and the
 * game's static state. They run in name order (unpaid, server down, then paid) because a stored
 * activation keeps every later trial end from opening the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial's end, the activation request to the billing stand-in, its answers and their keeping. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)                   // the paid answer comes last: it lasts
public class ActivationTest {
    static BillingServer billing;

    @BeforeClass
    public static void takeOver() throws Exception {
        Drive.takeOver();
        Drive.tap('1');
        // Started after Drive.takeOver and the tap on '1' have handed the canvas back, and kept
        // for the whole class.
        billing = new BillingServer(8088);
    }

    /** Finishes stage 0 at its exit and plays the stage-end curtain. */
    private static void finishTheTrial() {
        Drive.startStage(0);
        // x 2370 is past stage 0's exit. One frame ends the stage (state 15), then 30 frames play
        // the curtain that opens the activation screen.
        Drive.player().x = 2370;
        Drive.frames(1);
        assertEquals(15, MainCanvas.state);
        Drive.frames(30);
    }

    private static boolean answered() throws InterruptedException {
        // Polls every 50 ms, at most 100 times (about 5 s), for a non-empty answer. It then waits
        // 200 ms more before callers read the flag and the record store.
        for (int i = 0; i < 100 && GameMIDlet.gameData.result.length() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return GameMIDlet.gameData.result.length() > 0;
    }

    private static boolean activationStored() {
        try {
            // false: a missing store throws instead of being made, so it counts as not activated,
            // as does a missing record 1. A first byte of 1 means activated.
            RecordStore store = RecordStore.openRecordStore("9", false);
            boolean stored = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
            return stored;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void anUnpaidAnswerIsShownAndKeptNowhereThenTheRetryAndTheReturnPaths() throws Exception {
        finishTheTrial();
        assertTrue(ActivationScreen.activated);
        assertEquals(0, Drive.level().stageId);
        Drive.hold('7');                                         // nothing here
        assertTrue(ActivationScreen.activated);
        Drive.hold(Play.LEFT_SOFT);                              // confirm: the request goes out
        assertTrue(answered());
        // Only the field names are checked; the values after cpId, cpServiceId and key are not.
        for (String field : new String[] { "sender=202", "cpId=", "cpServiceId=", "fid=1000", "key=" }) {
            assertTrue(billing.lastRequest, billing.lastRequest.contains(field));
        }
        assertTrue(GameMIDlet.gameData.result, GameMIDlet.gameData.result.contains("115"));
        assertFalse(ActivationRequest.activated);
        assertFalse(activationStored());
        Drive.hold(Play.LEFT_SOFT);                              // retry: asked again
        Drive.hold(Play.LEFT_SOFT);
        assertTrue(ActivationScreen.activated);
        Drive.hold(Play.RIGHT_SOFT);                             // no: the trial is over
        Drive.hold(Play.RIGHT_SOFT);                             // back to the main menu
        assertFalse(ActivationScreen.activated);
        assertEquals(2, MainCanvas.state);
        assertFalse(activationStored());
    }

    @Test
    public void billingServerThatIsDownGivesTheFailureText() throws Exception {
        // With the server stopped the request cannot connect. The finally block starts a new
        // server on 8088 even if an assertion fails, so the paid test still has one.
        billing.stop();
        try {
            finishTheTrial();
            // Cleared so answered() waits for this request's answer, not the text left by an
            // earlier one.
            GameMIDlet.gameData.result = "";
            Drive.hold(Play.LEFT_SOFT);
            assertTrue(answered());
            assertTrue(GameMIDlet.gameData.result, GameMIDlet.gameData.result.contains("thử lại"));
            assertFalse(ActivationRequest.activated);
            Drive.hold(Play.RIGHT_SOFT);
            assertEquals(2, MainCanvas.state);
        } finally {
            billing = new BillingServer(8088);
        }
    }

    @Test
    public void paidAnswerActivatesForGoodAndPlayGoesOnToStageOne() throws Exception {
        // Set on the server the down test rebuilt, which answers 115 until this call.
        billing.answerPaid();
        finishTheTrial();
        GameMIDlet.gameData.result = "";
        Drive.hold(Play.LEFT_SOFT);
        assertTrue(answered());
        assertTrue(ActivationRequest.activated);
        assertTrue(activationStored());
        Drive.hold(Play.LEFT_SOFT);                              // on to the stage-end curtain
        assertFalse(ActivationScreen.activated);
        assertTrue(Drive.until(1, 40));
        assertEquals(1, Drive.level().stageId);

        // Reloading the stored activation must keep the screen from opening at the next trial end.
        ActivationScreen.loadData();                             // as the MIDlet does when it starts again
        finishTheTrial();
        assertFalse(ActivationScreen.activated);
        assertTrue(Drive.until(1, 40));
        assertEquals(1, Drive.level().stageId);
    }
}
