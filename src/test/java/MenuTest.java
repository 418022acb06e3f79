/*
 * Plays the in-game menu, bag, shop, orb combiner, chest and script rewards, and save slots with
 * key presses. The bag is set up by writing straight into GameCanvas's private orbSlots and
 * itemSlots arrays. Results are checked in those arrays, Unit statics, dialog fields, screen
 * pixels and the "ChaosBlade" record store. Tests run in name order. From test2 on, each one
 * begins with GameDriver.newGame, so game state does not carry over, but saved records do; test1
 * therefore must run while no game has been saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.engine.GraphicsUtil;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, the bag, the shop, the orb combiner, rewards with a full bag, saving and loading. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  /**
   * SOFT_LEFT opens the in-game menu (state 100) from the map, and SOFT_RIGHT steps back out one
   * screen at a time.
   */
  static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /**
   * FIRE leaves the title for the main menu, state 64, which test1 starts from.
   */
  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.start();
    GameDriver.press(FIRE);
    GameDriver.waitState(64);
  }

  /**
   * The reflected field is the game's own array, so writes into it change the hero's bag. Index 9
   * is the quick slot.
   */
  static Tile[] orbs() throws Exception {
    return (Tile[]) GameDriver.field(GameCanvas.class, "orbSlots");
  }

  static RestoreItem[] items() throws Exception {
    return (RestoreItem[]) GameDriver.field(GameCanvas.class, "itemSlots");
  }

  /**
   * State 26 is the yes/no dialog; FIRE answers yes, and SOFT_RIGHT answers no elsewhere.
   */
  static void yes() throws Exception {
    GameDriver.waitState(26);
    GameDriver.press(FIRE);
  }

  /** Answers yes and waits until the screen shows the message the game gives for a moment after it. */
  static void yesAndMessage(String text) throws Exception {
    // Draws the expected message with the game's own text routine onto a white 106×38 image, so no
    // stored picture is needed.
    Image expected = Image.createImage(106, 38);
    Graphics g = expected.getGraphics();
    GraphicsUtil.fillRect(g, 0, 0, 106, 38, 0xffffff);
    GraphicsUtil.drawWrappedText(g, text, 0, 1, 70, 0);
    final int[] want = new int[106 * 38];
    expected.getRGB(want, 0, 106, 0, 0, 106, 38);
    final int[] shown = new int[want.length];
    // Taken before the answer so each poll reads the live back buffer. The message shows only for
    // a moment, so it is polled every 20 ms rather than read once.
    final Image screen = (Image) GameDriver.field(app.engine.GameCanvas.class, "backBuffer");
    yes();
    GameDriver.waitFor("the message " + text, 5000, () -> {
      screen.getRGB(shown, 0, 106, 35, 46, 106, 38);   // the box's message strip
      for (int i = 0; i < want.length; i++) {
        // XOR compares colours with the alpha byte masked off.
        if (((shown[i] ^ want[i]) & 0xffffff) != 0) {
          return false;
        }
      }
      return true;
    });
  }

  @Test
  public void test1ContinueWithNoSaveAsksForANewGame() throws Exception {
    GameDriver.press('1');
    GameDriver.waitState(26);
    // The first line of the dialog offered when continuing finds no saved game.
    assertEquals("Хотите начать", GameDriver.field(GameCanvas.class, "dialogLine1"));
    GameDriver.press(SOFT_RIGHT);   // no
    GameDriver.waitState(64);
  }

  @Test
  public void test2MenuAndBag() throws Exception {
    GameDriver.newGame();
    // The second argument of Tile and RestoreItem is the amount; checkRestored reads Tile(5, 2)
    // back as type 5, amount 2.
    orbs()[0] = new Tile(2, 1);
    orbs()[1] = new Tile(3, 1);
    items()[0] = new RestoreItem(0, 2);
    items()[1] = new RestoreItem(0, 1);
    // First a bare open and close of the menu, to check the map comes back.
    GameDriver.press(SOFT_LEFT);
    GameDriver.waitState(100);
    GameDriver.press(SOFT_RIGHT);   // back to the map
    GameDriver.waitState(0);

    GameDriver.press(SOFT_LEFT);
    GameDriver.waitState(100);
    GameDriver.press(FIRE);   // the orb tab
    GameDriver.waitState(11);
    GameDriver.press(FIRE);
    GameDriver.waitState(12);
    GameDriver.press(FIRE);   // equip the orb in the first slot
    yes();
    GameDriver.waitState(12);
    assertEquals(2, Unit.equipped.type);
    // The orb that was equipped, type 0, takes the slot the new one left.
    assertEquals(0, orbs()[0].type);
    assertEquals(2, Unit.player.element);   // its element tints the hero's blows
    // Nine steps right from index 0 reach index 9.
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);   // slot 10, the quick slot
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(FIRE);
    GameDriver.waitState(32);
    // After this, slot 1's orb is in the quick slot and slot 1 is empty.
    GameDriver.press(RIGHT);   // the second slot goes into the quick slot
    GameDriver.press(RIGHT);
    GameDriver.press(FIRE);
    GameDriver.waitState(12);
    assertEquals(3, orbs()[9].type);
    assertNull(orbs()[1]);

    GameDriver.press(SOFT_RIGHT);   // the tabs
    GameDriver.waitState(11);
    GameDriver.press(RIGHT);
    GameDriver.press(FIRE);   // the item tab
    GameDriver.waitState(13);
    // From 2 hit points the first-slot potions bring the hero to 10, and the slot empties.
    Unit.player.hitPoints = 2;
    GameDriver.press(FIRE);   // use the potion in the first slot
    yes();
    GameDriver.waitState(13);
    assertEquals(10, Unit.player.hitPoints);   // 4 a level
    assertNull(items()[0]);
    GameDriver.press(LEFT);
    GameDriver.press(FIRE);   // the quick slot
    GameDriver.waitState(33);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(FIRE);
    GameDriver.waitState(13);
    assertEquals(1, items()[9].amount);
    // A spare stack of three potions for the quick slot to refill from once its single potion is
    // used.
    items()[5] = new RestoreItem(0, 3);

    GameDriver.press(SOFT_RIGHT);
    GameDriver.waitState(11);
    GameDriver.press(SOFT_RIGHT);   // back to the map
    GameDriver.waitState(0);
    // State 0 is set before the game loop runs again, so this waits until the game takes keys.
    GameDriver.waitFor("the map", 5000, () -> GameCanvas.running);

    GameDriver.press('*');   // the quick orb and the equipped one change places
    GameDriver.waitFor("the swap", 5000, () -> Unit.equipped.type == 3);
    assertEquals(2, orbs()[9].type);
    Unit.player.hitPoints = 2;
    GameDriver.press('#');   // the quick potion, refilled from the bag
    // One quick potion takes hit points from 2 to 6. Then the quick slot holds slot 5's stack of
    // 3, and slot 5 is empty.
    GameDriver.waitFor("the potion", 5000, () -> Unit.player.hitPoints == 6);
    assertEquals(3, items()[9].amount);
    assertNull(items()[5]);
  }

  static void openShop() throws Exception {
    // Stops in front of the trader; FIRE then opens the shop, state 45.
    GameDriver.walk('6');   // the trader east of the start
    GameDriver.press(FIRE);
    GameDriver.waitState(45);
  }

  @Test
  public void test3Shop() throws Exception {
    GameDriver.newGame();
    openShop();
    GameDriver.press(FIRE);   // buy
    GameDriver.waitState(48);
    RestoreItem potion = (RestoreItem) ((RestoreItem[]) GameDriver.field(GameCanvas.class, "shopStock"))[0];
    GameDriver.press(FIRE);
    yes();
    GameDriver.waitState(48);
    // Buying costs twice the item's price: a new game's 100 less 2 × price.
    assertEquals(100 - potion.getPrice() * 2, Unit.money);
    assertEquals(0, items()[0].type);
    // The same buy again is refused, with the message read off the screen and money unchanged.
    GameDriver.press(FIRE);   // too dear now
    yesAndMessage("Л");
    GameDriver.waitState(48);
    assertNull(items()[1]);
    assertEquals(100 - potion.getPrice() * 2, Unit.money);
    // Plenty of money, so only the bag being full, slots 1 to 9 filled, can refuse the next
    // potion.
    Unit.money = 10000;
    for (int i = 1; i < 10; i++) {
      items()[i] = new RestoreItem(1, 1);
    }
    GameDriver.press(FIRE);   // the bag is full
    yesAndMessage("М");
    GameDriver.waitState(48);
    assertEquals(10000, Unit.money);
    for (int i = 0; i < 6; i++) {
      GameDriver.press(RIGHT);   // the first orb for sale
    }
    GameDriver.press(FIRE);
    yes();
    GameDriver.waitState(48);
    assertEquals(1, orbs()[0].type);
    assertEquals(10000 - orbs()[0].getPrice() * 2, Unit.money);

    GameDriver.press(SOFT_RIGHT);
    GameDriver.waitState(45);
    GameDriver.press(DOWN);   // sell
    GameDriver.press(FIRE);
    GameDriver.waitState(49);
    int money = Unit.money;
    GameDriver.press(FIRE);   // the orb
    yes();
    GameDriver.waitState(49);
    assertNull(orbs()[0]);
    // Selling pays the listed price once, half of what buying the orb cost.
    assertEquals(money + new Tile(1, 1).getPrice(), Unit.money);
    GameDriver.press(SOFT_RIGHT);
    GameDriver.waitState(45);
    GameDriver.press(SOFT_RIGHT);   // leave
    GameDriver.waitState(0);
  }

  @Test
  public void test4OrbCombiner() throws Exception {
    GameDriver.newGame();
    GameDriver.walk('9');   // the door in the corner of the town
    GameDriver.waitFor("map 1_2", 10000, () -> "1_2".equals(TileMap.getMapName()) && GameCanvas.state == 0);
    GameDriver.walk('8');   // the orb master below
    // Two single type-1 orbs to combine, and a plain type-0 one for the refused case.
    orbs()[0] = new Tile(1, 1);
    orbs()[1] = new Tile(1, 1);
    orbs()[2] = new Tile(0, 1);
    GameDriver.press(FIRE);
    GameDriver.waitState(53);
    GameDriver.press(FIRE);   // combine
    GameDriver.waitState(55);
    GameDriver.press(FIRE);   // the first orb
    GameDriver.waitState(56);
    GameDriver.press(RIGHT);
    GameDriver.press(FIRE);   // and the second
    // Refused with a new game's money: slot 1 still holds its orb.
    yesAndMessage("О.");   // 200 needed
    GameDriver.waitState(55);
    assertEquals(1, orbs()[1].amount);

    Unit.money = 1000;
    GameDriver.press(LEFT);
    GameDriver.press(FIRE);
    GameDriver.waitState(56);
    GameDriver.press(RIGHT);
    GameDriver.press(FIRE);
    yesAndMessage("П");
    GameDriver.waitState(55);
    assertEquals(1, orbs()[0].type);
    assertEquals(2, orbs()[0].amount);
    assertNull(orbs()[1]);
    // Combining cost 200 of the 1000: the two orbs became one stack of 2 in slot 0, and slot 1
    // emptied.
    assertEquals(800, Unit.money);

    GameDriver.press(LEFT);
    GameDriver.press(FIRE);
    GameDriver.waitState(56);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    // The plain orb in slot 2 is refused; the stack, the orb and the money stay as they were.
    GameDriver.press(FIRE);   // with the plain orb: refused
    yesAndMessage("Ш4");
    GameDriver.waitState(55);
    assertEquals(2, orbs()[0].amount);
    assertNotNull(orbs()[2]);
    assertEquals(800, Unit.money);
    GameDriver.press(SOFT_RIGHT);
    GameDriver.waitState(53);
    GameDriver.press(SOFT_RIGHT);
    GameDriver.waitState(0);
  }

  @Test
  public void test5RewardWithAFullBag() throws Exception {
    GameDriver.newGame();
    // Every orb slot filled, so the chest's orb has no room.
    for (int i = 0; i < 10; i++) {
      orbs()[i] = new Tile(3, 1);
    }
    GameDriver.walk('4');
    GameDriver.press('4');   // into the chest again: its orb, and no room for it
    GameDriver.waitState(26);
    GameDriver.press(SOFT_RIGHT);   // keep the bag as it is
    GameDriver.readThrough();
    for (int i = 0; i < 10; i++) {
      assertEquals(3, orbs()[i].type);
    }

    GameDriver.walk('2');   // to map 1_2, where a script gives an SP potion
    GameDriver.walk('6');
    GameDriver.waitFor("map 1_2", 10000, () -> "1_2".equals(TileMap.getMapName()) && GameCanvas.state == 0);
    for (int i = 0; i < 10; i++) {
      items()[i] = new RestoreItem(0, 1);
    }
    GameDriver.press('4');
    GameDriver.waitState(26);
    // FIRE agrees to replace an item, and state 60 asks which slot. Three steps right pick index
    // 3, which the asserts show now holds a type-1 item while slot 2 keeps type 0.
    GameDriver.press(FIRE);   // replace an item
    GameDriver.waitState(60);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(RIGHT);
    GameDriver.press(FIRE);
    yes();
    GameDriver.readThrough();
    assertEquals(1, items()[3].type);
    assertEquals(0, items()[2].type);
  }

  /**
   * Goes from the map to the save slot list (state 40) and back out through states 14 and 0. Slot
   * 2 is one step down. The dialog's first line shows whether the slot already held a save.
   */
  static void save(int slot, boolean overwrite) throws Exception {
    GameDriver.systemTab();
    GameDriver.press(FIRE);   // save
    GameDriver.waitState(40);
    if (slot == 2) {
      GameDriver.press(DOWN);
    }
    GameDriver.press(FIRE);   // into that slot
    GameDriver.waitState(26);
    assertEquals(overwrite ? "З?" : "Сохранить?", GameDriver.field(GameCanvas.class, "dialogLine1"));
    GameDriver.press(FIRE);
    GameDriver.waitState(40);
    GameDriver.press(SOFT_RIGHT);
    GameDriver.waitState(14);
    GameDriver.press(SOFT_RIGHT);   // back to the map
    GameDriver.waitState(0);
  }

  static void checkRestored() throws Exception {
    // Waits on money, which is 555 only in the saved game; the load completes in the game loop.
    GameDriver.waitFor("the saved game", 10000, () -> GameCanvas.state == 0 && Unit.money == 555);
    assertEquals("1_1", TileMap.getMapName());
    assertEquals(4, GameDriver.heroX());
    assertEquals(4, GameDriver.heroY());
    assertTrue(TileMap.isFlagSet(77));
    assertEquals(7, Unit.player.hitPoints);
    assertEquals(16, Unit.player.maxHitPoints);
    assertEquals(30, Unit.energyPoints);
    assertEquals(40, Unit.maxEnergyPoints);
    assertEquals(2, Unit.equipped.type);
    assertEquals(3, Unit.equipped.subKind);
    assertEquals(5, orbs()[0].type);
    assertEquals(2, orbs()[0].amount);
    assertNull(orbs()[1]);
    assertEquals(3, items()[2].amount);
  }

  @Test
  public void test6SaveAndLoad() throws Exception {
    GameDriver.newGame();
    Unit.money = 555;
    TileMap.setFlag(77, true);
    Unit.player.hitPoints = 7;
    Unit.player.maxHitPoints = 16;
    Unit.energyPoints = 30;
    Unit.maxEnergyPoints = 40;
    // Four arguments: type 2 and subKind 3, read back from the saved game.
    Unit.setEquipped(new Tile(2, 1, 3, 1));
    orbs()[0] = new Tile(5, 2);
    items()[2] = new RestoreItem(1, 3);
    // Saving to slot 2 first shows that each slot has its own record id: record 1 exists but holds
    // no data, so getRecord gives null.
    save(2, false);   // the second slot first, while the first is empty
    RecordStore store = RecordStore.openRecordStore("ChaosBlade", false);
    assertNull(store.getRecord(1));
    // Bytes 4 to 6 of a record hold the map name.
    assertEquals("1_1", new String(store.getRecord(2), 4, 3));
    store.closeRecordStore();
    save(1, false);
    store = RecordStore.openRecordStore("ChaosBlade", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    assertEquals("1_1", new String(record, 4, 3));
    String[][] labels = (String[][]) GameDriver.field(GameCanvas.class, "slotLabels");
    assertEquals(labels[1][1], GameCanvas.instance.lookupLabel(record));   // the slot list's label
    // Play time as hh:mm:ss; a fresh game is still under ten minutes.
    assertTrue(GameCanvas.instance.formatTime(record).matches("00:0\\d:\\d\\d"));

    // Changed after the save, and the hero walks off (4,4), so checkRestored proves that loading
    // put each value back.
    Unit.money = 1;   // then play on
    TileMap.setFlag(77, false);
    orbs()[0] = null;
    orbs()[1] = new Tile(1, 1);
    GameDriver.walk('2');
    GameDriver.systemTab();
    GameDriver.press(RIGHT);   // load
    GameDriver.press(FIRE);
    GameDriver.waitState(41);
    GameDriver.press(FIRE);
    yes();
    checkRestored();

    save(1, true);   // the slot is taken: overwriting asks first
    Unit.money = 2;
    GameDriver.press(SOFT_LEFT);   // the main menu, then continue
    GameDriver.waitState(100);
    GameDriver.press(UP);
    GameDriver.press(FIRE);
    GameDriver.waitState(64);
    // Continue from the main menu opens the slot list, state 66, and FIRE picks slot 1.
    GameDriver.press('1');
    GameDriver.waitState(66);
    GameDriver.press(FIRE);
    yes();
    checkRestored();
  }
}
