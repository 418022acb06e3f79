/*
 * Runs every enemy kind as a tick-driven state machine in update(). animState 0 handles status
 * effects, queued hit effects and the per-kind chase, flee or idle logic; 1 is recovery after an
 * attack; 8 is the hit reaction; 10 is the death blink that pays out money and drops. The
 * constructor unpacks the packed per-type tables into fields. takeHit and queueAction only record
 * damage and effect codes, which the next state-0 tick consumes. The boss kinds share static
 * fields (boss, the two hands, drones, pieces, hitCount) and drive GameCanvas's progress bar, and
 * clearSharedSprites resets that shared state once a boss is gone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Unit {
    /**
     * Type index into typeFlags, typeDrops and typeStats; update's switches also branch on it
     * directly.
     */
    int kind;
    /**
     * Tile coordinates passed to the constructor. Death removes the map entry at this tile, drones
     * are reset to it when released, and for hands and turrets homeX / 32 picks the side (tile 30
     * gives 0, tile 34 gives 1).
     */
    int homeX;
    int homeY;
    /**
     * Set once the player comes within sightRange. It is cleared only when an attack switches the
     * enemy to fleeing, which happens only for kinds with a nonzero fleeRange.
     */
    boolean chasing = false;
    boolean fleeing = false;
    /**
     * Set to 20 after an attack. Fleeing ends when it counts down to 0 or when the player is
     * farther away than fleeRange.
     */
    int fleeTimer;

    /**
     * Per-type table indices. Some branches in update use the bare numbers instead of these names.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    public static final int TYPE_13 = 13;
    public static final int TYPE_14 = 14;
    public static final int TYPE_15 = 15;
    public static final int TYPE_16 = 16;
    public static final int TYPE_17 = 17;
    public static final int TYPE_18 = 18;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    /**
     * Extra hits still owed from action 7. Because of the post-decrement check, a value of 3 gives
     * exactly three further damage ticks, each through a full hit reaction, before it drops to
     * zero and below.
     */
    private int repeatHits = 0;
    /**
     * Poison damage per application; zero means not poisoned. It also selects the poison icon in
     * draw and refresh.
     */
    private int poisonDamage = 0;
    /**
     * Counts state-0 ticks between poison hits. The check is "countdown-- < 0", so an interval of
     * 5 applies damage on the seventh tick after it is reset: the countdown passes 5, 4, 3, 2, 1,
     * 0 and fires at -1.
     */
    private int poisonCountdown;
    private int poisonInterval = 5;
    /**
     * Ticks left asleep from action 6. While it is positive, state 0 returns at once, so the enemy
     * neither moves nor takes poison or queued effects.
     */
    private int dozeTicks = 0;
    /**
     * Raw damage and element of the last takeHit. Queued actions and repeat hits recompute damage
     * from these, so a later takeHit changes what they deal.
     */
    private int hitDamage;
    private int hitElement;
    /**
     * Queued effects packed as action code in the low byte and strength in the next byte. Slot A
     * is served before slot B, each is cleared when read, and a second queueAction to the same
     * slot overwrites the first.
     */
    private int queuedActionA;
    private int queuedActionB;
    /**
     * Hit-reaction length in ticks. A strong hit raises it to 4, which also enables extra
     * knockback steps; resolving the hit sets it back to 2.
     */
    private int reactDelay = 2;

    // Packed per-type values: hit points, attack, speed and range fields; low 7 bits are the kill score / 10
    static final int[] typeFlags = {
        109923330, 80816129, 75551745, 151669123, 13139968, 285907969, 111213314,
        16809984, 75543554, 2030657596, 290286595, 52755201, 361903491, 2013413476,
        697433093, 671121508, 100696064, 27000832, 8388608
    };
    // Packed per-type drop data: enable bit, drop type, drop amount and drop chance
    static final short[] typeDrops = {
        16384, 16384, 18563, 18563, 0, 16384, 20611, 0, 24707, 0, 19587, 20611, 22659, 0, 17539, 0, 0, 0, 0
    };
    // Packed per-type behavior, chase range and cooldown
    static final short[] typeStats = {
        1448, 424, 3084, 416, 0, 2538, 3520, 9, 11, 0, 2502, 416, 2496, 0, 1511, 0, 0, 0, 0
    };
    /**
     * Movement multiplier. Drones set it negative when deflected so they travel upward, and
     * rethinkInterval is derived from it.
     */
    private int speed;
    /**
     * Both are 3-bit fields scaled by 15, so a field value of 3 gives a range of 45.
     */
    private int sightRange;
    private int fleeRange;
    /**
     * Distance below which a chasing enemy stops and attacks. It is a 6-bit field (0 to 63) from
     * typeStats.
     */
    private int chaseRange;
    /**
     * Reload value for stateTimer after an attack or shot. It is the low 4 bits, so 0 to 15 ticks.
     */
    private int cooldownFrames;
    /**
     * Facing scheme used by chooseFacing and the attack and hit poses: 0 cycles four frames, 1
     * uses the diagonal toward the player, 2 the dominant axis, 3 only up or down.
     */
    private int behavior;
    /**
     * Ticks between re-aims while chasing out of range. Speed 1 gives (6-1)*2 = 10; speed 4 gives
     * 4; any speed of 4 or more is floored at 4, which also keeps the modulo in update from
     * dividing by zero.
     */
    private int rethinkInterval;
    /**
     * Horizontal step per tick for drones after their tick-7 intro; it is set nonzero only by a
     * deflection.
     */
    private int drift;
    public boolean targetable = true;
    /**
     * Starts at -1 so the first update sees 0 and every "tick % n == 0" test passes at once.
     * Drones are reset to -1 on release to replay their intro frames.
     */
    private int tick = -1;
    /**
     * Per-kind timer. Bosses start at -1 as a marker that their first update must build the pieces
     * or drones. Hands use it as the heal countdown, and shooters use it as the reload counter.
     */
    private int stateTimer = 0;
    /**
     * The TYPE_9 boss's two falling projectiles, created on its first update. Both share one
     * sprite object.
     */
    static Projectile[] pieces;
    /**
     * Direction of the TYPE_9 boss's horizontal sway, which reverses at x 63 and x 99.
     */
    static boolean swayRight;
    /**
     * Non-lethal hits taken by a TYPE_9 or TYPE_13 boss. The sixth one flashes the screen, defeats
     * the player and resets the count.
     */
    static int hitCount;
    /**
     * TYPE_17 drones spawned by the TYPE_13 boss (three) or the TYPE_15 boss (four). They are
     * reused, never recreated, for the rest of the fight.
     */
    static Enemy[] drones;
    /**
     * The TYPE_15 boss and its two TYPE_16 hands, which heal it and which deflected drones can
     * hit.
     */
    static Enemy boss;
    static Enemy handLeft;
    static Enemy handRight;
    /**
     * Set when the left hand starts a heal, so the right hand follows even if the boss is no
     * longer 20 hit points down.
     */
    static boolean bossFlag;
    boolean collidable = true;
    /**
     * Round-robin index used to release one drone at a time once the boss is below half health.
     */
    private int droneCursor;

    /**
     * Unpacks the type's packed fields into stats, marks kinds 4, 7 and 18 as untargetable and
     * does per-kind setup. Creating a TYPE_15 also creates and registers both hands, and creating
     * a TYPE_15, TYPE_13 or TYPE_9 primes the progress bar with its hit points.
     */
    public Enemy(int type, int tx, int ty) {
        this.kind = type;
        this.homeX = tx;
        this.homeY = ty;
        this.active = true;
        this.visible = true;
        this.animState = 0;
        int flags = typeFlags[type];
        // Each stat is a shift-and-mask of typeFlags: hit points use 7 bits times 5 (a field of 20
        // gives 100), attack 3 bits, speed 4 bits, armor 3 bits and element 2 bits.
        this.hitPoints = ((flags >> 25) & 127) * 5;
        this.maxHitPoints = this.hitPoints;
        this.attackPower = (flags >> 22) & 7;
        this.speed = (flags >> 18) & 15;
        this.armor = (flags >> 15) & 7;
        this.element = (flags >> 13) & 3;
        this.sightRange = ((flags >> 10) & 7) * 15;
        this.fleeRange = ((flags >> 7) & 7) * 15;
        short stats = typeStats[type];
        // typeStats is split into a behavior code from bit 10 up, chaseRange from bits 4 to 9 and
        // cooldown from the low 4 bits.
        this.behavior = stats >>> 10;
        this.chaseRange = (stats >> 4) & 63;
        this.cooldownFrames = stats & 15;
        this.rethinkInterval = Math.max(4, (6 - this.speed) * 2);
        if (type == TYPE_18 || type == TYPE_4 || type == TYPE_7) {
            this.targetable = false;
        }
        if (type == TYPE_7) {
            this.visible = false;
        } else if (type == TYPE_15) {
            // Marks that the first update must still run the boss's one-time setup.
            this.stateTimer = -1;
            SkillSprite skillSprite = new SkillSprite(16);
            handLeft = new Enemy(TYPE_16, 30, 2);
            handLeft.initSprite(skillSprite, "26", 0);
            handLeft.setPosition(30, 2);
            handLeft.posX -= 10;
            handLeft.refresh();
            app.engine.GameCanvas.addOverlay(handLeft);
            app.engine.GameCanvas.addUpdatable(handLeft);
            TileMap.addObject(handLeft);
            handRight = new Enemy(TYPE_16, 34, 2);
            handRight.initSprite(skillSprite, "26", 0);
            handRight.setPosition(34, 2);
            handRight.posX += 9;
            handRight.refresh();
            app.engine.GameCanvas.addOverlay(handRight);
            app.engine.GameCanvas.addUpdatable(handRight);
            TileMap.addObject(handRight);
            boss = this;
            GameCanvas.progressValue = this.hitPoints;
            GameCanvas.progressMax = this.hitPoints;
        } else if (type == TYPE_13 || type == TYPE_9) {
            this.stateTimer = -1;
            GameCanvas.progressValue = this.hitPoints;
            GameCanvas.progressMax = this.hitPoints;
        } else if (type == TYPE_16) {
            // A hand created without a TYPE_15 fills the first empty hand slot, left before right.
            if (handLeft == null) {
                handLeft = this;
            } else {
                handRight = this;
            }
        }
    }

    /**
     * Besides its own images, the TYPE_9 boss releases only pieces[0], the first of two pieces
     * given the same sprite. This requires pieces to exist, which first happens on the boss's
     * first update.
     */
    public void clearSprite() {
        ((SkillSprite) this.sprite).releaseImages();
        if (this.kind == TYPE_9) {
            pieces[0].clearSprite();
        }
    }

    public void loadSprite() {
        ((SkillSprite) this.sprite).loadImages();
        if (this.kind == TYPE_9) {
            pieces[0].loadSprite();
        }
    }

    /**
     * Dead enemies (state 10) and enemies in a hit reaction (state 8) ignore hits, which gives a
     * short invulnerability after every hit.
     */
    public boolean canBeHit() {
        return this.targetable && this.animState != 10 && this.animState != 8;
    }

    /**
     * Hit points are not clamped and may go negative. Death is detected only when the hit reaction
     * resolves in state 8, and stepCounter is reset so that reaction starts from its first step.
     */
    void takeDamage(int damage) {
        this.hitPoints -= damage;
        if (this.kind == TYPE_15 || this.kind == TYPE_9 || this.kind == TYPE_13) {
            GameCanvas.setProgressBar(this.hitPoints);
        }
        this.animState = 8;
        this.stepCounter = 0;
    }

    /**
     * Drones are never damaged: a hit deflects them instead. When directionTo(player) is 0, or 1
     * or 7 with the player inside a 45-degree cone, the drone flies upward with speed -5 or -6 and
     * a sideways drift, and frame 5 marks it deflected so it targets the boss and hands. Any other
     * angle rejects the hit. Other kinds store the raw hit and take the adjusted damage.
     */
    public boolean takeHit(int damage, int element, int dir) {
        if (this.kind == TYPE_17) {
            int dirToPlayer = directionTo(player);
            if (dirToPlayer == 0) {
                this.speed = -6;
                if (player.posX - this.posX > 0) {
                    this.drift = -1;
                } else {
                    this.drift = 1;
                }
                this.frame = 5;
            } else if (dirToPlayer == 1 && player.posY - this.posY >= this.posX - player.posX) {
                this.speed = -5;
                this.drift = 3;
                this.frame = 5;
            } else {
                if (dirToPlayer != 7 || player.posY - this.posY < player.posX - this.posX) {
                    return false;
                }
                this.speed = -5;
                this.drift = -3;
                this.frame = 5;
            }
            return true;
        }
        if (this.animState == 10) {
            return false;
        }
        // A hit stronger than the player's own attackPower, on a mobile enemy that is not TYPE_9
        // or TYPE_13, lengthens the reaction to 4 ticks and enables extra knockback.
        if (damage > player.attackPower && this.kind != TYPE_9 && this.kind != TYPE_13 && this.speed > 0) {
            this.reactDelay = 4;
        }
        this.hitDamage = damage;
        this.hitElement = element;
        int adjusted = adjustedDamage(damage, element);
        // The facing is the reverse of the hit direction (dir 1 gives 5). State 8 moves along the
        // negated offsets of this facing, so the recoil travels the same way as the hit.
        this.direction = (dir + 4) % 8;
        takeDamage(adjusted);
        return true;
    }

    public void queueAction(int action, boolean primary) {
        if (primary) {
            this.queuedActionA = action;
        } else {
            this.queuedActionB = action;
        }
    }

    /**
     * Drones refuse every hit type. The three boss kinds refuse hit types whose low byte is 6 or
     * 8; every other enemy accepts any type.
     */
    public boolean canBeHitBy(int hitType) {
        if (this.kind == TYPE_17) {
            return false;
        }
        if (this.kind == TYPE_15 || this.kind == TYPE_9 || this.kind == TYPE_13) {
            int code = hitType & 255;
            if (code == 6 || code == 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strictly below in screen coordinates: an equal y counts as above.
     */
    public boolean isPlayerBelow() {
        return player.posY - this.posY > 0;
    }

    /**
     * Diagonal toward the player in the 0-7 numbering these helpers use (1 down-left, 3 up-left, 5
     * up-right, 7 down-right). A zero dx counts as left and a zero dy as up, so dx = 5, dy = -3
     * gives 5.
     */
    public int getChaseDirection() {
        int dx = player.posX - this.posX;
        int dy = player.posY - this.posY;
        if (dx > 0) {
            if (dy > 0) {
                return 7;
            }
            return 5;
        }
        if (dy > 0) {
            return 1;
        }
        return 3;
    }

    /**
     * Orthogonal direction along the player's dominant axis (0 down, 2 left, 4 up, 6 right). For
     * example, dx = -10, dy = 4 passes dy > dx but fails dy > -dx, so it gives 2. Exact diagonals
     * fall into the second branch.
     */
    public int getFleeDirection() {
        int dx = player.posX - this.posX;
        int dy = player.posY - this.posY;
        if (dy > dx) {
            if (dy > -dx) {
                return 0;
            }
            return 2;
        }
        if (dy > -dx) {
            return 6;
        }
        return 4;
    }

    /**
     * Frames come in pairs per direction. "X - frame % 2" with an odd X alternates between X and
     * X-1 on successive calls, which animates a two-frame walk. Behavior 0 instead cycles frames 0
     * to 3.
     */
    private void chooseFacing() {
        switch (this.behavior) {
            case 0:
                this.frame = (this.frame + 1) % 4;
                return;
            case 1:
                if (this.chasing) {
                    this.frame = getChaseDirection() - (this.frame % 2);
                    return;
                } else {
                    turnAround();
                    return;
                }
            case 2:
                if (this.chasing) {
                    this.frame = (getFleeDirection() + 1) - (this.frame % 2);
                    return;
                } else if (this.fleeing) {
                    // Adding 5 turns the axis toward the player into the opposite axis plus one:
                    // toward direction 0 gives the 5/4 pair.
                    this.frame = ((getFleeDirection() + 5) % 8) - (this.frame % 2);
                    return;
                } else {
                    turnAround();
                    return;
                }
            case 3:
                if (this.chasing) {
                    this.frame = (isPlayerBelow() ? 1 : 3) - (this.frame % 2);
                    return;
                } else if (this.fleeing) {
                    this.frame = (isPlayerBelow() ? 3 : 1) - (this.frame % 2);
                    return;
                } else if (this.direction < 3 || this.direction > 6) {
                    this.frame = 1 - (this.frame % 2);
                    return;
                } else {
                    this.frame = 3 - (this.frame % 2);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Selects the walk pair for the current direction and alternates within it: an even direction
     * d uses d+1/d, an odd one d/d-1. For example, direction 4 with an even frame gives 5, and the
     * next call gives 4.
     */
    private void turnAround() {
        if (this.direction % 2 == 0) {
            if (this.frame % 2 == 0) {
                this.frame = this.direction + 1;
            } else {
                this.frame = this.direction;
            }
        } else if (this.frame % 2 == 0) {
            this.frame = this.direction;
        } else {
            this.frame = this.direction - 1;
        }
    }

    /**
     * Draws extra layers over the base sprite. Hands show the heal effect while stateTimer is
     * positive: frame 2 alone at 10, otherwise frame 3 plus a side-specific frame that alternates
     * with the timer's parity. Poison's icon takes precedence over doze's, matching refresh.
     */
    public void draw(Graphics g) {
        super.draw(g);
        int spriteFrame;
        if (this.kind == TYPE_16) {
            if (this.stateTimer > 0) {
                if (this.stateTimer == 10) {
                    this.sprite.drawCentered(g, this.posX, this.posY, 2);
                } else {
                    this.sprite.drawCentered(g, this.posX, this.posY, 3);
                    spriteFrame = 4 + ((this.homeX / 32) * 2) + (this.stateTimer % 2);
                    this.sprite.drawCentered(g, this.posX, this.posY, spriteFrame);
                }
            }
        } else if (this.kind == TYPE_9) {
            int x = this.posX;
            int y = this.posY;
            // In the first steps of a hit reaction the TYPE_9 boss draws frames 4 to 8 and an
            // indicator frame of stepCounter - 1 instead of its normal frames 2 and 3.
            if (this.stepCounter < 3) {
                for (int index = 4; index < 9; index++) {
                    this.sprite.drawCentered(g, x, y, index);
                }
                Unit.indicatorSprite.drawCentered(g, x, y, this.stepCounter - 1);
                return;
            }
            this.sprite.drawCentered(g, x, y, 2);
            this.sprite.drawCentered(g, x, y, 3);
        } else if (this.poisonDamage > 0) {
            RisingEffect.sprite.drawCentered(g, this.posX, this.posY - this.sprite.getOffsetY(0), 3);
        } else if (this.dozeTicks > 0) {
            RisingEffect.sprite.drawCentered(g, this.posX, this.posY - this.sprite.getOffsetY(0), 2);
        }
    }

    /**
     * Used by drones: within 13 units of a hittable target the drone vanishes and deals its attack
     * once.
     */
    void attackTarget(Unit target) {
        if (distanceTo(target) < 13 && target.canBeHit()) {
            this.active = false;
            this.visible = false;
            target.takeHit(this.attackPower, this.element, directionTo(target));
        }
    }

    /**
     * Returns false on only one path, when the death blink completes. Recursive calls made after
     * damage advance tick again and run the new state within the same frame.
     */
    public boolean update() {
        int direction;
        int action;
        int spriteFrame;
        this.tick++;
        int parts;
        boolean below;
        int period;
        int type;
        switch (this.animState) {
            case 0:
                // Sleeping enemies skip everything else below, including poison and queued
                // effects.
                if (this.dozeTicks-- > 0) {
                    return true;
                }
                if (this.poisonDamage > 0 && this.poisonCountdown-- < 0) {
                    this.poisonCountdown = this.poisonInterval;
                    takeDamage(this.poisonDamage);
                    // takeDamage switched the state to 8, so this call plays the first
                    // hit-reaction step right away.
                    return update();
                }
                if (this.repeatHits-- > 0) {
                    takeDamage(adjustedDamage(this.hitDamage, this.hitElement));
                    return update();
                }
                // Low byte is the queued action, next byte its strength
                action = 0;
                direction = 0;
                if (this.queuedActionA != 0) {
                    action = this.queuedActionA & 255;
                    direction = (this.queuedActionA >> 8) & 255;
                    this.queuedActionA = 0;
                } else if (this.queuedActionB != 0) {
                    action = this.queuedActionB & 255;
                    direction = (this.queuedActionB >> 8) & 255;
                    this.queuedActionB = 0;
                }
                switch (action) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        new RisingEffect(this.posX, this.posY, 0);
                        // Actions 1 to 4 scale damage by (strength + 3) / 3 with integer division.
                        // Strength 3 doubles it: 9 * 6 / 3 = 18.
                        takeDamage((adjustedDamage(this.hitDamage, this.hitElement) * (direction + 3)) / 3);
                        return update();
                    case 5:
                        new RisingEffect(this.posX, this.posY, 1);
                        // Armor is lowered by the strength, to no less than 1, only for this one
                        // damage calculation and then restored. Armor 4 at strength 2 becomes 2
                        // for that calculation.
                        parts = this.armor;
                        this.armor = Math.max(1, this.armor - direction);
                        takeDamage(adjustedDamage(this.hitDamage, this.hitElement));
                        this.armor = parts;
                        return update();
                    case 6:
                        // Strength 2 gives 40 ticks of sleep. refresh grows the bounds so the icon
                        // is redrawn.
                        this.dozeTicks = direction * 20;
                        refresh();
                        return true;
                    case 7:
                        this.repeatHits = direction;
                        takeDamage(adjustedDamage(this.hitDamage, this.hitElement));
                        return update();
                    case 8:
                        // The strength becomes the per-application poison damage, and the
                        // countdown restarts from poisonInterval.
                        this.poisonDamage = direction;
                        this.poisonCountdown = this.poisonInterval;
                        refresh();
                        return true;
                }
                // Action codes 0 and any not listed above fall through to movement logic. While
                // fleeing, the enemy heads directly away from the player; behavior 0 re-aims every
                // tick and the others on even ticks.
                if (this.fleeing) {
                    if (distanceTo(player) > this.fleeRange || --this.fleeTimer <= 0) {
                        this.fleeing = false;
                        return true;
                    }
                    if (this.behavior == 0 || this.tick % 2 == 0) {
                        this.direction = (directionTo(player) + 4) % 8;
                        chooseFacing();
                    }
                } else if (this.chasing) {
                    int distance = distanceTo(player);
                    if (distance < this.chaseRange) {
                        // Within chaseRange the enemy stays put and attacks when the player is
                        // hittable and the cooldown in stateTimer has run out. The attack pose
                        // depends on behavior, with frames 8 to 11 for behaviors 1 and 2, and
                        // state 1 follows.
                        if (player.canBeHit() && this.stateTimer-- <= 0) {
                            this.direction = directionTo(player);
                            switch (this.behavior) {
                                case 0:
                                    this.frame = 4;
                                    break;
                                case 1:
                                    spriteFrame = 8;
                                    direction = getChaseDirection() / 2;
                                    this.frame = spriteFrame + direction;
                                    break;
                                case 2:
                                    spriteFrame = 8;
                                    direction = getFleeDirection() / 2;
                                    this.frame = spriteFrame + direction;
                                    break;
                                case 3:
                                    chooseFacing();
                                    break;
                            }
                            refresh();
                            player.takeHit(this.attackPower, this.element, this.direction);
                            this.animState = 1;
                            this.stateTimer = this.cooldownFrames;
                        } else if (this.behavior == 0 || this.tick % 2 == 0) {
                            chooseFacing();
                            refresh();
                        }
                        return true;
                    }
                    // Out of range, the enemy re-aims at the player only every rethinkInterval
                    // ticks and walks its current direction in between.
                    if (this.behavior == 0 || this.tick % 2 == 0) {
                        if (this.tick % this.rethinkInterval == 0) {
                            this.direction = directionTo(player);
                        }
                        chooseFacing();
                    }
                } else {
                    switch (this.kind) {
                        // Stationary shooter: it fires vertically toward the player at ±10 once
                        // the reload ends and the player is within sightRange, otherwise it just
                        // faces up or down.
                        case 2:
                            below = isPlayerBelow();
                            this.stateTimer--;
                            if (this.stateTimer <= 0 && distanceTo(player) < this.sightRange) {
                                new Projectile(this.posX, this.posY, 0, below ? 10 : -10, this.attackPower, this.element, false);
                                this.stateTimer = this.cooldownFrames;
                                this.animState = 1;
                                this.frame = below ? 1 : 3;
                                refresh();
                            } else {
                                spriteFrame = below ? 0 : 2;
                                if (spriteFrame != this.frame) {
                                    this.frame = spriteFrame;
                                    refresh();
                                }
                            }
                            return true;
                        case 4:
                            // Falls by speed each tick and wraps from past y 367 back to 216,
                            // hidden until it passes y 229. While visible, it hurts a hittable
                            // player within 19 units below it and 18 units to either side.
                            if (this.posY > 367) {
                                this.posY = 216;
                                setVisible(false);
                            } else {
                                if (this.posY > 229) {
                                    setVisible(true);
                                }
                                this.posY += this.speed;
                            }
                            refresh();
                            parts = player.posY - this.posY;
                            if (isVisible() && parts > 0 && parts < 19 && Math.abs(player.posX - this.posX) < 18 && player.canBeHit()) {
                                player.takeHit(this.attackPower, this.element, directionTo(player));
                            }
                            return true;
                        case 6:
                            // Faces up or down toward the player on even ticks until the player
                            // comes within sightRange. After that, chasing makes the next ticks
                            // use the chase branch.
                            if (distanceTo(player) < this.sightRange) {
                                this.chasing = true;
                            } else if (this.tick % 2 == 0) {
                                this.direction = isPlayerBelow() ? 0 : 4;
                                chooseFacing();
                                refresh();
                            }
                            return true;
                        case 7:
                            // Invisible emitter that fires vertically at ±12 whenever the reload
                            // ends and the player is within 18 units horizontally. Downward shots
                            // start 4 units lower.
                            this.stateTimer--;
                            if (this.stateTimer <= 0 && Math.abs(player.posX - this.posX) <= 18) {
                                below = isPlayerBelow();
                                new Projectile(this.posX, this.posY + (below ? 4 : 0), 0, below ? 12 : -12, this.attackPower, this.element, false);
                                this.stateTimer = this.cooldownFrames;
                            }
                            return true;
                        case 8:
                            this.stateTimer--;
                            if (this.stateTimer <= 0 && distanceTo(player) < this.sightRange) {
                                parts = 0;
                                direction = 0;
                                // Shot velocity follows the dominant axis toward the player:
                                // direction 0 gives (0, 12), 2 gives (-12, 0), 4 gives (0, -12)
                                // and 6 gives (12, 0). The bullet reuses this enemy's sprite at
                                // frame 6.
                                switch (getFleeDirection()) {
                                    case 0:
                                        direction = 12;
                                        break;
                                    case 2:
                                        parts = -12;
                                        break;
                                    case 4:
                                        direction = -12;
                                        break;
                                    case 6:
                                        parts = 12;
                                        break;
                                }
                                new Projectile(this.posX, this.posY, parts, direction, this.attackPower, this.element, false).initSprite(this.sprite, this.spriteName, 6);
                                this.stateTimer = this.cooldownFrames;
                                this.animState = 1;
                                this.frame = 4;
                                refresh();
                            } else {
                                chooseFacing();
                                refresh();
                            }
                            return true;
                        case 9:
                            period = 45;
                            // Below half health, the cycle shortens from 45 to 23 ticks and the
                            // sway speeds up to 4.
                            if (this.hitPoints < this.maxHitPoints / 2) {
                                period = 23;
                                this.speed = 4;
                            }
                            // On the first update the timer is -1, so after increment and modulo
                            // it is 0 and the first drop happens immediately after the pieces are
                            // built.
                            if (this.stateTimer == -1) {
                                hitCount = 0;
                                Image fragmentSheet = app.engine.GameCanvas.loadImage("/sprite43.png");
                                app.engine.PackedSprite fragmentSprite = new app.engine.PackedSprite("43", fragmentSheet);
                                pieces = new Projectile[2];
                                for (int index = 0; index < 2; index++) {
                                    pieces[index] = new Projectile(this.posX, this.posY - 17, 0, 20, this.attackPower, this.element, true);
                                    pieces[index].initSprite(fragmentSprite, "43", 0);
                                }
                            }
                            this.stateTimer++;
                            this.stateTimer %= period;
                            if (this.stateTimer == 0) {
                                // A coin flip drops either one piece at the boss's x or two pieces
                                // 29 units to each side.
                                if (app.engine.ByteTokenUtil.nextRandomInt() % 2 == 0) {
                                    pieces[0].respawnAt(this.posX);
                                } else {
                                    pieces[0].respawnAt(this.posX - 29);
                                    pieces[1].respawnAt(this.posX + 29);
                                }
                            } else if (this.stateTimer > 15) {
                                if (swayRight) {
                                    if (this.posX < 99) {
                                        this.posX += this.speed;
                                    } else {
                                        swayRight = false;
                                    }
                                } else if (this.posX > 63) {
                                    this.posX -= this.speed;
                                } else {
                                    swayRight = true;
                                }
                                refreshLayout();
                                expandBoundsWith(this.sprite, 2);
                                expandBoundsWith(this.sprite, 3);
                                updateBounds();
                            }
                            return true;
                        case 13:
                            period = 45;
                            // Phase two (below half health) shortens the cycle from 45 to 8 ticks.
                            if (this.hitPoints < this.maxHitPoints / 2) {
                                period = 8;
                            }
                            if (this.stateTimer == -1) {
                                hitCount = 0;
                                drones = new Enemy[3];
                                drones[0] = new Enemy(TYPE_17, 16, 2);
                                drones[1] = new Enemy(TYPE_17, 18, 3);
                                drones[2] = new Enemy(TYPE_17, 20, 2);
                                SkillSprite droneSprite = new SkillSprite(17);
                                for (int index = 0; index < 3; index++) {
                                    Enemy drone = drones[index];
                                    drone.initSprite(droneSprite, "27", 0);
                                    app.engine.GameCanvas.addOverlay(drone);
                                    app.engine.GameCanvas.addUpdatable(drone);
                                    drone.active = false;
                                    drone.visible = false;
                                    drone.targetable = false;
                                    drone.collidable = false;
                                    TileMap.addObject(drone);
                                }
                                // droneCursor starts at 1, so the first single release uses
                                // drones[1].
                                this.droneCursor = 1;
                            }
                            this.stateTimer++;
                            this.stateTimer %= period;
                            if (this.stateTimer == 0) {
                                // At full strength all three drones launch from their home tiles
                                // together. Below half health one drone per cycle launches in turn
                                // from a random tile column 16 to 20, lowered by 18 for column 18
                                // and by 9 for columns 17 and 19.
                                if (this.hitPoints >= this.maxHitPoints / 2) {
                                    for (int index = 0; index < 3; index++) {
                                        Enemy drone = drones[index];
                                        drone.setPosition(drone.homeX, drone.homeY);
                                        drone.tick = -1;
                                        drone.setActive(true);
                                        drone.setVisible(true);
                                    }
                                } else {
                                    parts = this.droneCursor++ % 3;
                                    Enemy drone = drones[parts];
                                    type = 16 + (Math.abs(app.engine.ByteTokenUtil.nextRandomInt()) % 5);
                                    drone.setPosition(type, 2);
                                    if (type == 18) {
                                        drone.posY += 18;
                                    } else if (type == 17 || type == 19) {
                                        drone.posY += 9;
                                    }
                                    drone.tick = -1;
                                    drone.setActive(true);
                                    drone.setVisible(true);
                                }
                            }
                            // During cycle ticks 0 to 10 the frame alternates between 1 and 2
                            // every two ticks, and at tick 11 it returns to 0.
                            if (this.stateTimer <= 10 && this.stateTimer % 2 == 0) {
                                if (this.stateTimer % 4 == 0) {
                                    this.frame = 1;
                                } else {
                                    this.frame = 2;
                                }
                                refresh();
                            }
                            if (this.stateTimer == 11) {
                                this.frame = 0;
                                refresh();
                            }
                            return true;
                        case 15:
                            period = 42;
                            if (this.hitPoints < this.maxHitPoints / 2) {
                                period = 8;
                            }
                            if (this.stateTimer == -1) {
                                // drones[3] sits at tile 0 and is used only by the one-at-a-time
                                // releases of phase two. droneCursor starts at 3, so it goes
                                // first.
                                drones = new Enemy[4];
                                drones[0] = new Enemy(TYPE_17, 30, 3);
                                drones[1] = new Enemy(TYPE_17, 32, 3);
                                drones[2] = new Enemy(TYPE_17, 34, 3);
                                drones[3] = new Enemy(TYPE_17, 0, 3);
                                SkillSprite droneSprite = new SkillSprite(17);
                                for (int index = 0; index < 4; index++) {
                                    Enemy drone = drones[index];
                                    drone.initSprite(droneSprite, "27", 0);
                                    app.engine.GameCanvas.addOverlay(drone);
                                    app.engine.GameCanvas.addUpdatable(drone);
                                    drone.active = false;
                                    drone.visible = false;
                                    drone.collidable = false;
                                    TileMap.addObject(drone);
                                }
                                this.droneCursor = 3;
                            }
                            this.stateTimer++;
                            this.stateTimer %= period;
                            if (this.stateTimer == 0) {
                                // Frame, speed and drift are reset on every release because a
                                // deflection in takeHit changed them. At full strength only the
                                // first three drones are used.
                                if (this.hitPoints >= this.maxHitPoints / 2) {
                                    for (int index = 0; index < 3; index++) {
                                        Enemy drone = drones[index];
                                        drone.setPosition(drone.homeX, drone.homeY);
                                        drone.tick = -1;
                                        drone.frame = 0;
                                        drone.speed = 7;
                                        drone.drift = 0;
                                        drone.setActive(true);
                                        drone.setVisible(true);
                                    }
                                    return true;
                                }
                                parts = this.droneCursor++ % 4;
                                Enemy drone = drones[parts];
                                drone.setPosition(30 + (Math.abs(app.engine.ByteTokenUtil.nextRandomInt()) % 5), 2);
                                drone.tick = -1;
                                drone.frame = 0;
                                drone.speed = 7;
                                drone.drift = 0;
                                drone.setActive(true);
                                drone.setVisible(true);
                            }
                            return true;
                        case 16:
                            // A hand starts a 16-tick heal when the boss has lost at least 20 hit
                            // points, or, for the right hand, when the left hand has just started
                            // one. At 0 the boss gains 10 hit points and the bar updates. The
                            // first idle tick takes the timer from 0 to -1.
                            parts = this.homeX / 32;
                            this.stateTimer--;
                            if (this.stateTimer > 0) {
                                refreshLayout();
                                expandBoundsWith(this.sprite, 4 + (parts * 2));
                                updateBounds();
                            } else if (this.stateTimer == 0) {
                                boss.hitPoints += 10;
                                GameCanvas.setProgressBar(boss.hitPoints);
                                refresh();
                            } else if (boss.hitPoints <= boss.maxHitPoints - 20 || (parts == 1 && bossFlag)) {
                                // The left hand sets the flag and the right hand clears it, so
                                // their heals alternate.
                                bossFlag = parts == 0;
                                this.stateTimer = 16;
                            }
                            return true;
                        case TYPE_17:
                            // The first eight ticks show intro frames 0 to 3, after which frames 4
                            // and 3 alternate every two ticks. A deflected drone at frame 5 keeps
                            // its frame.
                            if (this.frame < 5 && this.tick % 2 == 0) {
                                if (this.tick <= 7) {
                                    this.frame = this.tick / 2;
                                } else if (this.tick % 4 == 0) {
                                    this.frame = 4;
                                } else {
                                    this.frame = 3;
                                }
                            }
                            if (this.tick > 7) {
                                this.posY += this.speed;
                                this.posX += this.drift;
                                // Undeflected drones hit the player; deflected ones (frame 5) hit
                                // the boss and both hands. Past y 200 the drone is switched off
                                // until it is released again.
                                if (this.frame < 5) {
                                    attackTarget(player);
                                } else {
                                    attackTarget(boss);
                                    attackTarget(handLeft);
                                    attackTarget(handRight);
                                }
                                if (this.posY > 200) {
                                    this.active = false;
                                    this.visible = false;
                                }
                            }
                            refresh();
                            return true;
                        case TYPE_18:
                            // On even ticks, the two sides animate in opposite phase. Each fires a
                            // three-shot fan at wave ticks 0, 4 and 8 of a 72-tick cycle, with the
                            // right side offset by 36 ticks.
                            if (this.tick % 2 == 0) {
                                parts = this.homeX / 32;
                                this.frame = Math.abs((this.tick % 4) / 2 - parts);
                                refresh();
                                int waveTick = (this.tick + (parts * 36)) % 72;
                                if (waveTick < 9 && waveTick % 4 == 0) {
                                    direction = 0;
                                    int velocityX = 0;
                                    switch (waveTick / 4) {
                                        case 0:
                                            direction = parts == 0 ? -2 : 2;
                                            velocityX = 6;
                                            break;
                                        case 1:
                                            direction = parts == 0 ? 1 : -1;
                                            velocityX = 6;
                                            break;
                                        case 2:
                                            direction = parts == 0 ? 4 : -4;
                                            velocityX = 5;
                                            break;
                                    }
                                    // In the argument order the vertical shots of kinds 2 and 7
                                    // use, the third value is horizontal and the fourth vertical.
                                    // Here the variable named direction fills the horizontal slot
                                    // (±2, ±1, ±4, mirrored per side) and velocityX the vertical
                                    // one (6, 6, 5).
                                    new Projectile(this.posX, this.posY, direction, velocityX, this.attackPower, this.element, false).initSprite(this.sprite, this.spriteName, 2);
                                }
                            }
                            return true;
                        default:
                            // Default roaming: chase once the player is within sightRange.
                            // Otherwise behaviors other than 0 re-face only on even ticks but
                            // still move each tick through the break.
                            if (distanceTo(player) < this.sightRange) {
                                this.chasing = true;
                                return true;
                            }
                            if (this.behavior != 0 && this.tick % 2 != 0) {
                                break;
                            }
                            if (this.kind == 11) {
                                chooseFacing();
                                refresh();
                                return true;
                            }
                            if (this.tick % 8 == 0) {
                                // Every 8 ticks a random heading is picked: an even index
                                // (orthogonal) for behavior 2, an odd one (diagonal) otherwise.
                                this.direction = (Math.abs(app.engine.ByteTokenUtil.nextRandomInt()) % 4) * 2 + (this.behavior == 2 ? 0 : 1);
                            }
                            chooseFacing();
                            break;
                    }
                }
                // Each move is the direction's offset times speed, divided by 3 with truncation,
                // so a component of 3 at speed 4 moves 4 units.
                TileMap.moveActor(this.posX, this.posY, (MOVE_OFFSETS[this.direction * 2] * this.speed) / 3, (MOVE_OFFSETS[(this.direction * 2) + 1] * this.speed) / 3, this.direction, this.isPlayer, false, this);
                return true;
            case 1:
                int turn;
                switch (this.kind) {
                    // Recovery after an attack. Kind 2 returns to its idle frame, and kind 5 turns
                    // its attack frame one step per tick until it faces the player's dominant
                    // axis.
                    case 2:
                        this.frame = isPlayerBelow() ? 0 : 2;
                        break;
                    case 5:
                        turn = ((this.frame - 8) + 1) % 4;
                        if (turn != getFleeDirection() / 2) {
                            this.frame = 8 + turn;
                            refresh();
                            return true;
                        }
                        break;
                    default:
                        chooseFacing();
                        break;
                }
                this.animState = 0;
                // Kinds with a flee range then run for up to 20 ticks and stop chasing. A mobile
                // enemy takes one unscaled step.
                if (this.fleeRange > 0) {
                    this.fleeing = true;
                    this.fleeTimer = 20;
                    this.chasing = false;
                }
                if (this.speed == 0) {
                    refresh();
                } else {
                    TileMap.moveActor(this.posX, this.posY, MOVE_OFFSETS[this.direction * 2], MOVE_OFFSETS[(this.direction * 2) + 1], this.direction, this.isPlayer, true, this);
                }
                return true;
            // Hit reaction. Step 1 sets the hurt pose; for a strong hit, steps 2 and 3 add 1.5x
            // knockback; once stepCounter exceeds reactDelay the hit resolves.
            case 8:
                this.stepCounter++;
                if (this.stepCounter > this.reactDelay) {
                    if (this.hitPoints <= 0) {
                        // Bosses are not removed by their home tile. Death moves every kind to
                        // state 10 and hides it straight away.
                        if (this.kind != TYPE_15 && this.kind != TYPE_9 && this.kind != TYPE_13) {
                            TileMap.removeEntry(this.homeX, this.homeY);
                        }
                        this.animState = 10;
                        this.repeatCount = 0;
                        this.visible = false;
                        updateBounds();
                    } else {
                        // The sixth non-lethal hit on a TYPE_9 or TYPE_13 boss defeats the player.
                        if ((this.kind == TYPE_9 || this.kind == TYPE_13) && ++hitCount > 5) {
                            hitCount = 0;
                            GameCanvas.instance.runFlash(1);
                            player.setDefeated();
                        }
                        // The TYPE_9 boss skips recoil and re-enters state 0 at once, so its
                        // attack cycle keeps running.
                        if (this.kind == TYPE_9) {
                            this.frame = 0;
                            refreshLayout();
                            expandBoundsWith(this.sprite, 2);
                            expandBoundsWith(this.sprite, 3);
                            updateBounds();
                            this.animState = 0;
                            return update();
                        }
                        if (this.kind == 2) {
                            this.frame = isPlayerBelow() ? 0 : 2;
                        } else if (this.kind == TYPE_13 || this.kind == TYPE_16) {
                            this.frame = 0;
                        } else if (this.kind == TYPE_15) {
                            // The TYPE_15 boss shakes instead of recoiling: 4 units up on step 1
                            // and back down here.
                            this.posY += 4;
                        } else {
                            chooseFacing();
                        }
                        if (this.speed == 0) {
                            refresh();
                        } else {
                            TileMap.moveActor(this.posX, this.posY, -MOVE_OFFSETS[this.direction * 2], -MOVE_OFFSETS[(this.direction * 2) + 1], this.direction, this.isPlayer, true, this);
                        }
                        if (this.reactDelay > 2) {
                            this.reactDelay = 2;
                        }
                        this.animState = 0;
                    }
                } else if (this.stepCounter == 1) {
                    if (this.kind == TYPE_9 || this.kind == TYPE_16) {
                        this.frame = 1;
                    } else if (this.kind == TYPE_13) {
                        this.frame = 3;
                    } else if (this.kind == TYPE_15) {
                        this.needsUpdate = true;
                        this.posY -= 4;
                    } else {
                        switch (this.behavior) {
                            case 0:
                                this.frame = 5;
                                break;
                            case 1:
                                this.frame = 12 + (getChaseDirection() / 2);
                                break;
                            case 2:
                                this.frame = 12 + (getFleeDirection() / 2);
                                break;
                            case 3:
                                this.frame = isPlayerBelow() ? 4 : 5;
                                break;
                        }
                    }
                } else if (this.reactDelay > 2 && this.stepCounter < 4) {
                    TileMap.moveActor(this.posX, this.posY, (-MOVE_OFFSETS[this.direction * 2] * 3) / 2, (-MOVE_OFFSETS[(this.direction * 2) + 1] * 3) / 2, this.direction, this.isPlayer, true, this);
                }
                // The TYPE_9 boss's hurt bounds come from frames 4 and 5 to match its hurt
                // drawing.
                if (this.kind == TYPE_9) {
                    refreshLayout();
                    expandBoundsWith(this.sprite, 4);
                    expandBoundsWith(this.sprite, 5);
                    updateBounds();
                    break;
                } else {
                    refresh();
                    break;
                }
            // Death blink: visibility toggles every second tick, and after four toggles
            // (repeatCount 8) rewards are paid and update returns false.
            case 10:
                this.repeatCount++;
                if (this.repeatCount % 2 == 0) {
                    this.visible = !this.visible;
                    updateBounds();
                    if (this.repeatCount >= 8) {
                        TileMap.onObjectRemoved(this);
                        // The kill reward is the low 7 bits of typeFlags times 10.
                        Unit.money += (typeFlags[this.kind] & 127) * 10;
                        short flags = typeDrops[this.kind];
                        // With the drop bit set, a roll from 0 to 99 gives item 10 below 15, item
                        // 11 below 30, and the type's own drop on the next dropLimit values. A
                        // limit of 20 gives the typed drop on rolls 30 to 49, a 20% chance.
                        if ((flags >> 14) > 0) {
                            int roll = Math.abs(app.engine.ByteTokenUtil.nextRandomInt()) % 100;
                            int dropLimit = flags & 127;
                            if (roll < 15) {
                                new Missile(this.posX, this.posY, 10, 1);
                            } else if (roll < 30) {
                                new Missile(this.posX, this.posY, 11, 1);
                            } else if (roll < 30 + dropLimit) {
                                new Missile(this.posX, this.posY, (flags >> 10) & 15, (flags >> 7) & 7);
                            }
                        }
                        // Killing TYPE_15 stops the running loop and selects next state 76. The
                        // other two bosses release the shared pieces and drones.
                        if (this.kind == TYPE_15) {
                            GameCanvas.running = false;
                            GameCanvas.nextState = 76;
                        } else if (this.kind == TYPE_9 || this.kind == TYPE_13) {
                            clearSharedSprites();
                        }
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Rebuilds the bounds and, like draw, widens them for the poison icon in preference to the
     * doze icon, so the icon area above the sprite is redrawn.
     */
    public void refresh() {
        refreshLayout();
        if (this.poisonDamage > 0) {
            expandBounds(RisingEffect.sprite, 3, this.posX, this.posY - this.sprite.getOffsetY(0));
        } else if (this.dozeTicks > 0) {
            expandBounds(RisingEffect.sprite, 2, this.posX, this.posY - this.sprite.getOffsetY(0));
        }
        updateBounds();
    }

    /**
     * Releases each falling piece, drops the drone array, the boss and both hands, and zeroes the
     * progress bar value, so the next boss's first update rebuilds everything.
     */
    public static void clearSharedSprites() {
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                pieces[i].release();
                pieces[i] = null;
            }
            pieces = null;
        }
        if (drones != null) {
            for (int i = 0; i < drones.length; i++) {
                drones[i] = null;
            }
            drones = null;
        }
        handRight = null;
        handLeft = null;
        boss = null;
        GameCanvas.progressValue = 0;
    }
}
