/*
 * Moves a damaging shot or runs a vertical beam against the player, and registers itself with
 * GameCanvas as an overlay and an updatable as soon as it is built. A shot moves by its velocity
 * on each update and marks both the rectangle it left and the one it entered as dirty. It removes
 * itself after it hits the player or leaves the view. A beam stays inactive until respawnAt arms
 * it; update then plays six flash frames, grows a column downward by velocityY per tick, and
 * damages the player while they stand inside it.
 */
import javax.microedition.lcdui.Graphics;
import app.engine.GraphicsUtil;

public class Projectile extends Unit {

    /**
     * Shots compare distanceTo(player) against this value, while the beam uses it as the sideways
     * half-width of its hit zone.
     */
    static final int HIT_RANGE = 12;
    int velocityX;
    int velocityY;
    static final int MARKER_COLOR = 0x6D2400;

    static final int MARKER_WIDTH = 3;
    static final int MARKER_HEIGHT = 11;

    boolean isFlashing = false;
    int flashFrame;

    /**
     * beam fixes the mode for the object's whole life, and a beam starts hidden and inactive until
     * respawnAt. Damage and level go into the inherited attackPower and element fields, which
     * takeHit later reads.
     */
    public Projectile(int x, int y, int velocityX, int velocityY, int damage, int level, boolean beam) {
        posX = x;
        posY = y;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        attackPower = damage;
        element = level;
        GameCanvas.addOverlay(this);
        GameCanvas.addUpdatable(this);
        if (beam) {
            isFlashing = true;
            active = false;
            visible = false;
        } else {
            active = true;
        }
    }

    /**
     * Rewinds the beam to its first flash frame with zero length at a new x, keeping posY as the
     * column's top.
     */
    public void respawnAt(int x) {
        posX = x;
        height = 0;
        flashFrame = 0;
        active = true;
    }

    public void release() {
        GameCanvas.removeUpdatable(this);
        GameCanvas.removeOverlay(this);
        sprite = null;
    }

    public void draw(Graphics g) {
        int x = posX;
        int y = posY;
        if (isFlashing) {
            sprite.drawCentered(g, x, y, flashFrame - 1);
            // The three fills narrow from 9 to 5 pixels around x and get lighter toward the
            // middle, each height pixels long from y.
            GraphicsUtil.fillRect(g, x - 4, y, 9, height, 0xFFFF55);
            GraphicsUtil.fillRect(g, x - 3, y, 7, height, 0xFFFFAB);
            GraphicsUtil.fillRect(g, x - 2, y, 5, height, 0xFFFFFF);
        } else if (sprite != null) {
            sprite.drawCentered(g, x, y, frame);
        } else {
            // This is the same 3 by 11 box that update uses for its dirty rectangle when there is
            // no sprite: centred on x and 14 pixels above y, so its top is y - 19.
            GraphicsUtil.fillRect(g, x - 1, y - 14 - 5, 3, 11, MARKER_COLOR);
        }

    }

    public boolean update() {
        boolean finished;
        if (isFlashing) {
            finished = false;

            // flashFrame counts 1 to 6, then height grows by velocityY each tick until it reaches
            // 170. With velocityY 20 the column grows over nine ticks to 180, and the tick after
            // that finishes the beam.
            if (flashFrame < 6) {
                ++flashFrame;
            } else if (height < 170) {
                height += velocityY;
            } else {
                finished = true;
            }

            int areaX = posX - 6;
            int areaY = posY - 6;
            int areaW = 13;
            int areaH = Math.max(13, height + 6);
            GameCanvas.markMapDirty(areaX, areaY, areaW, areaH);
            TileMap.markDirtyOffset(areaX, areaY, areaW, areaH);

            if (finished) {
                visible = false;
                active = false;
                // Returns true even when finished, so the beam stays registered and respawnAt can
                // rearm it.
                return true;
            }

            int offsetX = player.posX - posX;

            // The player is hit when within 12 pixels sideways and less than height pixels below
            // the beam's top. The direction passed is DIR_E when the player is right of the beam,
            // else DIR_W.
            if (Math.abs(offsetX) < HIT_RANGE && player.posY - posY < height && player.canBeHit()) {
                int hitDirection;
                if (offsetX > 0) {
                    hitDirection = 6;
                } else {
                    hitDirection = 2;
                }

                player.takeHit(attackPower, element, hitDirection);
            }

            visible = true;
            return true;
        } else {
            posX += velocityX;
            posY += velocityY;
            int spriteW;
            int spriteH;
            int left;
            int top;
            if (sprite != null) {
                spriteW = sprite.getWidth(frame);
                spriteH = sprite.getHeight(frame);
                left = posX - sprite.getOffsetX(frame);
                top = posY - sprite.getOffsetY(frame);
            } else {
                spriteW = MARKER_WIDTH;
                spriteH = MARKER_HEIGHT;
                left = posX - spriteW / 2;
                top = posY - 14 - spriteH / 2;
            }

            int right = left + spriteW;
            int bottom = top + spriteH;
            // The tile layer is redrawn where the shot stood before this move, and the map over
            // the union of the old and new boxes. With velocityX 3 and left 50, the union starts
            // at x 47 and is spriteW + 3 wide.
            TileMap.markDirtyOffset(left - velocityX, top - velocityY, spriteW, spriteH);
            GameCanvas.markMapDirty(Math.min(left, left - velocityX), Math.min(top, top - velocityY), spriteW + Math.abs(velocityX), spriteH + Math.abs(velocityY));

            // A hit deregisters the shot before dealing damage and returns false, so one shot
            // deals at most one hit.
            if (distanceTo(player) < HIT_RANGE && player.canBeHit()) {
                GameCanvas.removeUpdatable(this);
                GameCanvas.removeOverlay(this);
                player.takeHit(attackPower, element, directionTo(player));
                sprite = null;
                return false;
            }

            // The shot is kept while its box overlaps the 126 by 126 square anchored at
            // TileMap.viewX and viewY.
            if (right > TileMap.viewX && bottom > TileMap.viewY && left < TileMap.viewX + 126 && top < TileMap.viewY + 126) {
                return true;
            }

            GameCanvas.removeUpdatable(this);
            GameCanvas.removeOverlay(this);
            sprite = null;
            return false;
        }
    }
}
