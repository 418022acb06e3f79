import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the real ChaosBlade MIDlet in MicroEmulator's headless host once per JVM
 * and plays it the way a user does, with keys, reading back what the game shows and keeps.
 */
public class GameDriver {

  public interface Check {
    boolean holds() throws Exception;
  }

  /**
   * The emulator's main runs once per JVM. Later calls only wait for state 63.
   */
  private static boolean started;

  public static void start() throws Exception {
    if (!started) {
      started = true;
      // With the system class loader, these tests can read and set the game's static fields
      // directly. Records are kept in memory, so every JVM starts with no saves.
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ChaosBlade"});
    }
    waitState(63);
  }

  /** For long fights: whenever the hero is hurt, his hit points are filled up again (one blow at a time lands). */
  public static void guardHero() {
    Thread guard = new Thread() {
      public void run() {
        while (true) {
          // A hero at 0 hit points is left alone, so dying still ends the game.
          if (Unit.player.hitPoints > 0 && Unit.player.hitPoints < Unit.player.maxHitPoints) {
            Unit.player.hitPoints = Unit.player.maxHitPoints;
          }
          try {
            Thread.sleep(2);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    guard.setDaemon(true);
    guard.start();
  }

  /**
   * Polls every 20 ms. On timeout, the message gives the state, hero cell, map and SP. An
   * exception from the check passes straight out.
   */
  public static void waitFor(String what, long ms, Check check) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!check.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ", hero at "
            + heroX() + "," + heroY() + " on " + TileMap.getMapName() + ", SP " + Unit.energyPoints + ")");
      }
      Thread.sleep(20);
    }
  }

  public static void waitState(final int state) throws Exception {
    waitFor("state " + state, 20000, () -> GameCanvas.state == state);
  }

  /** Presses a key once the game takes keys, and waits until the game loop has read it. */
  public static void press(int key) throws Exception {
    waitFor("the game to take keys", 20000, () -> GameCanvas.running);
    GameCanvas.instance.keyPressed(key);
    // The game loop sets pendingKey to -9999 once it has read the key. The 150 ms after that lets
    // the key take effect.
    waitFor("key " + key + " to be read", 5000, () -> GameCanvas.pendingKey == -9999);
    Thread.sleep(150);
  }

  public static Object field(Class<?> owner, String name) throws Exception {
    Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    // The field must be static or belong to GameCanvas, because GameCanvas.instance is the object
    // passed. For static fields the object is ignored.
    return f.get(GameCanvas.instance);
  }

  /** Starts the MIDlet and a new game in it. */
  public static void startNewGame() throws Exception {
    start();
    // Fire on the title opens the main menu, state 64.
    press(-5);
    waitState(64);
    newGame();
  }

  /** From the start cell, round the pillar and along the north wall, through its door to map 1_2. */
  public static void toTheCrossroads() throws Exception {
    walk('2');
    walk('6');
    waitFor("map 1_2", 10000, () -> "1_2".equals(TileMap.getMapName()) && GameCanvas.state == 0);
  }

  /** The first running object of a type (a drop, a shot, an effect), or null. */
  public static Object updatable(Class<?> type) throws Exception {
    // The array can be longer than updatableCount; only the first count entries are live.
    app.engine.Toggleable[] all = (app.engine.Toggleable[]) field(app.engine.GameCanvas.class, "updatables");
    int count = ((Integer) field(app.engine.GameCanvas.class, "updatableCount")).intValue();
    for (int i = 0; i < count; i++) {
      if (type.isInstance(all[i])) {
        return all[i];
      }
    }
    return null;
  }

  /** The in-game menu's system tab: save, load, help, main menu. */
  public static void systemTab() throws Exception {
    // Soft left opens the in-game menu (100). Two steps down and fire give the system tab (14).
    press(-6);
    waitState(100);
    press(-2);
    press(-2);
    press(-5);
    waitState(14);
  }

  /** From the main menu or the map: a new game, with the start cell's talk read through. */
  public static void newGame() throws Exception {
    // From the map: the menu, up to its main-menu entry, and fire.
    if (GameCanvas.state != 64) {
      press(-6);
      waitState(100);
      press(-1);
      press(-5);
      waitState(64);
    }
    // From the main menu, key '2' asks a question (26) that fire answers yes; the start cell's
    // talk (9) follows.
    press('2');
    waitState(26);
    press(-5);
    waitState(9);
    readThrough();
  }

  /** Answers chat pages and text bubbles with fire until the map runs again. */
  public static void readThrough() throws Exception {
    long end = System.currentTimeMillis() + 30000;
    // The loop runs until the game is running as well as in state 0, so a state 0 set before the
    // loop resumes does not end it.
    while (GameCanvas.state != 0 || !GameCanvas.running) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("stuck in state " + GameCanvas.state);
      }
      // Only chat pages (9) and text bubbles (22) get fire; other states are waited out.
      if (GameCanvas.state == 9 || GameCanvas.state == 22) {
        press(-5);
      }
      Thread.sleep(50);
    }
  }

  /** Walks with a key until the hero stands still, reading any talk on the way. */
  public static void walk(int key) throws Exception {
    Thread.sleep(450);   // a quick second press of the same direction would lunge
    press(key);
    waitFor("the hero to stop", 20000, () -> {
      // Talk that starts partway through the walk is answered inside the check.
      readThrough();
      return !Unit.player.active && GameCanvas.state == 0;
    });
  }

  public static int heroX() {
    return Unit.player.getTileX();
  }

  public static int heroY() {
    return Unit.player.getTileY();
  }

  /** The nearest enemy that can be hit, or null. */
  public static Enemy nearestEnemy(int kind) {
    Enemy best = null;
    for (int i = 0; i < TileMap.objectCount; i++) {
      Enemy e = TileMap.objects[i];
      if (e.canBeHit() && (kind == -1 || e.kind == kind) && (best == null || e.distanceTo(Unit.player) < best.distanceTo(Unit.player))) {
        best = e;
      }
    }
    return best;
  }

  /**
   * Indexed by the direction from directionTo, from north and turning left: N, NW, W, SW, S, SE,
   * E, NE. Adding 2 turns left by a quarter, adding 6 turns right by a quarter.
   */
  static final int[] DIRECTION_KEYS = {'8', '7', '4', '1', '2', '3', '6', '9'};

  /** The target's hit points before the last blow of strike. */
  public static int hpBefore;

  /**
   * Walks up to the nearest enemy of a kind (-1: any), going round what stands in the way, and fires
   * at it once it is in reach, until a blow lands. Keeps the hero alive if asked.
   */
  public static Enemy strike(int kind, boolean keepAlive) throws Exception {
    return strike(kind, keepAlive, new int[] {-5});
  }

  /** The same with other keys for the blow; 0 stands for the direction towards the enemy. */
  public static Enemy strike(int kind, boolean keepAlive, int[] keys) throws Exception {
    long end = System.currentTimeMillis() + 40000;
    int walking = -1;
    int turn = 0;
    int lastDistance = 0;
    long lastCheck = 0;
    while (System.currentTimeMillis() < end) {
      if (keepAlive) {
        // Filled again on every pass, so the hero survives the approach.
        Unit.player.hitPoints = Unit.player.maxHitPoints;
      }
      final Enemy e = nearestEnemy(kind);
      if (e == null && kind != -1) {
        return null;   // none of that kind left to strike
      }
      int state = Unit.player.animState;
      // An enemy in state 8 is recoiling from a blow, so the loop waits for it to end.
      if (e != null && GameCanvas.state == 0 && Unit.player.canBeHit() && e.animState != 8) {
        int dir = Unit.player.directionTo(e);
        int distance = e.distanceTo(Unit.player);
        // Under 30 apart counts as in reach. A blow is tried only from hero states 0, 3 or 7.
        if (distance < 30 && (state == 0 || state == 3 || state == 7)) {
          hpBefore = e.hitPoints;
          for (int i = 0; i < keys.length; i++) {
            GameCanvas.instance.keyPressed(keys[i] == 0 ? DIRECTION_KEYS[dir] : keys[i]);
            long swing = System.currentTimeMillis() + 500;
            // After fire, waits up to 500 ms for the swing (state 1), so any following key goes in
            // during it.
            while (keys[i] == -5 && Unit.player.animState != 1 && System.currentTimeMillis() < swing) {
              Thread.sleep(5);   // the next key goes in during the swing
            }
          }
          // Gives the blow up to 800 ms to change the enemy's hit points.
          long until = System.currentTimeMillis() + 800;
          while (System.currentTimeMillis() < until && e.hitPoints == hpBefore) {
            Thread.sleep(10);
          }
          if (e.hitPoints != hpBefore) {
            return e;
          }
          Thread.sleep(1600);   // out of the combo window before trying again
        } else if (distance >= 30 && System.currentTimeMillis() - lastCheck > 700) {
          // Stuck means the same direction as before and no closer.
          boolean stuck = walking == dir && distance >= lastDistance;
          if (stuck) {
            // Alternates left and right of the direct line: facing north (0), it tries west (2),
            // then east (6).
            dir = (dir + (turn++ % 2 == 0 ? 2 : 6)) % 8;   // blocked: step round
          }
          if (!Unit.player.active || walking != dir) {
            walking = dir;
            // The same 450 ms pause as walk, so a direction press never lunges.
            Thread.sleep(450);
            press(DIRECTION_KEYS[dir]);
          }
          lastDistance = distance;
          lastCheck = System.currentTimeMillis();
        }
      }
      Thread.sleep(20);
    }
    // On failure, lists the hero and every object with its position and state.
    StringBuffer all = new StringBuffer("no blow landed: hero " + Unit.player.posX + "," + Unit.player.posY
        + " state " + Unit.player.animState + "/" + Unit.player.active + ";");
    for (int i = 0; i < TileMap.objectCount; i++) {
      Enemy e = TileMap.objects[i];
      all.append(" kind " + e.kind + " at " + e.posX + "," + e.posY + " state " + e.animState);
    }
    throw new AssertionError(all.toString());
  }

  /** The map sprite standing on a cell, or null. */
  public static Unit spriteAt(int x, int y) throws Exception {
    Unit[] sprites = (Unit[]) field(TileMap.class, "sprites");
    int count = ((Integer) field(TileMap.class, "spriteCount")).intValue();
    for (int i = 0; i < count; i++) {
      if (sprites[i].getTileX() == x && sprites[i].getTileY() == y) {
        return sprites[i];
      }
    }
    return null;
  }

  /** The colour of a pixel of the picture on the screen. */
  public static int pixel(int x, int y) throws Exception {
    int[] rgb = new int[1];
    ((Image) field(app.engine.GameCanvas.class, "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte, so results compare with 0xRRGGBB constants.
    return rgb[0] & 0xffffff;
  }
}
