import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting in the arena, map 1_6: attacks, combos and orb skills. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

  static final int FIRE = -5;

  @BeforeClass
  public static void toTheField() throws Exception {
    GameDriver.startNewGame();
    GameDriver.walk('9');   // the door in the corner of the town
    GameDriver.waitFor("map 1_2", 10000, () -> "1_2".equals(TileMap.getMapName()) && GameCanvas.state == 0);
    TileMap.setFlag(20, true);   // boss 9 beaten: the arena's tougher foe is there too
    GameDriver.walk('6');   // east to the arena
    GameDriver.waitFor("the arena", 10000, () -> "1_6".equals(TileMap.getMapName()) && GameCanvas.state == 0);
    GameDriver.guardHero();
  }

  /**
   * findEntry is private to TileMap and is reached by reflection. It gives -1 when no entry is
   * left for that cell.
   */
  static int findEntry(int x, int y) throws Exception {
    Method m = TileMap.class.getDeclaredMethod("findEntry", int.class, int.class);
    m.setAccessible(true);
    return ((Integer) m.invoke(null, x, y)).intValue();
  }

  @Test
  public void test1AttackByElementAndKill() throws Exception {
    int money = Unit.money;
    Enemy e = GameDriver.strike(1, true);
    assertEquals(8, e.animState);   // struck: it flashes and recoils
    int plain = e.adjustedDamage(10, 0);
    assertEquals(GameDriver.hpBefore - plain, e.hitPoints);
    Thread.sleep(1600);   // out of the combo window
    // Maps element 0 to 1, 1 to 2, 2 to 3 and 3 to 1.
    Unit.setEquipped(new Tile(e.element % 3 + 1, 1));   // the element the enemy's is weak against
    GameDriver.strike(1, true);
    assertTrue(GameDriver.hpBefore - e.hitPoints > plain);
    // The tinted blow must match adjustedDamage for the hero's element exactly.
    assertEquals(GameDriver.hpBefore - e.hitPoints, e.adjustedDamage(10, Unit.player.element));
    while (e.hitPoints > 0) {
      Thread.sleep(1600);
      GameDriver.strike(1, true);
    }
    GameDriver.waitFor("the kill", 5000, () -> Unit.money > money);
    // The reward is the low 7 bits of the kind's flags times 10: flags of 5 pay 50.
    assertEquals(money + (Enemy.typeFlags[e.kind] & 127) * 10, Unit.money);
    // After the kill, the enemy's home cell no longer has an entry, and the enemy is gone from the
    // object list.
    assertEquals(-1, findEntry(e.homeX, e.homeY));
    for (int i = 0; i < TileMap.objectCount; i++) {
      assertTrue(TileMap.objects[i] != e);
    }
  }

  static int pendingTurns() throws Exception {
    return ((Integer) GameDriver.field(Unit.class, "pendingTurns")).intValue();
  }

  @Test
  public void test2ComboAndLunge() throws Exception {
    Unit.setEquipped(new Tile(0, 1));
    Thread.sleep(1600);   // out of the last combo window
    GameDriver.strike(14, true);
    // A lone blow leaves no chained turns.
    assertEquals(0, pendingTurns());
    GameDriver.waitFor("the swing to end", 3000, () -> Unit.player.animState == 3 || Unit.player.animState == 0);
    GameDriver.press(FIRE);   // a second tap within the combo window
    GameDriver.waitFor("the chain", 3000, () -> pendingTurns() == 1);
    GameDriver.waitFor("the swing to end", 3000, () -> Unit.player.animState == 3 || Unit.player.animState == 0);
    GameDriver.press(FIRE);
    GameDriver.waitFor("the third of the chain", 3000, () -> pendingTurns() == 2);

    // a quick second press of a direction lunges with twice the blow
    Thread.sleep(1600);
    // Each 0 stands for the direction towards the enemy. Pressed twice, it lunges, and the
    // expected damage uses 20, twice the plain 10.
    Enemy f = GameDriver.strike(14, true, new int[] {0, 0});
    assertEquals(2, Unit.player.animState);
    assertEquals(GameDriver.hpBefore - f.adjustedDamage(20, 0), f.hitPoints);
  }

  @Test
  public void test3OrbSkill() throws Exception {
    Thread.sleep(1600);
    Unit.setEquipped(new Tile(4, 1));   // strikes harder, 4 SP, its key right
    Unit.energyPoints = 10;
    int key = GameDriver.DIRECTION_KEYS[Unit.equipped.getTriggerKey(true)];
    final Enemy first = GameDriver.strike(14, true, new int[] {FIRE, key});
    Enemy e = first;
    int hp = GameDriver.hpBefore;
    int blow = e.adjustedDamage(10, 0);
    // The skill deals the plain blow plus four thirds of it, in integer steps: a blow of 9 takes 9
    // + 12 = 21.
    GameDriver.waitFor("the skill's blow on " + hp + " hit points", 5000, () -> first.hitPoints <= hp - blow - blow * 4 / 3);
    // The +2 allows for SP regained during the wait.
    assertTrue("SP " + Unit.energyPoints, Unit.energyPoints <= 10 - Unit.equipped.getEnergyCost(true) + 2);   // spent, less what came back
    assertTrue(GameDriver.updatable(RisingEffect.class) != null);

    Thread.sleep(1600);
    // An array, so the anonymous thread can read the flag the test clears later.
    final boolean[] low = {true};
    Thread drain = new Thread() {
      public void run() {
        while (low[0]) {
          Unit.energyPoints = 2;   // too little SP, all along: nothing
          Thread.yield();
        }
      }
    };
    drain.start();
    e = GameDriver.strike(14, true, new int[] {FIRE, key});
    GameDriver.waitFor("the swing's effects to go", 3000, () -> GameDriver.updatable(RisingEffect.class) == null);
    Thread.sleep(1000);
    assertTrue(GameDriver.updatable(RisingEffect.class) == null);
    low[0] = false;
    // Joined before SP is set to 0, so the drain thread cannot overwrite it.
    drain.join();
    Unit.energyPoints = 0;   // SP comes back over time
    GameDriver.waitFor("SP back", 5000, () -> Unit.energyPoints > 0);
  }

  @Test
  public void test4ClearedArenaLetsOut() throws Exception {
    // Every enemy is brought to 1 hit point, so one landed blow kills it. The loop repeats until
    // the map changes to 1_2.
    GameDriver.waitFor("the way out", 120000, () -> {
      Enemy e = GameDriver.nearestEnemy(-1);
      if (e != null) {
        e.hitPoints = 1;
        Thread.sleep(1600);
        GameDriver.strike(e.kind, true);
      } else {
        GameDriver.readThrough();   // once no foe is left, the arena's last cell talks and sends the hero out
      }
      return "1_2".equals(TileMap.getMapName());
    });
    GameDriver.readThrough();
    assertTrue(TileMap.isFlagSet(30));
    assertEquals(5, GameDriver.heroX());
    assertEquals(4, GameDriver.heroY());
  }
}
