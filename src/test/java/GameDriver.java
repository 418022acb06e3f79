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

  private static boolean started;

  public static void start() throws Exception {
    if (!started) {
      started = true;
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ChaosBlade"});
    }
    waitState(63);
  }

  public static void waitFor(String what, long ms, Check check) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!check.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ", hero at " + heroX() + "," + heroY() + " on " + TileMap.getMapName() + ")");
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
    waitFor("key " + key + " to be read", 5000, () -> GameCanvas.pendingKey == -9999);
    Thread.sleep(150);
  }

  public static Object field(Class<?> owner, String name) throws Exception {
    Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(GameCanvas.instance);
  }

  /** From the main menu or the map: a new game, with the start cell's talk read through. */
  public static void newGame() throws Exception {
    if (GameCanvas.state != 64) {
      press(-6);
      waitState(100);
      press(-1);
      press(-5);
      waitState(64);
    }
    press('2');
    waitState(26);
    press(-5);
    waitState(9);
    readThrough();
  }

  /** Answers chat pages and text bubbles with fire until the map runs again. */
  public static void readThrough() throws Exception {
    while (GameCanvas.state != 0 || !GameCanvas.running) {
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
      readThrough();
      return !Unit.player.selected && GameCanvas.state == 0;
    });
  }

  public static int heroX() {
    return Unit.player.getTileX();
  }

  public static int heroY() {
    return Unit.player.getTileY();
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
    return rgb[0] & 0xffffff;
  }
}
