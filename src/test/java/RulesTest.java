/*
 * Tests single rules of GameLevel, MapScene and PlayerSprite on a newly started stage. A field
 * such as the player's position, the ammo or the enemy array is set directly, a few frames are
 * painted, and the outcome is read back. Map probes use tile×16+4, four pixels inside a 16-pixel
 * tile, so each point lies within one tile. Static state such as PlayerSprite.ammo and the
 * projectile list carries from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play rests on: tiles, moving, ladders, damage, weapons, movers, shots, bosses, saves. */
public class RulesTest {

    @BeforeClass
    public static void takeOver() throws Exception {
        Drive.takeOver();
        Drive.tap('1');
    }

    @Test
    public void tileBitsDecideEachDirection() {
        Drive.startStage(0);
        MapScene map = Drive.level().stage;
        // With 16-pixel tiles, groundY 292 lies in row 18, ladderX 1924 in column 120, ladderTopY
        // 180 in row 11, bodyY 228 in row 14 and stepX 644 in column 40.
        int groundY = 18 * 16 + 4, ladderX = 120 * 16 + 4, ladderTopY = 11 * 16 + 4, bodyY = 14 * 16 + 4, stepX = 40 * 16 + 4;
        assertFalse(map.isPassable(100, groundY));
        assertTrue(map.isPassable(100, bodyY));                          // empty
        assertTrue(map.isPassable(ladderX, bodyY));
        assertFalse(map.isPassableBelow(100, groundY));
        assertFalse(map.isPassableBelow(ladderX, ladderTopY));           // a ladder's top is a floor
        assertTrue(map.isPassableBelow(ladderX, bodyY));
        assertFalse(map.isFreeAbove(100, groundY));
        assertTrue(map.isFreeAbove(ladderX, ladderTopY));
        assertTrue(map.isLadder(ladderX, bodyY));
        assertFalse(map.isLadder(ladderX, ladderTopY));
        assertTrue(map.isType10Or11At(ladderX, ladderTopY));
        assertFalse(map.isType10Or11At(100, groundY));
        assertTrue(map.isLedge(stepX, 16 * 16 + 4));
        assertFalse(map.isLedge(stepX, 17 * 16 + 4));
        // (450+96)/16*16 is 546/16 = 34, times 16 = 544, the left edge of column 34.
        assertTrue(map.isObstacle((450 + 96) / 16 * 16, groundY));       // bounds the first enemy's walk
        assertFalse(map.isObstacle(100, groundY));
        // x 1156 lies in column 72, and y 272 is the top pixel of row 17.
        assertFalse(map.isPassable(1152 + 4, 17 * 16));                  // the crate is solid
    }

    @Test
    public void aPlayerInTheAirFallsAndLandsOnTheFloor() {
        Drive.startStage(0);
        PlayerSprite p = Drive.player();
        p.y = 150;
        Drive.frames(2);
        assertEquals(15, p.state);
        Drive.frames(20);
        assertEquals(287, p.y);
        assertEquals(9, p.state);
        // 287 is 18×16−1, just above ground row 18. The 175 below is 11×16−1, just above the
        // ladder's top row 11, which holds a falling player.
        p.y = 120;
        p.x = 120 * 16 + 10;                                             // above the hanging floor
        Drive.frames(20);
        assertEquals(175, p.y);
    }

    @Test
    public void ladderIsClimbedUpToItsTopAndDownToTheFloor() {
        Drive.startStage(0);
        // 1919 is one pixel left of column 120's edge at 1920; Drive.ladder then walks to 120×16−9
        // = 1911 before climbing.
        Drive.player().x = 120 * 16 - 1;                                 // at the ladder's foot
        Drive.tap('7');                                                  // nothing in play
        Drive.ladder(120, Play.UP);
        assertEquals(175, Drive.player().y);
        Drive.ladder(120, Play.DOWN);
        assertEquals(287, Drive.player().y);
        Drive.ladder(100, Play.UP);                                      // no ladder here: a jump
        assertEquals(287, Drive.player().y);
    }

    @Test
    public void aHitCostsHealthOnceUntilTheInvulnerabilityRunsOut() {
        Drive.startStage(0);
        PlayerSprite p = Drive.player();
        // The second hit lands during the first one's invulnerability, so 10 becomes 8, not 6.
        // After 16 frames a hit of 3 counts again, taking 8 to 5.
        p.takeDamage(2);
        p.takeDamage(2);
        assertEquals(8, p.health);
        Drive.frames(16);
        p.takeDamage(3);
        assertEquals(5, p.health);
        p.y = 380;                                                        // below the map's bottom
        Drive.frames(2);
        assertEquals(0, p.health);
        assertEquals(7, p.state);
    }

    @Test
    public void weaponPickUpsCapAmmoAt99AndStarSwitchesToTheNextLoadedWeapon() {
        Drive.startStage(0);
        PlayerSprite p = Drive.player();
        // selectLane adds the pick-up to lane 1's ammo, and 98 plus the pick-up is capped at 99.
        PlayerSprite.ammo[1] = 98;
        p.selectLane(1);
        assertEquals(99, PlayerSprite.ammo[1]);
        assertEquals(1, p.lane);
        PlayerSprite.ammo[3] = 5;
        Drive.frames(12);
        // STAR goes from lane 1 to lane 3, skipping lane 2, which has no ammo, and then wraps to
        // lane 0.
        Drive.tap(Play.STAR);
        assertEquals(3, p.lane);
        Drive.frames(10);
        Drive.tap(Play.STAR);
        assertEquals(0, p.lane);                                          // lane 2 is empty
        Drive.press(Play.FIRE);
        Drive.frames(10);
        Drive.release(Play.FIRE);
        assertEquals(100, PlayerSprite.ammo[0]);                          // the first weapon never runs out
        assertTrue(GameLevel.effects.size() > 0);
    }

    @Test
    public void theSecondWeaponFiresOnAStageWithoutEnemies() {
        Drive.startStage(0);
        // Lane 1 must fire and spend ammo even with no enemy array to check hits against.
        Drive.level().enemies = null;                                     // as when its enemy data is missing
        Drive.player().selectLane(1);
        Drive.frames(12);
        Drive.press(Play.FIRE);
        Drive.frames(10);
        Drive.release(Play.FIRE);
        assertTrue(PlayerSprite.ammo[1] < 30);
    }

    @Test
    public void aMovingPlatformHandsOnItsOwnSpeedOnEachAxis() {
        Drive.startStage(2);                                              // moves only up and down
        MapScene map = Drive.level().stage;
        for (int i = 0; i < 12; i++) {
            map.updateMovers();                                           // ten paused, then down by 4
        }
        assertTrue(map.checkMoverHit(1830, 138, 18));
        // moveY is the per-update step handed to a rider, not the distance the platform has
        // covered.
        assertEquals(0, map.moveX);
        assertEquals(4, map.moveY);
        assertEquals(135, map.platformY);
        // y 180 is off the platform, so no hit is reported.
        assertFalse(map.checkMoverHit(1830, 180, 18));
    }

    @Test
    public void shotsFarOutsideTheViewAreDropped() {
        Drive.startStage(0);
        GameLevel.projectiles.removeAllElements();
        int left = MapScene.cameraX - 50;
        // The shot at cameraX−70 is dropped and the one at cameraX+50 is kept; the kept entry
        // stays first in the list.
        GameLevel.addProjectileEntry(left - 20, 250, 44, false, 0, 12, 3, 0, 1, GameLevel.projectiles);
        GameLevel.addProjectileEntry(left + 100, 250, 44, false, 0, 12, 3, 0, 1, GameLevel.projectiles);
        Drive.frames(1);
        assertEquals(1, GameLevel.projectiles.size());
        assertEquals(left + 100, ((int[]) GameLevel.projectiles.elementAt(0))[0]);
    }

    @Test
    public void theStageOneBossLeavesAfterSixReturnedShotsAndEndsTheStage() {
        Drive.startStage(1);
        Drive.walkTo(960);
        Drive.jumpTo(980);
        Drive.jumpTo(1040);
        Drive.walkTo(2420);
        // At most 200 taps, 600 frames in all; the loop stops as soon as play (state 7) ends.
        for (int i = 0; i < 200 && MainCanvas.state == 7; i++) {
            Drive.tap(Play.FIRE);                                         // hits back each shot that lands
            Drive.frames(3);
        }
        assertEquals(15, MainCanvas.state);
        assertTrue(Drive.player().health > 0);
    }

    @Test
    public void theStageSevenGuardianSinksAfterSixHitsAndTheEndingLeadsToTheMenu() throws Exception {
        // guardian is private, so its short array is fetched by reflection and read live as the
        // frames run.
        java.lang.reflect.Field field = GameLevel.class.getDeclaredField("guardian");
        field.setAccessible(true);
        Drive.startStage(7);
        short[] guardian = (short[]) field.get(Drive.level());
        Drive.walkTo(48);
        Drive.pullUp();                                                   // onto the first spring's block
        // Waits up to 100 frames for guardian[2] to read 2 before the walk to the second spring.
        for (int i = 0; i < 100 && guardian[2] != 2; i++) {
            Drive.frames(1);                                              // it comes over the player and fires
        }
        Drive.walkTo(144);
        // 207 is 13×16−1, standing on the second spring's block; up to five pull-ups get the
        // player there.
        for (int i = 0; i < 5 && Drive.player().y != 207; i++) {
            Drive.pullUp();                                               // onto the second one's, hit or not
        }
        assertEquals(1, Drive.level().findSpring());
        Drive.tap(Play.FIRE);
        assertEquals(38, Drive.player().state);
        Drive.tap(Play.LEFT);                                             // aims back at the guardian
        Drive.tap(Play.FIRE);                                             // thrown toward the guardian
        Drive.frames(10);
        // The thrown spring leaves guardian[4] at 5, a count the debris hits then run down to 0.
        assertEquals(5, guardian[4]);
        assertEquals(0, Drive.level().gates[1][2]);                        // the spring is spent
        for (int i = 0; i < 20 && guardian[4] > 0; i++) {
            // Debris thrown 40 pixels left of the guardian hits it, once per three frames, at most
            // 20 times.
            GameLevel.addDebris(guardian[0] - 40, 150, 15, -15);
            Drive.frames(3);
        }
        // Stage end (15), then state 18, then the main menu, each within 30 frames.
        assertTrue(Drive.until(15, 30));
        assertTrue(Drive.until(18, 30));
        assertTrue(Drive.until(2, 30));
    }

    @Test
    public void progressIsSavedAsStageAndCoinsAndMissingProgressIsReported() {
        GameLevel level = Drive.level();
        // loadProgress reports false while no progress record exists, and after saveProgress it
        // restores both stage and coins.
        assertFalse(level.loadProgress());
        level.stageId = 6;
        level.coins = 12;
        level.saveProgress();
        level.stageId = 0;
        level.coins = 0;
        assertTrue(level.loadProgress());
        assertEquals(6, level.stageId);
        assertEquals(12, level.coins);
    }
}
