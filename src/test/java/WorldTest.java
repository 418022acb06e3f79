import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game and the world: walking, talking, map changes and the map scripts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

  /**
   * Negative codes are for keys with no character; the digit keys are passed as chars.
   */
  static final int FIRE = -5, LEFT = -3, UP = -1;

  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.start();
    GameDriver.press(FIRE);
    GameDriver.waitState(64);
  }

  /**
   * Tests run in name order, so the number after "test" fixes the order they share state in.
   */
  @Test
  public void test1NewGame() throws Exception {
    GameDriver.press('2');
    GameDriver.waitState(26);
    GameDriver.press(FIRE);
    GameDriver.waitState(9);   // the start cell's talk
    assertEquals("1_1", TileMap.getMapName());
    assertEquals(4, GameDriver.heroX());
    assertEquals(4, GameDriver.heroY());
    assertEquals(12, Unit.player.hitPoints);
    assertEquals(100, Unit.money);
    assertEquals(0, Unit.equipped.type);
    assertEquals(1, Unit.equipped.amount);
    GameDriver.readThrough();
    assertTrue(TileMap.isFlagSet(0));
    // three hearts, then the dark rest of the bar; the SP bar full
    int heart = GameDriver.pixel(25, 16);
    // 0x240000 is the dark colour of the bar's empty part, so the heart pixel must differ from it.
    assertNotEquals(0x240000, heart);
    assertEquals(heart, GameDriver.pixel(47, 16));
    // The heart colour runs to x 47 and the dark part starts by x 49.
    assertEquals(0x240000, GameDriver.pixel(49, 16));
    assertEquals(0xffb600, GameDriver.pixel(110, 17));
  }

  @Test
  public void test2ChestAndTalk() throws Exception {
    // the chest left of the start, opened by walking into it twice: an orb, once
    GameDriver.walk('4');
    assertEquals(3, GameDriver.heroX());
    // The array is held by reference, so later assertions see slots filled after this read.
    Tile[] orbs = (Tile[]) GameDriver.field(GameCanvas.class, "orbSlots");
    assertNull(orbs[0]);
    GameDriver.walk('4');
    assertTrue(TileMap.isFlagSet(5));
    assertEquals(1, orbs[0].type);
    // A third walk into the opened chest only talks: the second orb slot stays empty.
    GameDriver.walk('4');
    GameDriver.press(FIRE);
    GameDriver.waitState(9);
    GameDriver.readThrough();
    assertNull(orbs[1]);

    GameDriver.walk('8');   // the NPC below stops the hero; fire talks
    assertEquals(5, GameDriver.heroY());
    final int floor = GameDriver.pixel(30, 90);
    int frame = GameDriver.pixel(3, 90);
    assertEquals(floor, GameDriver.pixel(30, 70));
    GameDriver.press(FIRE);
    GameDriver.waitState(9);
    assertEquals(2, ((Integer) GameDriver.field(GameCanvas.class, "faceIndex")).intValue());
    int pages = 1;
    // Counts pages until no text is left; the talk must need more than one.
    while ((Boolean) GameDriver.field(GameCanvas.class, "textPending")) {
      GameDriver.press(FIRE);   // the next page
      GameDriver.waitState(9);
      pages++;
    }
    assertTrue(pages > 1);
    GameDriver.press(FIRE);
    GameDriver.waitState(22);   // the cell's script goes on with a text bubble
    assertEquals("Удачи!|Береги себя.", GameDriver.field(GameCanvas.class, "dialogText"));
    // Timed before the bubble is drawn, so the check below proves it stayed up over 3000 ms.
    long shown = System.currentTimeMillis();
    GameDriver.waitFor("the bubble", 3000, () -> GameDriver.pixel(30, 90) != floor);
    int dimmed = GameDriver.pixel(30, 90);   // a see-through dark box over the map view, the HUD left alone
    // Only the blue byte is compared; non-zero means the box dims the floor rather than hiding it.
    assertTrue(dimmed != 0 && (dimmed & 0xff) < (floor & 0xff));
    assertEquals(frame, GameDriver.pixel(3, 90));
    assertEquals(floor, GameDriver.pixel(30, 70));
    GameDriver.waitState(0);
    assertTrue(System.currentTimeMillis() - shown > 3000);
    assertEquals(floor, GameDriver.pixel(30, 90));   // and nothing left behind
    assertEquals(floor, GameDriver.pixel(30, 70));
  }

  @Test
  public void test3Walk() throws Exception {
    GameDriver.newGame();
    GameDriver.walk('2');   // round the pillar north of the start, up to the wall
    assertEquals(5, GameDriver.heroX());
    assertEquals(1, GameDriver.heroY());
    GameDriver.walk(LEFT);
    assertEquals(1, GameDriver.heroX());
    assertEquals(1, GameDriver.heroY());
    GameDriver.press('9');   // down and right into the next block, then the same key stops
    GameDriver.waitFor("the next block", 10000, () -> TileMap.blockX == 1 && TileMap.blockY == 1);
    GameDriver.press('9');
    GameDriver.waitFor("the hero to stop", 5000, () -> !Unit.player.active);
    assertTrue(GameDriver.heroX() < 11);
    assertEquals(7, TileMap.cameraCellX);
    assertEquals(7, TileMap.cameraCellY);
    assertNotNull(GameDriver.spriteAt(12, 10));
  }

  /**
   * Goes on from where test3 stopped the hero, next to the corner door.
   */
  @Test
  public void test4MapChange() throws Exception {
    GameDriver.walk('9');   // on to the door in the corner
    GameDriver.waitFor("map 1_2", 10000, () -> "1_2".equals(TileMap.getMapName()) && GameCanvas.state == 0);
    assertEquals(2, GameDriver.heroX());
    assertEquals(4, GameDriver.heroY());
    assertEquals(0, TileMap.cameraCellX);
    assertNotNull(GameDriver.spriteAt(2, 6));
    GameDriver.walk('2');   // a door with a white transition back
    assertEquals("1_1", TileMap.getMapName());
    assertEquals(13, GameDriver.heroX());
    assertEquals(4, GameDriver.heroY());
    assertEquals(7, TileMap.cameraCellX);
    GameDriver.walk('2');   // a door without transition
    assertEquals("1_2", TileMap.getMapName());
    assertEquals(5, GameDriver.heroX());
    assertEquals(3, GameDriver.heroY());
    assertNull(GameDriver.spriteAt(12, 10));
  }

  static Set<Integer> walkWatchingStates(int key) throws Exception {
    final Set<Integer> seen = new HashSet<Integer>();
    // Polls every 2 ms, so a short state can be missed; callers only check that a value was seen.
    Thread watch = new Thread() {
      public void run() {
        while (!isInterrupted()) {
          seen.add(GameCanvas.state);
          try {
            if (GameCanvas.state == 20 && GameDriver.pixel(160, 100) == 0xffffff) {
              seen.add(-20);   // a blank strip in the scrolling view
            }
            // Offset by 100 so cursor values never collide with state numbers; the -20 marker is
            // negative for the same reason.
            seen.add(100 + (Integer) GameDriver.field(GameCanvas.class, "cursorIndex"));   // script effects on screen
            Thread.sleep(2);
          } catch (Exception e) {
            // An interrupt during the sleep lands here and clears the flag, so the loop must end
            // by returning.
            return;
          }
        }
      }
    };
    watch.start();
    GameDriver.walk(key);
    watch.interrupt();
    return seen;
  }

  @Test
  public void test5MapScripts() throws Exception {
    // Set low so the heal is seen raising it back to 12.
    Unit.player.hitPoints = 4;
    // the hero stops on the edge of each script cell as its script starts
    Set<Integer> seen = walkWatchingStates('4');   // heal, flags, reward, bubble, then goto: chats with transitions
    assertEquals(5, GameDriver.heroX());
    assertEquals(12, Unit.player.hitPoints);
    // The script clears flag 10 and sets flag 11.
    assertFalse(TileMap.isFlagSet(10));
    assertTrue(TileMap.isFlagSet(11));
    RestoreItem[] items = (RestoreItem[]) GameDriver.field(GameCanvas.class, "itemSlots");
    assertEquals(1, items[0].type);
    assertTrue(seen.toString(), seen.contains(22) && seen.contains(16) && seen.contains(17));
    assertNotEquals(0xffffff, GameDriver.pixel(30, 50));   // the white transition's view drawn again

    seen = walkWatchingStates('4');   // flash, shake, hide and show, wait, white flash, scroll and back
    assertEquals(4, GameDriver.heroX());
    for (int state : new int[] {16, 17, 4, 6, 3, 5, 20}) {
      assertTrue(state + " in " + seen, seen.contains(state));
    }
    assertFalse(seen.contains(-20));
    assertFalse((Boolean) GameDriver.field(GameCanvas.class, "mapHidden"));
    assertEquals(0, TileMap.blockX);

    seen = walkWatchingStates('4');   // sprites slide, the hero slides, frames play, a sprite goes, effects
    assertEquals(2, GameDriver.heroX());
    assertEquals(4, GameDriver.heroY());
    assertTrue(seen.toString(), seen.contains(18) && seen.contains(19) && seen.contains(100) && seen.contains(101));
    assertNull(GameDriver.spriteAt(3, 6));
    assertNull(GameDriver.spriteAt(4, 6));
    assertNotNull(GameDriver.spriteAt(6, 6));
  }
}
