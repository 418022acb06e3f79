import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three bosses in their arenas, maps 1_3, 1_4 and 1_5. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

  /**
   * Key code sent for fire; GameDriver.strike sends the same -5 for a plain blow.
   */
  static final int FIRE = -5;
  static final Set<Integer> seen = new HashSet<Integer>();

  @BeforeClass
  public static void toTheFirstArena() throws Exception {
    GameDriver.startNewGame();
    GameDriver.toTheCrossroads();
    GameDriver.guardHero();
    // Samples the canvas state and the hero's animation state every 2 ms, so states that last only
    // a few frames are caught; waitFor only polls every 20 ms.
    new Thread() {
      public void run() {
        while (true) {
          seen.add(GameCanvas.state);
          // Hero states are offset by 100 so both kinds share one set: hero state 12 is stored as
          // 112.
          seen.add(100 + Unit.player.animState);
          try {
            Thread.sleep(2);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }.start();
  }

  /**
   * Returns only once the named map is loaded and the game is back in state 0, so the next step
   * acts on the arena itself.
   */
  static void enter(int key, final String map) throws Exception {
    GameDriver.walk(key);
    GameDriver.waitFor(map, 10000, () -> map.equals(TileMap.getMapName()) && GameCanvas.state == 0);
  }

  /**
   * First object of that kind on the current map, or null once it is gone; beat relies on the null
   * to see the boss removed.
   */
  static Enemy boss(int kind) {
    for (int i = 0; i < TileMap.objectCount; i++) {
      if (TileMap.objects[i].kind == kind) {
        return TileMap.objects[i];
      }
    }
    return null;
  }

  /** Six blows: the sixth flashes the screen and knocks the hero down. */
  static void sixBlows(Enemy boss) throws Exception {
    // Both are cleared so the count and the flash check see only this round's blows.
    Enemy.hitCount = 0;
    seen.clear();
    for (int i = 0; i < 6; i++) {
      // Waiting 1600 ms leaves the combo window, so each of the six is a single plain blow.
      Thread.sleep(1600);
      GameDriver.strike(boss.kind, true);
      assertEquals(boss.hitPoints, GameCanvas.progressValue);   // the life bar follows
    }
    // Canvas state 16 and hero state 12 (stored as 112) must both have been seen.
    GameDriver.waitFor("the flash", 5000, () -> seen.contains(16) && seen.contains(100 + 12));
  }

  /** Brings the boss to its last hit points and strikes until it goes (the hands may heal it). */
  static void beat(Enemy boss) throws Exception {
    GameDriver.waitFor("the boss to go", 60000, () -> {
      if (boss(boss.kind) == null) {
        return true;
      }
      // Only an idle boss is touched. With 1 hit point left, the next blow that lands finishes it,
      // however much it was healed since.
      if (boss.hitPoints > 0 && boss.animState == 0) {
        boss.hitPoints = 1;
        Thread.sleep(1600);
        GameDriver.strike(boss.kind, true);
      }
      return false;
    });
  }

  @Test
  public void test1BossWithBeams() throws Exception {
    GameDriver.walk('2');   // the gift on the way: max HP and SP up, potions, orbs
    assertEquals(28, Unit.player.maxHitPoints);
    enter('2', "1_3");
    assertEquals(4, GameDriver.heroX());   // placed by the arena's script
    assertEquals(7, GameDriver.heroY());
    Enemy boss = boss(9);
    assertEquals(300, GameCanvas.progressMax);
    GameDriver.waitFor("the life bar", 5000, () -> GameDriver.pixel(131, 182) == 0xb6ff55);
    GameDriver.waitFor("a beam", 10000, () -> Enemy.pieces != null && Enemy.pieces[0].isVisible());

    // an orb that puts to sleep is refused by a boss
    Unit.setEquipped(new Tile(6, 1));
    Unit.energyPoints = 10;
    // Fire, then the orb's trigger direction, sets off the orb's skill.
    GameDriver.strike(9, true, new int[] {FIRE, GameDriver.DIRECTION_KEYS[Unit.equipped.getTriggerKey(true)]});
    Thread.sleep(500);
    // At least 10, not exactly 10, because SP also comes back over time.
    assertTrue(Unit.energyPoints >= 10);
    Unit.setEquipped(new Tile(0, 1));

    // 200 of the 300 maximum, so the bar is visibly short of full once the blows land.
    boss.hitPoints = 200;
    sixBlows(boss);
    assertTrue(GameDriver.pixel(131, 182) != 0xb6ff55);   // the bar has shrunk
    beat(boss);
    GameDriver.waitState(9);   // the arena's script
    GameDriver.readThrough();
    assertTrue(TileMap.isFlagSet(20));
    assertNull(Enemy.pieces);
    assertEquals(0, GameCanvas.progressValue);
  }

  @Test
  public void test2BossWithDrones() throws Exception {
    enter('9', "1_2");   // out through the arena's door
    GameDriver.walk('8');   // the second gift
    assertEquals(120, Unit.maxEnergyPoints);
    enter('8', "1_4");
    Enemy boss = boss(13);
    GameDriver.waitFor("the drones", 10000, () -> Enemy.drones != null && Enemy.drones[0].isVisible());
    seen.clear();
    GameDriver.waitFor("a drone to hit", 20000, () -> seen.contains(100 + 8));   // the hero knocked back
    sixBlows(boss);
    beat(boss);
    GameDriver.waitState(9);
    GameDriver.readThrough();
    assertTrue(TileMap.isFlagSet(21));
    assertNull(Enemy.drones);
  }

  @Test
  public void test3LastBoss() throws Exception {
    enter('9', "1_2");
    enter('9', "1_5");
    Enemy boss = boss(15);
    assertNotNull(Enemy.handLeft);
    assertNotNull(Enemy.handRight);
    Thread.sleep(1600);
    GameDriver.strike(15, true);
    // hpBefore is what strike read just before this blow.
    assertEquals(GameDriver.hpBefore - boss.adjustedDamage(10, 0), boss.hitPoints);
    beat(boss);
    GameDriver.waitState(26);   // the end
    assertEquals("А", GameDriver.field(GameCanvas.class, "dialogLine1"));
    GameDriver.press(FIRE);
    GameDriver.waitState(64);
  }
}
