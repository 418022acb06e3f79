import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map 3_0: a falling rock and shooters, what they drop, and the hero's death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

  static final int FIRE = -5;

  @BeforeClass
  public static void toTheShooters() throws Exception {
    GameDriver.startNewGame();
    GameDriver.toTheCrossroads();
    TileMap.setFlag(40, true);   // the gift before boss 9's door, on the way, taken already
    GameDriver.walk('3');   // north-east to the door of the shooters' room
    GameDriver.waitFor("map 3_0", 10000, () -> "3_0".equals(TileMap.getMapName()) && GameCanvas.state == 0);
  }

  static Enemy enemy(int kind) {
    for (int i = 0; i < TileMap.objectCount; i++) {
      if (TileMap.objects[i].kind == kind) {
        return TileMap.objects[i];
      }
    }
    return null;
  }

  @Test
  public void test1FallingRockAndShots() throws Exception {
    final Enemy rock = enemy(4);
    final int y = rock.posY;
    GameDriver.waitFor("the rock to fall", 3000, () -> rock.posY > y);
    // Hit points are held at 12 while waiting, so the later drop below 12 can only come from the
    // rock.
    GameDriver.waitFor("the rock to start again from the top", 10000, () -> {
      Unit.player.hitPoints = 12;
      return rock.posY < y;
    });
    GameDriver.waitFor("the rock to hit the hero below it", 10000, () -> Unit.player.hitPoints < 12);
    assertEquals(8, Unit.player.animState);   // knocked back
    // The rock's blow of 3 is reduced by the hero's own adjustedDamage.
    assertEquals(12 - Unit.player.adjustedDamage(3, 0), Unit.player.hitPoints);

    Unit.player.hitPoints = 12;
    GameDriver.walk('4');   // west, into the column of a shooter, and up to it
    GameDriver.walk('2');
    GameDriver.waitFor("a shot", 10000, () -> GameDriver.updatable(Projectile.class) != null);
    Projectile shot = (Projectile) GameDriver.updatable(Projectile.class);
    assertEquals(0, shot.velocityX);
    GameDriver.waitFor("the shot to hit", 10000, () -> Unit.player.hitPoints < 12);

    GameDriver.systemTab();   // no saving with enemies in view
    GameDriver.press(FIRE);
    Thread.sleep(500);
    // State 14 shows the system tab still open, so saving was refused. The soft right key then
    // leaves it.
    assertEquals(14, GameCanvas.state);
    GameDriver.press(-7);
    GameDriver.waitState(0);
  }

  /**
   * Replaces ByteTokenUtil's static random with one whose nextInt always returns roll, so the drop
   * is fixed. A fresh Random is put back after the drop appears.
   */
  static Missile dropOf(Enemy e, int roll) throws Exception {
    java.lang.reflect.Field dice = app.engine.ByteTokenUtil.class.getDeclaredField("random");
    dice.setAccessible(true);
    dice.set(null, new Random() {
      public int nextInt() {
        return roll;
      }
    });
    while (e.hitPoints > 0) {
      Thread.sleep(1600);
      GameDriver.strike(e.kind, true);
    }
    GameDriver.waitFor("the drop", 5000, () -> GameDriver.updatable(Missile.class) != null);
    dice.set(null, new Random());
    return (Missile) GameDriver.updatable(Missile.class);
  }

  static void walkOnto(Missile m) throws Exception {
    // A throwaway Unit that only carries the drop's position for directionTo.
    Unit at = new Unit();
    at.posX = m.x;
    at.posY = m.y;
    int key = GameDriver.DIRECTION_KEYS[Unit.player.directionTo(at)];
    GameDriver.press(key);
    GameDriver.waitFor("the pickup", 3000, () -> GameDriver.updatable(Missile.class) == null);
    // If the hero is still walking after the pickup, the same key again stops him.
    if (Unit.player.active) {
      GameDriver.press(key);   // and stop there
    }
  }

  @Test
  public void test2Pickups() throws Exception {
    Missile potion = dropOf(enemy(2), 5);   // a roll under 15: an HP potion
    assertEquals(10, potion.kind);
    Unit.player.hitPoints = 6;
    walkOnto(potion);
    // From 6 to 10: one potion adds 4.
    assertEquals(10, Unit.player.hitPoints);   // 4 a level

    Missile sp = dropOf(enemy(2), 20);   // under 30: an SP potion
    assertEquals(11, sp.kind);
    Unit.energyPoints = 0;
    walkOnto(sp);
    assertEquals(Unit.maxEnergyPoints, Unit.energyPoints);   // 20 a level, up to the maximum

    Missile orb = dropOf(enemy(2), 31);   // under 30 + its chance: the kind's orb
    assertEquals(2, orb.kind);
    walkOnto(orb);
    Tile[] orbs = (Tile[]) GameDriver.field(GameCanvas.class, "orbSlots");
    assertEquals(2, orbs[0].type);

    dropOf(enemy(8), 5);   // an HP potion nobody takes
    GameDriver.waitFor("the potion to go untaken", 5000, () -> GameDriver.updatable(Missile.class) == null);
  }

  @Test
  public void test3Death() throws Exception {
    Unit.player.hitPoints = 1;
    GameDriver.waitFor("game over", 40000, () -> {   // in the rock's column, anything that hits is deadly
      // Steers towards x 81, the rock's column. A key is pressed only when walking differs from
      // where he should be: to set off while away, or to stop once there.
      int key = Unit.player.posX > 81 ? '4' : '6';
      boolean there = Math.abs(Unit.player.posX - 81) < 6;
      if (GameCanvas.state == 0 && Unit.player.canBeHit() && there == Unit.player.active) {
        GameCanvas.instance.keyPressed(key);   // set off towards it, or stop there
        Thread.sleep(300);
      }
      // State 71 is game over, and the main menu (64) follows it.
      return GameCanvas.state == 71;
    });
    assertEquals(0, Unit.player.hitPoints);
    GameDriver.waitState(64);
  }
}
