/*
 * Drives the real MIDlet through GameDriver from its title into the main menu and each screen it
 * opens, one test per screen. JUnit runs the tests in name order and they share one running game,
 * so each must end back in state 64 for the next to start there. Keys go in through
 * GameDriver.press. Results are read from GameCanvas statics, from pixels of the back buffer and
 * from the "Settings" record store. test5 comes last because it ends the MIDlet the others press
 * keys into.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import app.engine.PackedSprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, the main menu and its own screens: help, sound, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

  /**
   * The game's negative codes for the pad and soft keys; digit keys are passed as their character
   * codes instead.
   */
  static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_RIGHT = -7;
  // page arrows of the help and about pages, and the third volume bar, on the screen
  static final int LEFT_ARROW_X = 61, RIGHT_ARROW_X = 110, ARROW_Y = 148, NO_ARROW = 0x926d55;

  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.start();
  }

  /**
   * Polls, because the page is drawn by the game loop after the key is read. An arrow counts as
   * shown when its pixel differs from the plain background colour NO_ARROW.
   */
  static void waitArrows(final boolean left, final boolean right) throws Exception {
    GameDriver.waitFor("arrows " + left + "/" + right, 5000,
        () -> (GameDriver.pixel(LEFT_ARROW_X, ARROW_Y) != NO_ARROW) == left
            && (GameDriver.pixel(RIGHT_ARROW_X, ARROW_Y) != NO_ARROW) == right);
  }

  @Test
  public void test0SpriteTableReadInPieces() throws Exception {
    // Cloned so the comparison holds the first load's bytes, whatever loadData then does to the
    // field.
    byte[] whole = ((byte[]) GameDriver.field(PackedSprite.class, "data")).clone();
    PackedSprite.loadData(new FilterInputStream(GameCanvas.class.getResourceAsStream("/sprite.mix")) {
      public int read(byte[] b, int off, int len) throws IOException {
        // Each read returns at most 100 bytes, so loadData only rebuilds the same table if it
        // keeps reading until it has every byte.
        return super.read(b, off, Math.min(len, 100));   // as a stream may give less than asked
      }
    });
    assertArrayEquals(whole, (byte[]) GameDriver.field(PackedSprite.class, "data"));
  }

  @Test
  public void test1TitleOpensTheMenuOfSixEntries() throws Exception {
    GameDriver.press('7');
    GameDriver.waitState(64);
    // From the first entry, 8 steps through six entries that wrap land on index 8 mod 6 = 2. Up
    // then down leaves the cursor there.
    for (int i = 0; i < 8; i++) {
      GameDriver.press(DOWN);
    }
    GameDriver.press(UP);
    GameDriver.press(DOWN);
    GameDriver.press(FIRE);   // 8 steps down through six entries: the third, help
    GameDriver.waitState(68);
    GameDriver.press(FIRE);
    GameDriver.waitState(64);
  }

  @Test
  public void test2HelpPagesWithArrows() throws Exception {
    // A digit picks a menu entry by its number: '3' opens help, which test1 reached as the third
    // entry.
    GameDriver.press('3');
    GameDriver.waitState(68);
    waitArrows(false, true);
    GameDriver.press(RIGHT);
    waitArrows(true, true);
    GameDriver.press(LEFT);
    waitArrows(false, true);
    // Enough presses to reach the last page, where only the left arrow remains.
    for (int i = 0; i < 9; i++) {
      GameDriver.press(RIGHT);
    }
    waitArrows(true, false);
    GameDriver.press(SOFT_RIGHT);
    GameDriver.waitState(64);
  }

  @Test
  public void test3SoundIsStoredAndReadBack() throws Exception {
    GameDriver.press('4');
    GameDriver.waitState(69);
    // Volume cycles 2, 3, 1 with RIGHT, and LEFT steps back from 1 to 3.
    assertEquals(2, GameCanvas.volume);
    GameDriver.press(RIGHT);
    assertEquals(3, GameCanvas.volume);
    // The pixel at (111,95) lies in the third volume bar and is white only while that bar is lit.
    GameDriver.waitFor("three bars lit", 5000, () -> GameDriver.pixel(111, 95) == 0xffffff);
    GameDriver.press(RIGHT);
    assertEquals(1, GameCanvas.volume);
    GameDriver.waitFor("the third bar dark", 5000, () -> GameDriver.pixel(111, 95) != 0xffffff);
    GameDriver.press(LEFT);
    assertEquals(3, GameCanvas.volume);
    GameDriver.press(FIRE);
    GameDriver.waitState(64);
    RecordStore settings = RecordStore.openRecordStore("Settings", false);
    // Byte 2 of record 1 holds the stored volume.
    assertEquals(3, settings.getRecord(1)[2]);
    settings.closeRecordStore();
    // Set back to 2 so that reading 3 again proves loadSettings took the value from the store.
    GameCanvas.volume = 2;
    GameCanvas.loadSettings();   // what the next start does
    assertEquals(3, GameCanvas.volume);
  }

  @Test
  public void test4AboutHasOnePage() throws Exception {
    GameDriver.press('5');
    GameDriver.waitState(70);
    waitArrows(false, false);
    GameDriver.press(RIGHT);
    waitArrows(false, false);
    GameDriver.press(FIRE);
    GameDriver.waitState(64);
  }

  @Test
  public void test5ExitEndsTheMidlet() throws Exception {
    // The bridge keeps a context only while the MIDlet runs; it goes null once '6' has ended it.
    assertNotNull(org.microemu.MIDletBridge.getMIDletContext(ChaosBlade.instance));
    GameDriver.press('6');
    GameDriver.waitFor("the MIDlet to end", 5000,
        () -> org.microemu.MIDletBridge.getMIDletContext(ChaosBlade.instance) == null);
  }
}
