/*
 * Models an on-screen actor that update advances one tick at a time through a state machine keyed
 * on animState, and that draw paints. The same class serves the player, the shared effectUnit and
 * subclasses such as Projectile. onKey only records a static queuedAction and orb-combo codes; the
 * player's next update consumes them when it is in a ready state. Movement goes through
 * TileMap.moveActor, while refresh recomputes the sprite rectangle and marks old and new areas
 * dirty, using the prev* bounds that draw stores after each paint. Static fields hold state shared
 * by every unit: the player, energy, money, the selected target and the orb combo.
 */
import javax.microedition.lcdui.Graphics;
import app.engine.ByteTokenUtil;
import app.engine.Drawable;
import app.engine.GraphicsUtil;
import app.engine.PackedSprite;
import app.engine.Toggleable;

public class Unit implements Toggleable, Drawable {
    /**
     * initSprite must set this before setPosition, refreshLayout or draw run, because they read
     * its frame geometry directly.
     */
    PackedSprite sprite;
    String spriteName;
    /**
     * posX/posY is the anchor point and drawX/drawY/width/height the sprite rectangle. bounds* is
     * that rectangle widened by the hit indicator and flare frames, and prev* is the bounds as
     * last painted, which updateBounds clears.
     */
    int posX, posY, drawX, drawY, width, height, boundsX, boundsY, boundsW, boundsH, prevX, prevY, prevW, prevH;
    boolean isEffect = false;
    /**
     * onKey queues ACT_RUN, ACT_TARGET or ACT_SKILL1 only while this is true.
     */
    static boolean combatEnabled;
    /**
     * This single shared unit is reused by showEffect, so starting an effect restarts any effect
     * already playing.
     */
    public static Unit effectUnit;

    public static final int DIR_S = 0;
    public static final int DIR_SW = 1;
    public static final int DIR_W = 2;
    public static final int DIR_NW = 3;
    public static final int DIR_N = 4;
    public static final int DIR_NE = 5;
    public static final int DIR_E = 6;
    public static final int DIR_SE = 7;

    int frame;
    public static PackedSprite flareSprite;
    int direction ;
    int stepCounter ;
    boolean isPlayer = false;
    boolean visible = true;
    boolean active = false;
    int animState;

    static final int STATE_IDLE = 0;
    static final int STATE_SELECT = 1;
    static final int STATE_TARGET = 2;
    static final int STATE_MOVE_END = 3;
    static final int STATE_JUMP = 4;
    static final int STATE_SLIDE = 5;
    static final int STATE_DONE = 6;
    static final int STATE_FLASH = 7;
    static final int STATE_TURN = 8;
    static final int STATE_HIT = 10;
    static final int STATE_MOVE = 11;
    static final int STATE_SPAWN = 12;
    static final int FRAME_COUNT = 6;

    /**
     * Holds the action recorded by onKey until the player's next update consumes it; -1 means
     * none.
     */
    private static int queuedAction = -1;
    private static int queuedDirection;
    static final int ACT_SCRIPT = 0;
    static final int ACT_RUN = 1;
    static final int ACT_TARGET = 2;
    static final int ACT_SKILL1 = 3;
    static final int ACT_IDLE = 4;
    static final int ACT_QUICKFIRE = 5;

    static final int SLOPE_LOW = 41;
    static final int SLOPE_HIGH = 241;
    /**
     * Per-tick (dx, dy) pairs indexed by direction * 2, with y growing southward: DIR_S is (0, 3),
     * DIR_W (-3, 0) and DIR_NE (2, -2).
     */
    static byte[] MOVE_OFFSETS = {0, 3, -2, 2, -3, 0, -2, -2, 0, -3,  2, -2, 3, 0, 2, 2};
    /**
     * First flareSprite frame that paintTrail draws; refresh picks it for the current strike
     * frame.
     */
    private static int spriteBase;

    static final int TINT_NONE = 0;
    static final int TINT_RED = 1;
    static final int TINT_BLUE = 2;
    static final int TINT_CYAN = 3;
    /**
     * Indexed by element - 1 for elements 1 to 3; element 0 draws no highlight.
     */
    static final int[] HIGHLIGHT_COLORS = {0xFFFF4900, 0xFF0049AA, 0xFF00DBFF};
    int element = TINT_NONE;

    int hitPoints;
    int maxHitPoints;
    static int energyPoints;
    static int maxEnergyPoints;
    static int money;
    int armor = 1;
    int attackPower = 10;
    int hitFlash = 3;
    static int effectTicks;
    int repeatCount;
    public static PackedSprite indicatorSprite;
    /**
     * Orb binding whose trigger keys, codes and energy costs drive the two-key combo in onKey and
     * update.
     */
    static Tile equipped = new Tile(0, 1);
    /**
     * The enemy last struck straight ahead; the orb codes are applied to it, and a select press
     * clears it.
     */
    static Enemy selectedTarget;
    static long orbKeyTime;
    /**
     * Reuses ACT_RUN (1) and ACT_TARGET (2) as combo steps: 1 after select and 2 after the primary
     * trigger key, each step within TAP_WINDOW_MS of orbKeyTime.
     */
    static int orbKeyStep = 0;

    static final int LONG_PRESS_MS = 1500;
    static final int TAP_WINDOW_MS = 1500;
    static final int HOLD_MS = 400;

    public static Unit player;
    boolean needsUpdate = false;
    private static long lastTapTime;
    /**
     * Combo level of the current strike: at 2 the reach becomes 38, damage rises by one and
     * adjacent directions are also hit. A miss sets it to -1 so the next tap restarts at 0.
     */
    private static int pendingTurns = 0;
    int lastFrame;
    /**
     * Slide target on the moving axis: an x for east and west slides, a y for north and south.
     */
    int targetX;
    /**
     * Orb codes packed as kind | level << 8, set by onKey and consumed in update.
     */
    int primaryCode;
    int secondaryCode;
    int deltaX;
    int deltaY;
    /**
     * Cycles 0, 1, 2 on repeated quick select presses. Above 1 it picks the combo flare frames and
     * makes the strike end with a two-tick glide.
     */
    private static int turnCounter = 0;
    private static long lastKeyTime;
    private static int lastDirection;
    private static long lastSelectTime;

    /**
     * Makes this the static player used by every unit.
     */
    public void activate() {
        player = this;
        isPlayer = true;
    }

    /**
     * The player's element follows the binding type only for types 1 to 3, and any other type
     * resets it to 0. player must already be set.
     */
    public static void setEquipped(Tile binding) {
        equipped = binding;
        player.element = (binding.type > 0 && binding.type < 4) ? binding.type : 0;
    }

    public void clearSprite() {
        sprite.setImage(null);
    }

    /**
     * Loads only when no image is attached, from /sprite plus the trimmed name plus .png. A failed
     * load prints that path and leaves the image null.
     */
    public void loadSprite() {
        if (sprite.getImage() == null) {
            try {
                sprite.setImage(GameCanvas.loadImage(ByteTokenUtil.getBuffer().append("/sprite").append(spriteName.trim()).append(".png").toString()));
            } catch (Exception ex) {
                System.out.println(ByteTokenUtil.getBuffer().append("/sprite").append(spriteName.trim()).append(".png").toString());
            }
        }
    }

    // integer approximation of the Euclidean distance
    public int distanceTo(Unit other) {
        int deltaX = other.posX - this.posX;
        int deltaY = other.posY - this.posY;
        int distSq = deltaX * deltaX + deltaY * deltaY;
        int approxDist = Math.max(Math.abs(deltaX), Math.abs(deltaY));

        // Starts from max(|dx|, |dy|), which never exceeds the true distance, and steps by 2 until
        // the square reaches distSq. The decrement and conditional increment then settle on the
        // smallest value whose square is at least distSq. For (3, 4): distSq is 25, the value goes
        // 4, 6, then 5, and 25 is not below 25, so 5. Equal positions give -1, which is still
        // below any positive range.
        while (approxDist * approxDist < distSq) {
            approxDist = approxDist + 2;
        }
        approxDist--;
        if (approxDist * approxDist < distSq) {
            approxDist++;
        }
        return approxDist;
    }

    // direction (DIR_*) from this unit towards the other one
    public int directionTo(Unit other) {
        int deltaX = other.posX - this.posX;
        int deltaY = other.posY - this.posY;
        int position;

        if (deltaX > 0) {
            // slope is 100 * |dy / dx| in integer arithmetic: up to 41 counts as straight across,
            // up to 241 as diagonal and above that as vertical, splitting near 22.5 and 67.5
            // degrees. dx 10, dy 3 gives 30 and DIR_E; dx 10, dy 10 gives 100 and DIR_SE.
            int slope = Math.abs(deltaY * 100 / deltaX);
            if (slope <= SLOPE_LOW) {
                position = DIR_E;
            } else if (slope <= SLOPE_HIGH) {
                position = deltaY > 0 ? DIR_SE : DIR_NE;
            } else {
                return deltaY > 0 ? DIR_S : DIR_N;
            }
        } else if (deltaX < 0) {
            int slope = Math.abs(deltaY * 100 / deltaX);
            if (slope <= SLOPE_LOW) {
                position = DIR_W;
            } else if (slope <= SLOPE_HIGH) {
                position = deltaY > 0 ? DIR_SW : DIR_NW;
            } else {
                return deltaY > 0 ? DIR_S : DIR_N;
            }
        } else {
            // Vertical offsets never reach the division above, and equal positions report DIR_N.
            return deltaY > 0 ? DIR_S : DIR_N;
        }

        return position;
    }

    /**
     * True when the two directions are equal or neighbours on the eight-step ring, including the
     * wrap between 7 and 0 (difference 7).
     */
    private boolean isPerpendicular(int direction) {
        int d = Math.abs(direction - this.direction);
        return d < 2 || d > 6;
    }

    public int adjustedDamage(int baseValue, int level) {
        int deltaWeight = 100;

        // Elements 1 to 3 form a cycle. A level one step above the defender's element (or 1
        // against 3) weighs 150, one step below (or 3 against 1) weighs 50, and equal or unset
        // elements weigh 100. With base 10 and armor 1, level 2 on element 1 deals 15 and level 3
        // on element 1 deals 5. armor must be nonzero.
        if (this.element > 0 && level > 0) {
            int colorDiff = level - this.element;

            if (colorDiff > 1) {
                colorDiff = -1;
            } else if (colorDiff < -1) {
                colorDiff = 1;
            }

            if (colorDiff != 0) {
                deltaWeight = 100 + colorDiff * 50;
            }
        }

        return baseValue * deltaWeight / this.armor / 100;
    }

    /**
     * Immune on the damage tick of a select or target strike (stepCounter 1), and throughout TURN,
     * HIT and SPAWN.
     */
    public boolean canBeHit() {
        return (animState != STATE_SELECT && animState != STATE_TARGET || stepCounter != 1) &&
               animState != STATE_TURN && animState != STATE_HIT && animState != STATE_SPAWN;
    }

    public boolean takeHit(int damage, int level, int direction) {
        // Health is clamped at zero, and reaching zero stops the canvas loop with nextState -1.
        this.hitPoints = Math.max(this.hitPoints - adjustedDamage(damage, level), 0);
        GameCanvas.showHealthFlash();

        if (hitPoints == 0) {
            GameCanvas.running = false;
            GameCanvas.nextState = -1;
        }

        // direction points from the attacker to this unit, so adding 4 turns the unit to face the
        // attacker. The TURN case later pushes it one step away.
        this.direction = (direction + 4) % 8;
        frame = 64 + this.direction;
        animState = STATE_TURN;
        // hitFlash 1 shows indicator frame 0; TURN raises it to 2 (frame 1) and then to 3, which
        // hides it.
        hitFlash = 1;
        refresh();
        active = true;

        // Always reports a hit, and the strike loop in update stores this in hitTarget.
        return true;
    }

    public void initSprite(PackedSprite sprite, String spriteName, int frame) {
        this.sprite = sprite;
        this.spriteName = spriteName;
        this.frame = frame;
    }

    public void setAnimFrame(int frame) {
        this.frame = frame;
    }

    public void reset() {
        animState = STATE_IDLE;
        frame = 0;
        hitFlash = 3;
        active = false;
    }

    public void setPosition(int tileX, int tileY) {
        // The anchor sits 9 pixels into the tile horizontally and 4 pixels above the bottom edge
        // of the tile row, and the bounds start equal to the sprite rectangle.
        posX = 9 + tileX * TileMap.TILE_SIZE;
        posY = -4 + (tileY + 1) * TileMap.TILE_SIZE;
        drawX = boundsX = posX - sprite.getOffsetX(frame);
        drawY = boundsY = posY - sprite.getOffsetY(frame);
        width = boundsW = sprite.getWidth(frame);
        height = boundsH = sprite.getHeight(frame);
    }

    public void draw(Graphics gfx) {
        // needsUpdate makes a single draw paint the blank rectangle before and after the sprite,
        // then clears itself.
        if (needsUpdate) {
            GraphicsUtil.drawBlank(gfx, drawX, drawY, width, height, 0xFFFFFF);
        }

        sprite.draw(gfx, drawX, drawY, frame);

        if (needsUpdate) {
            GraphicsUtil.drawBlank(gfx, drawX, drawY, width, height, 0xFFFFFF);
            needsUpdate = false;
        }

        // Draws the hit indicator only on the two ticks after takeHit.
        if (hitFlash < 3) {
            indicatorSprite.drawCentered(gfx, posX, posY, hitFlash - 1);
        }

        // For the player, the map layer is repainted over its sprite rectangle after the sprite.
        if (isPlayer) {
            TileMap.drawLayer(gfx, drawX, drawY, width, height);
        }

        // These become the area that updateBounds clears on the next refresh, so they must match
        // what was just painted.
        this.prevX = boundsX;
        this.prevY = boundsY;
        this.prevW = boundsW;
        this.prevH = boundsH;
    }

    public void paintTrail(Graphics gfx) {
        // Draws the two flare frames that refresh chose, each between two element-coloured blank
        // fills when an element is set.
        int endFrame = spriteBase + 2;

        for (int i = spriteBase; i < endFrame; i++) {
            int drawX = this.posX - flareSprite.getOffsetX(i);
            int drawY = this.posY - flareSprite.getOffsetY(i);
            int spriteW = flareSprite.getWidth(i);
            int spriteH = flareSprite.getHeight(i);

            if (element > 0) {
                GraphicsUtil.drawBlank(gfx, drawX, drawY, spriteW, spriteH, HIGHLIGHT_COLORS[element - 1]);
            }

            flareSprite.draw(gfx, drawX, drawY, i);

            if (element > 0) {
                GraphicsUtil.drawBlank(gfx, drawX, drawY, spriteW, spriteH, HIGHLIGHT_COLORS[element - 1]);
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getY() {
        return this.posY;
    }

    void stepDirection(int direction) {
        int deltaX = MOVE_OFFSETS[direction * 2];
        int deltaY = MOVE_OFFSETS[direction * 2 + 1];

        if (isPlayer) {
            // Player frames are direction * 6 plus the step within a six-frame walk cycle.
            frame = direction * 6 + stepCounter;

            // snap to the 3-pixel grid when moving straight
            if (this.direction % 2 == 0) {
                if (deltaX != 0) {
                    // posX 10 moving east (dx 3) leaves remainder 1, so dx becomes 2 and lands on
                    // 12; moving west it becomes -1 and lands on 9. The parity test reads the
                    // facing field, not the argument.
                    int stepRemainder = posX % 3;
                    if (stepRemainder > 0) {
                        deltaX = deltaX < 0 ? -stepRemainder : 3 - stepRemainder;
                    }
                } else if (deltaY != 0) {
                    int stepRemainder = (posY + 1) % 3;
                    if (stepRemainder > 0) {
                        deltaY = deltaY < 0 ? -stepRemainder : 3 - stepRemainder;
                    }
                }
            }
        }

        TileMap.moveActor(posX, posY, deltaX, deltaY, -1, isPlayer, false, this);
    }

    void translate(int deltaX, int deltaY) {
        posX = posX + deltaX;
        posY = posY + deltaY;
        refresh();
    }

    public void resetToIdle() {
        // direction * 6 is the first frame of that direction's walk cycle.
        frame = direction * 6;
        animState = STATE_IDLE;
        hitFlash = 3;
        refresh();
        active = false;
    }

    public void refresh() {
        refreshLayout();

        // Only odd player frames from 49 to 63 carry a flare; these are the damage-tick strike
        // frames 48 + direction * 2 + 1.
        if (!isPlayer || frame <= 48 || frame >= 64 || frame % 2 == 0) {
            GameCanvas.trailPending = false;
        } else {
            // Each direction owns four flare frames, two plain and two for combos. For frame 51
            // (direction 1) the base is 4, or 6 outside JUMP when turnCounter or pendingTurns is
            // above 1. The bounds then grow to cover both frames.
            int spriteCol = (frame - 49) * 2 + (animState != STATE_JUMP && (turnCounter > 1 || pendingTurns > 1) ? 2 : 0);
            spriteBase = spriteCol;
            expandBoundsWith(flareSprite, spriteCol++);
            expandBoundsWith(flareSprite, spriteCol++);
            GameCanvas.trailPending = true;
        }

        // Runs last so the final bounds and the previously painted area are both marked.
        updateBounds();
    }

    void refreshLayout() {
        width = sprite.getWidth(frame);
        height = sprite.getHeight(frame);
        drawX = posX - sprite.getOffsetX(frame);
        drawY = posY - sprite.getOffsetY(frame);
        boundsX = drawX;
        boundsY = drawY;
        boundsW = width;
        boundsH = height;

        // While hitFlash is 1 or 2 the indicator is drawn, so the bounds must include it.
        if (hitFlash > 0 && hitFlash < 3) {
            expandBoundsWith(indicatorSprite, hitFlash - 1);
        }
    }

    void updateBounds() {
        // The old area gets its tile layer marked, and both the old and new areas get the map
        // marked; the prev* values come from draw.
        TileMap.markDirtyOffset(prevX, prevY, prevW, prevH);
        GameCanvas.markMapDirty(boundsX, boundsY, boundsW, boundsH);
        GameCanvas.markMapDirty(prevX, prevY, prevW, prevH);
    }

    void expandBoundsWith(PackedSprite sprite, int frame) {
        expandBounds(sprite, frame, posX, posY);
    }

    void expandBounds(PackedSprite sprite, int frame, int hitStateX, int hitStateY) {
        int startX = hitStateX - sprite.getOffsetX(frame);
        int startY = hitStateY - sprite.getOffsetY(frame);
        int spriteWidth = sprite.getWidth(frame);
        int spriteHeight = sprite.getHeight(frame);
        int spriteEndX = startX + spriteWidth;
        int spriteEndY = startY + spriteHeight;
        int currentEndX = boundsX + boundsW;
        int currentEndY = boundsY + boundsH;

        // Grows the bounds to the union of themselves and the sprite frame placed at the given
        // anchor.
        boundsX = Math.min(startX, boundsX);
        boundsY = Math.min(startY, boundsY);
        boundsW = Math.max(spriteEndX, currentEndX) - boundsX;
        boundsH = Math.max(spriteEndY, currentEndY) - boundsY;
    }

    /**
     * Starts SPAWN: update then moves the unit 15 pixels south per tick for five ticks on frame 24
     * before returning to IDLE.
     */
    public void setDefeated() {
        stepCounter = 0;
        hitFlash = 3;
        animState = STATE_SPAWN;
        active = true;
    }

    public void faceNearest(int maxRange, boolean mustBeEnabled) {
        int bestDirection = -1;
        int enemyCount = TileMap.objectCount;

        // Takes the direction of the last in-range enemy in TileMap order, but stops at the first
        // one already in the current facing, which keeps the facing unchanged. direction is left
        // alone when no enemy qualifies.
        for (int i = 0; i < enemyCount; i++) {
            Enemy enemy = TileMap.objects[i];

            if (distanceTo(enemy) <= maxRange && (!mustBeEnabled || enemy.canBeHit())) {
                int direction = directionTo(enemy);
                bestDirection = direction;

                if (direction == this.direction) {
                    break;
                }
            }
        }

        if (bestDirection != -1) {
            direction = bestDirection;
        }
    }

    public boolean update() {
        // Queued actions are read only in IDLE, MOVE_END and FLASH, yet the queue is cleared on
        // every player tick, so a key pressed during a strike or knockback is dropped.
        if (isPlayer && queuedAction != -1) {
            switch (animState) {
                case STATE_IDLE:
                case STATE_MOVE_END:
                case STATE_FLASH:
                    switch (queuedAction) {
                        case ACT_SCRIPT:
                            // Hands control to the next map command and ends this tick before the
                            // state machine runs.
                            if (TileMap.scriptAhead) {
                                TileMap.scriptAhead = false;
                                GameCanvas.queueState(TileMap.nextCommand());
                                active = false;
                                return true;
                            }
                            break;

                        // ACT_RUN steps turnCounter through 0, 1, 2 on quick repeats, and
                        // ACT_TARGET resets it. Both set stepCounter to -1 so the strike's first
                        // tick lands on 0.
                        case ACT_RUN:
                            turnCounter = (turnCounter + 1) % 3;
                            stepCounter = -1;
                            animState = STATE_SELECT;
                            break;

                        case ACT_TARGET:
                            turnCounter = 0;
                            stepCounter = -1;
                            animState = STATE_SELECT;
                            break;

                        // A double-tapped direction: a target strike toward it, with turnCounter 2
                        // selecting the combo flares.
                        case ACT_SKILL1:
                            direction = queuedDirection;
                            stepCounter = -1;
                            turnCounter = 2;
                            animState = STATE_TARGET;
                            break;

                        case ACT_IDLE:
                            // FLASH finishes the walk cycle and then stops.
                            animState = STATE_FLASH;
                            break;

                        // Turns to the pressed direction and walks from the start of the cycle.
                        case ACT_QUICKFIRE:
                            direction = queuedDirection;
                            stepCounter = 0;
                            animState = STATE_IDLE;
                    }
            }

            queuedAction = -1;
        }

        if (selectedTarget != null) {
            if (primaryCode != 0) {
                // Energy is spent only when the code is affordable and the target accepts it. A
                // rejected primary code also cancels the secondary code and resets the combo step.
                int cost = equipped.getEnergyCost(true);

                if (energyPoints >= cost && selectedTarget.canBeHitBy(primaryCode)) {
                    energyPoints = energyPoints - cost;
                    GameCanvas.showManaFlash();
                    selectedTarget.queueAction(primaryCode, true);
                } else {
                    secondaryCode = orbKeyStep = 0;
                }

                primaryCode = 0;
            }

            if (secondaryCode != 0) {
                int cost = equipped.getEnergyCost(false);

                if (energyPoints >= cost && selectedTarget.canBeHitBy(secondaryCode)) {
                    energyPoints = energyPoints - cost;
                    GameCanvas.showManaFlash();
                    selectedTarget.queueAction(secondaryCode, false);
                }

                secondaryCode = 0;
            }
        }

        int maxRange;

        switch (animState) {
            case STATE_IDLE:
                // In IDLE the unit walks: each tick advances the six-frame cycle and moves one
                // MOVE_OFFSETS step in the facing.
                stepCounter = (stepCounter + 1) % FRAME_COUNT;
                frame = direction * 6 + stepCounter;
                TileMap.moveActor(posX, posY, MOVE_OFFSETS[direction * 2], MOVE_OFFSETS[direction * 2 + 1], direction, isPlayer, false, this);
                break;

            case STATE_SELECT:
            case STATE_TARGET:
                // A strike lasts three ticks: at stepCounter 0 it sets the combo level and facing,
                // at 1 it deals damage, and at 2 it ends and enters MOVE_END.
                if (++stepCounter >= 2) {
                    frame = direction * 6;

                    // Combo strikes leave stepCounter at 0, so MOVE_END glides two ticks; plain
                    // strikes leave 1 for a single tick.
                    if (turnCounter > 1 || pendingTurns > 1) {
                        stepCounter = 0;
                    } else {
                        stepCounter = 1;
                    }

                    if (animState == STATE_TARGET) {
                        refresh();
                    } else {
                        // SELECT leaves an effect one step behind and steps forward; TARGET only
                        // refreshes because its lunge already happened.
                        showEffect(posX - MOVE_OFFSETS[direction * 2], posY - MOVE_OFFSETS[direction * 2 + 1], 1);
                        TileMap.moveActor(posX, posY, MOVE_OFFSETS[direction * 2], MOVE_OFFSETS[direction * 2 + 1], direction, isPlayer, true, this);
                    }

                    animState = STATE_MOVE_END;
                } else {
                    long now = System.currentTimeMillis();

                    if (stepCounter != 0) {
                        maxRange = pendingTurns > 1 ? 38 : 32;
                        boolean hitTarget = false;
                        int enemyCount = TileMap.objectCount;

                        if (animState == STATE_SELECT) {
                            // This time the facing turns only toward enemies that canBeHit, while
                            // the setup tick accepts any enemy in range.
                            faceNearest(maxRange, true);
                        }

                        for (int i = 0; i < enemyCount; i++) {
                            Enemy enemy = TileMap.objects[i];
                            int enemyDirection = directionTo(enemy);

                            // Enemies exactly in the facing are hit within 32 pixels, or 38 at
                            // combo level 2, and a level-2 SELECT also hits enemies in adjacent
                            // directions. Damage is attackPower, doubled for TARGET or plus one
                            // for a level-2 SELECT. Only an enemy straight ahead becomes
                            // selectedTarget.
                            if (pendingTurns > 1 && isPerpendicular(enemyDirection) && animState == STATE_SELECT || enemyDirection == direction) {
                                if (distanceTo(enemy) <= maxRange && enemy.canBeHit()) {
                                    int enemyRange = attackPower;

                                    if (animState == STATE_TARGET) {
                                        enemyRange = enemyRange * 2;
                                    } else if (pendingTurns > 1) {
                                        enemyRange++;
                                    }

                                    hitTarget = enemy.takeHit(enemyRange, element, enemyDirection);

                                    if (enemyDirection == direction) {
                                        selectedTarget = enemy;
                                    }
                                }
                            }
                        }

                        // hitTarget keeps the last hit's result. A hit resets turnCounter and
                        // stamps lastTapTime so a quick follow-up raises the combo level; a miss
                        // sets pendingTurns to -1 so the next tap counts from 0.
                        if (hitTarget) {
                            turnCounter = 0;
                            lastTapTime = now;
                        } else {
                            pendingTurns = -1;
                        }
                    } else {
                        // On the setup tick TARGET always strikes at level 2. SELECT counts 0, 1,
                        // 2, 0 while each tap follows a hit within TAP_WINDOW_MS, and restarts at
                        // 0 otherwise.
                        if (animState == STATE_TARGET) {
                            pendingTurns = 2;
                        } else if (now - lastTapTime < TAP_WINDOW_MS) {
                            pendingTurns = (pendingTurns + 1) % 3;
                        } else {
                            pendingTurns = 0;
                        }

                        maxRange = pendingTurns > 1 ? 38 : 32;

                        if (animState == STATE_SELECT) {
                            faceNearest(maxRange, false);
                        }
                    }

                    // Strike frames are 48 + direction * 2 + stepCounter, the range that refresh
                    // checks for flares.
                    frame = 48 + direction * 2 + stepCounter;

                    // On its damage tick, TARGET lunges five steps and leaves an effect one step
                    // behind the starting point.
                    if (stepCounter == 1 && animState == STATE_TARGET) {
                        byte deltaX = MOVE_OFFSETS[direction * 2];
                        byte deltaY = MOVE_OFFSETS[direction * 2 + 1];
                        showEffect(posX - deltaX, posY - deltaY, 2);
                        TileMap.moveActor(posX, posY, deltaX * 5, deltaY * 5, direction, isPlayer, true, this);
                    } else {
                        refresh();
                    }
                }
                break;

            case STATE_MOVE_END: {
                // maxRange is reused as the x step. Each offset shrinks toward zero by
                // stepCounter, so moving east gives 3 then 2 after a combo, or just 2 otherwise.
                maxRange = MOVE_OFFSETS[direction * 2];

                if (maxRange > 0) {
                    maxRange = maxRange - stepCounter;
                } else if (maxRange < 0) {
                    maxRange = maxRange + stepCounter;
                }

                int deltaY = MOVE_OFFSETS[direction * 2 + 1];

                if (deltaY > 0) {
                    deltaY = deltaY - stepCounter;
                } else if (deltaY < 0) {
                    deltaY = deltaY + stepCounter;
                }

                TileMap.moveActor(posX, posY, maxRange, deltaY, direction, isPlayer, true, this);
                stepCounter = stepCounter + 1;

                if (stepCounter > 1) {
                    animState = STATE_IDLE;
                    active = false;
                }
                break;
            }

            case STATE_JUMP:
                // Plays frames up to lastFrame: from frame 10 with startFade(4), the ticks show
                // 11, 12 and then 13, which ends the state.
                if (frame < lastFrame - 1) {
                    frame = frame + 1;
                    refresh();
                } else {
                    frame = lastFrame;
                    refresh();
                    animState = isPlayer ? STATE_IDLE : STATE_DONE;
                    active = false;
                    return false;
                }
                break;

            case STATE_SLIDE:
                if (isPlayer) {
                    stepCounter = (stepCounter + 1) % FRAME_COUNT;
                    frame = direction * 6 + stepCounter;
                } else {
                    // Non-player units toggle stepCounter and so alternate between frame + 1 and
                    // the original frame.
                    stepCounter = stepCounter ^ 1;
                    frame = frame + (stepCounter == 0 ? -1 : 1);
                }

                if (deltaX != 0) {
                    posX = posX + deltaX;

                    // When a step reaches or passes targetX, the unit snaps to it and the slide
                    // ends. For vertical slides targetX holds a y value.
                    if ((deltaX > 0 && posX >= targetX || deltaX < 0 && posX <= targetX)) {
                        posX = targetX;
                        refresh();
                        active = false;
                        animState = isPlayer ? STATE_IDLE : STATE_DONE;
                        return false;
                    } else {
                        refresh();
                    }
                } else if (deltaY != 0) {
                    posY = posY + deltaY;

                    if ((deltaY > 0 && posY >= targetX || deltaY < 0 && posY <= targetX)) {
                        posY = targetX;
                        refresh();
                        active = false;
                        animState = isPlayer ? STATE_IDLE : STATE_DONE;
                        return false;
                    } else {
                        refresh();
                    }
                }
                break;

            case STATE_DONE:
                return false;

            case STATE_FLASH:
                // Keeps walking until stepCounter is a multiple of 3: from 4 the unit steps to 5,
                // then 0, then stops.
                if (stepCounter % 3 == 0) {
                    active = false;
                } else {
                    stepCounter = (stepCounter + 1) % FRAME_COUNT;
                    frame = direction * 6 + stepCounter;
                    TileMap.moveActor(posX, posY, MOVE_OFFSETS[direction * 2], MOVE_OFFSETS[direction * 2 + 1], direction, isPlayer, false, this);
                }
                break;

            case STATE_TURN:
                // Two ticks after takeHit: the first shows the indicator's second frame. The
                // second starts HIT at zero health or returns to IDLE, then pushes the unit one
                // step away from the attacker.
                if (hitFlash++ > 1) {
                    if (hitPoints <= 0) {
                        frame = 72;
                        animState = STATE_HIT;
                    } else {
                        frame = direction * 6;
                        animState = STATE_IDLE;
                        active = false;
                    }

                    TileMap.moveActor(posX, posY, -MOVE_OFFSETS[direction * 2], -MOVE_OFFSETS[direction * 2 + 1], direction, isPlayer, true, this);
                } else {
                    refresh();
                }
                break;

            case STATE_HIT:
                // HIT blocks inside this tick. After a 400 ms pause the unit jitters between two x
                // positions for eight repaints, each lasting at least 60 ms plus i*i*i / 2 ms (171
                // ms extra on the last). It then shows frame 73 and sets the next canvas state.
                GameCanvas.pause(HOLD_MS);

                // shake the unit with slowing frames
                for (int i = 0; i < FRAME_COUNT + 2; i++) {
                    long now = System.currentTimeMillis();
                    posX = posX + (posX % 2 == 0 ? 1 : -1);
                    refresh();
                    GameCanvas.instance.flushDirty();
                    GameCanvas.pause(Math.max(60L - System.currentTimeMillis() + now, 0L) + i * i * i / 2);
                }

                frame = 73;
                refresh();
                GameCanvas.instance.flushDirty();
                GameCanvas.pause(HOLD_MS);
                active = false;
                GameCanvas.nextState = 71;
                break;

            case STATE_MOVE:
                // The static effectTicks counts ticks, each of frames 0, 1 and 2 lasts repeatCount
                // ticks, and the unit hides after frame 2. With duration 2 it shows each frame for
                // two ticks and hides on the sixth.
                ++effectTicks;

                if (effectTicks >= repeatCount) {
                    effectTicks = 0;

                    if (frame > 1) {
                        active = false;
                        visible = false;
                    } else {
                        ++frame;
                    }

                    refresh();
                }
                break;

            case STATE_SPAWN:
                if (stepCounter++ > FRAME_COUNT - 2) {
                    animState = STATE_IDLE;
                    active = false;
                } else {
                    frame = 24;
                    TileMap.moveActor(posX, posY, 0, 15, 0, isPlayer, true, this);
                }
        }

        return true;
    }

    public static void showEffect(int targetX, int targetY, int duration) {
        // Restarts the shared effectUnit at the given point. effectTicks is static, so only one
        // effect plays at a time.
        Unit target = effectUnit;
        target.active = true;
        target.visible = true;
        target.animState = STATE_MOVE;
        target.isEffect = true;
        target.setAnimFrame(0);
        target.posX = targetX;
        target.posY = targetY;
        target.refresh();
        effectTicks = 0;
        target.repeatCount = duration;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void place(int direction, int speed, int tileOffset) {
        // direction 0 to 3 means south, west, north and east, and doubling it stores the matching
        // DIR_* value. tileOffset counts 18-pixel steps, so place(3, 3, 2) from x 100 slides east
        // 3 pixels per tick to x 136.
        this.direction = direction * 2;
        int deltaX = 0;
        int deltaY = 0;

        switch (direction) {
            case 0:
                targetX = posY + tileOffset * 18;
                deltaY = speed;
                break;

            case 1:
                targetX = posX - tileOffset * 18;
                deltaX = -speed;
                break;

            case 2:
                targetX = posY - tileOffset * 18;
                deltaY = -speed;
                break;

            case 3:
                targetX = posX + tileOffset * 18;
                deltaX = speed;
        }

        this.deltaX = deltaX;
        this.deltaY = deltaY;
        animState = STATE_SLIDE;
        stepCounter = 0;
        active = true;
    }

    public void startFade(int downToVal) {
        // lastFrame is the last of downToVal frames counted from the current frame.
        lastFrame = frame + downToVal - 1;
        animState = STATE_JUMP;
        active = true;
    }

    public void onKey(int keyCode) {
        long now = System.currentTimeMillis();

        // -1 is the select key. It advances a pending map script, or, with combat on and the
        // player ready, queues a strike; a second press within TAP_WINDOW_MS makes it ACT_RUN. It
        // also opens the orb combo and clears the previous target and codes.
        if (keyCode == -1) {
            if (TileMap.scriptAhead) {
                queuedAction = ACT_SCRIPT;
                active = true;
            } else if (combatEnabled && (animState == STATE_IDLE || animState == STATE_MOVE_END || animState == STATE_FLASH)) {
                if (now - lastSelectTime < TAP_WINDOW_MS) {
                    queuedAction = ACT_RUN;
                } else {
                    queuedAction = ACT_TARGET;
                }

                lastSelectTime = now;
                active = true;
                orbKeyStep = ACT_RUN;
                orbKeyTime = System.currentTimeMillis();
                selectedTarget = null;
                secondaryCode = primaryCode = 0;
            }
        } else {
            // Any other key is a direction index. The orb combo needs select, then the primary
            // trigger key, then the secondary one, each within TAP_WINDOW_MS of the last; any
            // other key resets it.
            if (orbKeyStep == ACT_RUN && keyCode == equipped.getTriggerKey(true) && now - orbKeyTime < TAP_WINDOW_MS) {
                primaryCode = equipped.type | equipped.amount << 8;
                orbKeyStep = ACT_TARGET;
                orbKeyTime = now;
            } else if (orbKeyStep == ACT_TARGET && keyCode == equipped.getTriggerKey(false) && now - orbKeyTime < TAP_WINDOW_MS) {
                secondaryCode = equipped.subKind | equipped.subLevel << 8;
                orbKeyStep = 0;
            } else {
                orbKeyStep = 0;
            }

            if (animState == STATE_IDLE || animState == STATE_MOVE_END || animState == STATE_FLASH) {
                // The same direction pressed again within HOLD_MS becomes ACT_SKILL1 toward
                // queuedDirection and leaves the timestamp unchanged.
                if (combatEnabled && System.currentTimeMillis() - lastKeyTime < HOLD_MS && keyCode == lastDirection) {
                    queuedAction = ACT_SKILL1;
                    active = true;
                } else {
                    // Pressing the current facing while already active queues ACT_IDLE, which ends
                    // the walk; any other direction turns and walks.
                    if (active && keyCode == direction) {
                        queuedAction = ACT_IDLE;
                    } else {
                        queuedAction = ACT_QUICKFIRE;
                        queuedDirection = keyCode;
                        active = true;
                    }

                    lastKeyTime = System.currentTimeMillis();
                    lastDirection = keyCode;
                }
            }
        }
    }

    int getTileX() {
        // Both tile getters divide by 18 directly, and getTileY first shifts posY up by 10 pixels.
        return this.posX / 18;
    }

    int getTileY() {
        return (this.posY + 4 - 9 - 5) / 18;
    }
}
