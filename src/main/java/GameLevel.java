/*
 * Runs one playable stage: the map, the player, the enemies and the tables of traps, items,
 * pickups, doors, lamps and gate blocks, plus a boss on stage 1 and a tower guardian on stage 7.
 * loadStep builds the stage in parts chosen by its argument: case 0 resets the scene and the
 * shared vectors, case 1 creates the player, and case 2 loads or fills every table. Each tick
 * updateWorld resolves hits, advances the state machines and moves the camera. render queues
 * sprites into DrawQueue with a depth value, and while MainCanvas.state is 7 it also ages and
 * culls hit effects and projectiles. Moving things live in static Vectors of int arrays with fixed
 * column meanings, and saveProgress/loadProgress keep stageId and coins in the "COMBAT" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameLevel {
	/**
	 * Scene for the current stage, created at a 176x208 view. loadStep case 0 points it at
	 * stageId.
	 */
	MapScene stage;

	PlayerSprite player;

	/**
	 * Null when sprite<stageId>.dat is missing. Enemies whose health is 0 or less are skipped by
	 * every hit test and by isSandwiched, but they are still drawn and updated.
	 */
	Player2[] enemies;

	/**
	 * Entries that hurt enemies. Their layout comes from addProjectileEntry: x, y, image, flip,
	 * vx, width, height, age, type.
	 */
	static Vector effects = new Vector();

	/**
	 * Same layout as effects, but these entries are tested against the player instead of the
	 * enemies.
	 */
	static Vector projectiles = new Vector();

	static {
		new Random();
		byte[][] arrowFrames = { { 0, 0, 30, 35 }, { 30, 0, 35, 34 }, { 65, 0, 35, 38 } };
	}

	/**
	 * Picks the data files (sprite/trap/item<id>.dat), the hard-coded tables in loadStep and the
	 * boss (1) or guardian (7) logic. Saved and restored with coins.
	 */
	byte stageId=0;

	/**
	 * Capped at 99 when a coin is collected, so it always fits the byte that saveProgress writes.
	 */
	byte coins;

	/**
	 * Rows {x, y, ?, state, ticks}. State 0 arms on touch and goes to 1. State 1 fires after 10
	 * ticks and goes to 3. State 2 fires at once on touch. State 3 draws nothing and is inert.
	 */
	private short[][] traps;

	/**
	 * Rows {x, y, kind 0..2, taken flag, ?}, built in code per stage. findHitItem sets the flag to
	 * 1 when a pickup is taken.
	 */
	private static short[][] pickups;

	private boolean enemyOnLeft;

	private boolean enemyOnRight;

	/**
	 * Rows {x, y, kind, collected flag, animation step}. render advances the step, and updateWorld
	 * sets the flag when the player touches the item.
	 */
	private static short[][] items;

	/**
	 * Source rectangles {x, y, w, h} in image 55. The first byte of each 5-byte part in the kind 0
	 * item animation indexes into this table.
	 */
	private byte[][] blockRegions = { { 0, 0, 23, 16 }, { 23, 0, 22, 16 }, { 45, 0, 24, 21 }, { 0, 16, 23, 17 }, { 23, 16, 10, 5 }, { 24, 22, 9, 9 }, { 35, 17, 5, 10 } };

	/**
	 * Index 1 is the HUD panel. The 78-pixel width of index 0 matches the full health bar drawn in
	 * render.
	 */
	private short[][] signRegions = { { 0, 0, 78, 3 }, { 0, 3, 176, 28 } };

	/**
	 * HUD icon regions in image 41, indexed by player.lane (0..3).
	 */
	private short[][] playerRegions = { { 0, 0, 15, 24 }, { 15, 0, 22, 24 }, { 37, 0, 30, 24 }, { 67, 0, 28, 24 } };

	/**
	 * Entries {x, y, step, type, facing}. render advances the step and removes the entry once it
	 * equals the length of that type's frame sequence.
	 */
	private static Vector hitEffects = new Vector();

	private byte[][] fireFrames = { { 0, 0, 22, 21 }, { 22, 0, 19, 18 }, { 41, 0, 16, 16 } };

	/**
	 * Frames for type 3 (explosion) entries. Each part row picks a frame here, and shakeOffsets,
	 * indexed by the entry's age, shifts the part's origin.
	 */
	private byte[][] explosionFrames = { { 0, 0, 22, 20 }, { 0, 20, 69, 31 }, { 0, 51, 54, 33 }, { 69, 0, 62, 34 }, { 69, 34, 51, 26 }, { 55, 64, 45, 20 } };

	private byte[][] shakeOffsets = { { -11, -9, -10, -14 }, { 18, 20, 11, 7 }, { 5, 7, 11, 11 }, { 9, 11, 11, 13 }, { 3, 6, 5, 7 }, { 3, 3, 2, 5 } };

	private byte[][] wormFrames = { { 0, 0, 25, 25 }, { 25, 6, 19, 19 }, { 44, 10, 15, 15 } };

	private byte[][] bossFrames = { { 0, 0, 53, 54 }, { 53, 0, 37, 36 }, { 53, 36, 28, 28 } };

	private static byte[][] sparkFrames = { { 0, 0, 12, 3 }, { 0, 3, 12, 3 } };

	public static byte[][] firefightFrames = { { 0, 0, 10, 29 }, { 10, 0, 22, 24 }, { 32, 0, 28, 24 }, { 0, 29, 26, 26 }, { 26, 24, 35, 29 } };

	public static byte[][] caskFrames = { { 0, 5, 14, 36 }, { 14, 9, 31, 32 }, { 45, 5, 52, 36 }, { 97, 0, 21, 41 } };

	public static byte[][] flowerFrames = { { 0, 0, 24, 40 }, { 24, 0, 28, 40 }, { 52, 16, 57, 24 }, { 109, 15, 37, 25 } };

	/**
	 * Stage 1 only: {x, y, phase, shot timer, health starting at 6, fire timer}. Phase 0 attacks,
	 * and phase 1 retreats off the map.
	 */
	private short[] boss;

	/**
	 * Entries {x, y, vx, vy, mode, timer}. Mode 0 is falling, 1 is landed, 2 is knocked back by
	 * the player, and 3 is landed after a knock and explodes after 30 ticks.
	 */
	private static Vector playerShots = new Vector();

	/**
	 * Stage 7 only: {x, y, phase, counter, health starting at 6, ?}. Phases run 0 wait, 1 chase, 2
	 * beam, 3 sparks, and 4 defeated.
	 */
	private short[] guardian;

	/**
	 * Stage 7 targets. In phase 3 the guardian sends one spark to each of these points.
	 */
	private short[][] spawnPoints;

	/**
	 * Stage 7 rows {x, y, active}. findSpring only reports active gates, and every gate is set
	 * active when guardian phase 3 ends.
	 */
	short[][] gates;

	/**
	 * Entries {x, y, vx, vy, age, flip}. Each one moves for 11 ticks and costs the guardian one
	 * health point if it overlaps its body.
	 */
	private static Vector debris = new Vector();

	/**
	 * Entries {x, y, vx, vy, step, steps, frame, flip}. Each one becomes an explosion in
	 * projectiles when step passes steps.
	 */
	private static Vector sparks = new Vector();

	private byte[][] bulletFrames = { { 0, 0, 12, 30 }, { 12, 0, 20, 28 }, { 32, 0, 26, 26 }, { 58, 0, 28, 20 } };

	private byte[][] arrowSpriteFrames = { { 0, 4, 8, 11 }, { 9, 0, 14, 15 } };

	private short[][] towerFrames = { { 0, 0, 50, 83 }, { 50, 0, 106, 37 }, { 156, 0, 106, 37 }, { 50, 37, 106, 37 }, { 156, 37, 106, 37 } };

	/**
	 * Rows {x, y, state, counter}. Doors work in pairs at indices 2k and 2k+1, and the player is
	 * sent to the other door of the pair.
	 */
	private static short[][] doors;

	/**
	 * Rows {x, y, state, counter}. lampTriggers[i] controls lamps[i], so both tables must keep the
	 * same order.
	 */
	private static short[][] lamps;

	private static short[][] lampTriggers;

	/**
	 * Rows {x, y, state, counter}. State 0 is solid for touchesGate, 1 is open, and 2 or 3 are
	 * passing toward 1 or 0.
	 */
	private static short[][] gateBlocks;

	/**
	 * Rows {x, y, state, first, last}. When fired, a trigger toggles gateBlocks first..last
	 * inclusive.
	 */
	private static short[][] gateTriggers;

	/**
	 * Opened by openRecord and closed again by the end of each save or load.
	 */
	private RecordStore recordStore;

	public GameLevel() {
		stage = new MapScene(176, 208);
	}

	public final void updatePlayer() {
		player.resetJump();
	}

	public final void handlePlayerAction(int action) {
		player.handleKey(action);
	}

	/**
	 * Queues a type 3 explosion (image 46, 42x44, no horizontal speed). Type 3 entries are not
	 * removed when they hit, so one can deal 3 damage on each tick it overlaps until
	 * updateProjectiles drops it at age 6.
	 */
	private void spawnProjectile(int x, int y, Vector vector) {
		addProjectileEntry(x, y, 46, false, 0, 42, 44, 0, 3, vector);
	}

	/**
	 * Returns the kind of the first untaken pickup whose 30x25 box overlaps the player, and marks
	 * it taken so it can't be returned twice. At most one pickup is taken per call, and -1 means
	 * none, including when the stage has no pickups.
	 */
	public final int findHitItem() {
		if (pickups == null) {
			return -1;
		} else {
			for (int i = 0; i < pickups.length; i++) {
				if (pickups[i][3] != 1 && DrawQueue.rectsOverlap(pickups[i][0], pickups[i][1], 30,25, player.x, player.y, player.boxWidth, player.boxHeight)) {
					pickups[i][3] = 1;
					return pickups[i][2];
				}
			}
			return -1;
		}
	}

	/**
	 * True only in lanes 1 and 2, and only when living enemies stand within 16 px vertically and
	 * 100 px horizontally of the player's centre on both sides. Example: player centre 200 and
	 * enemy centres 150 and 260 set both flags. An enemy exactly at the centre counts as being on
	 * the right.
	 */
	public final boolean isSandwiched() {
		if (player.lane != 1 && player.lane != 2)
			return false;
		enemyOnLeft = false;
		enemyOnRight = false;
		int px = player.x + player.boxWidth / 2;
		int py = player.y;
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			if (enemies[i].health > 0) {
				int cx = enemies[i].x + enemies[i].boxWidth / 2;
				if (Math.abs(py - enemies[i].y) < 16 && Math.abs(px - cx) < 100) {
					if (px > cx)
						enemyOnLeft = true;
					else
						enemyOnRight = true;
				}
			}
		}
		if (enemyOnLeft && enemyOnRight)
			return true;
		return false;
	}

	/**
	 * Queues the whole frame: scene, doors, lamps, gates, player, traps, items, enemies, pickups,
	 * stage boss, shots, effects and HUD. Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, which is
	 * why many y values get +8 or refer to the bottom edge. Items and hit effects advance their
	 * animation here, so each render call is one animation step.
	 */
	public final void render(Graphics g, boolean drawPlayer) {
		stage.render(g);
		if (doors != null) {
			for (int i = 0; i < doors.length; i++) {
				DrawQueue.addImage(88, doors[i][0], doors[i][1], 36, (byte) 0, 10);
				int v = doors[i][3];
				// The counter v runs 0..3. State 3 widens each leaf's visible slice from 0 to 18
				// px, and state 5 uses 3 - v to narrow it again. Example: v = 1 gives width 6 from
				// source x 12. The right leaf is drawn mirrored and its x moves so its outer edge
				// stays fixed.
				switch (doors[i][2]) {
				case 1:
				case 4:
					DrawQueue.addImage(86, doors[i][0] + 4, doors[i][1] - 3, 36, (byte) 0, 50);
					DrawQueue.addImage(86, doors[i][0] + 22, doors[i][1] - 3, 36, (byte) 1, 50);
					break;
				case 3:
					DrawQueue.addImageRegion(86, doors[i][0] + 4, doors[i][1] - 3, 18 - v * 6, 0, v * 6, 58, 36, (byte) 0, 50);
					DrawQueue.addImageRegion(86, doors[i][0] + 22 + 18 - v * 6, doors[i][1] - 3, 18 - v * 6, 0, v * 6, 58, 36, (byte) 1, 50);
					break;
				case 5:
					v = 3 - v;
					DrawQueue.addImageRegion(86, doors[i][0] + 4, doors[i][1] - 3, 18 - v * 6, 0, v * 6, 58, 36, (byte) 0, 50);
					DrawQueue.addImageRegion(86, doors[i][0] + 22 + 18 - v * 6, doors[i][1] - 3, 18 - v * 6, 0, v * 6, 58, 36, (byte) 1, 50);
					break;
				}
			}
		}
		if (GameLevel.lamps != null) {
			for (int i = 0; i < GameLevel.lamps.length; i++) {
				DrawQueue.addImage(89, lamps[i][0], lamps[i][1], 36, (byte) 0, 10);
				// In state 1 the lamp's source moves right by 4n and its y rises by 4n as counter
				// n goes 0..4. State 2 draws that end pose (n = 4: y - 16, source x 16, width 3).
				// State 0 draws the whole image.
				switch (lamps[i][2]) {
				case 0:
					DrawQueue.addImage(87, lamps[i][0] + 8, lamps[i][1], 36, (byte) 0, 10);
					break;
				case 2:
					DrawQueue.addImageRegion(87, lamps[i][0] + 8, lamps[i][1] - 16, 16, 0, 3, 78, 36, (byte) 0, 10);
					break;
				case 1:
					int n = lamps[i][3];
					DrawQueue.addImageRegion(87, lamps[i][0] + 8, lamps[i][1] - (n << 2), n << 2, 0, 19 - (n << 2), 78, 36, (byte) 0, 10);
					break;
				}
			}
			if (GameLevel.lampTriggers != null)
				for (int i = 0; i < GameLevel.lampTriggers.length; i++) {
					// Unfired triggers (state 0) draw the left 27 px of image 90 shifted 10 px
					// left, and fired ones draw the right half.
					switch (GameLevel.lampTriggers[i][2]) {
					case 0:
						DrawQueue.addImageRegion(90, GameLevel.lampTriggers[i][0] - 10, GameLevel.lampTriggers[i][1], 0, 0, 27, 20, 36, (byte) 0, 10);
						break;
					case 1:
						DrawQueue.addImageRegion(90, GameLevel.lampTriggers[i][0], GameLevel.lampTriggers[i][1], 27, 0, 27, 20, 36, (byte) 0, 10);
						break;
					}
				}
		}
		if (GameLevel.gateBlocks != null) {
			// Drawn from the last block to the first. States 2 and 3 share the frame between
			// closed (0) and open (1).
			for (int i = GameLevel.gateBlocks.length - 1; i >= 0; i--) {
				switch (GameLevel.gateBlocks[i][2]) {
				case 0:
					DrawQueue.addImageRegion(91, GameLevel.gateBlocks[i][0], GameLevel.gateBlocks[i][1] + 5, 0, 17, 48, 21, 36, (byte) 0, 10);
					break;
				case 1:
					DrawQueue.addImageRegion(91, GameLevel.gateBlocks[i][0] + 1, GameLevel.gateBlocks[i][1] + 16, 96, 0, 48, 48, 36, (byte) 0, 9);
					break;
				case 3:
				case 2:
					DrawQueue.addImageRegion(91, GameLevel.gateBlocks[i][0], GameLevel.gateBlocks[i][1] + 13, 48, 7, 48, 38, 36, (byte) 0, 9);
					break;
				}
			}
			if (GameLevel.gateTriggers != null)
				for (int i = 0; i < GameLevel.gateTriggers.length; i++) {
					switch (GameLevel.gateTriggers[i][2]) {
					case 0:
						DrawQueue.addImageRegion(90, GameLevel.gateTriggers[i][0] - 10, GameLevel.gateTriggers[i][1], 0, 0, 27, 20, 36, (byte) 0, 10);
						break;
					case 1:
						DrawQueue.addImageRegion(90, GameLevel.gateTriggers[i][0], GameLevel.gateTriggers[i][1], 27, 0, 27, 20, 36, (byte) 0, 10);
						break;
					}
				}
		}
		if (drawPlayer)
			player.render();
		if (traps != null) {
			for (int i = 0; i < traps.length; i++) {
				switch (traps[i][3]) {
				case 0:
					DrawQueue.addImageRegion(26, traps[i][0], traps[i][1] + 8, 0, 0, 11, 8, 36, (byte) 0, 100);
					break;
				case 1:
					// While firing, the trap switches frames on ticks divisible by 3 and then also
					// shows image 47 above it.
					int frameIndex = traps[i][4] % 3 == 0 ? 1 : 2;
					DrawQueue.addImageRegion(26, traps[i][0], traps[i][1] + 8, frameIndex * 11, 0, 11, 8, 36, (byte) 0, 100);
					if (frameIndex == 1) {
						DrawQueue.addImage(47, traps[i][0] - 2, traps[i][1] + 8 - 10, 36, (byte) 0, 100);
					}
					break;
				case 2:
					DrawQueue.addImageRegion(26, traps[i][0], traps[i][1] + 8, 11, 0, 11, 8, 36, (byte) 0, 100);
					break;
				}
			}
		}
		if (items != null) {
			// Each movable item cycles through 8 steps: bobOffsets moves it up and down by 2 px,
			// and bobFrames shows frames 0..3 and then holds frame 0 for four steps.
			byte[] bobFrames = { 0, 1, 2, 3, 0, 0, 0, 0 };
			byte[] bobOffsets = { 0, -1, -2, -1, 0, 1, 2, 1 };
			for (int i = 0; i < items.length; i++) {
				if (items[i][3] != 1) {
					switch (items[i][2]) {
					case 1:
						DrawQueue.addImageRegion(52, items[i][0], items[i][1] + bobOffsets[items[i][4]], 22 * bobFrames[items[i][4]], 0, 22, 21, 36, (byte) 0, 110);
						if (++items[i][4] >= bobFrames.length)
							items[i][4] = 0;
						break;
					case 2:
						DrawQueue.addImageRegion(53, items[i][0], items[i][1] + bobOffsets[items[i][4]], 30 * bobFrames[items[i][4]], 0, 30, 24, 36, (byte) 0, 110);
						if (++items[i][4] >= bobFrames.length)
							items[i][4] = 0;
						break;
					case 3:
						DrawQueue.addImageRegion(54, items[i][0], items[i][1] + bobOffsets[items[i][4]], 28 * bobFrames[items[i][4]], 0, 28, 17, 36, (byte) 0, 110);
						if (++items[i][4] >= bobFrames.length)
							items[i][4] = 0;
						break;
					case 0:
						// Kind 0 runs its own 14-step sequence. Each parts array holds 5-byte rows
						// {region, dx, dy, ?, flip}, drawn from blockRegions at (x + dx, y + dy).
						byte[] flashSeq = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0 };
						byte[] flashOffsetX = { 0, 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0 };
						int x = items[i][0] + flashOffsetX[items[i][4]];

						int y = items[i][1];
						byte[] parts = null;
						switch (flashSeq[items[i][4]]) {
						case 0:
							parts = new byte[] { 0, 0, 0, 0, 0 };
							break;
						case 1:
							parts = new byte[] { 1, 0, 0, 0, 0 };
							break;
						case 2:
							parts = new byte[] { 2, 0, 0, 0, 0, 5, 8, -10, 7, 1 };
							break;
						case 3:
							parts = new byte[] { 2, 0, 0, 0, 0, 6, 9, -13, 10, 0 };
							break;
						case 4:
							parts = new byte[] { 2, 0, 0, 0, 0, 5, 6, -17, 9, 0 };
							break;
						case 5:
							parts = new byte[] { 2, 0, 0, 0, 0, 4, 6, -23, 8, 0 };
							break;
						case 6:
							parts = new byte[] { 2, 0, 0, 0, 0, 5, 8, -18, 7, 1 };
							break;
						case 7:
							parts = new byte[] { 2, 0, 0, 0, 0, 6, 10, -14, 9, 0 };
							break;
						case 8:
							parts = new byte[] { 2, 0, 0, 0, 0, 5, 9, -11, 6, 3 };
							break;
						case 9:
							parts = new byte[] { 3, 0, 0, 0, 0 };
							break;
						}
						for (int k = 0; k < parts.length; k += 5) {
							DrawQueue.addImageBytes(55, x + parts[k + 1], y + parts[k + 2], blockRegions[parts[k]], 36, parts[k + 4], 110);
						}
						// Wraps at the kind's own sequence length, so the step always stays a
						// valid index into that kind's arrays.
						if (++items[i][4] >= flashSeq.length)
							items[i][4] = 0;
						break;
					case 4:
						byte[] coinFrames = { 0, 1, 2, 3, 0, 1, 2, 3 };
						DrawQueue.addImageRegion(56, items[i][0], items[i][1] + bobOffsets[items[i][4]], 12 * coinFrames[items[i][4]], 0, 12, 18, 36, (byte) 0, 110);
						if (++items[i][4] >= coinFrames.length)
							items[i][4] = 0;
						break;
					}
				}
			}
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].draw();
			}
		}
		if (pickups != null) {
			for (int i = 0; i < pickups.length; i++) {
				if (pickups[i][3] != 1) {
					switch (pickups[i][2]) {
					case 0:
						DrawQueue.addImageBytes(71, pickups[i][0], pickups[i][1], firefightFrames[0], 36, (byte) 0, 90);
						break;
					case 1:
						DrawQueue.addImageBytes(92, pickups[i][0], pickups[i][1], caskFrames[0], 36, (byte) 0, 90);
						break;
					case 2:
						DrawQueue.addImageBytes(93, pickups[i][0], pickups[i][1], flowerFrames[0], 36, (byte) 0, 90);
						break;
					}
				}
			}
		}
		// Only stages 1 and 7 have a boss. boss and guardian are read only here and in updateWorld
		// for their own stage.
		switch (stageId) {
		case 1:
			DrawQueue.addImage(76, boss[0], boss[1] + 8, 36, (byte) 0, 100);
			// The flame shows once boss health drops to 4 or less. The bar width is 50 * health /
			// 6: health 3 gives 25 yellow pixels over the 50-pixel red bar.
			if (boss[4] <= 4) {
				byte[][] flameFrames = { { 0, 15, 18, 38 }, { 18, 7, 16, 46 }, { 34, 0, 16, 53 } };
				DrawQueue.addImageBytes(77, boss[0] + 22, boss[1] + 8 - 34, flameFrames[GameMIDlet.frameCount % 3], 36, (byte) 0, 100);
			}
			// The bar appears only after the boss's x is left of the view's right edge.
			if (boss[0] < MapScene.cameraX + MapScene.viewWidth) {
				DrawQueue.addRect((byte) 1, MapScene.cameraX + MapScene.viewWidth - 50, MapScene.cameraY, 50, 8, true, 20, 0xff0000, 105);
				DrawQueue.addRect((byte) 1, MapScene.cameraX + MapScene.viewWidth - 50, MapScene.cameraY, 50 * boss[4] / 6, 8, true, 20, 0xffff00, 105);
			}
			break;
		case 7:
			// Each parts array has three 5-byte rows: towerFrames[0] drawn twice, the second copy
			// mirrored and 53 px to the right, and a top piece 62 px higher that cycles through
			// towerFrames 1..4 with frameCount.
			byte[] towerSeq = { 0, 1, 2, 3 };
			byte[] parts = null;
			int orgX = guardian[0] - 53;
			int orgY = guardian[1] + 8;
			switch (towerSeq[GameMIDlet.frameCount % 4]) {
			case 0:
				parts = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 1, 0, -62, 0, 0 };
				break;
			case 1:
				parts = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 2, 0, -62, 0, 0 };
				break;
			case 2:
				parts = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 3, 0, -62, 0, 0 };
				break;
			case 3:
				parts = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 4, 0, -62, 0, 0 };
				break;
			}
			for (int k = 0; k < parts.length; k += 5) {
				DrawQueue.addImageShorts(79, orgX + parts[k + 1], orgY + parts[k + 2], towerFrames[parts[k]], 36, parts[k + 4], 100);
			}
			DrawQueue.addRect((byte) 1, MapScene.cameraX + MapScene.viewWidth - 50, MapScene.cameraY, 50, 8, true, 20, 0xff0000, 105);
			DrawQueue.addRect((byte) 1, MapScene.cameraX + MapScene.viewWidth - 50, MapScene.cameraY, 50 * guardian[4] / 6, 8, true, 20, 0xffff00, 105);
			// During the beam phase the arrow alternates between 9 px left and 9 px right
			// (mirrored), the same sides updateWorld scans with guardian[3].
			if (guardian[2] == 2) {
				int arrowSel = guardian[3] % 2;
				if (arrowSel == 0) {
					DrawQueue.addImageBytes(80, guardian[0] - 9 - 7, guardian[1] + 8 + 6, arrowSpriteFrames[1], 36, (byte) 0, 100);
				} else
					DrawQueue.addImageBytes(80, guardian[0] + 9 - 7, guardian[1] + 8 + 6, arrowSpriteFrames[1], 36, (byte) 1, 100);
			}
			for (int k = sparks.size() - 1; k >= 0; k--) {
				int[] spark = (int[]) sparks.elementAt(k);
				DrawQueue.addImageBytes(81, spark[0], spark[1], bulletFrames[spark[6]], 36, (byte) (spark[7] == 0 ? 0 : 1), 100);
			}
			// The spawn markers flash only during phase 3, while sparks are being thrown.
			if (guardian[2] == 3) {
				for (int k = 0; k < spawnPoints.length; k++) {
					DrawQueue.addImageRegion(82, spawnPoints[k][0] - 22, spawnPoints[k][1] + 8 + 8, GameMIDlet.frameCount % 2 * 44, 0, 44, 15, 36, (byte) 0, 10);
				}
			}
			for (int k = 0; k < gates.length; k++) {
				switch (gates[k][2]) {
				case 0:
					DrawQueue.addImageRegion(83, gates[k][0], gates[k][1] + 8, 0, 0, 37, 14, 36, (byte) 0, 10);
					break;
				case 1:
					DrawQueue.addImageRegion(83, gates[k][0], gates[k][1] + 8, 0, GameMIDlet.frameCount % 4 * 14, 37, 14, 36, (byte) 0, 10);
					break;
				}
			}
			for (int k = debris.size() - 1; k >= 0; k--) {
				int[] piece = (int[]) debris.elementAt(k);
				DrawQueue.addImage(85, piece[0], piece[1] + 8, 36, (byte) (piece[5] == 0 ? 0 : 1), 100);
			}
			break;
		}
		// frameCount % 4 / 2 gives 0, 0, 1, 1, so each shot swaps between the two 11-px frames
		// every two frames.
		for (int i = playerShots.size() - 1; i >= 0; i--) {
			int[] shot = (int[]) playerShots.elementAt(i);
			DrawQueue.addImageRegion(26, shot[0], shot[1] + 8, GameMIDlet.frameCount % 4 / 2 * 11, 0, 11, 8, 36, (byte) 0, 100);
		}
		// Hit effects and the two projectile lists are animated only while MainCanvas.state is 7.
		// Their step and age counters are frozen in other states.
		if (MainCanvas.state == 7) {
			for (int i = hitEffects.size() - 1; i >= 0; i--) {
				int[] effect = (int[]) hitEffects.elementAt(i);
				int frameId = -1;
				byte[] frameSeq = null;
				byte[][] frames = null;
				byte[] offsetY = null;
				byte[] offsetX = null;
				byte[] offsetXFlipped = null;
				int drawn = 0;
				// Types 0, 2 and 3 draw their own multi-part frames and set drawn. The other types
				// fall through to the single-frame draw below, which picks offsetX or
				// offsetXFlipped by facing.
				switch (effect[3]) {
				case 0:
					frames = fireFrames;
					frameSeq = new byte[] { 0, 1, 2, 2, 2, 2, 2 };
					offsetY = new byte[] { 0, 0, 0, 2, -2, 2, -2 };
					offsetX = new byte[] { 0, -11, -26, -26, -26, -26, -26 };
					offsetXFlipped = new byte[] { 0, -15, -22, -22, -22, -22, -22 };
					frameId = 45;
					drawn = 1;
					int x = effect[0] + offsetX[effect[2]];
					int y = effect[1] + offsetY[effect[2]];
					byte[] parts = null;
					switch (frameSeq[effect[2]]) {
					case 0:
						parts = new byte[] { 0, 0, 0, 0, 0 };
						break;
					case 1:
						parts = new byte[] { 2, 32, -2, 0, 0, 2, 28, -2, 4, 0, 1, 18, -1, 11, 0, 1, 12, -1, 17, 0, 0, 0, 0, 26, 0 };
						break;
					case 2:
						parts = new byte[] { 2, 54, -2, 0, 0, 2, 42, -2, 12, 0, 1, 26, -1, 25, 0, 1, 13, -1, 38, 0, 0, 0, 0, 48, 0 };
						break;
					}
					for (int k = 0; k < parts.length; k += 5) {
						DrawQueue.addImageBytes(45, x + parts[k + 1], y + parts[k + 2], fireFrames[parts[k]], 36, (byte) 0, 200);
					}
					break;
				case 2:
					frames = wormFrames;
					frameSeq = new byte[] { 0, 1, 2 };
					offsetY = new byte[] { 0, -3, -5 };
					offsetX = new byte[] { 0, 4, 6 };
					offsetXFlipped = new byte[] { 0, 2, 4 };
					frameId = 48;
					x = effect[0] + offsetX[effect[2]];
					y = effect[1] + offsetY[effect[2]];
					parts = null;
					switch (frameSeq[effect[2]]) {
					case 0:
						parts = new byte[] { 0, 0, 0, 0, 0 };
						break;
					case 1:
						parts = new byte[] { 1, 0, 0, 0, 0 };
						break;
					case 2:
						parts = new byte[] { 2, 0, 0, 0, 0 };
						break;
					}
					for (int k = 0; k < parts.length; k += 5) {
						DrawQueue.addImageBytes(48, x + parts[k + 1], y + parts[k + 2], wormFrames[parts[k]], 36, (byte) 0, 200);
					}
					drawn = 1;
					break;
				case 3:
					frames = bossFrames;
					frameSeq = new byte[] { 0, 1, 2, 2 };
					offsetY = new byte[] { 0, 3, 8, 4 };
					offsetX = new byte[] { 0, -19, -38, -38 };
					offsetXFlipped = new byte[] { 0, -18, -38, -38 };
					frameId = 49;
					drawn = 1;
					x = effect[0] + offsetX[effect[2]];
					y = effect[1] + offsetY[effect[2]];
					parts = null;
					switch (frameSeq[effect[2]]) {
					case 0:
						parts = new byte[] { 0, 0, 0, 0, 0 };
						break;
					case 1:
						parts = new byte[] { 2, 62, -22, 0, 0, 2, 53, -23, 9, 0, 1, 34, -15, 19, 0, 1, 25, -11, 28, 0, 0, 0, 0, 37, 0 };
						break;
					case 2:
						parts = new byte[] { 2, 101, -12, 0, 0, 2, 82, -20, 19, 0, 1, 53, -23, 39, 0, 1, 27, -23, 65, 0, 0, 0, 0, 76, 0 };
						break;
					}
					for (int k = 0; k < parts.length; k += 5) {
						DrawQueue.addImageBytes(49, x + parts[k + 1], y + parts[k + 2], bossFrames[parts[k]], 36, (byte) 0, 200);
					}
					break;
				case 4:
					frames = new byte[][] { { 0, 0, 20, 19 } };
					frameSeq = new byte[] { 0, 0, 0, 0 };
					offsetY = new byte[] { 0, 0, 0, 0 };
					offsetX = new byte[] { 0, 0, 0, 0 };
					offsetXFlipped = new byte[] { 0, 0, 0, 0 };
					frameId = 50;
					break;
				case 6:
					frames = firefightFrames;
					frameSeq = new byte[] { 3, 4 };
					offsetY = new byte[] { 0, 2 };
					offsetX = new byte[] { 0, -3 };
					offsetXFlipped = new byte[] { 0, -6 };
					frameId = 71;
					break;
				case 8:
					frames = flowerFrames;
					frameSeq = new byte[] { 3 };
					offsetY = new byte[] { 0 };
					offsetX = new byte[] { 0 };
					offsetXFlipped = new byte[] { 0 };
					frameId = 93;
					break;
				case 5:
					frames = new byte[][] { { 0, 0, 12, 8 }, { 12, 0, 12, 17 }, { 24, 0, 14, 19 }, { 38, 0, 11, 15 } };
					frameSeq = new byte[] { 0, 1, 2, 3 };
					offsetY = new byte[] { 0, 0, -3, -6 };
					offsetX = new byte[] { 0, -9, -2, -5 };
					offsetXFlipped = new byte[] { 0, 2, 2, 9 };
					frameId = 3;
					break;
				case 7:
					frames = caskFrames;
					frameSeq = new byte[] { 3 };
					offsetY = new byte[] { 0 };
					offsetX = new byte[] { 0 };
					offsetXFlipped = new byte[] { 0 };
					frameId = 92;
					break;
				case 9:
					frames = arrowSpriteFrames;
					frameSeq = new byte[] { 0 };
					offsetY = new byte[] { 0 };
					offsetX = new byte[] { 0 };
					offsetXFlipped = new byte[] { 0 };
					frameId = 80;
					break;
				}
				if (drawn == 0) {
					DrawQueue.addImageBytes(frameId, effect[0] + (effect[4] == 0 ? offsetX[effect[2]] : offsetXFlipped[effect[2]]), effect[1] + offsetY[effect[2]], frames[frameSeq[effect[2]]], 36, (byte) (effect[4] == 0 ? 0 : 1), 200);
				}
				// Example: a type 3 effect has 4 steps, so it is removed after its fourth rendered
				// frame. Iterating backward keeps removal from skipping entries.
				if (++effect[2] == frameSeq.length) {
					hitEffects.removeElementAt(i);
				}
			}
			updateProjectiles(effects);
			updateProjectiles(projectiles);
		}
		// HUD origin is the view's bottom-left corner, so the health bar width is 78 * health /
		// maxHealth. Example: 5 of 10 gives 39 px.
		int orgX = MapScene.cameraX;
		int orgY = MapScene.cameraY + 208;
		DrawQueue.addImageShorts(39, orgX, orgY, signRegions[1], 36, (byte) 0, 1000);
		DrawQueue.addImageRegion(39, orgX + 6, orgY - 3, 0, 0, 78 * player.health / player.maxHealth, 3, 36, (byte) 0, 1000);
		DrawQueue.addImageRegion(42, orgX, orgY - 9, 0, 0, 33, 34, 36, (byte) 0, 1000);
		drawNumber((byte) 40, coins, orgX + 70, orgY - 12, 0, 0, 1000);
		DrawQueue.addImageShorts(41, orgX + 104, orgY - 3, playerRegions[player.lane], 36, (byte) 0, 1000);
		// Lane 0 shows a fixed icon, and other lanes show their ammo count.
		if (player.lane == 0)
			DrawQueue.addImage(43, orgX + 150, orgY - 6, 36, (byte) 0, 1000);
		else {
			drawNumber((byte) 40, PlayerSprite.ammo[player.lane], orgX + 148, orgY - 3, 0, 0, 1000);
		}
	}

	/**
	 * One game tick. It handles melee both ways, effect and projectile hits, movement, the door,
	 * lamp and gate state machines, thrown shots, enemies, player, item and trap triggers, the
	 * stage boss, the camera and the exit zones. Enemies and the player update after the hit
	 * tests, so hits use positions from the previous tick.
	 */
	public final void updateWorld() {
		if (enemies != null) {
			// These player sprite ids mark attack frames. The first group sends enemies into state
			// 37 and removes one health point, and the second pushes them 12 px and calls
			// takeDamage(1). Both use a 20x30 box in front of the player.
			if (player.spriteId == 60 || player.spriteId == 133 || player.spriteId == 189 || player.spriteId == 264) {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].health > 0
							&& DrawQueue.rectsOverlap(player.x + (player.facingLeft ? -20 : player.boxWidth), player.y, 20, 30, enemies[i].x, enemies[i].y, enemies[i].boxWidth, enemies[i].boxHeight)) {
						enemies[i].facingLeft = player.facingLeft;
						enemies[i].setState((byte) 37);
						// An enemy with health <= 0 is skipped everywhere.
						enemies[i].health--;
					}
				}
			} else if (player.spriteId == 9 || player.spriteId == 84 || player.spriteId == 152 || player.spriteId == 212) {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].health > 0 && DrawQueue.rectsOverlap(player.x + (player.facingLeft ? -20 : player.boxWidth), player.y, 20, 30, enemies[i].x, enemies[i].y, enemies[i].boxWidth, enemies[i].boxHeight)) {
						enemies[i].moveBy(player.facingLeft ? -12 : 12);
						enemies[i].takeDamage(1);
					}
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].health > 0) {
					// Enemies hurt the player only on frame 7. Type 1 uses a 20x30 box in front
					// and deals 2 damage, and type 3 uses a 130x5 strip 20 px above its y and
					// deals 1.
					if (enemies[i].type == 1 && enemies[i].frame == 7) {
						if (DrawQueue.rectsOverlap(player.x, player.y, player.boxWidth, player.boxHeight, enemies[i].x + (enemies[i].facingLeft ? -20 : enemies[i].boxWidth), enemies[i].y, 20, 30)) {
							player.takeDamage(2);
						}
					} else if (enemies[i].type == 3 && enemies[i].frame == 7) {
						if (DrawQueue.rectsOverlap(player.x, player.y, player.boxWidth, player.boxHeight, enemies[i].x + (enemies[i].facingLeft ? -130 : enemies[i].boxWidth), enemies[i].y - 20, 130, 5)) {
							player.takeDamage(1);
						}
					}
				}
			}
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].health > 0) {
					// The break limits each living enemy to one effect per tick. Types 0 and 1
					// deal 1 damage and others deal 3. Type 3 explosions stay in the list.
					for (int j = effects.size() - 1; j >= 0; j--) {
						int entry[] = (int[]) effects.elementAt(j);
						if (DrawQueue.rectsOverlap(enemies[i].x, enemies[i].y, enemies[i].boxWidth, enemies[i].boxHeight, entry[0], entry[1], entry[5], entry[6])) {
							enemies[i].takeDamage(entry[8] < 2 ? 1 : 3);
							if (entry[8] != 3)
								effects.removeElement(entry);
							if (enemies[i].health > 0)
								addHitEffect(enemies[i].x + enemies[i].boxWidth / 2 - 5, enemies[i].y - enemies[i].boxHeight / 2, 5, enemies[i].facingLeft ? 1 : 0);
							break;
						}
					}
				}
			}
		}
		// At most one projectile hurts the player per tick, because the loop breaks after the
		// first hit.
		for (int i = projectiles.size() - 1; i >= 0; i--) {
			int entry[] = (int[]) projectiles.elementAt(i);
			if (DrawQueue.rectsOverlap(player.x, player.y, player.boxWidth, player.boxHeight, entry[0], entry[1], entry[5], entry[6])) {
				player.takeDamage(entry[8] < 2 ? 1 : 3);
				if (entry[8] != 3)
					projectiles.removeElement(entry);
				break;
			}
		}
		updateEffects(effects);
		updateEffects(projectiles);
		stage.updateMovers();
		if (doors != null) {
			for (int i = 0; i < doors.length; i++) {
				// Door cycle: 0 idle, 2 for 11 ticks (tryOpenDoor starts it), 3 for 4 ticks, then
				// the player moves to the partner door. The partner runs 4 for 11 ticks, 5 for 4
				// ticks, and returns to 0 with player state 41. This method doesn't advance the
				// source door from state 1.
				switch (doors[i][2]) {
				case 2:
					if (++doors[i][3] > 10) {
						doors[i][3] = 0;
						doors[i][2] = 3;
					}
					break;
				case 3:
					if (++doors[i][3] > 3) {
						doors[i][3] = 0;
						doors[i][2] = 1;

						// the paired door sits next to this one in the table
						int pair = i / 2;
						// Gives the other index of the pair: i = 0 gives 1, 1 gives 0, 2 gives 3,
						// 3 gives 2.
						pair = (pair << 1) + (i + 1) % 2;
						doors[pair][2] = 4;
						player.x = doors[pair][0] + 22 - 9;
						player.y = doors[pair][1] - 1 - 18;
					}
					break;
				case 4:
					if (++doors[i][3] > 10) {
						doors[i][3] = 0;
						doors[i][2] = 5;
					}
					break;
				case 5:
					if (++doors[i][3] > 3) {
						doors[i][3] = 0;
						doors[i][2] = 0;
						player.setState((byte) 41);
						player.invulnerableTicks = 10;
					}
					break;
				}

			}
		}
		if (lamps != null) {
			for (int i = 0; i < lamps.length; i++) {
				switch (lamps[i][2]) {
				case 1:
					// A triggered lamp takes 5 ticks to reach state 2, which touchesLamp no longer
					// treats as blocking.
					if (++lamps[i][3] > 4) {
						lamps[i][3] = 0;
						lamps[i][2] = 2;
					}
					break;
				}
			}
		}
		if (gateBlocks != null) {
			for (int i = 0; i < gateBlocks.length; i++) {
				switch (gateBlocks[i][2]) {
				case 2:
					if (++gateBlocks[i][3] > 1)
						gateBlocks[i][2] = 1;
					break;
				case 3:
					if (++gateBlocks[i][3] > 1)
						gateBlocks[i][2] = 0;
					break;
				}
			}
		}
		// Iterates backward because shots are removed in the loop. Mode 1 is left alone, so a
		// landed shot stays until tryPlayerHit knocks it. The boss throws no new shot while any
		// shot remains.
		for (int i = playerShots.size() - 1; i >= 0; i--) {
			int[] shot = (int[]) playerShots.elementAt(i);
			switch (shot[4]) {
			case 0:
				shot[0] += shot[2];
				shot[1] += shot[3];
				// Landing is only checked while moving down. y is then snapped to a multiple of
				// tileHeight, the top of that tile row.
				if (shot[3] > 0 && !stage.isPassableBelow(shot[0], shot[1])) {
					shot[1] = shot[1] / MapScene.tileHeight * MapScene.tileHeight;
					shot[4] = 1;
				}

				// Gravity adds 4 per tick, capped at 15. Example: a shot thrown at vy -30 rises
				// for 8 ticks before it starts to fall.
				shot[3] += 4;
				shot[3] = Math.min(15, shot[3]);
				break;
			case 2:
				shot[0] += shot[2];
				shot[1] += shot[3];
				shot[3] += 4;
				shot[3] = Math.min(15, shot[3]);

				// A knocked shot hitting the boss's 38x119 body explodes into effects and costs 1
				// health. At 0 the boss switches to its retreat phase.
				if (DrawQueue.rectsOverlap(boss[0] + 30, boss[1], 38, 119, shot[0], shot[1], 11, 8)) {
					spawnProjectile(shot[0], shot[1], effects);
					playerShots.removeElementAt(i);
					boss[4]--;
					if (boss[4] <= 0) {
						boss[4] = 0;
						boss[2] = 1;
					}
				}

				else if (shot[3] > 0 && !stage.isPassableBelow(shot[0], shot[1])) {
					shot[1] = shot[1] / MapScene.tileHeight * MapScene.tileHeight;
					shot[4] = 3;
				} else if (shot[1] > stage.mapSize[1] * MapScene.tileHeight) {
					playerShots.removeElementAt(i);
				}
				break;
			case 3:
				// A landed knocked shot explodes after 30 ticks into effects, where the explosion
				// can hurt enemies.
				if (++shot[5] >= 30) {
					spawnProjectile(shot[0], shot[1], effects);
					playerShots.removeElementAt(i);
				}
				break;
			}
		}

		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].update();
			}

		}
		player.update();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// Items use a fixed 30x25 box. The collected flag keeps each item from being
				// applied twice.
				if (items[i][3] != 1 && DrawQueue.rectsOverlap(items[i][0], items[i][1], 30,25, player.x, player.y, player.boxWidth, player.boxHeight)) {
					switch (items[i][2]) {
					case 0:
						player.health = player.maxHealth;
						// Full healing also moves the player out of states 9 and 21 into state 11.
						if (player.state == 9 || player.state == 21)
							player.setState((byte) 11);
						break;
					case 1:
					case 2:
					case 3:
						// Kinds 1..3 are passed directly as the lane to select.
						player.selectLane(items[i][2]);
						break;
					case 4:
						coins++;
						coins = (byte) Math.min(99, coins);
						break;
					}
					items[i][3] = 1;
				}
			}
		}
		if (traps != null) {
			// Trap cycle: 0 arms on touch and goes to 1, then fires after 10 ticks. State 2 fires
			// at once on touch. Firing leaves state 3, which nothing here changes. The explosion
			// is spawned 15 px left of the trap's centre.
			for (int i = 0; i < traps.length; i++) {
				switch (traps[i][3]) {
				case 0:
					if (DrawQueue.rectsOverlap(traps[i][0], traps[i][1], 11, 8, player.x, player.y, player.boxWidth, player.boxHeight)) {
						traps[i][3] = 1;
					}
					break;
				case 1:
					if (++traps[i][4] >= 10) {
						traps[i][3] = 3;
						spawnProjectile(traps[i][0] + 6 - 21, traps[i][1], projectiles);
					}
					break;
				case 2:
					if (DrawQueue.rectsOverlap(traps[i][0], traps[i][1], 11, 8, player.x, player.y, player.boxWidth, player.boxHeight)) {
						traps[i][3] = 3;
						spawnProjectile(traps[i][0] + 6 - 21, traps[i][1], projectiles);
					}
					break;
				}
			}
		}

		switch (stageId) {
		case 1:
			switch (boss[2]) {
			case 0:
				// boss[5] counts ticks: at 20 a projectile is fired high (y - 89), and at 40 a low
				// one (y - 44) before the count resets. That gives one of each every 40 ticks,
				// moving left at 10 px per tick.
				switch (boss[5]) {
				case 20:
					addProjectileEntry(boss[0] + 31 - 10, boss[1] - 89, 78, false, -10, 8, 8, 0, 5, projectiles);
					break;
				case 40:
					addProjectileEntry(boss[0] + 31 - 10, boss[1] - 44, 78, false, -10, 8, 8, 0, 5, projectiles);
					boss[5] = 0;
					break;
				}
				boss[5]++;
				// boss[3] only counts while no thrown shot exists. It alternates a long throw from
				// 155 px left with a shorter one from 105 px left, then resets at 20.
				if (playerShots.size() < 1) {
					switch (boss[3]) {
					case 10:
						addPlayerShot(boss[0] - 155, boss[1] + 22, 8, -30);
						break;
					case 20:
						addPlayerShot(boss[0] - 105, boss[1] + 22, 6, -20);
						boss[3] = 0;
						break;
					}
					boss[3]++;
				}
				break;
			case 1:
				boss[0] += 5;
				// The retreat ends the stage once the boss passes the map's right edge.
				if (boss[0] > stage.mapSize[0] * MapScene.tileWidth) {
					MainCanvas.setState((byte) 15);
				}
				break;
			}
			break;
		case 7:
			int px = player.x + player.boxWidth / 2;
			switch (guardian[2]) {
			case 0:
				// Phase 0 waits until the player is within 200 px horizontally of the guardian.
				if (Math.abs(guardian[0] - player.x) < 200) {
					guardian[2] = 1;
				}
				break;
			case 1:
				// Moves 5 px per tick toward the player's centre and starts the beam once within
				// 10 px.
				if (Math.abs(guardian[0] - px) < 10) {
					guardian[2] = 2;
				} else {
					guardian[0] += guardian[0] < px ? 5 : -5;
				}
				break;
			case 2:
				// The beam comes from 9 px left or right, alternating each tick by guardian[3]
				// parity. It steps down 15 px until it reaches a tile that is not passable or the
				// map bottom, and every step that overlaps the player deals 1 damage. A hit effect
				// marks the snapped landing row, and after 30 ticks the guardian moves to phase 3.
				int ax = guardian[0] + (guardian[3] % 2 == 0 ? -9 : 9);
				int ay = guardian[1];
				int bottom = stage.mapSize[1] * MapScene.tileHeight;
				while (stage.isPassableBelow(ax, ay) && ay < bottom) {
					if (DrawQueue.boxesOverlap(ax, ay, player.x, player.y, player.boxWidth, player.boxHeight)) {
						player.takeDamage(1);
					}
					ay += 15;
				}
				ay = ay / MapScene.tileHeight * MapScene.tileHeight;
				addHitEffect(ax - 4, ay + 8, 9, 0);
				if (++guardian[3] >= 30) {
					guardian[2] = 3;
					guardian[3] = 0;
				}
				break;
			case 3:
				// At counter 25 one spark aims at each spawn point. Example: guardian at (170,
				// 115) and target (10, 176) give steps 61 / 10 + 1 = 7 and vx = -160 / 7 = -22. vy
				// is fixed at 10.
				if (guardian[3] == 25) {
					int sx = guardian[0];
					int sy = guardian[1];
					for (int i = 0; i < spawnPoints.length; i++) {
						int tx = spawnPoints[i][0];
						int ty = spawnPoints[i][1];
						int[] spark = new int[8];
						spark[0] = sx;
						spark[1] = sy;
						spark[5] = Math.abs(ty - sy) / 10 + 1;
						spark[2] = (tx - sx) / spark[5];
						spark[3] = 10;
						spark[4] = 0;
						int vx = spark[2];
						int vy = spark[3];
						int spread = Math.abs(vx);
						int height = Math.abs(vy);
						// Chooses the bullet frame by slope: 0 for straight down, 3 when |vx| * 3
						// exceeds |vy| * 4, and 1 when |vx| * 4 is below |vy| * 3. In the example,
						// 22 * 3 = 66 > 40 gives frame 3, unflipped because vx is negative.
						if (spread == 0)
							spark[6] = 0;
						else if (spread * 3 > height << 2)
							spark[6] = 3;
						else if (spread << 2 < height * 3)
							spark[6] = 1;
						else
							spark[6] = 2;
						spark[7] = spark[2] < 0 ? 0 : 1;
						sparks.addElement(spark);
					}
				}
				// After 30 ticks the guardian goes back to chasing and every gate becomes active.
				if (++guardian[3] >= 30) {
					guardian[2] = 1;
					guardian[3] = 0;
					for (int i = 0; i < gates.length; i++) {
						gates[i][2] = 1;
					}
				}
				break;
			case 4:
				// The defeated guardian drops 20 px per tick, and the stage ends once it is below
				// the view.
				guardian[1] += 20;
				if (guardian[1] >= MapScene.cameraY + MapScene.viewHeight) {
					MainCanvas.setState((byte) 15);
				}
				break;
			}
			for (int i = sparks.size() - 1; i >= 0; i--) {
				int spark[] = (int[]) sparks.elementAt(i);
				spark[0] += spark[2];
				spark[1] += spark[3];
				// A spark makes steps + 1 moves before it becomes an explosion in projectiles,
				// where it can hurt the player.
				if (++spark[4] > spark[5]) {
					sparks.removeElementAt(i);
					spawnProjectile(spark[0], spark[1], projectiles);
				}
			}
			for (int i = debris.size() - 1; i >= 0; i--) {
				int piece[] = (int[]) debris.elementAt(i);
				piece[0] += piece[2];
				piece[1] += piece[3];
				if (++piece[4] > 10) {
					debris.removeElementAt(i);
				}
			}
			// Each debris piece that hits the guardian's 60x99 body costs 1 health and explodes
			// into effects. At 0 health the guardian moves to phase 4.
			for (int i = debris.size() - 1; i >= 0; i--) {
				int piece[] = (int[]) debris.elementAt(i);
				if (DrawQueue.rectsOverlap(guardian[0] - 30, guardian[1], 60, 99, piece[0], piece[1], 24, 24)) {
					guardian[4]--;
					if (guardian[4] <= 0)
						guardian[2] = 4;
					debris.removeElementAt(i);
					spawnProjectile(piece[0], piece[1], effects);
				}
			}
			break;
		}
		stage.centerCamera(player.x + player.boxWidth / 2, player.y, player.facingLeft);
		// Touching any exit rectangle moves MainCanvas to state 15, the same state the boss stages
		// set when they end.
		if (stage.exits != null)
			for (int i = 0; i < stage.exits.length; i++) {
				if (DrawQueue.rectsOverlap(player.x, player.y, player.boxWidth, player.boxHeight, stage.exits[i][0], stage.exits[i][1], stage.exits[i][2], stage.exits[i][3])) {
					MainCanvas.setState((byte) 15);
				}
			}
	}

	/**
	 * Switches the text batch to group from its first key, loads it, and puts both the canvas
	 * (state 10) and the player (state 9) into their entry states.
	 */
	public final void enterStage(int group) {
		MainCanvas.batch = (byte) group;
		MainCanvas.idkey = 0;
		MainCanvas.loadText();
		MainCanvas.setState((byte) 10);
		player.setState((byte) 9);
	}

	/**
	 * Each case builds one part of a stage for the current stageId. render and updateWorld read
	 * player, so case 1 must have run before either is used.
	 */
	public final void loadStep(byte state) {
		int i;
		switch (state) {
		case 2:
			enemies = null;
			// Enemy rows are {x, y, kind} passed to init. traps and items stay null when their
			// files are missing.
			short[][] table = loadShortTable("sprite" + stageId + ".dat");
			if (table != null) {
				enemies = new Player2[table.length];
				for (i = 0; i < table.length; i++) {
					enemies[i] = new Player2(this);
					enemies[i].init(table[i][0], table[i][1], table[i][2]);
				}
			} else {
				System.out.println("Load Enemy Data Fail");
			}
			traps = loadShortTable("trap" + stageId + ".dat");
			items = loadShortTable("item" + stageId + ".dat");

			pickups = null;
			// Pickups exist only on stages 2..6. On other stages the table is null, so findHitItem
			// returns -1.
			switch (stageId) {
			case 2:
				pickups = new short[][] { { 753, 371, 0, 0, 0 }, { 2412, 212, 0, 0, 0 }, { 389, 372, 1, 0, 0 }, { 1283, 242, 1, 0, 0 }, { 2038, 371, 1, 0, 0 }, { 1514, 371, 2, 0, 0 } };
				break;
			case 3:
				pickups = new short[][] { { 123, 498, 0, 0, 0 }, { 189, 259, 1, 0, 0 }, { 576, 115, 1, 0, 0 } };
				break;
			case 4:
				pickups = new short[][] { { 203, 707, 0, 0, 0 }, { 1029, 708, 0, 0, 0 }, { 743, 355, 0, 0, 0 }, { 229, 708, 1, 0, 0 }, { 730, 708, 1, 0, 0 }, { 1551, 258, 1, 0, 0 } };
				break;
			case 5:
				pickups = new short[][] { { 261, 421, 0, 0, 0 }, { 647, 195, 0, 0, 0 }, { 478, 292, 1, 0, 0 }, { 264, 179, 1, 0, 0 } };
				break;
			case 6:
				pickups = new short[][] { { 206, 626, 0, 0, 0 }, { 1843, 178, 0, 0, 0 }, { 908, 627, 1, 0, 0 }, { 1517, 355, 1, 0, 0 }, { 2392, 534, 1, 0, 0 } };
				break;
			}
			// boss and guardian are only assigned here. They keep their old values on other
			// stages, where nothing reads them.
			switch (stageId) {
			case 1:
				boss = new short[] { 2475, 290, 0, 0, 6, 0 };
				break;
			case 7:
				guardian = new short[] { 170, 115, 0, 0, 6, 0 };
				spawnPoints = new short[][] { { 10, 176 }, { 55, 176 }, { 100, 240 }, { 145, 176 }, { 190, 176 }, { 235, 240 }, { 280, 176 }, { 325, 176 } };
				gates = new short[][] { { 27, 178, 1 }, { 150, 178, 1 }, { 296, 178, 1 } };
				break;
			}

			doors = null;
			switch (stageId) {
			case 4:
				doors = new short[][] { { 1472, 432, 0, 0 }, { 176, 384, 1, 0 }, { 688, 160, 0, 0 }, { 1744, 256, 1, 0 } };
				break;
			case 6:
				doors = new short[][] { { 2016, 352, 0, 0 }, { 1648, 352, 1, 0 } };
				break;
			}
			lamps = null;
			lampTriggers = null;
			switch (stageId) {
			case 2:
				lamps = new short[][] { { 2736, 384, 0, 0 } };
				lampTriggers = new short[][] { { 2656, 144, 0 } };
				break;
			case 4:
				lamps = new short[][] { { 480, 720, 0, 0 } };
				lampTriggers = new short[][] { { 335, 542, 0 } };
				break;
			}
			gateBlocks = null;
			gateTriggers = null;
			switch (stageId) {
			case 4:
				gateBlocks = new short[][] { { 608, 272, 1, 0 }, { 640, 272, 1, 0 }, { 672, 272, 1, 0 }, { 704, 272, 1, 0 }, { 736, 272, 1, 0 }, { 768, 272, 1, 0 }, { 800, 272, 1, 0 }, { 832, 272, 1, 0 },
						{ 864, 272, 1, 0 }, { 896, 272, 1, 0 }, { 928, 272, 1, 0 }, { 960, 272, 1, 0 }, };
				// Trigger columns 3 and 4 are block indices. Stage 4 toggles all 12 blocks
				// (0..11), and stage 6 toggles 0..5, 6..10 and 11..17.
				gateTriggers = new short[][] { { 1056, 432, 0, 0, 11 }, };
				break;
			case 6:
				gateBlocks = new short[][] { { 528, 560, 1, 0 }, { 560, 560, 1, 0 }, { 592, 560, 1, 0 }, { 624, 560, 1, 0 }, { 656, 560, 1, 0 }, { 688, 560, 1, 0 }, { 2096, 192, 1, 0 }, { 2128, 192, 1, 0 },
						{ 2160, 192, 1, 0 }, { 2192, 192, 1, 0 }, { 2224, 192, 1, 0 }, { 2096, 368, 1, 0 }, { 2128, 368, 1, 0 }, { 2160, 368, 1, 0 }, { 2192, 368, 1, 0 }, { 2224, 368, 1, 0 },
						{ 2256, 368, 1, 0 }, { 2288, 368, 1, 0 } };
				gateTriggers = new short[][] { { 784, 624, 0, 0, 5 }, { 1742, 176, 0, 6, 10 }, { 2366, 352, 0, 11, 17 } };
				break;
			}
			break;
		case 1:
			player = new PlayerSprite(this);
			player.loadLevel(stageId);
			break;
		// Clears every static entity list so nothing from the previous stage carries over, then
		// releases images and resets the scene.
		case 0:
			DrawQueue.releaseAllImages();
			hitEffects.removeAllElements();
			effects.removeAllElements();
			projectiles.removeAllElements();
			playerShots.removeAllElements();
			sparks.removeAllElements();
			debris.removeAllElements();
			stage.setStage(stageId);
			break;
		}
	}

	/**
	 * Starts the effect at step 0. render draws it and removes it when its sequence ends.
	 */
	public static void addHitEffect(int x, int y, int type, int facing) {
		hitEffects.addElement(new int[] { x, y, 0, type, facing });
	}

	/**
	 * Builds one entry: hoRange becomes the width (column 5) and ho the height (column 6) used by
	 * hit tests and culling. Age starts at 0, and pt is the type that picks how the entry is drawn
	 * and removed. Types 0 and 1 also add a type 2 hit effect 11 px left of and 3 px below the
	 * entry.
	 */
	public static void addProjectileEntry(int x, int y, int imageId, boolean flipped, int vx, int hoRange, int ho, int frame, int pt, Vector vector) {
		int[] entry = new int[9];
		entry[0] = x;
		entry[1] = y;
		entry[2] = imageId;
		entry[3] = flipped ? 1 : 0;
		entry[4] = vx;
		entry[5] = hoRange;
		entry[6] = ho;
		entry[7] = 0;
		entry[8] = pt;
		vector.addElement(entry);
		if (pt == 0 || pt == 1) {
			if (pt == 0) {
				addHitEffect(x + 2 - 13, y + 8 - 5, 2, 0);
			} else
				addHitEffect(x + 2 - 13, y + 8 - 5, 2, 0);
		}
	}

	/**
	 * Draws every entry and then ages and culls it. Movement happens in updateEffects, which
	 * updateWorld calls. Types 0, 1, 4, 5, 6 and 7 leave when more than 50 px outside the view or
	 * when their leading edge at mid-height meets a tile that is not passable. Type 2 leaves at
	 * age 2 and type 3 at age 6.
	 */
	private void updateProjectiles(Vector list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			int entry[] = (int[]) list.elementAt(i);
			switch (entry[8]) {
			case 0:
				DrawQueue.addImageBytes(entry[2], entry[0], entry[1] + 8, sparkFrames[1], 36, (byte) (entry[3] == 0 ? 0 : 1), 100);
				break;
			case 1:
				DrawQueue.addImageBytes(entry[2], entry[0], entry[1] + 8, sparkFrames[0], 36, (byte) (entry[3] == 0 ? 0 : 1), 100);
				break;
			case 3:
				// The age indexes shakeOffsets and parts, whose 6 rows match the removal at age 6,
				// so the index stays in range.
				int orgX = entry[0] - shakeOffsets[entry[7]][0];
				int orgY = entry[1] + 8 + shakeOffsets[entry[7]][3];
				byte[] parts = null;
				switch (entry[7]) {
				case 0:
					parts = new byte[] { 0, 0, 0, 0, 0 };
					break;
				case 1:
					parts = new byte[] { 1, 0, -31, 11, 0, 1, 11, 0, 0, 3 };
					break;
				case 2:
					parts = new byte[] { 2, 0, -33, 0, 0, 2, 0, 0, 0, 2 };
					break;
				case 3:
					parts = new byte[] { 3, 0, -34, 0, 0, 3, 0, 0, 0, 2 };
					break;
				case 4:
					parts = new byte[] { 4, 0, -32, 2, 0, 4, 2, 0, 0, 3 };
					break;
				case 5:
					parts = new byte[] { 5, 0, -27, 2, 0, 5, 2, 0, 0, 3 };
					break;
				}
				for (int k = 0; k < parts.length; k += 5) {
					DrawQueue.addImageBytes(46, orgX + parts[k + 1], orgY + parts[k + 2], explosionFrames[parts[k]], 36, parts[k + 4], 100);
				}
				break;
			case 4:
				DrawQueue.addImageBytes(entry[2], entry[0], entry[1] + 8, firefightFrames[2], 36, (byte) (entry[3] == 0 ? 0 : 1), 100);
				break;
			case 7:
				DrawQueue.addImageBytes(entry[2], entry[0], entry[1] + 8, flowerFrames[2], 36, (byte) (entry[3] == 0 ? 0 : 1), 100);
				break;
			case 6:
				DrawQueue.addImageBytes(entry[2], entry[0], entry[1] + 8, caskFrames[2], 36, (byte) (entry[3] == 0 ? 0 : 1), 100);
				break;
			case 5:
				DrawQueue.addImage(entry[2], entry[0], entry[1] + 8, 36, (byte) (entry[3] == 0 ? 0 : 1), 100);
				break;
			}

		}
		for (int i = list.size() - 1; i >= 0; i--) {
			int entry[] = (int[]) list.elementAt(i);
			entry[7]++;
			switch (entry[8]) {
			case 0:
			case 1:
			case 4:
			case 7:
			case 6:
			case 5:
				int x = entry[0] + entry[5];
				int y = entry[1];
				// Entries more than 50 pixels outside the view are dropped, measured by the
				// entry's width (column 5) and height (column 6).
				if ((x >= MapScene.cameraX - 50 && entry[0] <= MapScene.cameraX + MapScene.viewWidth + 50) && (y >= MapScene.cameraY - 50 && entry[1] - entry[6] <= MapScene.cameraY + MapScene.viewHeight + 50)) {
					// Flipped entries test their left edge and others their right edge. Types 4, 7
					// and 6 leave a hit effect of type 6, 8 or 7 when they strike a wall.
					if (!stage.isPassable(entry[0] + (entry[3] == 1 ? 0 : entry[5]), entry[1] - entry[6] / 2)) {
						list.removeElement(entry);
						if (entry[8] == 4)
							addHitEffect(entry[0], entry[1], 6, entry[3]);
						else if (entry[8] == 7)
							addHitEffect(entry[0], entry[1], 8, entry[3]);
						else if (entry[8] == 6)
							addHitEffect(entry[0], entry[1], 7, entry[3]);
					}
				} else
					list.removeElement(entry);
				break;
			case 2:
				if (entry[7] == 2)
					list.removeElement(entry);
				break;
			case 3:
				if (entry[7] == 6)
					list.removeElement(entry);
				break;
			}
		}
	}

	/**
	 * Moves each entry by its vx. A type 3 explosion adds a type 3 hit effect while its age is
	 * still 0.
	 */
	private static void updateEffects(Vector list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			int entry[] = (int[]) list.elementAt(i);
			entry[0] += entry[4];
			switch (entry[8]) {
			case 3:
				if (entry[7] == 0) {
					addHitEffect(entry[0] + 21 - 27, entry[1] - 10, 3, 0);
				}
				break;
			}
		}
	}

	/**
	 * Reads a short count and then four signed bytes per frame from /dat/. If reading throws an
	 * IOException, the exception is printed and the result is null or only partly filled.
	 */
	public final byte[][] loadFrameTable(String fileName) {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/dat/" + fileName));
		byte[][] frameb = null;
		try {
			int size = dis.readShort();
			frameb = new byte[size][4];
			for (int i = 0; i < size; i++) {
				frameb[i][0] = dis.readByte();
				frameb[i][1] = dis.readByte();
				frameb[i][2] = dis.readByte();
				frameb[i][3] = dis.readByte();
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return frameb;
	}

	/**
	 * Reads a count byte and then, for each frame, a part-count byte followed by that many 5-byte
	 * parts. For frame.dat the count is replaced with 281. Failures are printed and the array is
	 * returned as far as it was filled.
	 */
	public final byte[][] loadFrameBytes(String fileName) {
		InputStream is = getClass().getResourceAsStream("/dat/" + fileName);
		DataInputStream dis = new DataInputStream(is);
		byte[][] frames = null;
		try {
			int c = dis.readByte();
			if (fileName.equals("frame.dat"))
				c = 281;
			frames = new byte[c][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new byte[dis.readByte() * 5];
				for (int j = 0; j < frames[i].length; j++) {
					frames[i][j] = dis.readByte();
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frames;
	}

	/**
	 * Reads row and column counts as shorts, then the cells row by row. Returns null when the
	 * resource is missing or reading fails, which callers use as "no such table".
	 */
	public static short[][] loadShortTable(String file) {
		InputStream is = "".getClass().getResourceAsStream("/dat/" + file);
		if (is == null) {
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		try {
			int ROW_NUM = dis.readShort();
			int COL_num = dis.readShort();
			short[][] shorts = new short[ROW_NUM][COL_num];
			for (int i = 0; i < ROW_NUM; i++) {
				for (int j = 0; j < COL_num; j++) {
					shorts[i][j] = dis.readShort();
				}
			}
			dis.close();
			return shorts;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Splits num into up to 10 digits, least significant first. The do-while makes 0 produce one
	 * digit. Glyph width is image 40's width divided by 10, and digits are drawn from most to
	 * least significant. Example: 42 draws "4" at x and "2" at x + w.
	 */
	private static void drawNumber(byte id, int num, int x, int y, int m, int n, int z) {
		int k = 0;
		int[] digits = new int[10];
		do {
			digits[k] = num % 10;
			num = num / 10;
			k++;
		} while (num > 0);
		int w = DrawQueue.getImage(40).getWidth() / 10;
		int h = DrawQueue.getImage(40).getHeight();
		for (int i = k - 1; i >= 0; i--) {
			DrawQueue.addImageRegion(40, x, y, w * digits[i], 0, w, h, 36, (byte) 0, z);
			x += w + 0;
		}
	}

	/**
	 * Opens the store and creates it when it doesn't exist yet. Failures are only printed, which
	 * leaves recordStore as it was.
	 */
	private void openRecord() {
		try {
			recordStore = RecordStore.openRecordStore("COMBAT", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes any open handle, deletes the store and recreates it, so the new record is the only
	 * one and gets id 1 in a new store. That is the id loadProgress reads. Each step's failure is
	 * printed without stopping the rest.
	 */
	public final void saveProgress() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			RecordStore.deleteRecordStore("COMBAT");
		} catch (Exception e) {
			e.printStackTrace();
		}
		openRecord();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(stageId);
			dos.writeByte(coins);
			byte[] data = baos.toByteArray();
			baos.close();
			dos.close();
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads stageId and coins from record 1 in the order saveProgress wrote them. On any failure
	 * it closes the store and returns false, and if the record can't be read both fields keep
	 * their values.
	 */
	public final boolean loadProgress() {
		openRecord();
		try {
			byte[] data = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			stageId = dis.readByte();
			coins = dis.readByte();
			bais.close();
			dis.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ee) {
			}
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * New shots start in mode 0 (falling) with the timer at 0.
	 */
	private static void addPlayerShot(int x, int y, int vx, int vy) {
		int[] shot = new int[6];
		shot[0] = x;
		shot[1] = y;
		shot[2] = vx;
		shot[3] = vy;
		shot[4] = 0;
		shot[5] = 0;
		playerShots.addElement(shot);
	}

	/**
	 * Checks shots from newest to oldest against the 20x30 box in front of the player, in any
	 * mode. The first match is knocked into mode 2 at 12 px per tick away from the player and 12
	 * up, and only that one per call.
	 */
	public final boolean tryPlayerHit() {
		for (int i = playerShots.size() - 1; i >= 0; i--) {
			int[] shot = (int[]) playerShots.elementAt(i);
			if (DrawQueue.rectsOverlap(player.x + (player.facingLeft ? -20 : player.boxWidth), player.y, 20, 30, shot[0], shot[1], 11, 8)) {
				shot[4] = 2;
				shot[2] = player.facingLeft ? -12 : 12;
				shot[3] = -12;
				return true;
			}
		}
		return false;
	}

	/**
	 * The flip column records the direction from the sign of vx: negative gives 0.
	 */
	public static void addDebris(int x, int y, int vx, int vy) {
		int[] piece = new int[6];
		piece[0] = x;
		piece[1] = y;
		piece[2] = vx;
		piece[3] = -15;
		piece[4] = 0;
		piece[5] = piece[2] < 0 ? 0 : 1;
		debris.addElement(piece);
	}

	/**
	 * Returns the index of the first active gate whose 37x14 box overlaps the player, or -1. It
	 * always returns -1 on stages without gates.
	 */
	public final int findSpring() {
		if (gates == null) {
			return -1;
		} else {
			for (int i = 0; i < gates.length; i++) {
				if (gates[i][2] != 0 && DrawQueue.rectsOverlap(player.x, player.y, player.boxWidth, player.boxHeight, gates[i][0], gates[i][1], 37, 14)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Only idle doors (state 0) open, tested at a point 22 px in and 20 px up from the door's
	 * base. The player is centred in the doorway, put in state 40 and made invulnerable for 100
	 * ticks while the door cycle in updateWorld runs.
	 */
	public final boolean tryOpenDoor() {
		if (doors == null) {
			return false;
		} else {
			for (int i = 0; i < doors.length; i++) {
				if (doors[i][2] == 0 && DrawQueue.boxesOverlap(doors[i][0] + 22, doors[i][1] - 20, player.x, player.y, player.boxWidth, player.boxHeight)) {
					doors[i][2] = 2;
					player.x = doors[i][0] + 22 - 9;
					player.setState((byte) 40);
					player.invulnerableTicks = 100;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A lamp blocks (x, y) in a 32x112 box until it reaches state 2.
	 */
	public static boolean touchesLamp(int x, int y) {
		if (lamps == null) {
			return false;
		} else {
			for (int i = 0; i < lamps.length; i++) {
				if (lamps[i][2] != 2 && DrawQueue.boxesOverlap(x, y, lamps[i][0], lamps[i][1], 32, 112)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Fires the first unfired trigger whose 10x20 box just left of its x overlaps the player, and
	 * starts the lamp with the same index. At most one trigger fires per call.
	 */
	public final boolean tryTriggerLamp() {
		if (lampTriggers == null) {
			return false;
		} else {
			for (int i = 0; i < lampTriggers.length; i++) {
				if (lampTriggers[i][2] == 0) {
					if (DrawQueue.rectsOverlap(player.x, player.y, player.boxWidth, player.boxHeight, lampTriggers[i][0] - 10, lampTriggers[i][1], 10, 20)) {
						lampTriggers[i][2] = 1;
						lamps[i][2] = 1;
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Fires the first unfired trigger the player touches and toggles its block range: closed
	 * blocks (0) go to 2 and open up, and all others go to 3 and close. Example: stage 6's second
	 * trigger toggles blocks 6..10.
	 */
	public final boolean tryTriggerGate() {
		if (gateTriggers == null) {
			return false;
		} else {
			for (int i = 0; i < gateTriggers.length; i++) {
				if (gateTriggers[i][2] == 0) {
					if (DrawQueue.rectsOverlap(player.x, player.y, player.boxWidth, player.boxHeight, gateTriggers[i][0] - 10, gateTriggers[i][1], 10, 20)) {
						gateTriggers[i][2] = 1;
						for (int j = gateTriggers[i][3]; j <= gateTriggers[i][4]; j++) {
							gateBlocks[j][2] = (short) (gateBlocks[j][2] == 0 ? 2 : 3);
						}
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Only closed blocks (state 0) are solid, each a 32x16 box.
	 */
	public static boolean touchesGate(int x, int y) {
		if (gateBlocks == null) {
			return false;
		} else {
			for (int i = 0; i < gateBlocks.length; i++) {
				if (gateBlocks[i][2] == 0 && DrawQueue.boxesOverlap(x, y, gateBlocks[i][0], gateBlocks[i][1], 32, 16)) {
					return true;
				}
			}
			return false;
		}
	}

}
