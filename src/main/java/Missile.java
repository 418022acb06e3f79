/*
 * Pickup dropped at (x, y) that the player collects by walking close before it times out. The
 * constructor registers it with GameCanvas for drawing and updating and marks its sprite area
 * dirty, so the static sprite must be loaded before any instance is built. Each update either
 * keeps it alive or repaints its area, unregisters it and, if collected, applies the reward.
 */
import app.engine.Drawable;
import app.engine.GraphicsUtil;
import app.engine.Toggleable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 掉落物品，玩家靠近时拾取，超时后消失
 */
public class Missile implements Toggleable, Drawable {

    int x;
    int y;
    int kind;
    int power;
    /**
     * Applied per axis with a strict less-than, so the player must be within 11 pixels on both x
     * and y.
     */
    final static int hitRange = 12;
    static Image sprite;
    /**
     * Counts update calls since creation and is the only timer the pickup has.
     */
    int age = 0;

    public Missile(int x, int y, int kind, int power) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.power = power;
        GameCanvas.addDrawable(this);
        GameCanvas.addUpdatable(this);

        GameCanvas.markMapDirty(
                this.x - sprite.getWidth() / 2,
                this.y - sprite.getHeight(),
                sprite.getWidth(), sprite.getHeight());
    }

    // override
    public void draw(Graphics g) {
        // Picks the source column in the sprite sheet: gems use column 18, and kind 10 and 11 use
        // columns 0 and 9.
        int n = (kind < 10) ? 18 : 9 * (kind - 10);
        GraphicsUtil.drawImageRegion(g, sprite,
                x - 4, y - 10, 9, 10,
                n, 0);
    }

    public boolean isVisible() { return true; }
    public void setVisible(boolean b) {}
    public int getY() { return y; }

    // override
    public boolean update() {
        // The old age is compared and then incremented. Ages 0 to 17 leave age at 18 or below, so
        // contact on those calls is a pickup. On the call where the old age is 18, age becomes 19,
        // so the later age <= 18 test treats it as a timeout with no reward.
        if (age++ > 17 ||
                (Math.abs(Unit.player.posX - x) < hitRange
                && Math.abs(Unit.player.posY - y) < hitRange)) {

            TileMap.markDirtyOffset(
                    x - sprite.getWidth() / 2,
                    y - sprite.getHeight(),
                    sprite.getWidth(), sprite.getHeight());
            GameCanvas.markMapDirty(
                    x - sprite.getWidth() / 2,
                    y - sprite.getHeight(),
                    sprite.getWidth(), sprite.getHeight());

            GameCanvas.removeUpdatable(this);
            GameCanvas.removeDrawable(this);

            // 未超时即为被拾取：kind < 10 为宝石，否则为药剂，恢复生命或法力
            if (age <= 18) {
                if (kind < 10) {
                    // When grantReward refuses the gem, its kind and power are parked in combineA
                    // and combineB and the next state is set to 58.
                    if (!GameCanvas.instance.grantReward(kind, power)) {
                        GameCanvas.combineA = kind;
                        GameCanvas.combineB = power;
                        GameCanvas.nextState = 58;
                    }
                } else {
                    Unit unit = Unit.player;
                    if (kind == 10) {
                        // 恢复量为 power 的 4 倍，不超过上限
                        unit.hitPoints = Math.min(unit.maxHitPoints,
                                unit.hitPoints + power * 4);
                        // For example, with 95 of 100 hit points and power 3, the sum 107 is
                        // capped to 100.
                        GameCanvas.showHealthFlash();
                    } else {
                        // 恢复量为 power 的 20 倍，不超过上限
                        Unit.energyPoints = Math.min(Unit.maxEnergyPoints,
                                Unit.energyPoints + power * 20);
                        GameCanvas.showManaFlash();
                    }
                    // Runs after either restore so the changed values are repainted at once.
                    GameCanvas.instance.flushDirty();
                }
            }

            return false;
        }
        return true;
    }

    public boolean isActive() { return true; }
    public void setActive(boolean b) {}

}
