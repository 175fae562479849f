/**
 * Player character driven as a state machine: setState only records the requested state in
 * nextState, and update() adopts it as state at the start of the next tick, resetting timer to 0.
 */
public final class PlayerSprite extends GameObject {
  /**
   * Static, so every PlayerSprite shares one level; each constructor call overwrites it, and all
   * methods here read the level from the most recently constructed instance.
   */
  private static GameLevel level;
  static boolean hasStarted = false;

  /**
   * Index (0 to 3) into ammo; it also picks which of the four per-lane frame sets most states
   * play.
   */
  int lane = 0;
  private int drawLayer;
  /**
   * Static and shared across instances: four ammo counters, one per lane, with only lane 0
   * starting non-empty; loadLevel replaces the whole array with the same starting values.
   */
  static byte[] ammo = { 100, 0, 0, 0 };
  int spriteId;
  /**
   * Frame sequence of the current state, rebuilt every tick and indexed by timer, so timer must
   * stay below its length when spriteId is read.
   */
  private short[] frames;
  /**
   * One row per sprite id, read in groups of five bytes: part index, x offset when facing right, y
   * offset, x offset when facing left, and a flip flag.
   */
  private byte[][] frameData;
  /**
   * One row per frame; loadSpriteSize reads columns 0, 1 and 3 into rightOffset, leftOffset and
   * bottomOffset.
   */
  private byte[][] sizes;
  /**
   * One row per part index; its four bytes are read unsigned and passed to addImageRegion as the
   * source rectangle of that part.
   */
  private byte[][] roleData;
  /**
   * Grid step used for the floor, wall and ladder snapping in moveBy; other snaps use
   * MapScene.tileWidth and tileHeight instead.
   */
  private int tileSize = 16;
  /**
   * Ticks spent in state 9 since the last blink or setState; it is only checked at the end of an
   * idle cycle.
   */
  private int waitTicks;
  private boolean blinkOn;
  /**
   * Ticks spent in state 15; handleLanding compares it with 12 to decide whether the landing goes
   * through state 29.
   */
  private int airTicks;
  /**
   * Refreshed from level.isSandwiched while the fire key is held in lanes 1 and 2 of state 32;
   * when true, the second shot of the cycle fires backwards.
   */
  private boolean attackReady;
  /**
   * Vertical step per tick on a ladder (state 20): -5 climbs up, 5 climbs down, 0 holds still and
   * freezes the climb animation.
   */
  private byte jumpVelocity;
  /**
   * Set when the fire key starts an item attack (state 12); checkStateChange consumes it once on
   * its next held-fire check in state 9, so that press does not also start a second action.
   */
  private boolean ignoreInput;
  private int weapon;
  /**
   * effectX, effectY, effectFlip and effectActive describe one weapon effect image;
   * startAttackEffect fills them, render draws them, and update clears effectActive at the start
   * of every tick.
   */
  private int effectX;
  private int effectY;
  private boolean effectFlip;
  private boolean effectActive;
  /**
   * Scratch values reused for each part inside render's loop.
   */
  private byte spriteFlipped;
  private int partIndex;
  /**
   * Slot returned by level.findSpring when state 38 is entered; state 39 writes to level.gates at
   * this index.
   */
  private int selectedSlot;

  public PlayerSprite(GameLevel gameLevel) {
    // Assigns the shared static level, so creating another PlayerSprite redirects every existing
    // one as well.
    level = gameLevel;
  }

  /**
   * Starts a level: resets ammo and coins, loads the three frame tables, then sets state, spawn
   * position, box, health and camera. The tables must be loaded before any update or render, since
   * both index them by frame.
   */
  public final void loadLevel(int levelIndex) {
    ammo = new byte[] {100, 0, 0, 0};
    level.coins = 0;

    this.roleData = level.loadFrameTable("role.dat");
    this.frameData = level.loadFrameBytes("frame.dat");
    this.sizes = level.loadFrameTable("size.dat");
    // Setting both state and nextState to 9 directly, instead of via setState, means the first
    // update() sees no pending change and keeps timer as it is.
    this.state = 9;
    this.nextState = 9;
    this.invulnerableTicks = 0;
    this.airTicks = 0;
    // An index outside 0 to 7 leaves x and y wherever the previous level put them.
    switch (levelIndex) {
      case 0:
        this.x = 14;
        this.y = 287;
        break;
      case 1:
        this.x = 14;
        this.y = 275;
        break;
      case 2:
        this.x = 23;
        this.y = 374;
        break;
      case 3:
        this.x = 25;
        this.y = 499;
        break;
      case 4:
        this.x = 38;
        this.y = 709;
        break;
      case 5:
        this.x = 35;
        this.y = 500;
        break;
      case 6:
        this.x = 38;
        this.y = 628;
        break;
      case 7:
        this.x = 20;
        this.y = 245;
        break;
      default:
        break;
    }
    this.lane = 0;
    this.boxWidth = 18;
    this.boxHeight = 40;
    this.maxHealth = 10;
    // 10 health points. update() triggers state 7 once health drops to 0 or below.
    this.health = this.maxHealth;
    this.facingLeft = false;
    // The camera is centred on the horizontal middle of the box at the feet line.
    level.stage.snapCamera(x + boxWidth / 2, y, facingLeft);
    // drawLayer is passed to DrawQueue. update() sets it to 100 every tick, and
    // state 42 lowers it to 10.
    this.drawLayer = 100;
  }

  public final void selectLane(int newLane) {
    // Adds 30 ammo to the chosen lane, capped at 99: for example 80 becomes min(99, 110) = 99, so
    // the byte cast cannot overflow.
    ammo[newLane] = (byte) Math.min(99, ammo[newLane] + 30);

    lane = newLane;
    // The lane-switch animation (state 10) is only requested from idle or walking; in any other
    // state the lane changes without it.
    if (state == 9 || state == 21) {
      setState((byte) 10);
    }
  }

  /**
   * Spends one shot from the current lane. When a lane runs dry it moves to the next lane with
   * ammo and restarts timer, since the lanes' firing sequences have different lengths.
   */
  private void consumeAmmo() {
    // Lane 0 is never decremented, so its count only falls through external writes.
    if (lane > 0) {
      ammo[lane]--;
    }
    if (ammo[lane] <= 0) {
      ammo[lane] = 0;
      // Cyclic search starting after the current lane: from lane 2 it tries 3, 0, 1. If every
      // counter is 0, lane stays where it is.
      for (int i = 1; i < ammo.length; i++) {
        int next = (lane + i) % ammo.length;
        if (ammo[next] > 0) {
          lane = next;
          break;
        }
      }
      // Restarting at 0 keeps timer inside the new lane's frame array. For example, lane 3's
      // sequence has 7 frames and lane 2's has 4.
      timer = 0;
    }
  }

  /**
   * Called from moveBy when the feet reach ground or a moving platform. It only acts in states 15
   * and 6, so repeated calls while standing do nothing.
   */
  private void handleLanding() {
    if (state == 15 || state == 6) {
      // A fall of at most 12 ticks switches to state 29 and runs a whole extra tick at once
      // through update(). That nested call cannot recurse back here, because state is 29 by then.
      if (airTicks <= 12) {
        this.setState((byte) 29);
        this.update();
      }
      airTicks = 0;
    }
  }

  /**
   * Moves the box by dx and dy against map collision, horizontally first and then vertically. It
   * can change state itself: landing, falling, hitting a ceiling, grabbing a ledge or leaving a
   * ladder.
   */
  private void moveBy(int dx, int dy) {
    MapScene scene = level.stage;
    this.loadSpriteSize(spriteId);
    // leading edge of the box in the direction of movement
    int probeX = dx + (dx < 0 ? 0 : dx == 0 ? (facingLeft ? 0 : boxWidth - 1) : boxWidth - 1);
    // Ladder states (20 and 34) only test the top of the box. If neither the ladder test nor the
    // type 10/11 test matches, the player does not move.
    if (state == 20 || state == 34) {
      if (scene.isLadder(x + boxWidth / 2, y - boxHeight + dy)) {
        if (!scene.isLadder(x + boxWidth / 2, y + dy)) {
          // The feet have left the ladder while the head is still on it, so the feet are placed on
          // the tile boundary: y + dy = 100 gives 100 / 16 * 16 - 1 = 95.
          y = (short) ((y + dy) / tileSize * tileSize - 1);
          this.setState((byte) 9);
          return;
        }

        y += dy;
        return;
      }

      if (scene.isType10Or11At(x + boxWidth / 2, y - boxHeight + dy)) {
        int top = y - boxHeight + dy;
        // The head reached a type 10/11 tile: y is set so the box top sits at the start of the row
        // below that tile, and state 30 plays the climb-off.
        this.y = (short) ((top / MapScene.tileWidth) * MapScene.tileWidth + MapScene.tileWidth) + boxHeight;
        this.setState((byte) 30);
        return;
      }
    } else {
      // The leading edge is tested at four heights (feet, quarter, three-quarters and head), so a
      // thin obstacle anywhere along the box blocks movement.
      if (scene.isPassable(x + probeX, y) && scene.isPassable(x + probeX, y - boxHeight / 4)
          && scene.isPassable(x + probeX, y - 3 * boxHeight / 4)
          && scene.isPassable(x + probeX, y - boxHeight)) {
        x += dx;
      } else if (dx >= 0 && (dx != 0 || !facingLeft)) {
        // Blocked while moving right, or standing still facing right: the right edge is placed
        // against the blocking column. Example: x = 100, probe 24 gives 124 / 16 * 16 - 18 = 94.
        x = (short) ((x + probeX) / tileSize * tileSize - boxWidth);
      } else {
        // Blocked on the left: the box starts at the first column after the blocking tile.
        x = (short) ((x + probeX) / tileSize * tileSize + tileSize);
      }
      if (dy >= 0) {
        // Falling requires both bottom corners to be free. checkMoverHit then tests a moving
        // platform, shifted by its current motion; when it hits, the player rides it by taking
        // platformY and the platform's moveX.
        if (scene.isPassableBelow(x, y + dy) && scene.isPassableBelow(x + boxWidth - 1, y + dy)) {
          if (scene.checkMoverHit(x + scene.moveX, y + dy + scene.moveY, boxWidth)) {
            y = scene.platformY;
            x += scene.moveX;
            handleLanding();
          } else {
            y += dy;
            // Walking off an edge enters state 15, but jump descent (6) and death (7) keep their
            // own animation.
            if (state != 15 && state != 6 && state != 7) {
              this.setState((byte) 15);
            }
          }
        } else {
          handleLanding();
          // Landing snaps the feet to one pixel above the tile row that stopped the fall.
          y = (short) ((y + dy) / tileSize * tileSize - 1);
        }
      } else if (dy < 0) {
        if (scene.isFreeAbove(x, y + dy - boxHeight) && scene.isFreeAbove(x + boxWidth - 1, y + dy - boxHeight)) {
          y += dy;
        } else {
          // A ceiling hit puts the head at the bottom of the blocking tile and ends the rise by
          // switching to state 15.
          y = (short) ((y + dy - boxHeight) / tileSize * tileSize + tileSize + boxHeight);
          this.setState((byte) 15);
        }
      }
      if (facingLeft) {
        // Ledge grab: while jumping or falling (5, 6, 15), a ledge 10 px beyond the leading side
        // and 38 px up puts the box against that tile, aligned to the tile grid, and starts the
        // pull-up in state 26.
        if (scene.isLedge(x - 10, y - 38)
            && (state == 5 || state == 6 || state == 15)) {
          y = (short) ((y - 38) / MapScene.tileHeight * MapScene.tileHeight + boxHeight);
          this.setState((byte) 26);
          x = (short) (((x - 10) / MapScene.tileWidth) * MapScene.tileWidth + MapScene.tileWidth + 1);
        }
      } else {
        if (scene.isLedge(x + boxWidth + 10, y - 38)
            && (state == 5 || state == 6 || state == 15)) {
          this.setState((byte) 26);
          x = (short) ((x + boxWidth + 10) / MapScene.tileWidth * MapScene.tileWidth - boxWidth - 1);
          y = (short) ((y - 38) / MapScene.tileHeight * MapScene.tileHeight + boxHeight);
        }
      }

      // The player is kept inside the map width and at least 10 px from the top, but only while
      // MainCanvas.state is 7.
      if (MainCanvas.state == 7) {
        x = (short) Math.max(0, x);
        x = (short) Math.min(x, scene.mapSize[0] * tileSize - boxWidth);
        y = (short) Math.max(10, y);
      }

    }
  }

  /**
   * Queues the optional weapon effect and then the body: either the single state 38/39 image, or
   * every part of the current frame.
   */
  public final void render() {
    if (effectActive) {
      // Weapons 0 to 2 each have their own image and frame table; any other weapon value queues no
      // effect.
      switch (weapon) {
        case 0:
          DrawQueue.addImageBytes(71, effectX, effectY, GameLevel.firefightFrames[1], 36, (byte) (effectFlip ? 1 : 0),
              drawLayer);
          break;
        case 1:
          DrawQueue.addImageBytes(92, effectX, effectY, GameLevel.caskFrames[1], 36, (byte) (effectFlip ? 1 : 0),
              drawLayer);
          break;
        case 2:
          DrawQueue.addImageBytes(93, effectX, effectY, GameLevel.flowerFrames[1], 36, (byte) (effectFlip ? 1 : 0),
              drawLayer);
          break;
      }
    }

    // Frame 281 is the state 38/39 pose and is drawn as one image with a red guide line
    // going up at 45 degrees. The line is mirrored when facing left.
    if (spriteId > 280) {
      DrawQueue.addLine((byte) 3, offsetX + (facingLeft ? 2 : 37), offsetY - 46,
          offsetX + (facingLeft ? -98 : 137), offsetY - 46 - 100, 36, 0xFF0000, drawLayer);
      DrawQueue.addImage(84, offsetX, offsetY, 36, (byte) (facingLeft ? 1 : 0), drawLayer);
      return;
    }

    // Each group of five bytes in frameData is one body part, drawn from the shared image at the
    // frame's draw origin plus the part's offset.
    for (int i = 0; i < frameData[spriteId].length; i += 5) {
      partIndex = DrawQueue.toUnsigned(frameData[spriteId][i]);
      // Facing left inverts each part's own flip bit by XOR, so parts that are mirrored in the
      // data appear unmirrored.
      spriteFlipped = (byte) (facingLeft ? frameData[spriteId][i + 4] ^ 1 : frameData[spriteId][i + 4]);
      DrawQueue.addImageRegion(23, offsetX + frameData[spriteId][i + (facingLeft ? 3 : 1)],
          offsetY + frameData[spriteId][i + 2],
          DrawQueue.toUnsigned(roleData[partIndex][0]), DrawQueue.toUnsigned(roleData[partIndex][1]),
          DrawQueue.toUnsigned(roleData[partIndex][2]), DrawQueue.toUnsigned(roleData[partIndex][3]), 36,
          spriteFlipped, drawLayer);
    }
  }

  /**
   * One game tick, in this order: input-driven requests, the death check, adopting nextState,
   * countdowns, the state's body (frame, movement, spawns), and finally the draw origin.
   */
  public final void update() {
    this.drawLayer = 100;
    this.effectActive = false;

    this.checkStateChange();
    // Death also triggers on falling out of the map. mapSize[1] << 4 converts rows to pixels, so
    // 40 rows gives 640 - 10 = 630, and y = 631 kills.
    if (state != 7 && (health <= 0 || y > (level.stage.mapSize[1] << 4) - 10)) {
      health = 0;
      this.setState((byte) 7);
    }

    // This is the only place state changes. Anything requested earlier this tick or during the
    // previous one takes effect here, before the switch runs.
    if (nextState != state) {
      timer = 0;
      state = nextState;
    }
    offsetX = 0;
    offsetY = 0;

    // Counts down the 15 ticks of immunity that takeDamage grants.
    if (invulnerableTicks > 0) {
      invulnerableTicks--;
    }

    // A state with no case here runs no body and keeps the previous spriteId.
    switch (state) {
      case 0:
        switch (lane) {
          case 0:
            this.frames = new short[] { 61, 62, 63, 62 };
            break;
          case 1:
            this.frames = new short[] { 134, 135, 136, 135 };
            break;
          case 2:
            this.frames = new short[] { 190, 191, 192, 191 };
            break;
          case 3:
            this.frames = new short[] { 265, 266, 267, 266 };
            break;
        }
        // Frames are chosen by lane before being indexed. The index stays in range because every
        // lane's array for this state has the same length.
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 1:
        switch (lane) {
          case 0:
            this.frames = new short[] { 69, 70, 71, 72, 73, 7 };
            break;
          case 1:
            this.frames = new short[] { 69, 70, 71, 72, 73, 7 };
            break;
          case 2:
            this.frames = new short[] { 193, 194, 195, 196, 197, 150 };
            break;
          case 3:
            this.frames = new short[] { 268, 269, 270, 271, 272, 210 };
            break;
        }
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 4:
        switch (lane) {
          case 0:
            this.spriteId = 7;
            break;
          case 1:
            this.spriteId = 7;
            break;
          case 2:
            this.spriteId = 150;
            break;
          case 3:
            this.spriteId = 210;
            break;
        }
        // A single-frame state with the 30-pixel-high box (frames 7, 150 and 210 are in
        // loadSpriteSize's short list); it lasts until a key or checkStateChange requests another
        // state.
        this.moveBy(0, 5);
        break;
      case 5:
        switch (lane) {
          case 0:
            this.frames = new short[] { 20, 20, 20, 21 };
            break;
          case 1:
            this.frames = new short[] { 94, 94, 94, 95 };
            break;
          case 2:
            this.frames = new short[] { 163, 163, 163, 164 };
            break;
          case 3:
            this.frames = new short[] { 223, 223, 223, 224 };
            break;
        }
        this.spriteId = this.frames[timer];
        // Four rising ticks move 7 px forward each and 20 px up in total (5 + 7 + 5 + 3), then
        // hand over to the descent in state 6.
        byte[] jumpY = {-5, -7, -5, -3};
        this.moveBy(facingLeft ? -7 : 7, jumpY[timer]);
        if (++timer >= frames.length) {
          this.setState((byte) 6);
        }
        break;
      case 6:
        switch (lane) {
          case 0:
            this.frames = new short[] { 22, 23, 23, 23 };
            break;
          case 1:
            this.frames = new short[] { 96, 97, 97, 97 };
            break;
          case 2:
            this.frames = new short[] { 165, 166, 166, 166 };
            break;
          case 3:
            this.frames = new short[] { 225, 226, 226, 226 };
            break;
        }
        this.spriteId = this.frames[timer];
        // Descent speeds up by 2 px per tick (24 px over four ticks), then continues as an
        // open-ended fall in state 15.
        byte[] jumpY1 = {3, 5, 7, 9};
        this.moveBy(facingLeft ? -7 : 7, jumpY1[timer]);
        if (++timer >= frames.length) {
          this.setState((byte) 15);
        }
        break;
      case 7:
        this.frames = new short[] { 65, 66, 67, 68, 68, 68, 68, 68 };
        // Plays the eight frames of state 7, then asks MainCanvas to switch to its state 15; this
        // state never requests another PlayerSprite state itself.
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        if (++timer >= frames.length) {
          MainCanvas.setState((byte) 15);
        }
        break;
      case 9:
        if (blinkOn) {
          switch (lane) {
            case 0:
              this.frames = new short[] { 3, 4, 4, 4, 3, 5, 6, 6, 6, 6, 6, 6, 5 };
              break;
            case 1:
              this.frames = new short[] { 81, 82, 82, 82, 81, 5, 6, 6, 6, 6, 6, 6, 5 };
              break;
            case 2:
              this.frames = new short[] { 148, 149, 149, 149, 148, 5, 6, 6, 6, 6, 6, 6, 5 };
              break;
            case 3:
              this.frames = new short[] { 208, 209, 209, 209, 208, 5, 6, 6, 6, 6, 6, 6, 5 };
              break;
          }
        } else {
          switch (lane) {
            case 0:
              this.frames = new short[] { 0, 1, 0, 2 };
              break;
            case 1:
              this.frames = new short[] { 78, 79, 78, 80 };
              break;
            case 2:
              this.frames = new short[] { 145, 146, 145, 147 };
              break;
            case 3:
              this.frames = new short[] { 205, 206, 205, 207 };
              break;
          }
        }

        // Idle loop: waitTicks grows every tick but is checked only when a cycle ends. With a
        // 4-frame cycle, the check first passes at 32 ticks (8 cycles), and the 13-frame blink
        // cycle then plays once before counting restarts.
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        waitTicks++;
        if (++timer >= frames.length) {
          timer = 0;
          if (blinkOn) {
            waitTicks = 0;
            blinkOn = false;
          } else if (waitTicks > 30) {
            blinkOn = true;
          }
        }
        break;
      case 10:
        switch (lane) {
          case 0:
            this.frames = new short[] { 0, 1, 0, 2 };
            break;
          case 1:
            this.frames = new short[] { 137, 138, 139, 140, 141, 142, 143, 144 };
            break;
          case 2:
            this.frames = new short[] { 200, 201, 202, 203, 204, 173 };
            break;
          case 3:
            this.frames = new short[] { 229, 230, 231, 230 };
            break;
        }
        // Plays the lane-switch animation once, then returns to idle.
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 11:
        switch (lane) {
          case 0:
            this.frames = new short[] { 74, 74, 75, 75, 74, 74, 75, 75 };
            break;
          case 1:
            this.frames = new short[] { 74, 74, 75, 75, 74, 74, 75, 75 };
            break;
          case 2:
            this.frames = new short[] { 198, 198, 199, 199, 198, 198, 199, 199 };
            break;
          case 3:
            this.frames = new short[] { 273, 273, 274, 274, 273, 273, 274, 274 };
            break;
        }
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 12:
        this.frames = new short[] { 51, 52, 53, 53, 53 };
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        switch (timer) {
          case 0:
            // Ticks 0 and 1 show the weapon effect 19 and then 11 px behind the centre; tick 2
            // spawns the projectile entry.
            startAttackEffect(x + boxWidth / 2 + (facingLeft ? 19 : -19), y - 18, weapon, facingLeft);
            break;
          case 1:
            startAttackEffect(x + boxWidth / 2 + (facingLeft ? 11 : -11), y - 17, weapon, facingLeft);
            break;
          case 2:
            switch (weapon) {
              case 0:
                // The entry starts 37 px in front of the centre minus its width, moves 30 px per
                // tick, and takes its image id, size and last parameter from the weapon: 28x24,
                // 52x36 or 57x24.
                GameLevel.addProjectileEntry(x + boxWidth / 2 + (facingLeft ? -37 : 37) - 28, y - 6, 71, facingLeft,
                    facingLeft ? -30 : 30, 28, 24, 0, 4, GameLevel.effects);
                break;
              case 1:
                GameLevel.addProjectileEntry(x + boxWidth / 2 + (facingLeft ? -37 : 37) - 52, y - 6, 92, facingLeft,
                    facingLeft ? -30 : 30, 52, 36, 0, 6, GameLevel.effects);
                break;
              case 2:
                GameLevel.addProjectileEntry(x + boxWidth / 2 + (facingLeft ? -37 : 37) - 57, y - 6, 93, facingLeft,
                    facingLeft ? -30 : 30, 57, 24, 0, 7, GameLevel.effects);
                break;
            }
            break;
        }
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 15:
        switch (lane) {
          case 0:
            this.spriteId = 23;
            break;
          case 1:
            this.spriteId = 97;
            break;
          case 2:
            this.spriteId = 166;
            break;
          case 3:
            this.spriteId = 226;
            break;
        }
        // Open-ended fall at 10 px per tick. It ends only when moveBy finds ground and calls
        // handleLanding, and airTicks measures its length for that call.
        this.moveBy(0, 10);
        airTicks++;
        break;
      case 17:
        this.spriteId = 64;
        this.moveBy(0, 5);
        // A four-tick recoil requested by takeDamage; it uses a fixed sprite and then returns to
        // idle.
        if (++timer >= 4) {
          this.setState((byte) 9);
        }
        break;
      case 18:
        switch (lane) {
          case 0:
            this.frames = new short[] { 36, 37, 38, 7 };
            break;
          case 1:
            this.frames = new short[] { 119, 120, 121, 7 };
            break;
          case 2:
            this.frames = new short[] { 176, 177, 178, 150 };
            break;
          case 3:
            this.frames = new short[] { 241, 242, 243, 210 };
            break;
        }
        // A scripted ledge climb that bypasses moveBy, so no collision applies. In total it moves
        // 33 px up and 18 px forward over four ticks.
        this.spriteId = this.frames[timer];
        this.loadSpriteSize(spriteId);
        byte[] rollY = {0, -8, -25, 0};
        byte[] rollX = {0, 0, 18, 0};
        this.y += (short) rollY[timer];
        this.x += (short) (facingLeft ? -rollX[timer] : rollX[timer]);

        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 19:
        switch (lane) {
          case 0:
            this.frames = new short[] { 42, 43, 44, 45, 46 };
            break;
          case 1:
            this.frames = new short[] { 42, 125, 126, 275, 276 };
            break;
          case 2:
            this.frames = new short[] { 248, 182, 183, 277, 278 };
            break;
          case 3:
            this.frames = new short[] { 247, 249, 250, 251, 252 };
            break;
        }
        // Steps onto a ladder from above, moving 58 px down with no collision (11 × 4 + 14). It
        // then holds on the ladder, moving down at once if the down key is still held.
        this.spriteId = this.frames[timer];
        byte[] climbY = {11, 11, 11, 11, 14};
        this.loadSpriteSize(spriteId);
        this.y += (short) climbY[timer];

        if (++timer >= frames.length) {
          this.setState((byte) 20);
          if (MainCanvas.isKeyHeld(-2) || MainCanvas.isKeyHeld(56)) {
            jumpVelocity = 5;
          }
        }
        break;
      case 20:
        switch (lane) {
          case 0:
            this.frames = new short[] { 43, 44, 45, 46 };
            break;
          case 1:
            this.frames = new short[] { 125, 126, 275, 276 };
            break;
          case 2:
            this.frames = new short[] { 182, 183, 277, 278 };
            break;
          case 3:
            this.frames = new short[] { 249, 250, 251, 252 };
            break;
        }
        this.spriteId = this.frames[timer];
        this.moveBy(0, jumpVelocity);
        // Only moving ticks advance the climb animation, so hanging still keeps the current frame.
        if (jumpVelocity != 0) {
          timer++;
        }
        if (timer >= frames.length) {
          timer = 0;
        }
        break;
      case 21:
        switch (lane) {
          case 0:
            this.frames = new short[] { 11, 12, 14, 15, 16, 17, 18, 19 };
            break;
          case 1:
            this.frames = new short[] { 86, 87, 89, 15, 90, 91, 92, 93 };
            break;
          case 2:
            this.frames = new short[] { 154, 155, 157, 159, 158, 160, 161, 162 };
            break;
          case 3:
            this.frames = new short[] { 214, 215, 217, 218, 219, 220, 221, 222 };
            break;
        }
        this.spriteId = this.frames[timer];

        // The first two walk frames creep 1 px. After that each frame moves 6 px, and the loop
        // restarts at index 2, so the start-up frames play once per walk.
        if (timer < 2) {
          this.moveBy(facingLeft ? -1 : 1, 5);
        } else {
          this.moveBy(facingLeft ? -6 : 6, 5);
        }
        if (++timer >= frames.length) {
          timer = 2;
        }
        break;
      case 24:
        switch (lane) {
          case 0:
            this.frames = new short[] { 8, 9, 9, 9, 9, 8, 7 };
            break;
          case 1:
            this.frames = new short[] { 83, 84, 84, 84, 84, 83, 7 };
            break;
          case 2:
            this.frames = new short[] { 151, 152, 152, 152, 152, 151, 150 };
            break;
          case 3:
            this.frames = new short[] { 211, 212, 212, 212, 212, 211, 210 };
            break;
        }
        this.spriteId = this.frames[timer];

        // Slides 12 px per tick for 7 ticks (84 px) and adds a hit effect behind the player on
        // ticks 0, 2, 4 and 6.
        this.moveBy(facingLeft ? -12 : 12, 5);

        if (timer % 2 == 0) {
          GameLevel.addHitEffect(x + (facingLeft ? this.boxWidth : -20), y + 8, 4, 0);
        }

        if (++timer >= frames.length) {
          // Less than 40 px of headroom at either corner keeps the low-box state 4, so the player
          // does not end up standing inside a ceiling.
          if (!level.stage.isFreeAbove(x, y - 40) || !level.stage.isFreeAbove(x + boxWidth - 1, y - 40)) {
            this.setState((byte) 4);
          } else {
            this.setState((byte) 9);
          }

        }
        break;
      case 25:
        this.frames = new short[] { 77, 76, 76, 76 };
        this.spriteId = this.frames[timer];
        this.loadSpriteSize(spriteId);
        // Hops 20 px forward, 20 px up and back down again in four ticks, for a net vertical
        // change of 0.
        byte[] stepY = {-20, 3, 7, 10};
        byte[] stepX = {5, 5, 5, 5};
        this.y += (short) stepY[timer];
        this.x += (short) (facingLeft ? -stepX[timer] : stepX[timer]);
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 26:
        switch (lane) {
          case 0:
            this.frames = new short[] { 39, 40, 41, 38, 7 };
            break;
          case 1:
            this.frames = new short[] { 122, 123, 124, 121, 7 };
            break;
          case 2:
            this.frames = new short[] { 179, 180, 181, 178, 150 };
            break;
          case 3:
            this.frames = new short[] { 244, 245, 246, 243, 210 };
            break;
        }
        this.spriteId = this.frames[timer];
        this.loadSpriteSize(spriteId);

        // Pulls up onto the ledge grabbed in moveBy: 41 px up and 18 px forward, again without
        // collision checks.
        byte[] sitY = {0, 0, -18, -23, 0};
        byte[] sitX = {0, 0, 7, 11, 0};
        this.y += (short) sitY[timer];
        this.x += (short) (facingLeft ? -sitX[timer] : sitX[timer]);

        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 28:
        switch (lane) {
          case 0:
            // A five-frame animation that checkStateChange starts for its interaction results
            // (enemy in reach, tryPlayerHit, lamp, gate).
            this.frames = new short[] { 57, 58, 59, 60, 58 };
            break;
          case 1:
            this.frames = new short[] { 130, 131, 132, 133, 131 };
            break;
          case 2:
            this.frames = new short[] { 186, 187, 188, 189, 187 };
            break;
          case 3:
            this.frames = new short[] { 261, 262, 263, 264, 262 };
            break;
        }
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 29:
        switch (lane) {
          case 0:
            this.spriteId = 7;
            break;
          case 1:
            this.spriteId = 7;
            break;
          case 2:
            this.spriteId = 150;
            break;
          case 3:
            this.spriteId = 210;
            break;
        }
        this.moveBy(0, 5);
        // Landing lasts exactly one tick.
        if (++timer >= 1) {
          this.setState((byte) 9);
        }
        break;
      case 30:
        switch (lane) {
          case 0:
            this.frames = new short[] { 43, 44, 45, 42 };
            break;
          case 1:
            this.frames = new short[] { 125, 126, 275, 42 };
            break;
          case 2:
            this.frames = new short[] { 182, 183, 277, 248 };
            break;
          case 3:
            this.frames = new short[] { 249, 250, 251, 247 };
            break;
        }
        this.spriteId = this.frames[timer];
        // Climbs off the ladder top onto the tile found in moveBy, moving 57 px up over four
        // ticks.
        byte[] climbUpY = {-14, -14, -14, -15};
        this.loadSpriteSize(spriteId);
        this.y += (short) climbUpY[timer];
        if (++timer >= frames.length) {
          this.setState((byte) 9);
        }
        break;
      case 32:
        switch (lane) {
          case 0:
            this.frames = new short[] { 24, 25, 26, 27 };
            // Each lane fires on its own ticks; every entry spawned here spends one ammo through
            // consumeAmmo, which may switch lane for the next tick.
            if (timer == 2) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 32, 44, facingLeft,
                  facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
          case 1:
            if (attackReady) {
              this.frames = new short[] { 105, 107, 108, 105, 110, 111 };
              if (timer == 1) {
                GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 32, 44, facingLeft,
                    facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
                this.consumeAmmo();
              } else if (timer == 4) {
                // With attackReady, the tick-4 shot mirrors the first: it spawns on the other side
                // and flies the other way.
                GameLevel.addProjectileEntry(x + (!facingLeft ? -22 : boxWidth + 19), y - 32, 44, !facingLeft,
                    !facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
                this.consumeAmmo();
              }
            } else {
              this.frames = new short[] { 98, 100, 101, 98, 103, 104 };
              if (timer == 1 || timer == 4) {
                GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 32, 44, facingLeft,
                    facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
                this.consumeAmmo();
              }
            }
            break;
          case 2:
            if (attackReady) {
              this.frames = new short[] { 173, 174, 173, 175 };
              if (timer == 1) {
                GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 37, 44, facingLeft,
                    facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
                this.consumeAmmo();
              } else if (timer == 3) {
                GameLevel.addProjectileEntry(x + (!facingLeft ? -22 : boxWidth + 19), y - 37, 44, !facingLeft,
                    !facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
                this.consumeAmmo();
              }
            } else {
              this.frames = new short[] { 167, 168, 167, 169 };
              if (timer == 1 || timer == 3) {
                GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 32, 44, facingLeft,
                    facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
                this.consumeAmmo();
              }
            }
            break;
          case 3:
            this.frames = new short[] { 227, 229, 228, 234, 230, 231, 230 };
            if (timer == 3) {
              // Lane 3 spawns a stationary entry 70 px wide (speed 0) instead of a moving shot.
              GameLevel.addProjectileEntry(x + (facingLeft ? -89 : boxWidth + 19), y - 15, 44, facingLeft,
                  0, 70, 18, 0, 2, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
        }
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        // Holding fire keeps the cycle looping. Releasing it only ends the state at each lane's
        // cycle boundary (lane 0 at timer 3, lane 1 at 2 and 5, lane 2 at odd ticks).
        boolean holdAttack = MainCanvas.isKeyHeld(53) || MainCanvas.isKeyHeld(-5);
        switch (lane) {
          case 0:
            if (timer % 4 == 3 && !holdAttack) {
              this.setState((byte) 9);
              // Set to -1 because setState already zeroed timer and the shared ++timer below would
              // otherwise leave it at 1.
              timer = -1;
            }
            break;
          case 1:
            if (timer % 3 == 2) {
              if (!holdAttack) {
                this.setState((byte) 9);
                timer = -1;
              } else {
                // Rechecked at every boundary while fire is held, so the backward second shot
                // turns on and off as the level's condition changes.
                attackReady = level.isSandwiched();
              }
            }
            break;
          case 2:
            if (timer % 2 == 1) {
              if (!holdAttack) {
                this.setState((byte) 9);
                timer = -1;
              } else {
                attackReady = level.isSandwiched();
              }
            }
            break;
          case 3:
            if (timer == frames.length - 1 && !holdAttack) {
              this.setState((byte) 9);
              timer = -1;
            }
            break;
        }
        if (++timer >= frames.length) {
          timer = 0;
        }
        break;
      case 33:
        switch (lane) {
          case 0:
            this.frames = new short[] { 32, 33, 34, 35 };
            if (timer == 2) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 23, 44, facingLeft,
                  facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
          case 1:
            this.frames = new short[] { 112, 114, 115, 112, 117, 118 };
            if (timer == 1 || timer == 4) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 23, 44, facingLeft,
                  facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
          case 2:
            this.frames = new short[] { 170, 171, 170, 172 };
            if (timer == 1 || timer == 3) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -22 : boxWidth + 19), y - 23, 44, facingLeft,
                  facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
          case 3:
            this.frames = new short[] { 235, 236, 237, 240, 279, 280, 279 };
            if (timer == 3) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -89 : boxWidth + 19), y - 9, 44, facingLeft,
                  0, 70, 18, 0, 2, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
        }
        // Same firing pattern as state 32 but spawned lower, and it returns to the low-box state 4
        // instead of idle. There is no sandwiched variant here.
        this.spriteId = this.frames[timer];
        this.moveBy(0, 5);
        boolean holdStand = MainCanvas.isKeyHeld(53) || MainCanvas.isKeyHeld(-5);
        switch (lane) {
          case 0:
            if (timer % 4 == 3 && !holdStand) {
              this.setState((byte) 4);
              timer = -1;
            }
            break;
          case 1:
            if (timer % 3 == 2 && !holdStand) {
              this.setState((byte) 4);
              timer = -1;
            }
            break;
          case 2:
            if (timer % 2 == 1 && !holdStand) {
              this.setState((byte) 4);
              timer = -1;
            }
            break;
          case 3:
            if (timer == frames.length - 1 && !holdStand) {
              this.setState((byte) 4);
              timer = -1;
            }
            break;
        }
        if (++timer >= frames.length) {
          timer = 0;
        }
        break;
      case 34:
        switch (lane) {
          case 0:
            this.frames = new short[] { 47, 48, 49, 50 };
            if (timer == 2) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -35 : boxWidth + 32), y - 38, 44, facingLeft,
                  facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
          case 1:
            this.frames = new short[] { 127, 127, 128, 129 };
            if (timer == 2) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -35 : boxWidth + 32), y - 38, 44, facingLeft,
                  facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
          case 2:
            this.frames = new short[] { 184, 185 };
            if (timer == 1) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -35 : boxWidth + 32), y - 40, 44, facingLeft,
                  facingLeft ? -10 : 10, 12, 3, 0, 0, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
          case 3:
            this.frames = new short[] { 253, 254, 260, 255, 256, 257, 255 };
            if (timer == 2) {
              GameLevel.addProjectileEntry(x + (facingLeft ? -113 : boxWidth + 43), y - 32, 44, facingLeft,
                  0, 70, 17, 0, 2, GameLevel.effects);
              this.consumeAmmo();
            }
            break;
        }
        this.spriteId = this.frames[timer];
        // On the ladder only the size is updated: there is no moveBy, so the player hangs in place
        // while shooting, and releasing fire returns to state 20.
        this.loadSpriteSize(spriteId);
        boolean holdClimb = MainCanvas.isKeyHeld(53) || MainCanvas.isKeyHeld(-5);
        switch (lane) {
          case 0:
            if (timer % 4 == 3 && !holdClimb) {
              this.setState((byte) 20);
              timer = -1;
            }
            break;
          case 1:
            if (timer % 4 == 3 && !holdClimb) {
              this.setState((byte) 20);
              timer = -1;
            }
            break;
          case 2:
            if (timer % 2 == 1 && !holdClimb) {
              this.setState((byte) 20);
              timer = -1;
            }
            break;
          case 3:
            if (timer == frames.length - 1 && !holdClimb) {
              this.setState((byte) 20);
              timer = -1;
            }
            break;
        }
        if (++timer >= frames.length) {
          timer = 0;
        }
        break;
      case 38:
        // Aiming pose for the slot chosen in checkStateChange. Offsets are set directly instead of
        // through loadSpriteSize, and it lasts until the fire or up key leaves it.
        this.spriteId = 281;
        this.rightOffset = 9;
        this.leftOffset = 12;
        this.bottomOffset = 2;
        break;
      case 39:
        this.spriteId = 281;
        this.rightOffset = 9;
        this.leftOffset = 12;
        this.bottomOffset = 2;
        // Launches debris diagonally (±15, -15) from in front of the player, along the 45-degree
        // guide line that render draws, then clears field 2 of the selected gate slot and returns
        // to idle.
        GameLevel.addDebris(x + (boxWidth / 2) + (facingLeft ? -45 : 21), y - 48, facingLeft ? -15 : 15, -15);
        level.gates[selectedSlot][2] = 0;
        this.setState((byte) 9);
        break;
      case 40:
      case 41:
        switch (lane) {
          case 0:
            this.frames = new short[] { 14, 15, 16, 17, 18, 19 };
            break;
          case 1:
            this.frames = new short[] { 89, 15, 90, 91, 92, 93 };
            break;
          case 2:
            this.frames = new short[] { 157, 159, 158, 160, 161, 162 };
            break;
          case 3:
            this.frames = new short[] { 217, 218, 219, 220, 221, 222 };
            break;
        }
        this.spriteId = this.frames[timer];
        this.loadSpriteSize(spriteId);
        // Both variants move 3 px per tick for six ticks (18 px) with no collision: state 40 goes
        // up and continues into 42, while 41 goes down and ends in idle.
        this.y += state == 40 ? -3 : 3;
        if (++timer >= frames.length) {
          this.setState(state == 40 ? (byte) 42 : (byte) 9);
        }
        break;
      case 42:
        switch (lane) {
          case 0:
            this.frames = new short[] { 0, 1, 0, 2 };
            break;
          case 1:
            this.frames = new short[] { 78, 79, 78, 80 };
            break;
          case 2:
            this.frames = new short[] { 145, 146, 145, 147 };
            break;
          case 3:
            this.frames = new short[] { 205, 206, 205, 207 };
            break;
        }
        // Idle loop with no movement, drawn on layer 10 rather than 100, and repeated until
        // something outside this state requests another.
        this.spriteId = this.frames[timer];
        this.loadSpriteSize(spriteId);
        if (++timer >= frames.length) {
          timer = 0;
        }
        this.drawLayer = 10;
        break;
    }
    // Draw origin from the frame's size entry: the column depends on facing, plus a vertical
    // adjustment, which loadSpriteSize stores in rightOffset, leftOffset and bottomOffset.
    this.offsetX = x + (facingLeft ? -leftOffset : -rightOffset);
    this.offsetY = y + bottomOffset + 8;
  }

  /**
   * Centres the box on the tile column under its middle. For a tileWidth of 16, x = 100 has its
   * centre at 109, column start 96, so x becomes 96 + 8 - 9 = 95.
   */
  private void snapToGrid() {
    x = (short) ((x + boxWidth / 2) / MapScene.tileWidth * MapScene.tileWidth + MapScene.tileWidth / 2 - boxWidth / 2);
  }

  /**
   * Handles key presses by current state. The pairs of codes are one action each: fire, right,
   * left, down, up and the lane switch. Most presses only request a state through setState, so the
   * effect appears on the next update.
   */
  public final void handleKey(int keyCode) {
    switch (keyCode) {
      case -5:
      case 53: // '5'
        switch (state) {
          case 9:
            // findHitItem returning -1 means nothing to use, so the press is ignored. Any other
            // value becomes the weapon for state 12's effect and projectile.
            weapon = level.findHitItem();
            switch (weapon) {
              case -1:
                return;
              default:
                this.setState((byte) 12);
                ignoreInput = true;
                break;
            }
            break;
          case 38:
            this.setState((byte) 39);
            break;
        }
        break;
      case -4:
      case 54: // '6'
        switch (state) {
          case 4:
            // In the low-box state, pressing the facing direction slides; pressing the other
            // direction only turns round.
            if (!facingLeft) {
              this.setState((byte) 24);
            } else {
              facingLeft = false;
            }
            break;
          case 20:
            // On a ladder, pressing the facing direction jumps off; pressing the other direction
            // turns round first.
            if (!facingLeft) {
              this.setState((byte) 5);
            } else {
              facingLeft = false;
            }
            break;
          case 38:
            facingLeft = false;
            break;
        }
        break;
      case -3:
      case 52: // '4'
        switch (state) {
          case 4:
            if (facingLeft) {
              this.setState((byte) 24);
            } else {
              facingLeft = true;
            }
            break;
          case 20:
            if (facingLeft) {
              this.setState((byte) 5);
            } else {
              facingLeft = true;
            }
            break;
          case 38:
            facingLeft = true;
            break;
        }
        break;
      case -2:
      case 56: // '8'
        switch (state) {
          case 4:
            // Down while in the low-box state: if there is a ladder one tile below the feet, the
            // player centres on it and steps down (state 19); otherwise it slides.
            if (level.stage.isLadder(x + boxWidth / 2, y + tileSize + 2)) {
              snapToGrid();
              this.setState((byte) 19);
            } else {
              this.setState((byte) 24);
            }
            break;
          case 9:
          case 21:
            this.setState((byte) 4);
            break;
          case 20:
            jumpVelocity = 5;
            break;
        }
        break;
      case -1:
      case 50: // '2'
        switch (state) {
          case 4:
            // Standing up requires 40 px of headroom at both corners; without it the press is
            // ignored.
            if (level.stage.isFreeAbove(x, y - 40) && level.stage.isFreeAbove(x + boxWidth - 1, y - 40)) {
              this.setState((byte) 9);
            }
            break;
          case 9:
          case 21:
            // Up while idle or walking tries a door first, then a ladder above the head, then a
            // ledge 3 px ahead and 30 px up, and otherwise jumps.
            if (!level.tryOpenDoor()) {
              if (level.stage.isLadder(x + boxWidth / 2, y - boxHeight)) {
                snapToGrid();
                this.setState((byte) 20);
                jumpVelocity = -5;
              } else {
                if (level.stage.isLedge(x + (facingLeft ? -3 : boxWidth + 3), y - 30)) {
                  this.setState((byte) 18);
                  // The ledge climb starts from a tile-aligned spot beside the ledge, so state
                  // 18's fixed 33 px rise and 18 px advance land on top of it.
                  this.y = (short) ((y - 30) / MapScene.tileHeight * MapScene.tileHeight + 32);
                  if (facingLeft) {
                    this.x = (short) (((x - 3) / MapScene.tileWidth) * MapScene.tileWidth + MapScene.tileWidth + 1);
                  } else {
                    this.x = (short) ((x + boxWidth + 3) / MapScene.tileWidth * MapScene.tileWidth - boxWidth - 1);
                  }
                } else {
                  this.setState((byte) 5);
                }
              }
            }
            break;
          case 5:
          case 6:
            // A ladder can be grabbed mid-jump, which starts climbing upward at once.
            if (level.stage.isLadder(x + boxWidth / 2, y - boxHeight)) {
              snapToGrid();
              this.setState((byte) 20);
              jumpVelocity = -5;
            }
            break;
          case 20:
            jumpVelocity = -5;
            break;
          case 38:
            this.setState((byte) 9);
            break;
        }
        break;
      case 42: // '*'
        switch (state) {
          case 4:
          case 5:
          case 6:
          case 9:
          case 15:
          case 20:
          case 23:
            // switch to the next lane that still has ammo
            for (int i = 1; i < ammo.length; i++) {
              int next = (lane + i) % ammo.length;
              if (ammo[next] > 0) {
                lane = next;
                break;
              }
            }
            break;
        }
        // Plays the lane-switch animation from idle even when no other lane has ammo and the lane
        // stays the same.
        if (state == 9) {
          this.setState((byte) 10);
        }
        break;
    }
  }

  /**
   * Chooses where the weapon effect image is drawn; each weapon has its own offsets for both
   * facings from the point the caller passes in.
   */
  private void startAttackEffect(int px, int py, int weaponType, boolean flipped) {
    effectActive = true;
    weapon = weaponType;
    effectFlip = flipped;
    switch (weapon) {
      case 0:
        effectX = px + (effectFlip ? -2 : -20);
        effectY = py + 21;
        break;
      case 1:
        effectX = px + (effectFlip ? -19 : -12);
        effectY = py + 20;
        break;
      case 2:
        effectX = px + (effectFlip ? -8 : -20);
        effectY = py + 11;
        break;
    }
  }

  /**
   * Called when movement keys are released: stops walking and ladder motion. A pending walk
   * (nextState 21) is cancelled too.
   */
  public final void resetJump() {
    // Checking nextState too covers a walk requested by checkStateChange earlier this same tick
    // but not yet adopted.
    if (state == 21 || nextState == 21) {
      this.setState((byte) 9);
    }
    jumpVelocity = 0;
  }

  /**
   * Sets the box height and draw offsets for a frame. The listed frames use a 30-pixel box and all
   * others 40, which changes every collision test in moveBy and the ceiling checks that read
   * boxHeight.
   */
  private void loadSpriteSize(int frame) {
    switch (frame) {
      case 7:
      case 8:
      case 9:
      case 32:
      case 33:
      case 34:
      case 35:
      case 70:
      case 71:
      case 72:
      case 83:
      case 84:
      case 112:
      case 113:
      case 114:
      case 115:
      case 116:
      case 117:
      case 118:
      case 150:
      case 151:
      case 152:
      case 170:
      case 171:
      case 172:
      case 210:
      case 211:
      case 212:
      case 235:
      case 236:
      case 237:
      case 238:
      case 239:
      case 240:
      case 279:
      case 280:
        this.boxHeight = 30;
        break;
      default:
        this.boxHeight = 40;
        break;
    }
    // sizes must have a row for every frame passed in; state 38 avoids this call for frame 281 by
    // setting the offsets itself.
    this.rightOffset = this.sizes[frame][0];
    this.leftOffset = this.sizes[frame][1];
    this.bottomOffset = this.sizes[frame][3];
  }

  /**
   * Only records the request; update adopts it at its next state check. The timer, blink and idle
   * counters reset immediately, so code later in the same tick sees timer 0.
   */
  public final void setState(byte nextState) {
    this.timer = 0;
    this.nextState = nextState;
    waitTicks = 0;
    blinkOn = false;
  }

  public final void takeDamage(int damage) {
    // Damage only applies outside the 15-tick immunity window, so hits in consecutive ticks count
    // once. Health may go negative; update turns that into death.
    if (invulnerableTicks == 0) {
      health -= damage;
      this.invulnerableTicks = 15;
      // Recoil only plays with 40 px of headroom and not during the ladder climb-off, so it cannot
      // break a scripted move under a low ceiling.
      if (level.stage.isFreeAbove(x, y - 40) && level.stage.isFreeAbove(x + boxWidth, y - 40) && state != 30) {
        this.setState((byte) 17);
      }
      GameLevel.addHitEffect(x + boxWidth / 2 - 5, y - boxHeight / 2, 5, facingLeft ? 1 : 0);
    }
  }

  /**
   * Polls held keys, but only when the state has settled (state equals nextState) in idle, the
   * low-box state or on a ladder. That way a request made earlier this tick is not overwritten.
   */
  private void checkStateChange() {
    if (state == 9 && nextState == 9) {
      // Fire outranks the movement keys. The outcomes are tried in this order and the first
      // success wins: enemy in reach, tryPlayerHit, spring slot, lamp, gate, and finally shooting
      // if the lane has ammo.
      if (MainCanvas.isKeyHeld(53) || MainCanvas.isKeyHeld(-5)) {
        if (ignoreInput) {
          ignoreInput = false;
          return;
        }
        if (level.enemies != null) {
          for (int i = 0; i < level.enemies.length; i++) {
            // Reach is a 20 by 30 rectangle just beyond the facing side, tested against every
            // enemy that still has health.
            if (level.enemies[i].health > 0 && DrawQueue.rectsOverlap(
                x + (facingLeft ? -20 : boxWidth), y, 20, 30,
                level.enemies[i].x, level.enemies[i].y, level.enemies[i].boxWidth,
                level.enemies[i].boxHeight)) {
              setState((byte) 28);
              return;
            }
          }
        }
        if (level.tryPlayerHit()) {
          setState((byte) 28);
        } else {
          selectedSlot = level.findSpring();
          if (selectedSlot != -1) {
            setState((byte) 38);
          } else if (level.tryTriggerLamp()) {
            setState((byte) 28);
          } else if (level.tryTriggerGate()) {
            setState((byte) 28);
          } else {
            if (ammo[lane] > 0) {
              setState((byte) 32);
            }

          }
        }
      } else if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
        // Holding a direction only turns and starts walking; the walk continues until resetJump
        // stops it.
        this.facingLeft = true;
        this.setState((byte) 21);
      } else if (MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) {
        this.facingLeft = false;
        this.setState((byte) 21);
      }
    } else if (state == 4 && nextState == 4) {
      // Holding fire shoots from the low-box state (33) or from a ladder (34) only while the
      // current lane has ammo.
      if ((MainCanvas.isKeyHeld(53) || MainCanvas.isKeyHeld(-5)) && ammo[lane] > 0) {
        this.setState((byte) 33);
      }
    } else if (state == 20 && nextState == 20) {
      if ((MainCanvas.isKeyHeld(53) || MainCanvas.isKeyHeld(-5)) && ammo[lane] > 0) {
        this.setState((byte) 34);
      }
    }
  }
}
