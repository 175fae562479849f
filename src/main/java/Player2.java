/**
 * A map object with five variants (type 0 to 4) that runs a per-tick state machine, watches
 * resources.player, and can spawn projectiles and hit effects. init loads each type's frame tables
 * into static caches shared by every instance, then sets the sprite sheet, collision box and
 * health. Each update first applies the state queued by setState. It then runs the sighting and
 * patrol logic, through steerTowardTarget for types 0 and 2 or inline for types 1, 3 and 4. A
 * per-state block then picks the animation frame and calls moveWithCollision. Last, update derives
 * the draw origin that draw uses to queue image regions. takeDamage and moveBy are the entry
 * points for outside code.
 */
public final class Player2 extends GameObject
{
    /**
     * Only the first constructed instance stores its GameLevel here, and every later instance uses
     * that same level for loading, map queries and the player reference.
     */
    private static GameLevel
            resources;
    /**
     * Row index into sizes[type] and frameData[type]. update rewrites it each tick from the
     * current state's frame sequence.
     */
    byte frame;
    private byte sprite;
    /**
     * Rebuilt on every tick by the active state and indexed by timer, so timer must stay below its
     * length or be wrapped first.
     */
    private byte[] frameSequence;
    /**
     * Only the death state (7) increments this. draw stops rendering on odd values and for good
     * once it passes 10, so the object blinks and then vanishes.
     */
    private int effectTimer;
    /**
     * Lazily filled caches indexed by type, so type must be 0 to 4. sourceRects holds four bytes
     * per image part, frameData holds 5-byte part records per frame, and sizes holds per-frame
     * offsets.
     */
    private static byte[][][]
            sourceRects = new byte[5][][],
            frameData = new byte[5][][],
            sizes = new byte[5][][];
    /**
     * Grid step used for every snap in this class; x / 16 * 16 rounds a coordinate down to its
     * tile edge.
     */
    private int tileSize = 16;
    /**
     * Counts ticks spent in the idle state 9. setState resets it, and once it exceeds 20 the
     * object turns around and starts walking.
     */
    private int idleTimer = 0;
    /**
     * Pre-incremented once per drawn frame 7 of type 3 to cycle the strip row through 1, 2 and 0.
     */
    private int blinkTick;
    private byte drawFlags;
    private int spriteIndex;


    /**
     * Keeping only the first level means objects built for a different GameLevel later still read
     * the stored one.
     */
    public Player2(GameLevel gameLevel)
    {
        if (resources == null) {
            resources = gameLevel;
        }
    }


    public final void init(int startX, int startY, int type)
    {
        // startX is kept as is, while y is snapped to the bottom of a tile row. For example,
        // startY 100 gives 100 / 16 * 16 - 1 = 95, one pixel above the tile boundary at 96, which
        // is the same rest height moveWithCollision keeps when landing.
        x = startX;
        y = startY / tileSize * tileSize - 1;

        this.type = (byte) type;
        // nextState is set equal to state so the first update does not treat this as a state
        // change and reset timer.
        state = 9;
        nextState = state;
        speed = 4;
        // Each table is loaded from disk at most once per type and then reused by every instance
        // of that type.
        if (sourceRects[type] == null) {
            sourceRects[type] = resources.loadFrameTable("r" + type + ".dat");
        }
        if (frameData[type] == null) {
            frameData[type] = resources.loadFrameBytes("f" + type + ".dat");
        }
        if (sizes[type] == null) {
            sizes[type] = resources.loadFrameTable("s" + type + ".dat");
        }
        // Sets the sheet index passed to DrawQueue, the collision box used by every map probe, and
        // the starting health.
        switch (type) {
            case 0:
                sprite = 10;
                boxWidth = 20;
                boxHeight = 42;
                health = maxHealth = 3;
                break;
            case 1:
                sprite = 11;
                boxWidth = 20;
                boxHeight = 39;
                health = maxHealth = 3;
                break;
            case 2:
                sprite = 12;
                boxWidth = 20;
                boxHeight = 43;
                health = maxHealth = 3;
                break;
            case 3:
                sprite = 73;
                boxWidth = 18;
                boxHeight = 44;
                health = maxHealth = 5;
                break;
            case 4:
                sprite = 74;
                boxWidth = 20;
                boxHeight = 47;
                health = maxHealth = 8;
                break;
        }
    }


    /**
     * This only queues the new state in nextState. update copies it into state on the next tick and
     * resets timer there too, so code in the same tick still sees the old state.
     */
    public final void setState(byte newState)
    {
        timer = 0;
        nextState = newState;
        // Also restarts the idle countdown so the turn-around in state 9 waits a fresh 20 ticks
        // after any state change.
        idleTimer = 0;
    }


    private void moveWithCollision(int dx, int dy)
    {
        MapScene map = resources.stage;
        // Columns 0, 1 and 3 of the current frame's row feed rightOffset, leftOffset and bottomOffset.
        // update and moveBy read these afterwards to place the sprite, so this method must run
        // before those offsets are computed.
        rightOffset = sizes[type][frame][0];
        leftOffset = sizes[type][frame][1];
        bottomOffset = sizes[type][frame][3];
        // Type 0 shortens its box to 30 for frames 2, 6, 7 and 8, which states 4 and 33 show, and
        // restores 42 for every other frame. Head probes below therefore use the current pose.
        if (type == 0) {
            if (frame == 2 || frame == 6 || frame == 7 || frame == 8) {
                boxHeight = 30;
            } else {
                boxHeight = 42;}}
        // probe the leading edge of the box in the direction of movement
        int probeX = dx + ((dx < 0) ?
                0 :
                ((dx == 0) ?
                        (facingLeft ?
                                0 :
                                boxWidth - 1) :
                        boxWidth - 1));
        // Both the foot row y and the head row y - boxHeight must be passable at probeX. Otherwise
        // x snaps beside the blocking tile. Moving right from x = 100 with dx 4 and width 20
        // probes 123, and a blocked result gives 112 - 20 = 92. Moving left from x = 98 probes 94
        // and gives 80 + 16 = 96. With dx 0 the same probe runs on the facing side and can still
        // snap x.
        if (map.isPassable(x + probeX, y) && map.isPassable(x + probeX, y - boxHeight))
            x += dx;
        else if (dx < 0 || dx == 0 && facingLeft)
            x = (short) ((x + probeX) / tileSize * tileSize + tileSize);
        else
            x = (short) ((x + probeX) / tileSize * tileSize - boxWidth);
        // Rising checks both top corners. On a hit, y is placed so the head sits just under the
        // tile. For example y 100, dy -10 and boxHeight 42 give 48 / 16 * 16 + 16 + 42 = 106, and
        // the object then falls.
        if (dy < 0) {
            if (!map.isFreeAbove(x, y + dy - boxHeight) || !map.isFreeAbove(x + boxWidth - 1, y + dy - boxHeight)) {
                y = (short) ((y + dy - boxHeight) / tileSize * tileSize + tileSize + boxHeight);
                setState((byte) 15);
            } else
                y += dy;
        } else if (dy >= 0) {
            // Both bottom corners must be free to drop. A free drop queues the falling state 15
            // unless the object is already in 15 or 6.
            if (map.isPassableBelow(x, y + dy) && map.isPassableBelow(x + boxWidth - 1, y + dy)) {
                y += dy;
                if (state != 15 && state != 6) {
                    setState((byte) 15);
                }
            } else {
                // Touching ground while in state 15 sets health to 0 and enters state 7.
                if (state == 15) {
                    health = 0;
                    setState((byte) 7);
                }
                // Landing snaps the feet to one pixel above the tile row. An object resting at y
                // 95 with dy 5 computes 100 / 16 * 16 - 1 = 95, so it stays put each tick.
                y = (short) ((y + dy) / tileSize * tileSize - 1);
            }
        } else if (map.isObstacle(x + boxWidth / 2, y + 5) && x + boxWidth / 2 > (x + boxWidth / 2) / tileSize * tileSize + tileSize / 2) {
            x = (short) ((x + boxWidth / 2) / tileSize * tileSize + tileSize);
            setState((byte) 15);
        }
        // Only while MainCanvas.state is 7, x is clamped to 0 through map width in pixels minus
        // boxWidth, and y is kept at 10 or more.
        if (MainCanvas.state == 7) {
            x = (short) Math.max(0, x);
            x = (short) Math.min(x, map.mapSize[0] * tileSize - boxWidth);
            y = (short) Math.max(10, y);
        }
    }


    /**
     * Used by types 0 and 2 before their animation block. It only queues states through setState,
     * so a decision made here takes effect on the next update, though the x snap below applies at
     * once.
     */
    private void steerTowardTarget(GameObject target)
    {
        // Both positions use box centres, so the 80 px sight range is measured centre to centre.
        int centerX = x + boxWidth / 2;
        int targetX = target.x + target.boxWidth / 2;
        switch (state) {
            case 9:
                // The target counts as seen within 80 px horizontally and 30 px vertically, and
                // only when it lies on the side the object faces. With facingLeft set, that side is
                // toward lower x.
                if (Math.abs(centerX - targetX) < 80 && Math.abs(y - target.y) < 30 && (centerX > targetX && facingLeft || centerX < targetX && !facingLeft)) {
                    setState((byte) 32);

                } else if (idleTimer > 20) {
                    setState((byte) 21);
                    // Flipping here makes the walk in state 21 head away from the side just
                    // watched.
                    facingLeft = !facingLeft;
                }
                break;
            case 17:
                // The animation block for state 17 raises timer after this check, so timer reads 1
                // on the second hit tick and the turn toward the target happens exactly once.
                if (timer == 1) {
                    if (centerX < targetX) {
                        facingLeft = false;

                    } else
                        facingLeft = true;
                }
                break;
            case 21:
                if (Math.abs(centerX - targetX) < 80 && Math.abs(y - target.y) < 30 && (centerX > targetX && facingLeft || centerX < targetX && !facingLeft)) {
                    setState((byte) 32);

                    return;
                }
                // The walk probe looks speed pixels past the leading edge. speed is 4 from
                // init, matching the walk step.
                int probe = facingLeft ?
                        -speed :
                        (speed + boxWidth - 1);
                // The walk stops and enters state 31 when any of these hold: the ground just ahead
                // at y + 5 is open below, an obstacle sits 16 px ahead, or the foot or head row
                // ahead is blocked.
                if (resources.stage.isPassableBelow(x + probe, y + 5) || resources.stage.isObstacle(x + (facingLeft ?
                        -16 :
                        (16 + boxWidth - 1)), y + 5) || !resources.stage.isPassable(x + probe, y) || !resources.stage.isPassable(x + probe, y - boxHeight)) {
                    setState((byte) 31);
                    if (facingLeft) {
                        // x is snapped against the blocking tile using MapScene.tileWidth rather
                        // than tileSize. This places the left edge just past that tile when facing
                        // left, or puts the right edge flush with its left side otherwise.
                        x = (short) ((((x + probe) / MapScene.tileWidth) * MapScene.tileWidth) + MapScene.tileWidth);
                    } else {
                        x = (short) (((x + probe) / MapScene.tileWidth) * MapScene.tileWidth - boxWidth);
                    }
                }
        }
    }


    /**
     * Per-tick order: apply the queued state, count down invulnerability, run the death check, run
     * the type's logic and animation (which moves the object), then rebuild the draw origin from
     * the frame-table offsets just read.
     */
    public final void update()
    {
        // This is the only place state changes. timer restarts at 0 so each state's frame sequence
        // begins from its first entry.
        if (nextState != state) {
            timer = 0;
            state = nextState;
        }
        // Cleared first so that a state which never calls moveWithCollision still gets a fresh
        // origin at the end of update.
        offsetX = 0;
        offsetY = 0;
        // invulnerableTicks counts down the invulnerability window opened by takeDamage.
        if (invulnerableTicks > 0) {
            invulnerableTicks--;
        }
        // size[1] << 4 is the map height in pixels (rows * 16). health at or below 0, or
        // sinking below 10 px above the bottom, forces state 7 once.
        if (health <= 0 || y > (resources.stage.mapSize[1] << 4) - 10) {
            // health is forced to 0, so takeDamage overshoot never leaves it negative past this
            // point.
            health = 0;
            if (state != 7) {
                setState((byte) 7);
            }
        }
        switch (type) {
            case 0:
                // Type 0 has idle, walk, hit, fall, death, two firing poses and states 36 and 37.
                steerTowardTarget(resources.player);
                switch (state) {
                    case 4:
                        // State 4 holds frame 2 (the shortened box) for 21 ticks, since timer 21
                        // is the first value above 20, then returns to idle.
                        frame = 2;
                        moveWithCollision(0, 5);
                        if (++timer > 20) {
                            setState((byte) 9);
                        }
                        break;
                    case 7:
                        // Death holds on the last entry because timer stops at index 6, so frame
                        // 28 stays. The hit effect is added only on the first tick, and
                        // effectTimer drives the fade in draw.
                        frameSequence = new byte[]{26, 27, 28, 28, 28, 28, 28};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        effectTimer++;
                        if (timer == 0) {
                            GameLevel.addHitEffect(x + boxWidth / 2 - 11, y + 8 - boxHeight - 5, 0, 0);
                        }
                        if (timer < frameSequence.length - 1) {
                            timer++;}
                        break;
                    case 17:
                        frame = 25;
                        moveWithCollision(0, 5);
                        // A hit shows a single frame for 4 ticks; steerTowardTarget turns toward
                        // the player on the second of them.
                        if (++timer >= 4) {
                            setState((byte) 9);}
                        break;
                    case 9:
                        // Idle loops frames 0, 0, 1, 1 with timer wrapping to 0, so this state
                        // never ends by itself. Only the sighting or idleTimer checks leave it.
                        frameSequence = new byte[]{0, 0, 1, 1};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        idleTimer++;
                        if (++timer >= frameSequence.length) {
                            timer = 0;}
                        break;
                    case 15:
                        // Falling drops 10 px per tick and has no exit here. The landing branch of
                        // moveWithCollision ends it by setting health 0 and state 7.
                        frame = 21;
                        moveWithCollision(0, 10);
                        break;
                    case 21:
                        frameSequence = new byte[]{14, 15, 16, 17};
                        frame = frameSequence[timer];
                        // Walking moves speed pixels per tick in the facing direction, with the
                        // 4-frame cycle wrapping.
                        moveWithCollision(facingLeft ? -speed : speed, 5);
                        if (++timer >= frameSequence.length) {
                            timer = 0;}
                        break;
                    case 31:
                        // State 31 plays 22 ticks and then returns to idle; steerTowardTarget
                        // queues it after it snaps x at a ledge or wall.
                        frameSequence = new byte[]{0, 9, 9, 10, 12, 13, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);}
                        break;
                    case 32:
                        // The projectile spawns once, at timer 4, when frame 5 shows. After 9
                        // ticks type 0 goes to state 4 rather than straight to idle.
                        frameSequence = new byte[]{3, 3, 3, 3, 5, 4, 4, 4, 4};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (timer == 4) {
                            // The spawn point sits 14 px ahead of the left edge or 11 px past the
                            // right edge, depending on facingLeft.
                            GameLevel.addProjectileEntry(x + (facingLeft ? -14 : boxWidth + 11), y - 31, 44, facingLeft, facingLeft ?
                                    -10 : 10, 12, 3, 0, 1, GameLevel.projectiles);
                        }
                        if (++timer >= frameSequence.length) {
                            setState((byte) 4);
                        }
                        break;
                    case 33:
                        // Same shape as state 32 with frames 6 to 8 and a spawn 21 px above y
                        // instead of 31. Here the frame is set before the move, so the shortened
                        // box for frames 6 to 8 applies on this tick.
                        frameSequence = new byte[]{6, 6, 6, 6, 8, 7, 7, 7, 7};
                        frame = frameSequence[timer];
                        if (timer == 4) {
                            GameLevel.addProjectileEntry(x + (facingLeft ? -14 : boxWidth + 11), y - 21, 44, facingLeft, facingLeft ?
                                    -10 : 10, 12, 3, 0, 1, GameLevel.projectiles);
                        }
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 4);
                        }
                        break;
                    case 36:
                        // Plays a 20-tick loop of frames 18 to 20 and then returns to idle.
                        frameSequence = new byte[]{18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);
                        }
                        break;
                    case 37:
                        // Slides 12 px per tick for 4 ticks and then chains into state 36 for type
                        // 0.
                        frameSequence = new byte[]{21, 22, 23, 24};
                        frame = frameSequence[timer];
                        moveWithCollision(facingLeft ? -12 : 12, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 36);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Type 1 inlines the same sighting and patrol logic as steerTowardTarget but with
                // a 30 px horizontal range instead of 80.
                GameObject player = resources.player;
                int centerX = x + boxWidth / 2;
                int targetX = player.x + player.boxWidth / 2;
                switch (state) {
                    case 9:
                        if (Math.abs(centerX - targetX) < 30 && Math.abs(y - player.y) < 30 && (centerX > targetX && facingLeft || centerX < targetX && !facingLeft)) {
                            setState((byte) 32);

                        } else if (idleTimer > 20) {
                            setState((byte) 21);
                            facingLeft = !facingLeft;
                        }
                        break;
                    case 17:
                        if (timer == 1) {
                            if (centerX < targetX) {
                                facingLeft = false;

                            } else
                                facingLeft = true;
                        }
                        break;
                    case 21:
                        // Unlike steerTowardTarget, this sighting does not return, but the else
                        // keeps the edge check from also running on that tick.
                        if (Math.abs(centerX - targetX) < 30 && Math.abs(y - player.y) < 30 && (centerX > targetX && facingLeft || centerX < targetX && !facingLeft)) {
                            setState((byte) 32);

                        } else {
                            int probe = facingLeft ?
                                    -speed :
                                    (speed + boxWidth - 1);
                            if (resources.stage.isPassableBelow(x + probe, y + 5) || resources.stage.isObstacle(x + (facingLeft ?
                                    -16 :
                                    (16 + boxWidth - 1)), y + 5) || !resources.stage.isPassable(x + probe, y) || !resources.stage.isPassable(x + probe, y - boxHeight)) {
                                setState((byte) 31);
                                if (facingLeft) {
                                    x = (short) ((((x + probe) / MapScene.tileWidth) * MapScene.tileWidth) + MapScene.tileWidth);
                                } else {
                                    x = (short) (((x + probe) / MapScene.tileWidth) * MapScene.tileWidth - boxWidth);
                                }
                            }
                        }
                        break;
                }
                // Runs after the logic block above, so a state queued there only shows from the
                // next tick.
                switch (state) {
                    case 7:
                        // Death is 8 entries long, and timer stops at index 7 to hold frame 23.
                        frameSequence = new byte[]{20, 21, 22, 23, 23, 23, 23, 23};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        effectTimer++;
                        if (timer == 0) {
                            GameLevel.addHitEffect(x + boxWidth / 2 - 11, y + 8 - boxHeight - 5, 0, 0);
                        }
                        if (timer < frameSequence.length - 1) {
                            timer++;
                        }
                        break;
                    case 9:
                        frameSequence = new byte[]{0, 0, 1, 1};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        idleTimer++;
                        if (++timer >= frameSequence.length) {
                            timer = 0;
                        }
                        break;
                    case 15:
                        // States 15, 17 and 37 all reuse frame 20 for type 1.
                        frame = 20;
                        moveWithCollision(0, 10);
                        break;
                    case 17:
                        frame = 20;
                        moveWithCollision(0, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);
                        }
                        break;
                    case 21:
                        frameSequence = new byte[]{3, 4, 5, 2};
                        frame = frameSequence[timer];
                        moveWithCollision(facingLeft ? -speed : speed, 5);
                        if (++timer >= frameSequence.length) {
                            timer = 0;
                        }
                        break;
                    case 31:
                        frameSequence = new byte[]{10, 11, 12, 13, 14, 15, 16, 10, 11, 12, 13, 14, 15, 16, 10, 11, 12, 13, 14, 15, 16};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);
                        }
                        break;
                    case 32:
                        // The type 1 state 32 plays 8 ticks of frames 6 to 9 and returns to idle.
                        frameSequence = new byte[]{6, 6, 7, 8, 9, 9, 9, 9};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);
                        }
                        break;
                    case 37:
                        frame = 20;
                        moveWithCollision(facingLeft ? -12 : 12, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);
                        }
                        break;
                }
                break;
            case 2:
                // Type 2 shares steerTowardTarget with type 0 but has its own frame numbers and
                // fires from state 32 directly.
                steerTowardTarget(resources.player);
                switch (state) {
                    case 9:
                        frameSequence = new byte[]{0, 0, 1, 1};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        idleTimer++;
                        if (++timer >= frameSequence.length) {
                            timer = 0;
                        }
                        break;
                    case 7:
                        frameSequence = new byte[]{15, 16, 17, 18, 18, 18, 18, 18};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        effectTimer++;
                        if (timer == 0) {
                            GameLevel.addHitEffect(x + boxWidth / 2 - 11, y + 8 - boxHeight - 5, 0, 0);
                        }
                        if (timer < frameSequence.length - 1) {
                            timer++;}
                        break;
                    case 17:
                        frame = 11;
                        moveWithCollision(0, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);}
                        break;
                    case 21:
                        frameSequence = new byte[]{3, 4, 5, 2};
                        frame = frameSequence[timer];
                        moveWithCollision(facingLeft ? -speed : speed, 5);
                        if (++timer >= frameSequence.length) {
                            timer = 0;}
                        break;
                    case 15:
                        // Unlike the other types, falling here cycles frames 11 to 14, with timer
                        // wrapping at 4 until landing ends it.
                        frameSequence = new byte[]{11, 12, 13, 14};
                        frame = frameSequence[timer];
                        if (++timer >= frameSequence.length) {
                            timer = 0;}
                        moveWithCollision(0, 10);
                        break;
                    case 37:
                        frame = 12;
                        moveWithCollision(facingLeft ? -12 : 12, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);}
                        break;
                    case 31:
                        // A 20-tick alternation of frames 9 and 10 before returning to idle.
                        frameSequence = new byte[]{9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);}
                        break;
                    case 32:
                        // The projectile spawns at timer 2, 34 px above y, and the state returns
                        // to idle after 8 ticks.
                        frameSequence = new byte[]{6, 6, 7, 8, 8, 8, 8, 8};
                        frame = frameSequence[timer];
                        if (timer == 2) {
                            GameLevel.addProjectileEntry(x + (facingLeft ? -14 : boxWidth + 11), y - 34, 44, facingLeft, facingLeft ?
                                    -10 : 10, 12, 3, 0, 1, GameLevel.projectiles);
                        }
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Type 3 uses the 80 px sight range, but sighting goes to state 31 (a wind-up) and
                // only then to 32.
                GameObject player1 = resources.player;
                int centerX0 = x + boxWidth / 2;
                int targetX0 = player1.x + player1.boxWidth / 2;
                switch (state) {
                    case 9:
                        if (Math.abs(centerX0 - targetX0) < 80 && Math.abs(y - player1.y) < 30 && (centerX0 > targetX0 && facingLeft || centerX0 < targetX0 && !facingLeft)) {
                            setState((byte) 31);

                        } else if (idleTimer > 20) {
                            setState((byte) 21);
                            facingLeft = !facingLeft;
                        }
                        break;
                    case 17:
                        if (timer == 1) {
                            if (centerX0 < targetX0) {
                                facingLeft = false;

                            } else
                                facingLeft = true;
                        }
                        break;
                    case 21:
                        if (Math.abs(centerX0 - targetX0) < 80 && Math.abs(y - player1.y) < 30 && (centerX0 > targetX0 && facingLeft || centerX0 < targetX0 && !facingLeft)) {
                            setState((byte) 31);

                        } else {
                            int probe = facingLeft ?
                                    -speed :
                                    (speed + boxWidth - 1);
                            if (resources.stage.isPassableBelow(x + probe, y + 5) || resources.stage.isObstacle(x + (facingLeft ?
                                    -16 :
                                    (16 + boxWidth - 1)), y + 5) || !resources.stage.isPassable(x + probe, y) || !resources.stage.isPassable(x + probe, y - boxHeight)) {
                                // At a ledge or wall, type 3 snaps x and reverses facing while
                                // staying in state 21, so it paces back and forth instead of
                                // pausing in state 31.
                                if (facingLeft) {
                                    x = (short) ((((x + probe) / MapScene.tileWidth) * MapScene.tileWidth) + MapScene.tileWidth);
                                } else {
                                    x = (short) (((x + probe) / MapScene.tileWidth) * MapScene.tileWidth - boxWidth);
                                }
                                facingLeft = !facingLeft;
                            }
                        }
                        break;
                }
                switch (state) {
                    case 9:
                        frameSequence = new byte[]{0, 0, 1, 1};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        idleTimer++;
                        if (++timer >= frameSequence.length) {
                            timer = 0;
                        }
                        break;
                    case 17:
                        frame = 8;
                        moveWithCollision(0, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);
                        }
                        break;
                    case 21:
                        frameSequence = new byte[]{4, 2, 5, 3};
                        frame = frameSequence[timer];
                        moveWithCollision(facingLeft ? -speed : speed, 5);
                        if (++timer >= frameSequence.length) {
                            timer = 0;
                        }
                        break;
                    case 7:
                        frameSequence = new byte[]{8, 9, 10, 11, 11, 11, 11, 11};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        effectTimer++;
                        if (timer == 0) {
                            GameLevel.addHitEffect(x + boxWidth / 2 - 11, y + 8 - boxHeight - 5, 0, 0);
                        }
                        if (timer < frameSequence.length - 1) {
                            timer++;
                        }
                        break;
                    case 31:
                        frameSequence = new byte[]{0, 0, 1, 1};
                        // timer runs to 9 here while the sequence has four entries, so it is
                        // wrapped. For example, timer 5 gives index 1 and frame 0.
                        frame = frameSequence[timer % 4];
                        moveWithCollision(0, 5);
                        idleTimer++;
                        // After 10 wind-up ticks the object moves on to the attack state 32.
                        if (++timer >= 10) {
                            setState((byte) 32);
                        }
                        break;
                    case 32:
                        // Frame 7 shows from timer 2 through 7, and during those ticks draw adds
                        // the extra strip for type 3.
                        frameSequence = new byte[]{6, 6, 7, 7, 7, 7, 7, 7};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);
                        }
                        break;
                    case 15:
                        frame = 8;
                        moveWithCollision(0, 10);
                        break;
                    case 37:
                        frame = 8;
                        moveWithCollision(facingLeft ? -12 : 12, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);
                        }
                        break;
                }
                break;
            case 4:
                // Type 4 mirrors type 0's sighting and patrol logic inline, with its own frames
                // and attack.
                GameObject player2 = resources.player;
                int centerX1 = x + boxWidth / 2;
                int targetX1 = player2.x + player2.boxWidth / 2;
                switch (state) {
                    case 9:
                        if (Math.abs(centerX1 - targetX1) < 80 && Math.abs(y - player2.y) < 30 && (centerX1 > targetX1 && facingLeft || centerX1 < targetX1 && !facingLeft)) {
                            setState((byte) 32);

                        } else if (idleTimer > 20) {
                            setState((byte) 21);
                            facingLeft = !facingLeft;
                        }
                        break;
                    case 17:
                        if (timer == 1) {
                            if (centerX1 < targetX1) {
                                facingLeft = false;

                            } else
                                facingLeft = true;
                        }
                        break;
                    case 21:
                        if (Math.abs(centerX1 - targetX1) < 80 && Math.abs(y - player2.y) < 30 && (centerX1 > targetX1 && facingLeft || centerX1 < targetX1 && !facingLeft)) {
                            setState((byte) 32);

                        } else {
                            int probe = facingLeft ?
                                    -speed :
                                    (speed + boxWidth - 1);
                            if (resources.stage.isPassableBelow(x + probe, y + 5) || resources.stage.isObstacle(x + (facingLeft ?
                                    -16 :
                                    (16 + boxWidth - 1)), y + 5) || !resources.stage.isPassable(x + probe, y) || !resources.stage.isPassable(x + probe, y - boxHeight)) {
                                setState((byte) 31);
                                if (facingLeft) {
                                    x = (short) ((((x + probe) / MapScene.tileWidth) * MapScene.tileWidth) + MapScene.tileWidth);
                                } else {
                                    x = (short) (((x + probe) / MapScene.tileWidth) * MapScene.tileWidth - boxWidth);
                                }
                            }
                        }
                        break;
                }
                switch (state) {
                    case 9:
                        frameSequence = new byte[]{0, 0, 1, 1};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        idleTimer++;
                        if (++timer >= frameSequence.length) {
                            timer = 0;
                        }
                        break;
                    case 17:
                        frame = 12;
                        moveWithCollision(0, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);
                        }
                        break;
                    case 21:
                        frameSequence = new byte[]{2, 4, 3, 5};
                        frame = frameSequence[timer];
                        moveWithCollision(facingLeft ? -speed : speed, 5);
                        if (++timer >= frameSequence.length) {
                            timer = 0;
                        }
                        break;
                    case 7:
                        frameSequence = new byte[]{12, 13, 14, 15, 15, 15, 15, 15};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        effectTimer++;
                        if (timer == 0) {
                            GameLevel.addHitEffect(x + boxWidth / 2 - 11, y + 8 - boxHeight - 5, 0, 0);
                        }
                        if (timer < frameSequence.length - 1) {
                            timer++;
                        }
                        break;
                    case 31:
                        frameSequence = new byte[]{10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);
                        }
                        break;
                    case 32:
                        // The attack lasts 15 ticks. Its last eight use frame 0, so the pose ends
                        // early while the state still runs to completion.
                        frameSequence = new byte[]{0, 6, 7, 8, 8, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0};
                        frame = frameSequence[timer];
                        moveWithCollision(0, 5);
                        if (timer == 2) {
                            // The projectile is spawned at timer 2, starting 89 px left of the box
                            // or 19 px past its right edge, and 15 px above y.
                            GameLevel.addProjectileEntry(x + (facingLeft ? -89 : boxWidth + 19), y - 15, 44, facingLeft, 0, 70, 18, 0, 2,
                                    GameLevel.projectiles);
                        }
                        if (++timer >= frameSequence.length) {
                            setState((byte) 9);
                        }
                        break;
                    case 15:
                        frame = 12;
                        moveWithCollision(0, 10);
                        break;
                    case 37:
                        frame = 12;
                        moveWithCollision(facingLeft ? -12 : 12, 5);
                        if (++timer >= 4) {
                            setState((byte) 9);
                        }
                        break;
                }
                break;
        }
        // The draw origin uses the frame table column read into leftOffset when facingLeft is set and
        // into rightOffset otherwise. Feet align to bottomOffset + 8 below y.
        offsetX = x + (facingLeft ?
                -leftOffset :
                -rightOffset);
        offsetY = y + bottomOffset + 8;
    }


    public final void draw()
    {
        // Hidden when effectTimer is odd or above 10. Values 0, 2 and 10 draw, while 1 and every
        // value from 11 on do not, so a dying object blinks and then disappears.
        if (effectTimer <= 10 && effectTimer % 2 != 1) {
            int i = 0;
            // each part entry is 5 bytes: image index, x, y, mirrored x, draw flags
            while (i < frameData[type][frame].length) {
                spriteIndex = frameData[type][frame][i];
                // Bit 0 of the flags is toggled when facing left, so a part that is already
                // mirrored in the data flips back.
                drawFlags = (byte) (facingLeft ?
                        (frameData[type][frame][i + 4] ^ 1) :
                        frameData[type][frame][i + 4]);
                // When facing left, the x offset comes from the record's mirrored column (index 3)
                // instead of column 1. The four source-rectangle bytes go through
                // DrawQueue.toUnsigned so values above 127 survive the signed byte storage.
                DrawQueue.addImageRegion(sprite, offsetX + frameData[type][frame][i + (facingLeft ? 3 : 1)], offsetY + frameData[type][frame][i + 2],
                        DrawQueue.toUnsigned(sourceRects[type][spriteIndex][0]), DrawQueue.toUnsigned(sourceRects[type][spriteIndex][1]),
                        DrawQueue.toUnsigned(sourceRects[type][spriteIndex][2]), DrawQueue.toUnsigned(sourceRects[type][spriteIndex][3]),
                        36, drawFlags, 100);
                i += 5;
            }
            // extra animated strip drawn by type 3 during frame 7
            if (type == 3 && frame == 7) {
                // The 130 px strip starts 35 px past the centre when facing right, or 165 px
                // before it when facing left, so it covers centre - 165 to centre - 35, the mirror
                // of centre + 35 to centre + 165.
                int stripX = x + (boxWidth / 2) + (facingLeft ? -165 : 35);
                int stripY = offsetY - 20;
                // Rows are 5 px apart in image 75, and the pre-increment means the first drawn
                // frame uses row 1, then 2, then 0.
                int stripRow = ++blinkTick % 3;
                byte stripFlip = facingLeft ? (byte) 1 : (byte) 0;
                DrawQueue.addImageRegion(75, stripX, stripY, 0, stripRow * 5, 130, 5, 36, stripFlip, 100);
            }
        }
    }


    /**
     * Called from outside update. The new health is only checked for death at the start of the
     * next update.
     */
    public final void takeDamage(int damage)
    {
        // Damage applies only when invulnerableTicks is 0. Setting it to 2 ignores further hits for the
        // next two updates.
        if (invulnerableTicks == 0) {
            health -= damage;
            invulnerableTicks = 2;
            // Entering state 17 makes the type logic turn toward the player on its second tick and
            // pause movement for 4 ticks.
            setState((byte) 17);
            // The effect is placed near the box centre, half its height above the feet, and its
            // last argument follows the current facing.
            GameLevel.addHitEffect(x + boxWidth / 2 - 5, y - (boxHeight / 2), 5, facingLeft ?
                    1 :
                    0);
        }
    }


    /**
     * Pushes the object horizontally with the usual 5 px downward probe, then rebuilds the draw
     * origin at once so draw uses the new x even if update has already run this tick.
     */
    public final void moveBy(int dx)
    {
        moveWithCollision(dx, 5);
        offsetX = x + (facingLeft ?
                -leftOffset :
                -rightOffset);
        offsetY = y + bottomOffset + 8;
    }
}
