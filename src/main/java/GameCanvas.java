/*
 * Runs the whole game screen. startThread starts one low-priority worker thread. That thread shows
 * the splash, loads sprites and images, then loops forever over a state machine held in the static
 * state field. paint draws into the off-screen backBuffer according to the same state and copies
 * it to the device. keyPressed, on the event side, handles map movement and yes/no dialogs at
 * once; any other key goes into pendingKey, which onKeyAction consumes at the start of the next
 * loop pass. handleMessage runs script commands from TileMap, and saveGame and loadGame pack the
 * orb and item bags and player stats into a 97-byte record.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.engine.ByteTokenUtil;
import app.engine.Drawable;
import app.engine.GraphicsUtil;
import app.engine.PackedSprite;
import app.engine.Toggleable;

/**
 * Builds on the engine canvas, whose static dirty rectangle, backBuffer, screenGraphics and
 * updatable, drawable and overlay lists are used throughout. Being Runnable makes run() the body
 * of the single game thread.
 */
public class GameCanvas extends app.engine.GameCanvas implements Runnable {

   /**
    * Splash images used only by paint while state is STATE_62; showSplashScreen sets most of them
    * back to null once its two animation stages finish.
    */
   private Image monternetLogo,
                 sloganImage,
                 logoImage;
   private Image bboxImage;
   private Image lgLogoImage;
   /**
    * Splash stage read by paint: -1 before the splash starts, 0 while the slogan is revealed, 1
    * while the logo slides in.
    */
   private int logoStage = -1;
   /**
    * Frame counter inside the current splash stage. In stage 0 it runs 1..24 and the slogan clip
    * grows 5 px per frame, reaching 120 px (BOX_WIDTH) at frame 24. In stage 1 it runs 1..20 and
    * the logo clip grows 7 px per frame.
    */
   private int logoProgress;
   /**
    * Seven menu icons loaded in run after the title state is set. Entries 0..3 are drawn by the
    * STATE_100 box menu, and entries 3..6 by drawOrbRow.
    */
   private Image[] menuIcons = new Image[7];
   /**
    * Set by the constructor; the static loadFaceImage reads resources through it.
    */
   public static GameCanvas instance;
   /**
    * Help pages shown by STATE_68 and STATE_74. nextSelection indexes the page, '|' separates
    * lines for drawWrappedText, and the array length bounds left/right paging.
    */
   private static final String[] helpTexts = {
      "-УПРАВЛЕНИЕ-|Влево: 4,1,7|Вправо:6,3,9|Огонь: 5",
      "Карта| |Нажав #",
      "Чтение| |Кнопка: 5, д-пад",
      "Взять| |Кнопка: 5, д-пад",
      "Управление|может|осуществляться|с помощью",
      "Джойстика|и выше|описанной|клавиатуры.",
      "Пополнить|здоровье|и сохранится|можно",
      "с помощью|правого|софта.",
      "-Следите-|За своим|здоровьем: HP|"
   };
   /**
    * Credit pages for STATE_70, paged the same way as helpTexts.
    */
   private static final String[] creditsTexts = {
      "Перевод:|@Переводчик|ICQ-коммент.:|000000000"
   };
   /**
    * Six main menu rows. The row index equals selectedIndex in STATE_64 and equals a digit key
    * minus '1', so row order must match the switch in onKeyAction.
    */
   private static final String[] mainMenuTexts = {
      "1. Продолжить","2. Игра","3. Помощь",
      "4. Музыка","5. О игре","6. Выход"
   };
   /**
    * Label table read by lookupLabel with two digits taken from a save record's map name. Rows
    * have different lengths, so digits outside a row throw; the save-list drawing catches this and
    * shows the slot as empty.
    */
   private static final String[][]
        slotLabels = {{"\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435", "\u04134"},
                      {"\u04135", "\u04136", "\u04137 1", "\u04138 2", "\u04139 3", "\u04141 4", "\u04142"},
                      {"\u04143", "\u04143", "\u04144"},
                      {"\u04145", "\u04146", "\u04147 1", "\u04148 2", "\u04149 3", "\u04151 4"},
                      {"\u04152", "\u04153", "\u04154", "\u04155"}};
   /**
    * Negative device key codes for the d-pad, fire and right soft key. Digit keys arrive as their
    * character codes, and keyPressed also checks -6 directly.
    */
   public static final int
          KEY_UP         = -1,
          KEY_DOWN       = -2,
          KEY_LEFT       = -3,
          KEY_RIGHT      = -4,
          KEY_FIRE       = -5,
          KEY_SOFT_RIGHT = -7;
   /**
    * Game viewport on the screen, set once in the constructor. Drawing inside paint uses panel
    * coordinates; these fields convert them to screen coordinates for dirty marking.
    */
   public static int panelWidth,
                     panelHeight,
                     panelX,
                     panelY,
                     panelRight,
                     panelBottom;
   /**
    * State ids, each equal to its number. The tab states are arithmetic: STATE_11 enters 12 + tab
    * index, and paint uses state - 12 to get the tab back. So STATE_12, STATE_13 and STATE_14 must
    * stay consecutive.
    */
   public final static int
        STATE_0 = 0, STATE_3 = 3, STATE_4 = 4,
        STATE_5 = 5, STATE_6 = 6, STATE_7 = 7,
        STATE_8 = 8, STATE_9 = 9, STATE_10 = 10,
        STATE_11 = 11, STATE_12 = 12, STATE_13 = 13,
        STATE_14 = 14, STATE_16 = 16,
        STATE_17 = 17, STATE_18 = 18,
        STATE_19 = 19, STATE_20 = 20,
        STATE_21 = 21, STATE_22 = 22,
        STATE_23 = 23, STATE_24 = 24,
        STATE_25 = 25, STATE_26 = 26,
        STATE_27 = 27, STATE_28 = 28,
        STATE_29 = 29, STATE_30 = 30,
        STATE_31 = 31, STATE_32 = 32,
        STATE_33 = 33, STATE_34 = 34,
        STATE_35 = 35, STATE_36 = 36,
        STATE_38 = 38, STATE_39 = 39,
        STATE_40 = 40, STATE_41 = 41,
        STATE_42 = 42, STATE_43 = 43,
        STATE_44 = 44, STATE_45 = 45,
        STATE_46 = 46, STATE_47 = 47,
        STATE_48 = 48, STATE_49 = 49,
        STATE_50 = 50, STATE_51 = 51,
        STATE_52 = 52, STATE_53 = 53,
        STATE_54 = 54, STATE_55 = 55,
        STATE_56 = 56, STATE_57 = 57,
        STATE_58 = 58, STATE_59 = 59,
        STATE_60 = 60, STATE_61 = 61,
        STATE_62 = 62, STATE_63 = 63,
        STATE_64 = 64, STATE_65 = 65,
        STATE_66 = 66, STATE_67 = 67,
        STATE_68 = 68, STATE_69 = 69,
        STATE_70 = 70, STATE_71 = 71,
        STATE_72 = 72, STATE_73 = 73,
        STATE_74 = 74, STATE_75 = 75,
        STATE_76 = 76, STATE_77 = 77,
        STATE_78 = 78, STATE_100 = 100;
   /**
    * Highlighted box in the STATE_100 menu, wrapped to 0..3. STATE_10 later replays it as
    * KEY_RIGHT presses to open the matching tab.
    */
   private int levelIndex = 0;
   /**
    * Frame counter and frame total shared by the transition loops and by paint for flash, fade and
    * shake effects.
    */
   private static int transitionFrame, transitionFrames;
   /**
    * Input gate: keyPressed returns at once while this is false, and script handling clears it
    * while it runs.
    */
   public static boolean running = false;
   /**
    * Set when the box menu opens the full menu (levelIndex 0 or 1). It lets the status box row
    * move back up to the tab row, and makes exits from the save screens reload the orb and sword
    * images.
    */
   private static boolean canContinue;
   // packed x, y, width, height of the menu boxes
   private static int[] slotCodes = {
      372526353, 373640465, 374754577, 375868689};
   /**
    * Packed the same way as slotCodes and read with ByteTokenUtil. Byte 1 is an icon's y offset
    * inside its box and bytes 2 and 3 are its width and height. Entries 0..3 serve the STATE_100
    * menu, and entries 3..6 serve drawOrbRow.
    */
   private static int[] iconCodes = {
      530187, 530187, 536331, 536331,
      530187, 530187, 536331};
   /**
    * Source rectangles in shopFontImage: bytes 0 and 1 are the x and y of the region, bytes 2 and
    * 3 its width and height. The general shop uses entries 0..2 with 3..5; the orb shop uses
    * entries 0..1 with 6..7.
    */
   private static int[] shopCodes = {
      1912604678, 2046822406, -2113927162,
      2827, 184552203, 1543509515,
      1157633803, 1543509515};
   /**
    * Captured slices of the back buffer. All three hold the panel in thirds for the shake effect,
    * and stripeA also holds what lies under a yes/no dialog until STATE_25 puts it back.
    */
   private static Image stripeA,stripeB,stripeC;
   /**
    * One heart image; drawHearts draws one copy per 4 hit points.
    */
   static Image hpImage;
   public static Image chatIcon;
   public static Image faceImage;
   /**
    * Extra height cleared above the chat bar when a face was shown, once STATE_8 closes the chat.
    */
   private final static int SLOT_SPAN = 51;
   private static Image swordImage, uiBasicImage, shopFontImage, shopScrollImage,
                        optSlotImage,eziImage,mainFrameImage,loadingImage;
   private static Unit player;
   /**
    * Ten orb slots drawn as two rows of five. Slot 9 is the quick slot: '*' swaps it with the
    * equipped orb, and the swap screens exchange other slots with it.
    */
   private Tile[] orbSlots = new Tile[10];
   /**
    * Ten item slots laid out like orbSlots. Slot 9 is the quick item used by '#' and refilled from
    * slots 0..8.
    */
   private RestoreItem[] itemSlots = new RestoreItem[10];
   /**
    * Stock of the general shop: six restore items, then eight Tile orbs, then a null. The null
    * pads the list to three rows, and fire on it does nothing. STATE_50 uses instanceof Tile to
    * choose which bag a purchase goes to.
    */
   private RestoreItem[] shopStock = {
      new RestoreItem(0,1), new RestoreItem(0,2), new RestoreItem(0,3),
      new RestoreItem(1,1), new RestoreItem(1,2), new RestoreItem(1,3),
      new Tile(1,1), new Tile(2,1), new Tile(3,1), new Tile(4,1), new Tile(5,1),
      new Tile(6,1), new Tile(7,1), new Tile(8,1), null
   };
   /**
    * Sell view filled in STATE_47: indices 0..9 copy orbSlots and 10..19 copy itemSlots. STATE_51
    * relies on that split to clear the matching bag slot.
    */
   private RestoreItem[] shopPage = new RestoreItem[20];
   /**
    * Top-left of the 120x128 menu box inside the panel; almost every menu drawing step translates
    * by it and back.
    */
   private static int boxX,boxY;
   private final static int BOX_WIDTH = 120, BOX_HEIGHT = 128;
   private static Thread gameThread;
   /**
    * state starts at the splash state. nextState, written by keyPressed, is applied at the top of
    * the next loop pass, and -1 means none. pendingKey holds a single key, -9999 meaning none, so
    * a second press before the pass overwrites the first.
    */
   static int state = STATE_62, nextState = -1, pendingKey = -9999;
   /**
    * selectedIndex is the highlight currently drawn and nextSelection the one input asked for.
    * Loop states redraw when they differ, and paint then copies nextSelection into selectedIndex.
    * -1 means "nothing drawn yet" for selectedIndex, and "return to the tab row or leave" for
    * nextSelection in several menus.
    */
   private static int selectedIndex, nextSelection;
   /**
    * True while the current chat text still has unshown pages. It is set from prepareText and
    * drawTextPage and decides whether STATE_8 shows another page or closes the chat.
    */
   private boolean textPending = false;
   /**
    * Face to show beside chat text; 0 means none, any other value is passed to loadFaceImage.
    */
   private static int faceIndex;
   private static boolean faceOnLeft;
   private static String chatText = "";
   /**
    * What follows a chat once its text is done: 0 nothing, 1 a white flash at 120 ms per frame, 2
    * a shake at 50 ms per frame (see runTransition).
    */
   private static int loadingMode;
   private static String dialogText;
   /**
    * Effect sprite placed by script opcodes 30 and 31 at cursorX/cursorY in map space. cursorIndex
    * is its frame, or -1 when nothing is shown.
    */
   private static PackedSprite cursorSprite;
   private static int cursorX, cursorY;
   private static int cursorIndex = -1;
   private final static int
        DELAY_250=250, DELAY_100=100, DELAY_120=120, DELAY_50=50,
        DELAY_30=30, DELAY_1000=1000, DELAY_3500=3500;
   /**
    * Time STATE_22 opened its text bubble; the loop closes the bubble 3500 ms later if no key did
    * so first.
    */
   private static long dialogStart;
   /**
    * TOP_BAR_HEIGHT is the chat bar at the panel bottom, HEADER_HEIGHT the script text bubble, and
    * PANEL_SIZE the largest panel side and the bubble width.
    */
   private final static int
         TOP_BAR_HEIGHT = 34,HEADER_HEIGHT = 53,PANEL_SIZE = 162;
   /**
    * Setting 1..3, stored by saveSettings. It also sets the target pass length of animated states
    * in run: 115 + (2 - volume) * 20 ms, so 135, 115 or 95 ms.
    */
   public static int volume = 2;
   /**
    * -1 tells paint to draw the chat background instead of text characters. Otherwise it counts
    * STATE_9 passes for the blinking marker.
    */
   private int animTick;
   /**
    * Set by opcode 22 and cleared by opcode 23 and map changes. While set, STATE_0 paint fills the
    * panel black instead of drawing the map, and closing a chat does not redraw the map.
    */
   private boolean mapHidden = false;
   static boolean idleFlag = false;
   /**
    * Script command passed in by queueState and run from STATE_0 on the next pass. It starts at 0,
    * not -1, so the first STATE_0 pass calls handleMessage(0). Opcode 0 hits the default case,
    * which only fetches the next command.
    */
   private static int queuedState;
   static boolean trailPending = false;
   static String bgmPath;
   static int bgmState;
   private int pageIndex,panelTop;
   private boolean extraSlot;
   /**
    * Bar drawn by drawProgressBar along the panel bottom. It is drawn only when both are positive
    * and the dirty area reaches the last 5 rows.
    */
   static int progressMax,progressValue;
   /**
    * Set when a save record reads without error while the save list is drawn. The load screens
    * accept fire only on slots marked here.
    */
   boolean[] saveSlotUsed = new boolean[2];
   /**
    * Makes the next paint draw the four border images around the panel once; set after a game
    * starts or loads.
    */
   boolean needsFrameDraw;
   /**
    * combineA and combineB hold the two orb slots being combined, and are reused by opcode 29 for
    * a pending reward's type and count. playTime is the play time loaded from a save, in
    * milliseconds.
    */
   static int combineA,combineB,playTime;
   /**
    * Time base for play time. saveGame stores playTime + now - splashStart, and loading or
    * starting a game resets it to the current time.
    */
   static long splashStart = -1L;
   /**
    * pendingCheck is set when a reward did not fit, so the screen that follows continues the
    * script. skipDelay removes the 30 ms pause between chat characters.
    */
   boolean pendingCheck = false, skipDelay;
   /**
    * Passes spent in STATE_0 since energy last rose. The test uses the value before incrementing,
    * so 2 points are added every 14th pass.
    */
   int idleTicks = 0;
   static int pendingCount;
   static String pendingText;
   /**
    * One-shot message for the buy and combine screens; paint draws it and sets it back to null.
    */
   static String statusMessage;
   /**
    * Ask paint to redraw the hearts or the energy bar at the top of the screen; each is cleared
    * once drawn.
    */
   static boolean healthFlashPending = false, manaFlashPending = false;
   final static int  SHADOW_OFFSET = 55, SCREEN_SPAN = 120, PANEL_GAP = 28;
   /**
    * Text of the yes/no dialog; the second line may be null, which gives a shorter box.
    */
   String dialogLine1,dialogLine2;
   /**
    * Current dialog choice, true for yes. It starts true each time showDialog opens.
    */
   boolean dialogAnswer;
   /**
    * Scrolling text under a grid: tickerPos counts the delay before scrolling, tickerWidth is the
    * text width in pixels, tickerOffset the current x shift.
    */
   String tickerText;
   int tickerPos,tickerWidth,tickerOffset;

   public GameCanvas() {
      super();
      // backBuffer and screenGraphics are base-class fields. paint draws everything into this
      // image and copies it to the device at the end.
      backBuffer = Image.createImage(screenWidth,screenHeight);
      screenGraphics = backBuffer.getGraphics();
      instance = this;
      // The panel is at most 162 px square and keeps 17 px below for the bar. On a 176x208 screen:
      // panelWidth 162, panelHeight min(162, 191) = 162, panelX 7, panelY (208-162-17)/2 + 10 =
      // 24.
      panelWidth = Math.min(PANEL_SIZE,screenWidth);
      panelHeight = Math.min(PANEL_SIZE,screenHeight-17);
      panelX = (screenWidth-panelWidth)/2;
      panelY = (screenHeight-panelHeight-17)/2+10;
      panelRight = panelX+panelWidth;
      panelBottom = panelY+panelHeight;
      // Centres the 120x128 menu box in the panel; a 162x162 panel gives boxX 21 and boxY 17.
      boxX = (panelWidth-BOX_WIDTH)/2;
      boxY = (panelHeight-BOX_HEIGHT)/2;
      // Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
      GraphicsUtil.setFont(Font.getFont(0,0,8));
      System.gc();
      Thread.yield();
      // Restores the saved volume before the game thread starts; without a stored setting it stays
      // at 2.
      loadSettings();
   }
   public void startThread() {
      // The loop gets minimum priority so the event thread delivering keys and repaints can run.
      gameThread = new Thread(this);
      gameThread.setPriority(Thread.MIN_PRIORITY);
      gameThread.start();
   }
   /**
    * Runs on the event thread. In STATE_0 and STATE_26 it acts at once; in any other state the key
    * waits in pendingKey for the worker loop.
    */
   public void keyPressed(int key) {
      if (!running) return;
      switch (state) {
         case STATE_0:
            switch (key) {
               // Opens the box menu. The state change goes through nextState so it happens on the
               // worker thread, and ui_basic is loaded first because STATE_100 drawing uses it
               // through drawPanelFrame.
               case -6:
                  levelIndex = 0;
                  uiBasicImage = loadImage("/ui_basic.png");
                  nextState = STATE_100; break;
               // The keypad maps to player direction codes 0..7: '2' 4, '8' 0, '4' 2, '6' 6, and
               // the corner keys '1' 3, '3' 5, '7' 1, '9' 7. Fire sends -1.
               case KEY_FIRE:case '5':   player.onKey(-1);break;
               case KEY_RIGHT:case '6':  player.onKey(6); break;
               case KEY_LEFT: case '4':  player.onKey(2); break;
               case KEY_DOWN: case '8':  player.onKey(0); break;
               case KEY_UP:   case '2':  player.onKey(4); break;
               // '#' uses the quick item and '*' swaps in the quick orb, each only when slot 9 of
               // its bag is filled.
               case '#':
                  if (itemSlots[9] != null) nextState = STATE_31; break;
               case '*':
                  if (orbSlots[9] != null) nextState = STATE_30; break;
               case '1':                 player.onKey(3); break;
               case '3':                 player.onKey(5); break;
               case '7':                 player.onKey(1); break;
               case '9':                 player.onKey(7); break;
            } break;
         // The yes/no dialog is answered here rather than in onKeyAction, because showDialog keeps
         // the worker thread polling state and never reads pendingKey. Fire keeps the current
         // choice, soft right forces no, and any other key flips the choice and redraws.
         case STATE_26:
            if (key == KEY_FIRE || key == '5') state = STATE_27;
            else if (key == KEY_SOFT_RIGHT) {
               dialogAnswer = false; state = STATE_27;
            } else { dialogAnswer = !dialogAnswer; renderFrame(); }
            break;
         default: pendingKey = key;
      }
   }

   /**
    * Runs on the worker thread, called from run with the key saved by keyPressed. It mostly sets
    * nextSelection or changes state, and leaves drawing to the loop.
    */
   public void onKeyAction(int keyCode) {
      switch (state) {
         // Any key after a chat page goes to STATE_8, which shows the next page or closes the
         // chat.
         case STATE_9:
            state = STATE_8;
            break;
         case STATE_22:
            running = false;
            state = STATE_23;
            break;
         // Any key on the title opens the main menu. selectedIndex -1 makes paint draw the frame
         // and no old highlight.
         case STATE_63:
            selectedIndex = -1;
            nextSelection = 0;
            state = STATE_64;
            break;
         // Status tab box row, with boxes 0..3. When canContinue is set, moving past either end
         // gives -1, which paint turns into a return to the tab row; otherwise the highlight
         // wraps, for example from 3 to 0.
         case STATE_14:
            switch (keyCode) {
               case KEY_SOFT_RIGHT:
                  if (canContinue) nextSelection = -1;
                  else { state = STATE_36; enterLoading(); }
                  // Soft right saves settings whether it returns to the tabs or closes the menu.
                  saveSettings();
                  break;
               case KEY_RIGHT: case '6': case KEY_DOWN: case '8':
                  if (selectedIndex < 3) nextSelection = selectedIndex + 1;
                  else if (canContinue) nextSelection = -1;
                  else nextSelection = 0; break;
               case KEY_LEFT: case '4': case KEY_UP: case '2':
                  if (selectedIndex > 0) nextSelection = selectedIndex - 1;
                  else if (canContinue) nextSelection = -1;
                  else nextSelection = 3; break;
               // Box 0 opens the save list only when TileMap.objectCount is 0. Box 1 opens the
               // load list, box 2 the in-game help, and box 3 the main menu. The save and load
               // lists are drawn as STATE_42 and then wait in STATE_40 or STATE_41.
               case KEY_FIRE: case '5':
                  switch (selectedIndex) {
                     case 0:
                        if (TileMap.objectCount == 0) {
                           nextSelection = 0;
                           selectedIndex = 0;
                           state = STATE_42;
                           renderFrame();
                           state = STATE_40;
                        } break;
                     case 1:
                        nextSelection = 0;
                        selectedIndex = 0;
                        state = STATE_42;
                        renderFrame();
                        state = STATE_41;
                        break;
                     case 2:
                        selectedIndex = -1;
                        nextSelection = 0;
                        state = STATE_74; break;
                     case 3: state = STATE_78; break;
                  }
                  break;
            } break;
         // Bag grid of 2 rows by 5. Left and right wrap through all ten slots: right from 9 gives
         // 0, left from 0 gives (0 + 9) % 10 = 9. Down from the top row adds 5, while down from
         // the bottom row or up from the top row returns -1, back to the tab row.
         case STATE_12: case STATE_13:
            switch (keyCode) {
               case KEY_RIGHT: case '6':
                  nextSelection = (selectedIndex + 1) % 10; break;
               case KEY_LEFT: case '4':
                  nextSelection = (selectedIndex + 9) % 10; break;
               case KEY_DOWN: case '8':
                  if (selectedIndex < 5) nextSelection = selectedIndex + 5;
                  else nextSelection = -1; break;
               case KEY_UP: case '2':
                  if (selectedIndex < 5) nextSelection = -1;
                  else nextSelection = selectedIndex - 5; break;
               // Fire on slot 9 enters swap mode; fire on any other filled slot asks to equip the
               // orb or use the item.
               case KEY_FIRE: case '5':
                  if (state == STATE_12) {
                     if (selectedIndex == 9)
                        { state = STATE_32; renderFrame(); }
                     else if (orbSlots[selectedIndex] != null)
                        state = STATE_28;
                  } else {
                     if (selectedIndex == 9)
                        { state = STATE_33; renderFrame(); }
                     else if (itemSlots[selectedIndex] != null)
                        state = STATE_29;
                  } break;
               case KEY_SOFT_RIGHT:
                  nextSelection = -1;
                  break;
            } break;
         // Tab row: 0 orbs, 1 items, 2 status. Left and right wrap mod 3. Fire or down enters tab
         // state 12 + index at its first slot. Up enters at the last slot: box 3 on the status
         // tab, slot 9 on a grid.
         case STATE_11:
            switch (keyCode) {
               case KEY_RIGHT: case '6':
                  nextSelection = (selectedIndex + 1) % 3; break;
               case KEY_LEFT: case '4':
                  nextSelection = (selectedIndex + 2) % 3; break;
               case KEY_FIRE: case '5': case KEY_DOWN: case '8':
                  state = 12 + selectedIndex;
                  selectedIndex = -1;
                  nextSelection = 0; break;
               case KEY_UP: case '2':
                  state = 12 + selectedIndex;
                  selectedIndex = -1;
                  if (state == STATE_14) nextSelection = 3;
                  else nextSelection = 9; break;
               case KEY_SOFT_RIGHT:
                  state = STATE_36; enterLoading(); break;
            } break;
         case STATE_41:
            if (keyCode == KEY_FIRE || keyCode == '5') {
               // Loads only from a slot that held a readable record when the list was drawn.
               if (saveSlotUsed[selectedIndex]) state = STATE_39;
            } else if (keyCode == KEY_SOFT_RIGHT) {
               // Leaving the load list drops the slot image and reloads the images STATE_42 freed.
               // The orb and sword images are needed only when the full menu with orb tabs is open
               // (canContinue). STATE_43 then draws the box row with box 1 highlighted.
               optSlotImage = null;
               System.gc();
               Thread.yield();
               uiBasicImage = loadImage("/ui_basic.png");
               if (canContinue) {
                  Tile.sprite = loadImage("/orb.png");
                  swordImage = loadImage("/ui_sword.png");
               }
               nextSelection = 1;
               selectedIndex = 1;
               state = STATE_43;
               renderFrame();
               state = STATE_14;
            } else nextSelection = (selectedIndex + 1) % 2;
            break;

         case STATE_40:
            if (keyCode == KEY_FIRE || keyCode == '5') {
               // Saving is allowed on an empty slot as well; STATE_38 asks a different question
               // when the slot already holds data.
               state = STATE_38;
            } else if (keyCode == KEY_SOFT_RIGHT) {
               // Same exit as the load list, but box 0 (save) stays highlighted.
               optSlotImage = null;
               System.gc();
               Thread.yield();
               uiBasicImage = loadImage("/ui_basic.png");
               if (canContinue) {
                  Tile.sprite = loadImage("/orb.png");
                  swordImage = loadImage("/ui_sword.png");
               }
               nextSelection = 0;
               selectedIndex = 0;
               state = STATE_43;
               renderFrame();
               state = STATE_14;
            }
            else nextSelection = (selectedIndex + 1) % 2;
            break;

         // Swap mode for the quick slot. Up and down both add 5 mod 10, which toggles between
         // rows. Fire exchanges the chosen slot with slot 9; soft right leaves without swapping.
         case STATE_32: case STATE_33:
            switch (keyCode) {
               case KEY_SOFT_RIGHT:
                  if (state == STATE_32) state = STATE_34;
                  else state = STATE_35;
                  break;
               case KEY_FIRE: case '5':
                  if (state == STATE_32) {
                     Tile t = orbSlots[selectedIndex];
                     orbSlots[selectedIndex] = orbSlots[9];
                     orbSlots[9] = t;
                     state = STATE_34;
                  } else {
                     RestoreItem r = itemSlots[selectedIndex];
                     itemSlots[selectedIndex] = itemSlots[9];
                     itemSlots[9] = r;
                     state = STATE_35;
                  }
                  renderFrame();
                  break;
               case KEY_RIGHT: case '6':
                  nextSelection = (selectedIndex + 1) % 10;
                  break;
               case KEY_LEFT: case '4':
                  nextSelection = (selectedIndex + 9) % 10;
                  break;
               case KEY_DOWN: case '8': case KEY_UP: case '2':
                  nextSelection = (selectedIndex + 5) % 10;
                  break;
         }   break;
         // STATE_55 picks the first orb to combine, STATE_56 the second, and STATE_60 the bag slot
         // a new reward will replace. All three move with the same wrapping grid keys.
         case STATE_60: case STATE_55:
         case STATE_56:
            switch (keyCode) {
               // Soft right in STATE_60 drops the reward and returns to the map. In the combine
               // states it goes back to the orb shop menu, drawn as STATE_52 and then waiting in
               // STATE_53.
               case KEY_SOFT_RIGHT:
                  if (state == STATE_60) {
                     state = STATE_36;
                     enterLoading();
                  } else {
                     selectedIndex = -1;
                     state = STATE_52;
                     renderFrame();
                     state = STATE_53;
                  } break;
               case KEY_FIRE: case '5':
                  // The first pick must be a filled slot. selectedIndex -1 makes paint redraw the
                  // prompt while the picked slot keeps its highlight.
                  if (state == STATE_55) {
                     if (orbSlots[selectedIndex] != null) {
                        combineA = selectedIndex;
                        selectedIndex = -1;
                        state =STATE_56;
                     }
                  } else if (state == STATE_56) {
                     // The second pick must be a different, filled slot; then STATE_57 asks to
                     // confirm and charges the fee.
                     if (selectedIndex != combineA
                                   && orbSlots[selectedIndex] != null) {
                        combineB = selectedIndex;
                        state = STATE_57;
                     }
                  } else state = STATE_61;
                  break;
               case KEY_RIGHT: case '6':
                  nextSelection = (selectedIndex + 1) % 10; break;
               case KEY_LEFT: case '4':
                  nextSelection = (selectedIndex + 10 - 1) % 10;
                  break;
               case KEY_DOWN: case '8':
                  nextSelection = (selectedIndex + 5) % 10;
                  break;
               case KEY_UP: case '2':
                  // Up adds 10 before subtracting 5 so the result stays non-negative: from slot 2,
                  // (2 + 5) % 10 = 7.
                  nextSelection = (selectedIndex + 10 - 5) % 10;
                  break;
            } break;
         // Buy grid (shopStock, 15 entries) or sell grid (shopPage, 20 entries). Here left and
         // right stop at the ends instead of wrapping.
         case STATE_48: case STATE_49:
            int length = state == STATE_48 ? shopStock.length : shopPage.length;
            switch (keyCode) {
               // Back to the shop menu, drawn as STATE_44 with the row just left (0 buy, 1 sell)
               // highlighted, then waiting in STATE_45.
               case KEY_SOFT_RIGHT:
                  selectedIndex = -1;
                  if (state == STATE_49) nextSelection = 1;
                  else nextSelection = 0;
                  state = STATE_44;
                  renderFrame();
                  state = STATE_45;
                  break;
               case KEY_FIRE: case '5':
                  if (state == STATE_48) {
                     if (shopStock[selectedIndex] != null) state = STATE_50;
                  } else if (shopPage[selectedIndex] != null) {
                     state = STATE_51;
                  }   break;
               case KEY_RIGHT: case '6':
                  // From 14 in the 15-entry stock, right stays at 14.
                  nextSelection = selectedIndex < length - 1 ? selectedIndex + 1
                           : length - 1; break;
               case KEY_LEFT: case '4':
                  nextSelection = selectedIndex > 0 ? selectedIndex - 1 : 0;
                  break;
               case KEY_DOWN: case '8':
                  // Down moves a whole row only when the result stays inside the list. With 15
                  // entries, indices 0..9 can move down and 10..14 stay; up works from index 5 on.
                  nextSelection = selectedIndex < length - 5
                          ? selectedIndex + 5 : selectedIndex;
                  break;
               case KEY_UP: case '2':
                  nextSelection = selectedIndex > 4
                          ? selectedIndex - 5 : selectedIndex;
                  break;
            } break;
         // Shop menu with three rows: buy, sell and leave, wrapping with up and down.
         case STATE_45:
            switch (keyCode) {
               case KEY_DOWN: case '8':
                  nextSelection = (selectedIndex + 1) % 3; break;
               case KEY_UP: case '2':
                  nextSelection = (selectedIndex + 2) % 3; break;
               case KEY_FIRE: case '5':
                  if (selectedIndex == 0) {
                     // Buy and sell grids start at y 61 and do not draw slot 9 apart, so paging
                     // covers the whole list.
                     setPanel(61,false);
                     nextSelection = 0;
                     selectedIndex = 0;
                     state = STATE_46;
                     renderFrame();
                     state = STATE_48;
                  } else if (selectedIndex == 1) {
                     setPanel(61, false);
                     nextSelection = 0;
                     selectedIndex = 0;
                     state = STATE_47;
                     renderFrame();
                     state = STATE_49;
                  } else {
                     // Leaving the shop moves the player 9 units down on posY, resets its frame,
                     // and restores the map through STATE_36.
                     player.posY += 9;
                     player.frame = 0;
                     player.refresh();
                     state = STATE_36;
                     enterLoading();
                  } break;
               case KEY_SOFT_RIGHT:
                  player.posY += 9;
                  player.frame = 0;
                  player.refresh();
                  state = STATE_36;
                  enterLoading();
                  break;
            } break;
         // Orb shop menu with two rows: combine or leave.
         case STATE_53:
            switch (keyCode) {
               case KEY_DOWN: case '8': case KEY_UP: case '2':
                  nextSelection = (selectedIndex + 1) % 2;
                  break;
               case KEY_FIRE: case '5':
                  if (selectedIndex == 0) {
                     // Opens the combine grid over the orb bag; selectedIndex -1 makes the first
                     // paint draw the prompt.
                     setPanel(61,false);
                     nextSelection = 0;
                     selectedIndex = 0;
                     state = STATE_54;
                     renderFrame();
                     selectedIndex = -1;
                     state = STATE_55;
                  } else {
                     player.posY += 9;
                     player.frame = 0;
                     player.refresh();
                     state = STATE_36;
                     enterLoading();
                  } break;
               case KEY_SOFT_RIGHT:
                  player.posY += 9;
                  player.frame = 0;
                  player.refresh();
                  state = STATE_36;
                  enterLoading();
                  break;
            } break;
         // Main menu. Only the d-pad moves here, because digit keys 1..6 pick a row directly.
         case STATE_64:
            switch (keyCode) {
               case KEY_DOWN:
                  nextSelection = (selectedIndex + 1) % 6;
                  break;
               case KEY_UP:
                  nextSelection = (selectedIndex + 6 - 1) % 6;
                  break;
               case KEY_FIRE: case '1': case '2': case '3':
               case '4': case '5': case '6':
                  // A digit key picks its row: '3' - '1' = 2, the help entry.
                  if (keyCode != KEY_FIRE) selectedIndex = keyCode - '1';
                  switch (selectedIndex) {
                     case 0:
                        // Continue opens the record store without creating it. If it opens, the
                        // save list appears; if it throws (no store), the new game question is
                        // asked instead.
                        try { RecordStore.openRecordStore("ChaosBlade",false)
                                                    .closeRecordStore();
                             selectedIndex = -1;
                             nextSelection = 0;
                             state = STATE_66;
                        } catch(Exception e){state = STATE_65; } break;
                     case 1:
                        state = STATE_65;
                        break;
                     case 2:
                        selectedIndex = -1;
                        nextSelection = 0;
                        state = STATE_68; break;
                     case 3:
                        selectedIndex = -1;
                        nextSelection = 0;
                        state = STATE_69; break;
                     case 4:
                        selectedIndex = -1;
                        nextSelection = 0;
                        state = STATE_70; break;
                     case 5:
                        // Exit ends the MIDlet at once.
                        ChaosBlade.instance.notifyDestroyed();
                        break;
                  } break;
            } break;

         // Save list opened from the main menu; soft right returns to the menu and drops the slot
         // image.
         case STATE_66:
            if (keyCode == KEY_FIRE || keyCode == '5') {
               if (saveSlotUsed[selectedIndex]) {
                  state = STATE_67;
               }
            } else if (keyCode == KEY_SOFT_RIGHT) {
               optSlotImage = null;
               System.gc();
               Thread.yield();
               selectedIndex = -1;
               nextSelection = 0;
               state = STATE_64;
            } else nextSelection = (selectedIndex + 1) % 2;
            break;
         // Volume screen. Leaving saves the setting and returns to the menu with row 3
         // highlighted.
         case STATE_69:
               switch (keyCode) {
                  case KEY_SOFT_RIGHT: case KEY_FIRE:
                     selectedIndex = -1;
                     nextSelection = 3;
                     state = STATE_64;
                     saveSettings();
                     break;
                  case KEY_RIGHT: case '6':
                     // Right cycles 1→2→3→1, and left computes (volume + 1) % 3 + 1, giving
                     // 1→3→2→1.
                     volume = volume % 3 + 1; break;
                  case KEY_LEFT: case '4':
                     volume = (volume + 3 - 2) % 3 + 1; break;
               } break;
             // Help pages. STATE_68 was opened from the main menu and STATE_74 from the status
             // tab; left and right stop at the first and last page.
             case STATE_68: case STATE_74:
                switch (keyCode) {
                   case KEY_RIGHT: case '6':
                      if (selectedIndex < helpTexts.length - 1)
                         nextSelection = selectedIndex + 1; break;
                   case KEY_LEFT: case '4':
                      if (selectedIndex > 0)
                         nextSelection = selectedIndex - 1; break;
                   case KEY_SOFT_RIGHT: case KEY_FIRE:
                      // In-game help drops the help image to make room for the menu images it
                      // reloads below.
                      if (state == STATE_74) eziImage = null;
                      System.gc();
                      Thread.yield();
                      if (state == STATE_74) {
                         uiBasicImage = loadImage("/ui_basic.png");
                         Tile.sprite = loadImage("/orb.png");
                         swordImage = loadImage("/ui_sword.png");
                         // nextSelection -1 makes the STATE_74 paint redraw the status box row
                         // with box 2 highlighted before control returns to STATE_14.
                         nextSelection = -1;
                         renderFrame();
                         nextSelection = 2;
                         selectedIndex = 2;
                         state = STATE_14;
                      } else {
                         selectedIndex = -1;
                         nextSelection = 2;
                         state = STATE_64;
                      }
                      break;
                }  break;
            // Credits; leaving returns to the main menu with row 4 highlighted.
            case STATE_70:
                switch (keyCode) {
                   case KEY_SOFT_RIGHT: case KEY_FIRE:
                      selectedIndex = -1;
                      nextSelection = 4;
                      state = STATE_64;
                      break;
                   case KEY_RIGHT: case '6':
                      if (selectedIndex < creditsTexts.length - 1)
                         nextSelection = selectedIndex + 1; break;
                   case KEY_LEFT: case '4':
                      if (selectedIndex > 0)
                         nextSelection = selectedIndex - 1; break;
                } break;
         // Box menu: up and right step back, down and left step forward, and the index wraps after
         // the switch.
         case STATE_100:
            switch (keyCode) {
               case KEY_RIGHT: case '6': case KEY_UP: case '2':
                  levelIndex--; break;
               case KEY_LEFT: case '4': case KEY_DOWN: case '8':
                  levelIndex++; break;
               case KEY_FIRE: case '5':
                  // Boxes 0 and 1 open the full menu at that tab through STATE_10. Box 2 opens the
                  // status box row alone through STATE_73, with canContinue cleared so the row
                  // cannot reach the tabs. Box 3 returns to the main menu.
                  if (levelIndex < 2) { canContinue = true; nextState = STATE_10; break; }
                  else if (levelIndex == 2) {
                     canContinue = false;
                     nextState = STATE_73; break;
                  }
                  nextState = STATE_78; break;
               case KEY_SOFT_RIGHT:
                  state = STATE_36;
                  enterLoading();
                  break;
            }
            // Wraps into 0..3, so stepping back from 0 gives -1 and then 3.
            if (levelIndex < 0) levelIndex = 3;
            else if (levelIndex > 3) levelIndex = 0;
            break;
      }
   }

   /**
    * Hands one script command to the loop: input stops, any pending nextState is dropped, and
    * STATE_0 runs the command on its next pass. -1 means no command and changes nothing.
    */
   public static void queueState(int i) {
      if (i == -1) return;
      running = false;
      nextState = -1;
      queuedState = i;
   }

   /**
    * Runs the effect asked for by a chat with loadingMode 1 or 2, once its last page is shown. It
    * first redraws the marker corner in STATE_9, then drops the chat images before drawing the
    * frames.
    */
   private void runTransition() {
      long delay;
      running = false;
      state = STATE_9;
      renderRect(panelWidth-11,panelHeight-9,10,8);
      stripeA = null;
      faceImage = null;
      chatIcon = null;
      System.gc();
      Thread.yield();
      // Mode 1 flashes white at 120 ms per frame. The other mode shakes the panel at 50 ms per
      // frame, saving map state before and loading it again after.
      if (loadingMode == 1) {
         state = STATE_16;
         delay = DELAY_120;
      } else {
         state = STATE_17;
         delay = DELAY_50;
         TileMap.saveAll();
      }
      // Frame count comes from the script: opcode 21 with byte 2 gives 16 shake frames, about 0.8
      // s at 50 ms each.
      for (transitionFrame = 1; transitionFrame <= transitionFrames;
                                                            transitionFrame++) {
         long start=System.currentTimeMillis();
         renderFrame();
         long rest=delay-(System.currentTimeMillis()-start);
         // Sleeps only for what is left of the frame budget, so a slow frame adds no extra delay.
         if (rest>0) pause(rest);
      }
      if (state == STATE_17) TileMap.loadAll();
      running = true;
   }

   /**
    * Worker thread body: splash, sprite data, map setup, shared sprites and images, a short wait,
    * then the title and the endless state loop.
    */
   public void run() {
      showSplashScreen();
      try {
         InputStream stream = getClass()
                 .getResourceAsStream("/sprite.mix");
         // A missing or broken sprite archive is ignored here; sprites built from it below are
         // then created without its data.
         PackedSprite.loadData(stream);
      } catch(Exception e) {}
      System.gc();
      Thread.yield();
      // The map gets a buffer the size of the panel. Its offset centres a 162 px map in a narrower
      // panel: a 128 px wide screen gives (128 - 162) / 2 = -17.
      Image mapImage = Image.createImage(panelWidth,panelHeight);
      TileMap.setup((panelWidth-PANEL_SIZE)/2,(panelHeight-PANEL_SIZE)/2,
                                              this,mapImage);
      System.gc();
      Thread.yield();
      Image flareImage = loadImage("/sprite40.png");
      Unit.flareSprite = new PackedSprite("40", flareImage);
      HeroSprite heroSprite = new HeroSprite();
      Image indicatorImage = loadImage("/sprite42.png");
      Unit.indicatorSprite = new PackedSprite("42", indicatorImage);
      Image cursorImage = loadImage("/sprite31.png");
      cursorSprite = new PackedSprite("31", cursorImage);
      Image effectImage = loadImage("/sprite41.png");
      PackedSprite effectSprite = new PackedSprite("41", effectImage);
      // One shared effect unit, registered once and kept hidden and inactive until used;
      // clearTransients hides it again on menu exits and loads.
      Unit effect = new Unit();
      effect.initSprite(effectSprite, "", 0);
      effect.setActive(false);
      effect.setVisible(false);
      addUpdatable(effect);
      addDrawable(effect);
      Unit.effectUnit = effect;
      System.gc();
      Thread.yield();
      // The player is both updated and drawn each frame, and TileMap tracks it as the actor.
      player = new Unit();
      player.initSprite(heroSprite, "0", 0);
      addUpdatable(player);
      addDrawable(player);
      TileMap.setActor(player);
      hpImage = loadImage("/hp.png");
      Missile.sprite = loadImage("/item2.png");
      Image risingImage=loadImage("/sprite35.png");
      RisingEffect.sprite = new PackedSprite("35", risingImage);
      eziImage = loadImage("/ezi.png");
      mainFrameImage = loadImage("/main_frame.png");
      loadingImage = loadImage("/loading.png");
      System.gc();
      Thread.yield();
      /* wait until 1.5 seconds have passed since the splash ended */
      long pauseMs = 1500L - System.currentTimeMillis() + splashStart;
      // Keeps the splash screen's last image for at least 1.5 s counted from splashStart, even
      // when loading was faster.
      if (pauseMs > 0) pause(pauseMs);
      // The title accepts keys from here on; the menu icons load after the title state is set.
      state = STATE_63;
      running = true;
      for (int i=0; i < 7; i++) {
         menuIcons[i] = loadImage("/menuicon/" + i + ".png");
      }
      // First full redraw of the title.
      resetDirty();
      flushDirty();
      // Any exception inside a pass is swallowed and the loop goes on with the next pass.
      while (true) {
         try {
            long frameStart = System.currentTimeMillis();
            // nextState is applied before the buffered key, so a key saved together with a state
            // change acts on the new state.
            if (nextState != -1) {
               state = nextState;
               nextState = -1;
            }
            if (pendingKey != -9999) {
               int k = pendingKey;
               pendingKey = -9999;
               onKeyAction(k);
            }
            switch (state) {
               case STATE_0 :
                  // A queued command runs first and skips the sprite updates for that pass.
                  if (queuedState != -1) {
                     handleMessage(queuedState);
                     queuedState = -1;
                     break;
                  }
                  // updatableCount is read again on every iteration, and a false return from
                  // update repeats index k, so the list may shrink while it is walked.
                  for (int k=0; k<updatableCount; k++) {
                     if (updatables[k].isActive() && !updatables[k].update()) k--;
                  }
                  if (idleTicks++ > 12) {   // recover energy over time
                     // Example: 7 of 10 energy becomes 9 after 14 passes, and stops at
                     // maxEnergyPoints.
                     Unit.energyPoints = Math.min(Unit.energyPoints + 2, Unit.maxEnergyPoints);
                     showManaFlash();
                     idleTicks = 0;
                  }
                  flushDirty();
                  break;
               // Opens a chat: loads the marker icon, and a face image whose height is added to
               // the area cleared. With animTick -1, paint draws the face and an empty bar; then
               // the text is laid out in the bar.
               case STATE_7: {
                  skipDelay = false;
                  chatIcon=loadImage("/chaticon.png");
                  int chatHeight = TOP_BAR_HEIGHT;
                  if (faceIndex> 0) {
                     faceImage=loadFaceImage(faceIndex);
                     chatHeight += faceImage.getHeight();
                  }
                  animTick = -1;
                  renderRect(0,panelHeight-chatHeight,panelWidth,chatHeight);
                  pause(20);
                  animTick = 0;
                  textPending = GraphicsUtil.prepareText(chatText,3,
                          panelHeight-TOP_BAR_HEIGHT+3,panelWidth-15,2);
                  int l;
                  // layoutNextChar returns each character's rectangle packed in four bytes, or -1
                  // at the end of the page. Each rectangle is drawn with a 30 ms pause unless
                  // skipDelay is set.
                  while ((l = GraphicsUtil.layoutNextChar()) != -1) {
                     renderRect(ByteTokenUtil.getByte0(l),ByteTokenUtil.getByte1(l),ByteTokenUtil.getByte2(l),ByteTokenUtil.getByte3(l));
                     if (!skipDelay) pause(DELAY_30);
                  }
                  // When the text fit on one page, any flash or shake runs now. Either way the
                  // chat waits in STATE_9 for a key with input enabled.
                  if (!textPending && loadingMode > 0) runTransition();
                  state = STATE_9;
                  running = true;
                  break;
               }
               case STATE_8: {
                  skipDelay = false;
                  // More pages left: paint clears the bar and calls drawTextPage with animTick -1,
                  // which also updates textPending for the page after this one.
                  if (textPending) {
                     animTick = -1;
                     renderRect(3,panelHeight-TOP_BAR_HEIGHT+3,
                            panelWidth-15,29);
                     pause(20);
                     animTick = 0;
                     int l;
                     while ((l = GraphicsUtil.layoutNextChar())!=-1) {
                        renderRect(ByteTokenUtil.getByte0(l),
                                   ByteTokenUtil.getByte1(l),
                                   ByteTokenUtil.getByte2(l),
                                   ByteTokenUtil.getByte3(l));
                        if (!skipDelay) pause(DELAY_30);
                     }
                     if (!textPending && loadingMode > 0) runTransition();
                     state = STATE_9;
                     break;
                  }
                  // text finished: release chat resources and return to the map
                  running = false;
                  stripeA=null;
                  faceImage=null;
                  chatIcon=null;
                  System.gc();
                  Thread.yield();
                  state = STATE_0;
                  int chatHeight = TOP_BAR_HEIGHT;
                  if (faceIndex > 0) chatHeight += SLOT_SPAN;
                  // An effect sprite left on screen by opcode 30 or 31 is erased here by marking
                  // its map area dirty.
                  if (cursorIndex >= 0) {
                     int iw = cursorSprite.getWidth(cursorIndex),
                       ih = cursorSprite.getHeight(cursorIndex);
                     TileMap.markDirtyOffset(cursorX, cursorY, iw, ih);
                     markMapDirty(cursorX,cursorY,iw,ih);
                     cursorIndex = -1;
                  }
                  // The map below the chat is redrawn only when it is not hidden, but the panel
                  // area is always flushed.
                  if (!mapHidden)
                     TileMap.markDirty(0, panelHeight - chatHeight, panelWidth, chatHeight);
                  markPanelDirty(0,panelHeight - chatHeight,panelWidth, chatHeight);
                  flushDirty();
                  // Continues the script; handleMessage enables input again when it reaches -1.
                  handleMessage(TileMap.nextCommand());
                  break;
               }
               case STATE_9:
                  // Redraws the "more text" marker every third pass; paint switches its look every
                  // 3 ticks.
                  if (chatIcon != null && (animTick % 3) == 0)
                     renderRect(panelWidth-11,panelHeight-9,10,8);
                  animTick++;
                  break;
               // Opens the full in-game menu. It shows the loading image, saves map state, loads
               // the menu images, and draws the orb tab with slot 9 set apart at y 49.
               case STATE_10:
                  enterLoading();
                  TileMap.saveAll();
                  RestoreItem.icons = loadImage("/item1.png");
                  faceImage = loadFaceImage(1);
                  Tile.sprite = loadImage("/orb.png");
                  uiBasicImage = loadImage("/ui_basic.png");
                  swordImage = loadImage("/ui_sword.png");
                  setPanel(49,true);
                  nextSelection = 0;
                  selectedIndex = 0;
                  renderFrame();
                  state = STATE_11;
                  // levelIndex is 0 or 1 here, so at most one KEY_RIGHT goes into pendingKey. It
                  // moves the tab row to the item tab on the next pass.
                  for (int i=0; i < levelIndex; i++) keyPressed(KEY_RIGHT);
                  break;
               case STATE_11:
                  // The tab row is redrawn only after a move. Between tabs 1 and 2 only the area
                  // below y 34 changes; a move that involves tab 0 redraws the whole box interior.
                  if (nextSelection == selectedIndex) break;
                  if (selectedIndex!=0 && nextSelection!=0)
                     renderRect(boxX + 2,boxY + 2 + 32,
                             BOX_WIDTH - 4,BOX_HEIGHT - 27 - 10);
                  else renderRect(boxX + 2, boxY + 2,
                             BOX_WIDTH - 4,BOX_HEIGHT - 5);
                  break;
               // Grids redraw every pass so the ticker under them keeps scrolling.
               case STATE_12: case STATE_13:
               case STATE_48: case STATE_49:
                  renderFrame();
                  break;
               case STATE_14: case STATE_32: case STATE_33:
               case STATE_55: case STATE_56: case STATE_70:
                  if (selectedIndex != nextSelection) renderFrame();
                  break;
               // Waits for a scripted player move: update returns true while it is still moving.
               // The state is STATE_0 during the flush so the map is drawn, and the next command
               // runs once the move ends.
               case STATE_18: {
                  boolean busy = player.update();
                  state = STATE_0;
                  flushDirty();
                  if (busy) state = STATE_18;
                  else handleMessage(TileMap.nextCommand());
                  break;
               }
               // Same wait as STATE_18, but for the sprites created by opcodes 12 and 19.
               case STATE_19: {
                  boolean busy = TileMap.hasActiveSprites();
                  state = STATE_0;
                  flushDirty();
                  if (busy) state = STATE_19;
                  else handleMessage(TileMap.nextCommand());
                  break;
               }
               case STATE_22:
                  // The text bubble closes itself after 3.5 s unless a key already closed it.
                  if (System.currentTimeMillis() - dialogStart > DELAY_3500) {
                     running = false;
                     state = STATE_23;
                  } break;
               case STATE_23: {
                  state = STATE_0;
                  // Erases the bubble by redrawing its centred rectangle from the map, then
                  // continues the script.
                  int x = (panelWidth - PANEL_SIZE) >> 1;
                  int y = (panelHeight - HEADER_HEIGHT) >> 1;
                  TileMap.markDirty(x,y,PANEL_SIZE,HEADER_HEIGHT);
                  renderRect(x,y,PANEL_SIZE,HEADER_HEIGHT);
                  handleMessage(TileMap.nextCommand());
                  break;
               }
               case STATE_28:
                  // If confirmed, the chosen orb becomes the equipped one and the old equipped orb
                  // takes its slot.
                  if (showDialog("Д?",null)) {
                     Tile previous = Unit.equipped;
                     Unit.setEquipped(orbSlots[selectedIndex]);
                     orbSlots[selectedIndex] = previous;
                  }
                  renderFrame();
                  state = STATE_12;
                  break;
               case STATE_29:
                  if (showDialog("Использовать?", null)) {
                     RestoreItem r = itemSlots[selectedIndex];
                     itemSlots[selectedIndex] = null;
                     // Type 0 restores 4 HP per amount, any other type 20 energy per amount, each
                     // capped at its maximum. Example: amount 2 at 5/12 HP gives min(12, 13) = 12.
                     if (r.type == 0) {
                        player.hitPoints = Math.min(player.maxHitPoints, player.hitPoints + r.amount * 4);
                        showHealthFlash();
                        flushDirty();
                     } else {
                        Unit.energyPoints = Math.min(Unit.maxEnergyPoints, Unit.energyPoints + r.amount * 20);
                        showManaFlash();
                        flushDirty();
                     }
                  }
                  renderFrame();
                  state = STATE_13;
                  break;
               case STATE_30: {  // swap the quick orb with the equipped one
                  // refresh is called both before and after the flush, with the player made
                  // visible first.
                  Tile previous = Unit.equipped;
                  Unit.setEquipped(orbSlots[9]);
                  orbSlots[9] = previous;
                  player.visible = true;
                  player.refresh();
                  state = STATE_0;
                  flushDirty();
                  player.refresh();
                  break;
               }
               case STATE_31: {  // use the quick item and refill it from the bag
                  RestoreItem currentUsingItem = itemSlots[9];
                  if (currentUsingItem.type == 0)
                     player.hitPoints = Math.min(player.maxHitPoints, player.hitPoints + currentUsingItem.amount * 4);
                  else
                     Unit.energyPoints = Math.min(Unit.maxEnergyPoints, Unit.energyPoints + currentUsingItem.amount * 20);
                  itemSlots[9] = null;
                  // Refills the quick slot from the first slot in 0..8 holding the same type; when
                  // none does, slot 9 stays empty.
                  for (int i=0; i < 9; i++) {
                     if (itemSlots[i] != null && itemSlots[i].type == currentUsingItem.type) {
                        itemSlots[9] = itemSlots[i];
                        itemSlots[i] = null;
                        break;
                     }
                  }
                  player.visible = true;
                  // Both bars are flashed because either type may have changed one of them.
                  showHealthFlash();
                  showManaFlash();
                  player.refresh();
                  state = STATE_0;
                  flushDirty();
                  player.refresh();
                  break;
               }
               // After a swap, the swap view is redrawn, then the STATE_28 view refreshes the grid
               // and description, before the grid waits in STATE_12 again.
               case STATE_34:
                  renderFrame();
                  state = STATE_28;
                  renderFrame();
                  state = STATE_12;
                  break;
               case STATE_35:
                  renderFrame();
                  state = STATE_29;
                  renderFrame();
                  state = STATE_13;
                  break;
               // Leaves any menu: drops menu images, restores the map state saved on entry, and
               // redraws the map. When a reward had no room, pendingCheck sends control on to the
               // script instead of enabling input.
               case STATE_36:
                  shopFontImage=null;
                  shopScrollImage=null;
                  swordImage = null;
                  uiBasicImage = null;
                  faceImage = null;
                  Tile.sprite = null;
                  RestoreItem.icons = null;
                  System.gc();
                  Thread.yield();
                  TileMap.loadAll();
                  TileMap.resetDirty();
                  running = false;
                  state = STATE_0;
                  renderFrame();
                  if (pendingCheck) {
                     pendingCheck = false;
                     handleMessage(TileMap.nextCommand());
                     break;
                  }
                  running = true;
                  break;
               case STATE_38: {
                  String s="Сохранить?";
                  // Record ids are slot + 1. A record with data switches the prompt to its
                  // overwrite form; a missing store keeps the plain question.
                  try {
                     RecordStore r = RecordStore.openRecordStore("ChaosBlade",false);
                     if (r.getNumRecords() > selectedIndex && r.getRecordSize(selectedIndex + 1) > 0) s = "З?";
                     r.closeRecordStore();
                  } catch (Exception e) { }
                  if (showDialog(s, null)) {
                    saveGame(selectedIndex);
                    // After saving, the slot list is redrawn through STATE_42 to show the new
                    // label and time, then waits in STATE_40.
                    state = STATE_42;
                    renderFrame();
                  }
                  state = STATE_40;
                  break;
               }
               case STATE_39:
                  // On yes, loadGame switches to STATE_0 itself; on no, the load list waits again.
                  if (showDialog("Загрузить?", null)) {
                     loadGame(selectedIndex);
                     break;
                  }
                  state = STATE_41;
                  break;
               case STATE_40: case STATE_41:
                  if (selectedIndex != nextSelection) renderFrame();
                  break;
               case STATE_45: case STATE_53: case STATE_60:
                  if (selectedIndex != nextSelection) renderFrame();
                  break;
               case STATE_50: {
                  RestoreItem r = shopStock[selectedIndex];
                  if (showDialog(r.getDescription(), "К?")) {
                     // The buy price is twice getPrice, matching the doubled price shown in the
                     // ticker.
                     int cost = r.getPrice() * 2;
                     boolean isTile = r instanceof Tile;
                     boolean success = false;
                     // Orbs go to the first empty orb slot and other items to the first empty item
                     // slot, 0..9, quick slot included. Money is taken only when a slot is found.
                     if (cost > Unit.money)
                        statusMessage = "Л";
                     else {
                        if (isTile) {
                           for (int i = 0; i < 10; i++) {
                              if (orbSlots[i] == null) {
                                 orbSlots[i] = (Tile)r;
                                 Unit.money -= cost;
                                 success = true;
                                 break;
                              }
                           }
                        } else {
                           for (int i = 0; i < 10; i++) {
                              if (itemSlots[i] == null) {
                                 itemSlots[i] = r;
                                 Unit.money -= cost;
                                 success = true;
                                 break;
                              }
                           }
                        }
                        if (!success) statusMessage = "М"; // bag full
                     }
                     // On failure the message stays for 1.5 s through the STATE_50 drawing.
                     if (!success) {
                        renderFrame();
                        pause(1500);
                     }
                     // selectedIndex -1 makes the STATE_48 paint redraw the money field after the
                     // purchase.
                     selectedIndex = -1;
                     state = STATE_48;
                     renderFrame();
                     break;
                  }
                  state = STATE_48;
                  break;
               }
               case STATE_51: {
                  RestoreItem r = shopPage[selectedIndex];
                  if (showDialog(r.getDescription(), "Н?")) {
                     // Selling pays getPrice once, half of the buy price.
                     Unit.money += r.getPrice();
                     shopPage[selectedIndex] = null;
                     // Indices 10..19 belong to the item bag: index 12 clears itemSlots[2].
                     if (selectedIndex > 9) itemSlots[selectedIndex-10] = null;
                     else orbSlots[selectedIndex] = null;
                     selectedIndex = -1;
                     state = STATE_49;
                     renderFrame();
                     break;
                  }
                  state = STATE_49;
                  break;
               }
               case STATE_57: {
                  Tile t1 = orbSlots[combineA], t2 = orbSlots[combineB];
                  if (showDialog(t1.getDescription() + " +",t2.getDescription()+" ?")) {
                     // Combining costs 200 money. Tile.validatePair returns null when the pair is
                     // allowed, or the message to show.
                     if (200 > Unit.money) {
                        statusMessage = "О.";
                     } else {
                        statusMessage = Tile.validatePair(t1,t2);
                        if (statusMessage == null) {
                           // The result goes into the first picked slot and the second slot is
                           // emptied.
                           orbSlots[combineA] = Tile.combine(t1,t2);
                           orbSlots[combineB] = null;
                           Unit.money -= 200;
                           statusMessage = "П";
                        }
                     }
                     renderFrame();
                     pause(1500);
                  }
                  // selectedIndex -1 makes the prompt redraw for a new first pick.
                  selectedIndex = -1;
                  state = STATE_55;
                  renderFrame();
                  break;
               }
               // A reward had no room. Input is enabled so showDialog can read the answer; yes
               // shows the bag the reward belongs to so a slot can be picked.
               case STATE_58:
                  TileMap.saveAll();
                  running = true;
                  if (showDialog("Р","С")) {
                     state = STATE_59;
                     // combineA holds the reward type here: below 10 means an orb, so the orb
                     // images load; otherwise the item images load.
                     if (combineA < 10) {
                        Tile.sprite=loadImage("/orb.png");
                        swordImage=loadImage("/ui_sword.png");
                     } else {
                        RestoreItem.icons = loadImage("/item1.png");
                        faceImage=loadFaceImage(1);
                     }
                     uiBasicImage = loadImage("/ui_basic.png");
                     setPanel(49,true);
                     nextSelection = 0;
                     selectedIndex = 0;
                     renderFrame();
                     state = STATE_60;
                     break;
                  }
                  // No: the reward is dropped, the map is restored and the script continues.
                  running = false;
                  state = STATE_0;
                  TileMap.loadAll();
                  if (pendingCheck) {
                     handleMessage(TileMap.nextCommand());
                     break;
                  }
                  running = true;
                  break;
               case STATE_61:
                  // Replaces the picked slot with the new reward built from the saved type and
                  // count; items subtract 10 from the type. STATE_36 then continues the script
                  // because pendingCheck is still set.
                  if (showDialog((combineA < 10 ? orbSlots[selectedIndex]
                               : itemSlots[selectedIndex]).getDescription(), "Т?")) {
                     if (combineA < 10) orbSlots[selectedIndex]
                             = new Tile(combineA, combineB);
                     else itemSlots[selectedIndex]
                             = new RestoreItem(combineA - 10, combineB);
                     state = STATE_36;
                     enterLoading();
                     break;
                  }
                  state = STATE_60;
                  break;
               case STATE_64:
                  // The menu rows themselves are drawn after the blit in paint, so a redraw is
                  // needed only when the highlight moves.
                  if (selectedIndex != nextSelection) {
                     resetDirty();
                     flushDirty();
                  }
                  break;
               case STATE_65:
                  if (showDialog("Хотите начать","игру заново?")) {
                     startNewGame();
                  } else state = STATE_64;
                  renderFrame();
                  break;
               case STATE_66:
                  // First pass after opening: draw the slot list once through STATE_77 with slot 0
                  // highlighted, then wait in STATE_66.
                  if (selectedIndex == -1) {
                     selectedIndex = 0;
                     state = STATE_77;
                     renderFrame();
                     state = STATE_66;
                     break;
                  }
                  if (selectedIndex != nextSelection) renderFrame();
                  break;
               case STATE_67:
                  if (showDialog("Загрузить?", null)) {
                     loadGame(selectedIndex);
                     break;
                  }
                  state = STATE_66;
                  break;
               case STATE_68: case STATE_74:
                  // On entry the menu images are dropped and the help image is loaded if needed,
                  // since the help pages draw their arrows from it.
                  if (selectedIndex == -1) {
                     uiBasicImage = null;
                     Tile.sprite = null;
                     swordImage = null;
                     System.gc();
                     Thread.yield();
                     if (eziImage == null) eziImage = loadImage("/ezi.png");
                  }
                  if (selectedIndex != nextSelection) renderFrame();
                  break;
               case STATE_69:
                  renderFrame();
                  break;
               // Shows a centred message for 2 s, then opens the main menu.
               case STATE_71:
                  renderFrame();
                  pause(2000);
                  openMainMenu();
                  break;
               case STATE_72:
                  if (showDialog("У?",null)) {
                     ChaosBlade.instance.notifyDestroyed();
                     break;
                  }
                  state = STATE_14;
                  break;
               case STATE_73:
                  // Opens only the status box row with box 0 highlighted, without the orb and item
                  // tabs.
                  enterLoading();
                  TileMap.saveAll();
                  faceImage=loadFaceImage(1);
                  uiBasicImage = loadImage("/ui_basic.png");
                  nextSelection = 0;
                  selectedIndex = 0;
                  renderFrame();
                  state = STATE_14;
                  break;
               case STATE_76:
                  running = true;
                  // Both answers lead to the main menu.
                  if (showDialog("А", "Б")) {
                     openMainMenu();
                     break;
                  }
                  openMainMenu();
                  break;
               case STATE_78:
                  openMainMenu();
                  break;
               case STATE_100:
                  renderFrame();
                  break;
            }
            // Animated states pace themselves to 115 + (2 - volume) * 20 ms per pass, only
            // sleeping for what the pass left over. All other states just yield.
            switch (state) {
               case STATE_0: case STATE_9: case STATE_12: case STATE_13:
               case STATE_18: case STATE_19: case STATE_48: case STATE_49:
               case STATE_69:
                  long loop = 115 + (2-volume) * 20 - (System.currentTimeMillis()-frameStart);
                  if (loop > 0) pause(loop);
                  else Thread.yield();
                  break;
               default:
                  Thread.yield();
            }
         } catch (Exception e) { }
      }
   }

   /**
    * Everything goes into backBuffer through g; the device graphics parameter is used only for the
    * final copy and for text drawn on top of it.
    */
   public void paint(Graphics graphics) {
      Graphics g = screenGraphics;
      if (state == STATE_62) {   // logo
         g.setColor(255,255,255);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Stage 0 draws the first logo and reveals the slogan under it through a clip whose width
         // grows 5 px per frame.
         if (logoStage == 0) {
            g.drawImage(monternetLogo,(screenWidth-BOX_WIDTH)/2,
                     (screenHeight-72-20-20)/2,0);
            g.setClip((screenWidth-BOX_WIDTH)/2,
               (screenHeight-72-20-20)/2+72+20,
               logoProgress * 5,20);
            g.drawImage(sloganImage,(screenWidth-BOX_WIDTH)/2,
               (screenHeight-72-20-20)/2+72+20,0);
            g.setClip(0, 0, screenWidth, screenHeight);
         } else if (logoStage == 1) {
            g.drawImage(bboxImage, 4, 18, 0);
            g.drawImage(lgLogoImage, screenWidth/2,140,17);
            // Stage 1 reveals the logo from the right edge: the clip starts 18 px wide and grows 7
            // px per frame, ending at 158 px on frame 20.
            g.setClip(screenWidth - (logoProgress * 7) - 18,90,(logoProgress * 7) + 18, 27);
            g.drawImage(logoImage, screenWidth-(logoProgress * 7) - 18, 90, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
         }
         graphics.drawImage(backBuffer,0,0,0);
         return;
      } if (needsFrameDraw) {
         needsFrameDraw = false;
         Image frameTop = loadImage("/ui1.png");
         Image frameBottom = loadImage("/ui2.png");
         Image frameLeft = loadImage("/ui3.png");
         Image frameRight = loadImage("/ui4.png");
         GraphicsUtil.drawImage(g, frameLeft, 0,23);
         GraphicsUtil.drawImage(g, frameRight, screenWidth-7,23);
         GraphicsUtil.drawImage(g, frameTop, 0, 0);
         GraphicsUtil.drawImage(g, frameBottom, 0, screenHeight-21);
      } if (healthFlashPending) {
         healthFlashPending = false;
         // Hearts are redrawn at y 15 over a dark fill so fewer hearts leave no traces of the old
         // ones.
         int heartsY = 15;
         GraphicsUtil.fillRect(g, 17+panelX, heartsY, 56, 7, 0x240000);
         drawHearts(g, 17+panelX, heartsY);
      } if (manaFlashPending) {
         manaFlashPending = false;
         drawEnergyBar(g,panelX+panelWidth-60, 16);
      } if (state == STATE_63 || (state == STATE_64 && selectedIndex == -1)) {
         drawFrame(g);
         // The title copies the buffer and draws its prompt straight on the device, then skips all
         // panel drawing.
         if (state == STATE_63) {
            GraphicsUtil.drawImage(g,loadImage("/logo_5.png"), 0,0);
            System.gc();
            graphics.drawImage(backBuffer,0,0,0);
            graphics.setColor(255,255,255);
            graphics.drawString("Нажмите кнопку", screenWidth/2,screenHeight,Graphics.BOTTOM|Graphics.HCENTER);
            return;
         }
      } g.translate(panelX, panelY);
      g.clipRect(0, 0, panelWidth, panelHeight);
      try {
         switch (state) {
            case STATE_0:
               if (mapHidden) {
                  GraphicsUtil.fillRect(g,0, 0, panelWidth,panelHeight, 0);
                  break;
               }
               TileMap.render(g);
               // Sprites and overlays are drawn in map space, shifted by the map offset minus the
               // scroll position, and the shift is undone right after.
               g.translate(TileMap.offsetX-TileMap.viewX,TileMap.offsetY-TileMap.viewY);
               sortSprites();
               for (int i=0; i<drawableCount; i++) {
                  Drawable d=drawables[i];
                  if (d.isVisible()) d.draw(g);
               }
               if (trailPending){
                  player.paintTrail(g);
                  trailPending=false;
               }
               for (int i=0; i < overlayCount; i++) {
                  Drawable d=overlays[i];
                  if (d.isVisible()) d.draw(g);
               }
               g.translate(TileMap.viewX-TileMap.offsetX,TileMap.viewY-TileMap.offsetY);
               // The bar is redrawn only when the dirty area reaches the bottom 5 rows of the
               // panel, where it sits.
               if (progressMax > 0 && progressValue > 0
                                  && dirtyBottom > panelBottom - 5) {
                  drawProgressBar(g);
               } break;
            case STATE_3: case STATE_4: {
               int color;
               if (state == STATE_3) color = 0xffffff;
               else color = 0xffffff;
               // Frame 0 of a fade calls drawBlankFull with 150; later frames call drawBlank.
               if (transitionFrame == 0) {
                  GraphicsUtil.drawBlankFull(g,0,0,panelWidth,panelHeight, color,150);
                  break;
               }
               GraphicsUtil.drawBlank(g,0,0,panelWidth, panelHeight,color);
               break;
            }
            // Redraws the whole map with its sprites, then on frame 0 lays the fade overlay over
            // it: white for STATE_5, black for STATE_6.
            case STATE_5: case STATE_6:
               TileMap.resetDirty();
               TileMap.render(g);
               sortSprites();
               g.translate(TileMap.offsetX-TileMap.viewX,TileMap.offsetY-TileMap.viewY);
               for (int i=0; i < drawableCount; i++) {
                  if (drawables[i].isVisible()) drawables[i].draw(g);
               }
               g.translate(-TileMap.offsetX+TileMap.viewX,-TileMap.offsetY+TileMap.viewY);
               if (progressMax > 0 && progressValue > 0
                                   && dirtyBottom > panelBottom - 5) {
                  drawProgressBar(g);
               }
               if (transitionFrame==0) {
                  int color;
                  if (state==STATE_5) color = 0xffffff;
                  else color=0;
                  GraphicsUtil.drawBlankFull(g,0, 0, panelWidth, panelHeight,color,150);
               }
               break;
            case STATE_7:
               // First call of a chat (animTick -1): draws the face above the bar on the side
               // chosen by the script, then clears the bar.
               if (animTick == -1) {
                  if (faceIndex > 0) {
                     int h = faceImage.getHeight() + TOP_BAR_HEIGHT;
                     int x = faceOnLeft ? 0 : panelWidth - faceImage.getWidth();
                     GraphicsUtil.drawImage(g, faceImage, x, panelHeight - h);
                  }
                  clearRect(g, 0, panelHeight - TOP_BAR_HEIGHT, panelWidth, TOP_BAR_HEIGHT);
                  break;
               }
               // Otherwise draws the characters laid out by the last prepareText or layoutNextChar
               // call.
               GraphicsUtil.drawTextChars(g);
               break;
            case STATE_8:
               // animTick -1 clears the text area and draws a whole page; drawTextPage reports
               // whether text remains.
               if (animTick == -1) {
                  clearRect(g, 3, panelHeight - 31, panelWidth - 15, 29);
                  textPending = GraphicsUtil.drawTextPage(g);
                  break;
               }
               GraphicsUtil.drawTextChars(g);
               break;
            case STATE_9:
               clearRect(g, panelWidth - 11, panelHeight - 9, 10, 8);
               if (chatIcon != null) {
                  // Blinking marker while more text waits: one icon region for three ticks, the
                  // other for the next three. An end marker is shown when the text is done.
                  if (textPending) {
                     // blinking "more text" marker
                     if (animTick / 3 % 2 == 0) {
                        GraphicsUtil.drawImageRegion(g, chatIcon, panelWidth - 10, panelHeight - 9, 9, 8, 0, 0);
                        break;
                     }
                     GraphicsUtil.drawImageRegion(g, chatIcon, panelWidth - 11, panelHeight - 8, 10, 7, 9, 1);
                     break;
                  }
                  GraphicsUtil.drawImageRegion(g, chatIcon, panelWidth - 11, panelHeight - 9, 10, 8, 20, 0);
               }
               break;
            // Full menu: darkened surroundings, box, orb header, grid with the orb bag,
            // description bar and tabs.
            case STATE_10:
               drawBackground(g);
               g.translate(boxX,boxY);
               drawSummaryPanel(g);
               drawGridPanel(g);
               drawItemGrid(g,orbSlots);
               drawPanelBorder(g,3,96,114,31);
               drawSlotBorder(g,7,111,106,15);
               drawTabs(g,nextSelection,true);
               g.translate(-boxX,-boxY); break;
            case STATE_11:
               g.translate(boxX,boxY);
               // Between tabs 1 and 2 the header stays and only the tab strip is refilled;
               // otherwise the orb header (tab 0) or the status header is drawn.
               if (selectedIndex != 0 && nextSelection != 0) {
                  GraphicsUtil.fillRect(g, 52, 34, 64, 15, 16767915);
               } else if (nextSelection == 0) {
                  drawSummaryPanel(g);
               } else {
                  drawStatusPanel(g);
               }
               // Leaving the status tab restores the grid frame, entering it draws the four boxes,
               // and between tabs 0 and 1 the old tab spot is closed with a line and strip.
               if (selectedIndex == 2 && nextSelection != 2) {
                  GraphicsUtil.fillRect(g, 3, 94, 114, 4, 16767915);
                  drawGridPanel(g);
                  drawPanelBorder(g, 3, 96, 114, 31);
                  drawSlotBorder(g, 7, 111, 106, 15);
               } else if (nextSelection == 2) {
                  drawOrbRow(g);
               } else {
                  int x = 53 + selectedIndex * 18;
                  GraphicsUtil.drawLine(g, x, 49, x + 26 - 1, 49, 4793344);
                  drawRowStrip(g, x + 1, 50, 24);
               }
               if (nextSelection == 0) {
                  drawItemGrid(g, orbSlots);
               } else if (nextSelection == 1) {
                  drawItemGrid(g, itemSlots);
               }
               drawTabs(g, nextSelection, true);
               g.translate(-boxX,-boxY);
               selectedIndex = nextSelection;
               break;
            case STATE_12: case STATE_13: case STATE_14:
               g.translate(boxX,boxY);
               // Old highlight first: -1 means the tab row was active, so the tab is redrawn
               // without arrows. Otherwise the old box or slot is redrawn plain.
               if (selectedIndex != nextSelection) {
                  if (selectedIndex == -1) {
                     drawTabs(g, state - 12, false);
                  } else if (state == STATE_14) {
                     drawSlotOutline(g, selectedIndex);
                  } else {
                     drawSlotCursor(g, selectedIndex);
                  }
                  // New highlight: -1 returns focus to the tab row with arrows. On the status tab
                  // a box is outlined, with its y shifted by 5 from slotCodes. On a grid the slot
                  // is outlined and its description and ticker are shown.
                  if (nextSelection == -1) {
                     if (state != STATE_14) {
                        setTickerText(null);
                        drawBlankPanelFrame(g);
                     }
                     drawTabs(g, state - 12, true);
                  } else if (state == STATE_14) {
                     int code = slotCodes[nextSelection];
                     drawSelectBox(g, ByteTokenUtil.getByte0(code),
                                      ByteTokenUtil.getByte1(code) + 5,
                                      ByteTokenUtil.getByte2(code),
                                      ByteTokenUtil.getByte3(code));
                  } else {
                     drawSlotItem(g, nextSelection);
                     drawBlankPanelFrame(g);
                     if (state == STATE_12) {
                        if (orbSlots[nextSelection] != null) {
                           Tile t = orbSlots[nextSelection];
                           GraphicsUtil.drawText(g, t.getDescription(), 60, 98, 17, 0);
                           setTickerText(t.getTitle());
                        } else setTickerText(null);
                     } else if (itemSlots[nextSelection] != null) {
                        RestoreItem r = itemSlots[nextSelection];
                        GraphicsUtil.drawText(g, r.getDescription(), 60, 98, 17, 0);
                        setTickerText(r.getTitle());
                     } else setTickerText(null);
                  }
               }
               // The status tab has no ticker; grids scroll theirs on every call.
               if (state != STATE_14) {
                  drawTicker(g, 11, 113, 98, 12, 16777215, 0);
               }
               g.translate(-boxX,-boxY);
               // Focus goes back to the tab row: for example leaving STATE_13 sets both selections
               // to 1 and the state to STATE_11.
               if (nextSelection == -1) {
                  selectedIndex = state - 12;
                  nextSelection = selectedIndex;
                  state = STATE_11;
                  break;
               }
               selectedIndex = nextSelection;
               break;
            case STATE_16:
               GraphicsUtil.drawBlank(g,0,0,panelWidth,panelHeight,0xffffff);
               break;
            case STATE_17: {   // screen shake
               // shake is 0 on even frames and -2 on odd ones and moves the slices up. It is also
               // applied sideways on frames whose position mod 8 is 3..6.
               int shake = - (transitionFrame % 2) * 2;
               int offsetX = 0;
               if (transitionFrame % 8 > 2 && transitionFrame % 8 < 7) offsetX = shake;
               int sliceHeight = panelHeight / 3;
               // The three thirds of the panel are captured on frame 1 only, so later frames move
               // a fixed picture; they are released on the last frame.
               if (transitionFrame == 1) {
                  stripeA = captureImage(0,0,panelWidth,sliceHeight);
                  stripeB = captureImage(0,sliceHeight,panelWidth,sliceHeight);
                  stripeC = captureImage(0,sliceHeight*2,panelWidth, panelHeight - sliceHeight*2);
               }
               GraphicsUtil.drawImage(g,stripeA, offsetX, shake);
               GraphicsUtil.drawImage(g,stripeB, offsetX,shake+sliceHeight);
               GraphicsUtil.drawImage(g,stripeC, offsetX,shake+sliceHeight*2);
               if (transitionFrame==transitionFrames) {
                  stripeA=stripeB=stripeC=null;
                  System.gc();
                  Thread.yield();
               }
               break;
            }
            case STATE_20:
               // Scrolls the map one step and draws the sprites over it in map space.
               TileMap.drawScrolling(g);
               sortSprites();
               g.translate(TileMap.offsetX-TileMap.viewX,TileMap.offsetY-TileMap.viewY);
               for (int i = 0; i < drawableCount; i++) {
                  if (drawables[i].isVisible()) drawables[i].draw(g);
               }
               g.translate(-TileMap.offsetX+TileMap.viewX,-TileMap.offsetY+TileMap.viewY);
               break;
            case STATE_21:
               // Draws only the effect sprite; opcodes 30 and 31 mark just its rectangle dirty.
               cursorSprite.draw(g,TileMap.offsetX-TileMap.viewX+cursorX, TileMap.offsetY-TileMap.viewY+cursorY,cursorIndex);
               break;
            case STATE_22:
               GraphicsUtil.drawDialog(g,dialogText, (panelWidth-PANEL_SIZE)>>1,
                 (panelHeight-HEADER_HEIGHT)>>1,PANEL_SIZE,HEADER_HEIGHT);
               break;
            case STATE_24: case STATE_25: case STATE_26: {
               // Dialog layout: a 108 px wide text box 21 px tall (34 with two lines), an 8 px
               // gap, then Yes and No buttons 40x19 with 10 px between them. A 162x162 panel with
               // one line gives y1 57, x1 27, buttons at y 86 and x 36 and 86.
               int h = dialogLine2 == null ? 21 : 34;
               int w = 108, h1 = 19, w2 = 40, h2 = 8, h3 = 10;
               int y1 = (panelHeight - (h + h1 + h2)) >> 1;
               int x1 = (panelWidth-w) >> 1;
               int y2 = y1 + h + h2;
               int x2 = (panelWidth - w2 * 2 - h3) >> 1;
               int x3 = x2 + w2 + h3;
               if (state == STATE_24) {
                  // The area is saved before drawing so STATE_25 can restore what was under the
                  // dialog. Yes starts highlighted, matching dialogAnswer.
                  stripeA = captureImage(x1, y1, w, h + h2 + h1);
                  drawButton(g, dialogLine1, dialogLine2, x1, y1, w, h);
                  drawButton(g, "Да", null, x2, y2, w2, h1);
                  drawButton(g, "Нет", null, x3, y2, w2, h1);
                  drawSelectFrame(g, x2, y2, w2, h1, true);
                  break;
               }
               if (state == STATE_25) {
                  GraphicsUtil.drawImage(g, stripeA, x1, y1);
                  stripeA = null;
                  System.gc();
                  Thread.yield();
                  break;
               }
               // Moves the highlight frame to whichever button dialogAnswer names.
               drawSelectFrame(g,x2,y2,w2,h1, dialogAnswer);
               drawSelectFrame(g,x3,y2,w2,h1, !dialogAnswer);
               break;
            }
            // Redraw after equipping: equipped orb name and icon, the whole orb grid, and the
            // description and ticker of the current slot.
            case STATE_28: {
               g.translate(boxX,boxY);
               GraphicsUtil.fillRect(g, 53, 11, 63, 13, 9596245);
               GraphicsUtil.pushClip(g, 53, 11, 63, 13);
               GraphicsUtil.drawText(g, Unit.equipped.getDescription(), 84, 12, 17, 16777215);
               GraphicsUtil.restoreClip(g);
               Unit.equipped.draw(g,17,15);
               drawItemGrid(g,orbSlots);
               Tile t = orbSlots[selectedIndex];
               drawBlankPanelFrame(g);
               if (t != null) {
                  GraphicsUtil.drawText(g,t.getDescription(),60, 98, 17, 0);
                  setTickerText(t.getTitle());
               } else setTickerText(null);
               drawTicker(g,11, 113, 98, 12,16777215,0);
               g.translate(-boxX,-boxY);
               break;
            }
            // Redraw after using an item: hearts, energy, item grid and the current slot's
            // description.
            case STATE_29: {
               g.translate(boxX,boxY);
               drawHearts(g,53, 8);
               drawEnergyBar(g,52,16);
               drawItemGrid(g,itemSlots);
               RestoreItem r = itemSlots[selectedIndex];
               drawBlankPanelFrame(g);
               if (r != null) {
                  GraphicsUtil.drawText(g,r.getDescription(), 60, 98, 17, 0);
                  setTickerText(r.getTitle());
               } else setTickerText(null);
               drawTicker(g,11, 113, 98, 12, 16777215, 0);
               g.translate(-boxX, -boxY);
               break;
            }
            case STATE_32: case STATE_33:
               g.translate(boxX,boxY);
               // Swap mode: the old cursor is erased unless it was on slot 9, which keeps marking
               // the swap target. A fixed prompt replaces the description.
               if (selectedIndex != 9)
                  drawSlotCursor(g,selectedIndex);
               drawSlotItem(g, nextSelection);
               drawBlankPanelFrame(g);
               GraphicsUtil.drawText(g,"Ш", 60, 98, 17, 0);
               GraphicsUtil.fillRect(g,11, 113, 98, 11, 9596245);
               g.translate(-boxX,-boxY);
               selectedIndex = nextSelection;
               break;
            // Clears the highlight from slot 9 after a swap, unless it is the current slot.
            case STATE_34: case STATE_35:
               g.translate(boxX,boxY);
               if (selectedIndex != 9)
                  drawSlotCursor(g, 9);
               g.translate(-boxX,-boxY);
               break;
            // Save-slot highlight: slots are 56 px apart, and the old one is redrawn plain before
            // the new one is lit.
            case STATE_40: case STATE_41: case STATE_66:
               g.translate(boxX,boxY);
               drawSaveSlot(g,selectedIndex,false);
               drawSaveSlot(g,nextSelection,true);
               g.translate(-boxX,-boxY);
               selectedIndex=nextSelection;
               break;
            case STATE_42: case STATE_77: {
               g.translate(boxX,boxY);
               // The slot image is loaded once; the menu images are freed first to make room and
               // reloaded when the list is left.
               if (optSlotImage==null) {
                  uiBasicImage = null;
                  swordImage = null;
                  Tile.sprite = null;
                  System.gc();
                  Thread.yield();
                  optSlotImage= loadImage(
                               "/ui_opt_slot.png");
               } GraphicsUtil.drawImage(g,optSlotImage, 4, 10);
               GraphicsUtil.drawImage(g,optSlotImage,4,66);
               RecordStore r = null;
               // Reads record j + 1 for each of the two slots. A readable record shows its label
               // and play time and marks the slot used; any failure, missing store included, shows
               // the slot as empty.
               for (int j=0; j < 2; j++) {
                  int y = 56 * j;
                  try {
                     r = RecordStore.openRecordStore("ChaosBlade",false);
                     byte data[] = r.getRecord(j + 1);
                     GraphicsUtil.drawText(g,lookupLabel(data),60, 27 + y, 17, 0);
                     GraphicsUtil.drawText(g,formatTime(data),85,43 + y,17,0);
                     saveSlotUsed[j] = true;
                  } catch (Exception e) {
                     g.drawString("Пусто",52, 27 + y, 0);
                  } finally {
                     if (r != null) {
                        try { r.closeRecordStore();}
                        catch(Exception e) { }
                        r = null;
                     }
                  }
               } drawSaveSlot(g,selectedIndex,true);
               g.translate(-boxX,-boxY);
               break;
            }
            // Status box row with the saved highlight, drawn when returning from the save or load
            // list.
            case STATE_43: {
               g.translate(boxX,boxY);
               drawStatusPanel(g);
               drawOrbRow(g);
               drawTabs(g,2, false);
               int code = slotCodes[selectedIndex];
               drawSelectBox(g,ByteTokenUtil.getByte0(code),
                               ByteTokenUtil.getByte1(code)+ 5,
                               ByteTokenUtil.getByte2(code),
                               ByteTokenUtil.getByte3(code));
               g.translate(-boxX,-boxY);
               break;
            }
            case STATE_44: case STATE_52:
               // selectedIndex -1 marks a return from a grid: the background is kept, only a strip
               // is refilled, and the menu row comes from nextSelection.
               if (selectedIndex != -1) drawBackground(g);
               g.translate(boxX,boxY);
               if (selectedIndex == -1) {
                  GraphicsUtil.fillRect(g,3, 124, 114, 2, 16767915);
                  selectedIndex = nextSelection;
               }
               GraphicsUtil.drawImage(g,faceImage,3, 3);
               drawPanelFrame(g,3,52,114,80);
               GraphicsUtil.drawCornerMarks(g,6, 55, 108, 28, 1,4793344);
               GraphicsUtil.fillRect(g,7, 56, 106, 26, 4793344);
               GraphicsUtil.drawWrappedText(g, state==STATE_44 ? "Ъ" : "Ы",
                                             8, 57, 104, 16777131);
               GraphicsUtil.drawImageRegion(g,uiBasicImage,
                                5, 83, 10, 10, 0, 19);
               GraphicsUtil.drawImageRegion(g,uiBasicImage, 105, 83,
                                                   10,10, 11, 19);
               // The general shop shows three rows, each built from two font regions; the orb shop
               // shows two rows with the first highlighted.
               if (state==STATE_44) {
                  GraphicsUtil.drawRect(g,28, 85, 64, 44, 4793344);
                  GraphicsUtil.fillRect(g,30, 86, 60, 42, 16758357);
                  for (int i2=0; i2 < 3; i2++) {
                     drawToggleButton(g,28, 84 + i2 * 15,64, 15, i2 == selectedIndex);
                     int c = shopCodes[i2];
                     GraphicsUtil.drawImageRegion(g,shopFontImage,
                                  42, 88 + i2 * 15,
                                  ByteTokenUtil.getByte2(c),
                                  ByteTokenUtil.getByte3(c),
                                  ByteTokenUtil.getByte0(c),
                                  ByteTokenUtil.getByte1(c));
                     c = shopCodes[3+i2];
                     GraphicsUtil.drawImageRegion(g,shopFontImage,
                                  52, 86 + i2 * 15,
                                  ByteTokenUtil.getByte2(c),
                                  ByteTokenUtil.getByte3(c),
                                  ByteTokenUtil.getByte0(c),
                                  ByteTokenUtil.getByte1(c));
                  }
               } else {
                  GraphicsUtil.drawRect(g,28, 92, 64, 30, 4793344);
                  GraphicsUtil.fillRect(g,30, 93, 60, 28, 16758357);
                  for (int i2=0; i2 < 2; i2++) {
                     drawToggleButton(g,28, 91 + i2 * 15,64, 15, i2 == 0);
                     int c = shopCodes[i2];
                     GraphicsUtil.drawImageRegion(g,shopFontImage, 37, 95 + i2 * 15,
                                  ByteTokenUtil.getByte2(c),
                                  ByteTokenUtil.getByte3(c),
                                  ByteTokenUtil.getByte0(c),
                                  ByteTokenUtil.getByte1(c));
                     c = shopCodes[6 + i2];
                     GraphicsUtil.drawImageRegion(g,shopFontImage,
                                  47, 93 + i2 * 15,
                                  ByteTokenUtil.getByte2(c),
                                  ByteTokenUtil.getByte3(c),
                                  ByteTokenUtil.getByte0(c),
                                  ByteTokenUtil.getByte1(c));
                  }
               } g.translate(-boxX,-boxY);
               break;
            case STATE_45: case STATE_53: {
               g.translate(boxX,boxY);
               // Row highlight for a shop menu: rows are 15 px apart, starting at y 84 for three
               // rows and y 91 for two.
               int y1 = state==STATE_45 ? 84 : 91;
               drawToggleButton(g,28, y1 + selectedIndex * 15, 64, 15, false);
               drawToggleButton(g,28,y1+nextSelection * 15, 64, 15, true);
               selectedIndex = nextSelection;
               g.translate(-boxX,-boxY);
               break;
            }
            // Grid screens: a header box, the grid, the money field. STATE_54 shows the orb bag
            // for combining, STATE_46 the stock, STATE_47 both bags for selling.
            case STATE_46: case STATE_47: case STATE_54:
               g.translate(boxX,boxY);
               if (state==STATE_54) {
                  GraphicsUtil.drawCornerMarks(g,5, 5, 110, 40, 2, 16777215);
                  GraphicsUtil.fillRect(g,6, 6, 108, 38, 16777215);
                  GraphicsUtil.fillRect(g,8,31,3,2,16777215);
                  GraphicsUtil.drawLine(g,8, 33, 47, 31, 16777215);
               } else {
                  GraphicsUtil.drawCornerMarks(g,5, 5, 110, 40, 2,16777215);
                  GraphicsUtil.fillRect(g,6, 6, 108, 38, 16777215);
                  GraphicsUtil.fillRect(g,73,31,3,2,16777215);
                  GraphicsUtil.drawLine(g,75, 33, 72, 31, 16777215);
               }  GraphicsUtil.fillRect(g,3, 52, 114, 59, 16767915);
               GraphicsUtil.drawCornerMarks(g,4, 52, 46,10, 1, 4793344);
               GraphicsUtil.fillRect(g,5, 53, 44, 8, 11955541);
               drawGridPanel(g);
               if (state==STATE_54) drawItemGrid(g,orbSlots);
               else if (state==STATE_46) drawItemGrid(g,shopStock);
               else if (state==STATE_47) {
                  System.arraycopy(orbSlots,0,shopPage,0,
                                   10);
                  System.arraycopy(itemSlots,0,shopPage,10,
                                   10);
                  drawItemGrid(g,shopPage);
               }
               drawPanelBorder(g,3,110,114,16);
               GraphicsUtil.drawCornerMarks(g,35,111,52,15,1,16758357);
               GraphicsUtil.drawLine(g,36,125,85,125,14389845);
               GraphicsUtil.fillRect(g,36, 112, 50, 13, 0);
               GraphicsUtil.drawText(g,Unit.money+"Мн",
                       83,110,24,16777131);
               g.translate(-boxX,-boxY);
               // Sets selection 1 against 0 so the first pass of the following grid state sees a
               // change and draws the highlight on entry 0.
               selectedIndex=1;
               nextSelection=0;
               break;
            case STATE_48: case STATE_49:
               g.translate(boxX,boxY);
               if (selectedIndex!=nextSelection) {
                  RestoreItem[] items = (state != STATE_48 && state != STATE_46) ? shopPage : shopStock;
                  // A real old index is erased. -1 means returning from a confirm, so the money
                  // field is refreshed, and the sell grid is redrawn because its contents may have
                  // changed.
                  if (selectedIndex != -1) {
                     drawSlotCursor(g, selectedIndex);
                  } else {
                     if (state==STATE_49) drawItemGrid(g,items);
                     GraphicsUtil.fillRect(g,36, 112, 50, 13, 0);
                     GraphicsUtil.drawText(g,Unit.money+"Мн",
                                    83,110,24,16777131);
                  }
                  // scroll the grid when the cursor leaves the visible rows
                  if (nextSelection < pageIndex*5) {
                     if (nextSelection < 5) pageIndex = 0;
                     else --pageIndex;
                     drawItemGrid(g,items);
                  } else if (nextSelection > pageIndex*5+9) {
                     if (selectedIndex < 5) pageIndex = (items.length /5)-2;
                     else ++pageIndex;
                     drawItemGrid(g,items);
                  }  drawSlotItem(g, nextSelection);
                  GraphicsUtil.fillRect(g,7, 5, 106, 19, 16777215);
                  if (items[nextSelection]!=null) {
                     RestoreItem item = items[nextSelection];
                     GraphicsUtil.pushClip(g,7,5,106,19);
                     GraphicsUtil.drawText(g,item.getDescription(),7,6,0,0);
                     GraphicsUtil.restoreClip(g);
                     int price = item.getPrice();
                     // The buy grid shows the doubled buy price; the sell grid shows the plain
                     // price.
                     if (state==STATE_48 || state==STATE_46) price *= 2;
                     setTickerText(price + "Мн" + item.getTitle());
                  } else setTickerText(null);
                  selectedIndex = nextSelection;
               } drawTicker(g,7, 24, 106, 18, 0, 16777215);
               g.translate(-boxX,-boxY);
               break;
            // Shows the buy failure message, then clears it.
            case STATE_50:
               g.translate(boxX,boxY);
               GraphicsUtil.fillRect(g,7,5,106,38,16777215);
               GraphicsUtil.drawWrappedText(g,statusMessage,7, 6, 70, 0);
               statusMessage = null;
               g.translate(-boxX,-boxY);
               break;
            case STATE_55: case STATE_56: {
               g.translate(boxX,boxY);
               // In STATE_56 the first pick keeps its cursor. selectedIndex -1 redraws the header
               // prompt, and in STATE_55 also erases the highlight left on combineA.
               if (selectedIndex != -1 && (state == STATE_55 || selectedIndex != combineA)) {
                  drawSlotCursor(g,selectedIndex);
               } else {
                  GraphicsUtil.fillRect(g,7, 5, 106, 19, 16777215);
                  if (state == STATE_55) {
                     drawSlotCursor(g,combineA);
                     GraphicsUtil.drawText(g,"Э",7,6,0,0);
                  } else GraphicsUtil.drawText(g,"Ю",7,6,0,0);
               }  drawSlotItem(g,nextSelection);
               GraphicsUtil.fillRect(g,7,25,106,19,16777215);
               Tile tile = orbSlots[nextSelection];
               if (tile != null) {
                  GraphicsUtil.pushClip(g,7,25,106,19);
                  GraphicsUtil.drawText(g,tile.getDescription(),7,25,0,0);
                  GraphicsUtil.restoreClip(g);
               } selectedIndex=nextSelection;
               g.translate(-boxX,-boxY);
               break;
            }
            // Shows the combine result message, the updated grid and the money left.
            case STATE_57:
               g.translate(boxX,boxY);
               drawSlotCursor(g,combineA);
               drawItemGrid(g,orbSlots);
               GraphicsUtil.fillRect(g,7,5,106,38,16777215);
               GraphicsUtil.drawWrappedText(g,statusMessage,7, 6, 106, 0);
               statusMessage = null;
               GraphicsUtil.fillRect(g,36, 112, 50, 13, 0);
               GraphicsUtil.drawText(g,Unit.money+ "Мн",
                           83, 110, 24, 16777131);
               g.translate(-boxX,-boxY);
               break;
            case STATE_59:
               drawBackground(g);
               g.translate(boxX,boxY);
               // Shows the bag the pending reward belongs to, with a prompt and the first slot
               // highlighted.
               if (combineA < 10) {
                  drawSummaryPanel(g);
                  drawGridPanel(g);
                  drawItemGrid(g, orbSlots);
                  drawTabs(g, 0, false);
               } else {
                  drawStatusPanel(g);
                  drawGridPanel(g);
                  drawItemGrid(g, itemSlots);
                  drawTabs(g, 1, false);
               }  drawPanelBorder(g, 3, 96, 114, 31);
               drawSlotBorder(g, 7, 111, 106, 15);
               GraphicsUtil.drawText(g,"Я", 60, 98, 17, 0);
               drawSlotItem(g, selectedIndex);
               g.translate(-boxX,-boxY);
               break;
            case STATE_60:
               g.translate(boxX, boxY);
               drawSlotCursor(g, selectedIndex);
               drawSlotItem(g, nextSelection);
               selectedIndex = nextSelection;
               g.translate(-boxX, -boxY);
               break;
            case STATE_68: case STATE_74:
               g.translate(boxX,boxY);
               // nextSelection -1, set when in-game help closes, redraws the status row with box 2
               // highlighted instead of a page.
               if (nextSelection==-1) {
                  drawStatusPanel(g);
                  drawOrbRow(g);
                  drawTabs(g, 2, false);
                  int code = slotCodes[2];
                  drawSelectBox(g,ByteTokenUtil.getByte0(code),
                                    ByteTokenUtil.getByte1(code) + 5,
                                    ByteTokenUtil.getByte2(code),
                                    ByteTokenUtil.getByte3(code));
               } else {
                  // In-game help is drawn 2 px lower. Each page redraws the text area, and a page
                  // arrow shows only where another page exists.
                  if (state==STATE_74) g.translate(0, 2);
                  if (selectedIndex==-1) drawBlankPanel(g);
                  else GraphicsUtil.fillRect(g,9, 8, 102, 98, 9596245);
                  if (nextSelection==0) GraphicsUtil.fillRect(g, 33,107,3,5,9596245);
                  else GraphicsUtil.drawImageRegion(g,eziImage, 33, 107, 3, 5, 16, 0);
                  GraphicsUtil.drawWrappedText(g, helpTexts[nextSelection], 11, 9, 99, 16777215);
                  if (nextSelection<helpTexts.length-1) GraphicsUtil.drawImageRegion(g,eziImage, 82,107,3,5,19,0);
                  else GraphicsUtil.fillRect(g, 82,107,3,5,9596245);
                  selectedIndex=nextSelection;
                  if (state==STATE_74) g.translate(0, -2);
               }
               g.translate(-boxX,-boxY);
               break;
            // Volume screen with left and right arrows; drawVolumeBars lights as many bars as the
            // volume level.
            case STATE_69:
               g.translate(boxX,boxY);
               drawBlankPanel(g);
               GraphicsUtil.drawText(g,"Звук:",27,51,0,16777215);
               drawVolumeBars(g, 1);
               GraphicsUtil.drawImageRegion(g,eziImage,66,55,3,5,16,0);
               GraphicsUtil.drawImageRegion(g,eziImage,93,55,3,5,19,0);
               g.translate(-boxX, -boxY);
               break;
            // Credits pages, drawn like the help pages.
            case STATE_70:
               g.translate(boxX,boxY);
               if (selectedIndex==-1) drawBlankPanel(g);
               else GraphicsUtil.fillRect(g,9, 8, 102, 98, 9596245);
               GraphicsUtil.drawWrappedText(g, creditsTexts[nextSelection], 11, 12, 99, 16777215);
                if (nextSelection>0) GraphicsUtil.drawImageRegion(g,eziImage, 33,107,3,5,16,0);
                else GraphicsUtil.fillRect(g, 33,107,3,5,9596245);
                if (nextSelection<creditsTexts.length-1) GraphicsUtil.drawImageRegion(g,eziImage, 82,107,3,5,19,0);
                else GraphicsUtil.fillRect(g, 82,107,3,5,9596245);
                selectedIndex=nextSelection;
                g.translate(-boxX,-boxY);
                break;
            case STATE_71:
               GraphicsUtil.drawBlankFull(g,0,0, panelWidth,panelHeight, 0, 140);
               GraphicsUtil.drawText(g,"Х", panelWidth/2,
                       (panelHeight-13) >> 1, 17, 16730453);
               break;
             case STATE_73: {
                drawBackground(g);
                g.translate(boxX, boxY);
                drawStatusPanel(g);
                drawOrbRow(g);
                drawTabs(g, 2, false);
                int code = slotCodes[0];
                drawSelectBox(g,ByteTokenUtil.getByte0(code),
                                  ByteTokenUtil.getByte1(code) + 5,
                                  ByteTokenUtil.getByte2(code),
                                  ByteTokenUtil.getByte3(code));
                g.translate(-boxX, -boxY);
                break;
             }
             case STATE_75:   // loading screen
                g.drawImage(loadingImage,panelWidth/2, panelHeight/2, 3);
                break;
            // Box menu: each of the four boxes is raised by (5 - i) * 8 px from its slotCodes
            // position, 40 px for box 0 and 16 for box 3. The highlight uses the same shift for
            // levelIndex.
            case STATE_100: {
               g.translate(boxX, boxY);
               drawPanelFrame(g, 2, 2, 114, 122);
               GraphicsUtil.drawRoundBox(g,13, 13, 92, 100, 16758357, 11955541);
               GraphicsUtil.fillRect(g,15, 15, 88, 96, 4793344);
               GraphicsUtil.drawCornerMarks(g,14, 14, 90, 98, 2, 0);
               for (int i=0; i < 4; i++) {
                  int code = slotCodes[i];
                  int x1 = ByteTokenUtil.getByte0(code);
                  int y1 = ByteTokenUtil.getByte1(code) - (5 - i) * 8;
                  int w = ByteTokenUtil.getByte2(code);
                  int h = ByteTokenUtil.getByte3(code);
                  code = iconCodes[i];
                  int iy = ByteTokenUtil.getByte1(code);
                  int iw = ByteTokenUtil.getByte2(code);
                  int ih = ByteTokenUtil.getByte3(code);
                  drawOutlineBox(g,x1, y1 + 5, w, h);
                  GraphicsUtil.fillRect(g,x1 + 2, y1 + 2 + 5, w - 4, h - 4, 11955541);
                  GraphicsUtil.drawRoundBox(g,x1 + 2, y1 + 2 + 5, w - 4, h - 4, 16758357, 11955541);
                  GraphicsUtil.drawImageRegion(g,menuIcons[i],
                                  x1 + (w-iw)/2,y1 + iy, iw, ih, 0,0);
               }
               int code = slotCodes[levelIndex];
               drawSelectBox(g,ByteTokenUtil.getByte0(code),
                       ByteTokenUtil.getByte1(code) - (5 - levelIndex) * 8 + 5,
                       ByteTokenUtil.getByte2(code),
                       ByteTokenUtil.getByte3(code));
               g.translate(-boxX, -boxY);
               break;
            }
         }
      } catch (Exception e) {
         // A drawing error skips the rest of this state's drawing; the frame is still copied
         // below.
         System.out.println("error int paint()state = " + state +" ==> " + e);
      }
      g.translate(-panelX, -panelY);
      // The buffer is copied to the device, then the main menu text is drawn on top of it
      // directly, so that text never enters backBuffer.
      graphics.drawImage(backBuffer,0,0,0);
      graphics.translate(panelX,panelY);
      switch (state) {
         case STATE_64: {   // main menu text is drawn straight to the screen
            // Menu rows are 20 px apart; a 162 px tall panel puts row 0 at ((162 - 120) >> 1) - 1
            // = 20.
            int baseY = ((panelHeight-120) >> 1) - 1;
            for (int i2 = 0; i2 < mainMenuTexts.length; i2++)
               GraphicsUtil.drawText(graphics,mainMenuTexts[i2], panelWidth / 2 - 1,
                                      baseY + i2 * 20, 17, 9596245);
            // The old row's box is drawn over in the background colour and its text repainted
            // unlit before the new row is lit.
            if (selectedIndex!=-1) {
               GraphicsUtil.drawRect(graphics,(panelWidth-86)>>1, baseY+selectedIndex* 20 - 1,86,15,0x240000);
               GraphicsUtil.drawText(graphics,mainMenuTexts[selectedIndex], panelWidth / 2 - 1,
                                         baseY + selectedIndex * 20, 17, 9596245);
            } GraphicsUtil.drawText(graphics,mainMenuTexts[nextSelection], panelWidth / 2 - 1,
                                      baseY + nextSelection * 20, 17, 0xffffff);
            GraphicsUtil.drawRect(graphics,(panelWidth-86)>>1, baseY+nextSelection* 20 - 1,86,15, 16767915);
            selectedIndex=nextSelection;
            break;
         }
      }
      graphics.translate(-panelX,-panelY);
   }

   /**
    * Description bar under the grid, with corner pieces from ui_basic.
    */
   private void drawBlankPanelFrame(Graphics g) {
      GraphicsUtil.fillRect(g, 5, 98, 110, 13, 11955541);
      GraphicsUtil.drawImageRegion(g,uiBasicImage, 4, 97, 10, 10, 0, 19);
      GraphicsUtil.drawImageRegion(g,uiBasicImage, 106, 97, 10, 10,11, 19);
   }
   /**
    * Three bars 3, 5 and 7 px tall, each 2 px higher than the last; bars below volume are lit.
    */
   private void drawVolumeBars(Graphics g, int i) {
      int level=volume;
      int y=57;
      for (int i2=0;i2<3;i2++) {
         int color=(i2<level ? 16777215 : 7162197);
         GraphicsUtil.fillRect(g,77+3*i2,y-i2*2,2,3+i2*2,color);
      }
   }
   /**
    * Main menu frame: dark fill, 21x21 corner pieces cut from the four quarters of main_frame, and
    * lines along the edges.
    */
   private void drawFrame(Graphics g) {
      GraphicsUtil.fillRect(g,0, 0, screenWidth, screenHeight, 0x240000);
      GraphicsUtil.drawImageRegion(g,mainFrameImage, 0, 0, 21, 21, 0, 0);
      GraphicsUtil.drawImageRegion(g,mainFrameImage, screenWidth-21, 0, 21,21,21,0);
      GraphicsUtil.drawImageRegion(g,mainFrameImage, 0, screenHeight-21, 21, 21, 0, 21);
      GraphicsUtil.drawImageRegion(g,mainFrameImage, screenWidth-21,screenHeight-21,21, 21, 21, 21);
      GraphicsUtil.drawLine(g,1, 22, 1, screenHeight -23, 7162197);
      GraphicsUtil.drawLine(g,screenWidth -2, 22, screenWidth -2, screenHeight -23, 7162197);
      GraphicsUtil.drawLine(g,22, 1, screenWidth -23, 1, 7162197);
      GraphicsUtil.drawLine(g,22, screenHeight -2, screenWidth -23,
              screenHeight -2, 7162197);
      GraphicsUtil.drawLine(g,5, 24, 171, 24, 7162197);
      GraphicsUtil.drawLine(g,5, 173, 171, 173, 7162197);
   }
   /**
    * Sets where the grid starts and whether slot 9 is drawn apart from it. Paging restarts at the
    * first row.
    */
   private void setPanel(int y, boolean withExtraSlot) {
      pageIndex=0;
      panelTop=y;
      extraSlot=withExtraSlot;
   }
   /**
    * Orb tab header: sword picture, equipped orb name clipped to its field, and the orb icon.
    */
   private void drawSummaryPanel(Graphics g) {
      drawHeaderBox(g);
      GraphicsUtil.drawImage(g,swordImage, 2, 2);
      GraphicsUtil.drawInsetBox(g,52,10,65,15,16758357,14389845);
      GraphicsUtil.fillRect(g,53, 11, 63, 13, 9596245);
      GraphicsUtil.pushClip(g,53, 11, 63, 13);
      GraphicsUtil.drawText(g,Unit.equipped.getDescription(), 84, 12, 17, 16777215);
      GraphicsUtil.restoreClip(g);
      Unit.equipped.draw(g,17,15);
   }
   /**
    * Status header: face picture, money, hearts and energy bar.
    */
   private void drawStatusPanel(Graphics g) {
      drawHeaderBox(g);
      GraphicsUtil.drawImage(g,faceImage,3,4);
      GraphicsUtil.drawCornerMarks(g,62,21,54,13,1,14380373);
      GraphicsUtil.fillRect(g,63, 22, 52, 11, 9596245);
      GraphicsUtil.drawText(g, Integer.toString(Unit.money),
                                       100,23,24,16777131);
      GraphicsUtil.drawText(g,"Мн", 112,21,24,16777131);
      GraphicsUtil.drawInsetBox(g,49, 5, 65, 17, 16758357, 14389845);
      GraphicsUtil.fillRect(g,50, 6, 63, 15, 9596245);
      drawHearts(g,53,8);
      drawEnergyBar(g,52,16);
   }
   /**
    * Header background with a raised edge drawn as lines.
    */
   private void drawHeaderBox(Graphics g) {
      GraphicsUtil.fillRect(g,2, 2, 116, 47, 16767915);
      int x=3,y=3,w=114,h=48;
      GraphicsUtil.drawLine(g, x + 2, y, x + w - 3, y, 16758357);
      GraphicsUtil.drawLine(g, x, y + 2, x, y + h - 3, 16758357);
      GraphicsUtil.drawLine(g, 116, 5, 116, 36, 16758357);
      GraphicsUtil.drawLine(g, x, y, x + 1, y + 1, 16758357);
      GraphicsUtil.drawLine(g, x + w - 1, y, x + w - 2, y + 1, 16758357);
   }
   private void drawBackground(Graphics g) {
      // darken everything around the box, then draw the box itself
      if (boxY > 0) {
         int h=boxY+BOX_HEIGHT;
         GraphicsUtil.drawBlankFull(g,0, 0, panelWidth, boxY, 0, 140);
         GraphicsUtil.drawBlankFull(g,0, h, panelWidth, panelHeight-h,0,140);
      } if (boxX > 0) {
         int a=boxX+BOX_WIDTH;
         GraphicsUtil.drawBlankFull(g,0, boxY, boxX, BOX_HEIGHT, 0, 140);
         GraphicsUtil.drawBlankFull(g,a, boxY, panelWidth-a, BOX_HEIGHT,0,140);
      } g.translate(boxX,boxY);
      GraphicsUtil.drawRect(g,0, 0, BOX_WIDTH, BOX_HEIGHT, 4802901);
      GraphicsUtil.drawBevelBox(
              g,1, 1, BOX_WIDTH-2, BOX_HEIGHT-2, 16777131, 9596245);
      GraphicsUtil.fillRect(g,2, 2, BOX_WIDTH-4, BOX_HEIGHT-4, 16767915);
      g.translate(-boxX,-boxY);
   }
   /**
    * Outline of save slot 0 or 1, shifted 56 px per slot; lit when selected, black with an inset
    * field otherwise.
    */
   private void drawSaveSlot(Graphics g, int ySlot, boolean selected) {
      g.translate(0, ySlot * 56);
      g.setColor(selected ? 16777131 : 0);
      g.drawLine(4,10,4,59);
      g.drawLine(115,59,4,59);
      g.drawLine(4,10,42,10);
      g.drawLine(115,59,115,22);
      g.drawLine(112,19,115,22);
      g.drawLine(112,19,44,19);
      g.drawLine(44,12,44,19);
      g.drawLine(44,12,42,10);
      if (selected) GraphicsUtil.drawRect(g,8, 25, 104, 15, 16777131);
      else {
         GraphicsUtil.drawRect(g,8, 25, 104, 15, 16758357);
         GraphicsUtil.drawInsetBox(g,8, 25, 104, 15, 7162197, 16767915);
      } g.translate(0, -ySlot * 56);
   }
   /**
    * A lit frame for the selected row, a plain framed inset button otherwise.
    */
   private void drawToggleButton(Graphics g, int x, int y, int w, int h, boolean selected) {
      if (selected) drawSelectBox(g,x,y,w,h);
      else {
         GraphicsUtil.drawCornerMarks(g,x, y, w, h, 1, 4793344);
         GraphicsUtil.drawRect(g,x + 1, y + 1, w - 2, h - 2, 4793344);
         GraphicsUtil.drawInsetBox(g,x + 1, y + 1, w - 2, h - 2, 16767915,11965013);
      }
   }
   public static void showHealthFlash() {
      // Marks the screen area of the hearts dirty; paint redraws them on the next flush because
      // the flag is set.
      app.engine.GameCanvas
         .markDirty(17+panelX, panelY - 8, 56, 7);
      healthFlashPending = true;
   }
   public static void showManaFlash() {
         // Marks the energy bar's screen area dirty in the same way for the next flush.
         app.engine.GameCanvas
            .markDirty(panelX+panelWidth - 60, panelY - 7, 57,4);
      manaFlashPending = true;
   }
   /**
    * A value of 0 or less also makes the map redraw the bar area, so the bar disappears.
    */
   public static void setProgressBar(int value) {
      progressValue = value;
      if (value <= 0) {
            TileMap.markDirty((panelWidth-116)>>1, panelHeight-5, 116, 5);
      }
            markPanelDirty((panelWidth-116)>>1,panelHeight-5,116,5);
   }
   void drawProgressBar(Graphics g) {
      // Half of progressMax fills the width once. Values above half fill again in a second colour.
      // Example: max 20, value 15 gives top 114 and bot 114 * 5 / 10 = 57.
      int max = progressMax / 2;
      int cur = progressValue;
      int top = 114 * Math.min(cur,max) / max;
      int bot = 114 * Math.max(cur-max,0) / max;
      int x = (panelWidth-116)>>1;
      int y = panelHeight-5;
      GraphicsUtil.fillRect(g,x, y, 116, 4, 4802901);
      GraphicsUtil.fillRect(g,x+1,y+1,top,2,16730368);
      GraphicsUtil.fillRect(g,x+1,y+1,bot,2,11992917);
   }
   static void drawHearts(Graphics g, int x, int y) {
      int hp=player.hitPoints;
      // Each heart is 4 HP, and a remainder of 3 counts as a whole heart: 7 HP shows 2 hearts, 6
      // HP shows 1.5, and 3 HP shows 1.
      int full=(hp+1)/4;
      boolean half=hp%4 > 0 && hp%4 < 3;
      int w=hpImage.getWidth();
      for (int i=0;i<full;i++) {
         GraphicsUtil.drawImage(g,hpImage,x,y);
         x+=w;
      } if (half) GraphicsUtil.drawImageRegion(g,hpImage,x,y,w/2,hpImage.getHeight(),0,0);
   }
   static void drawEnergyBar(Graphics g, int x, int y) {
      // 55 px stand for 60 points. Black shows the capacity up to 60, orange the current points up
      // to 60, and a second colour the points beyond 60. Example: max 80, current 70 gives 55, 55
      // and 55 * 10 / 60 = 9 px.
      int max = 60;
      int cur = Unit.energyPoints;
      int top = 55 * Math.min(Unit.maxEnergyPoints,max) / max;
      int med = 55 * Math.min(cur,max) / max;
      int bot = 55 * Math.max(cur-max,0) / max;
      GraphicsUtil.fillRect(g,x, y, 57, 4, 4802901);
      GraphicsUtil.fillRect(g,x+1,y+1,top,2,0);
      GraphicsUtil.fillRect(g,x+1,y+1,med,2,16758272);
      GraphicsUtil.fillRect(g,x+1,y+1,bot,2,11983871);
   }
   /**
    * Blocking yes/no prompt, called from the worker thread. It polls every 100 ms until keyPressed
    * moves state off STATE_26, so input must be enabled (running true). It restores the caller's
    * state and returns the choice.
    */
   public boolean showDialog(String line1, String line2) {
      int oldState = state;
      state = STATE_24;
      dialogLine1 = line1;
      dialogLine2 = line2;
      renderFrame();
      state = STATE_26;
      dialogAnswer = true;
      // keyPressed leaves state 26 once the player answers
      while (state == STATE_26) pause(100);
      state = STATE_25;
      renderFrame();
      dialogLine1 = dialogLine2 = null;
      state = oldState;
      return dialogAnswer;
   }
   /**
    * Framed button with one or two centred lines; lines are 13 px tall with a 2 px gap.
    */
   private void drawButton(Graphics g, String line1, String line2, int x, int y, int w, int h) {
      GraphicsUtil.drawCornerMarks(g,x,y,w,h,2,0);
      GraphicsUtil.drawCornerMarks(g,x+1,y+1,w-2,h-2,1,16749141);
      GraphicsUtil.drawBevelBox(g,x + 2, y + 2, w - 4, h - 4, 16767915, 11965013);
      GraphicsUtil.fillRect(g,x + 3, y + 3, w - 6, h - 6, 16758357);
      int cx = x + w / 2;
      int py;
      if (line2 == null) py = y + (h-13 >> 1);
      else {
         py = y + (h - 13 * 2 - 2 >> 1);
         GraphicsUtil.drawText(g,line2,cx,py+13+2,17,16777215);
      }
      GraphicsUtil.drawText(g,line1,cx,py,17,16777215);
   }
   /**
    * Lit or plain frame around a dialog button.
    */
   private void drawSelectFrame(Graphics g, int x, int y, int w, int h, boolean selected){
      int c1,c2;
      if (selected) {
         c1=16777131;
         c2=14399061;
      } else {
         c1=0;
         c2=16749141;
      }  GraphicsUtil.drawCornerMarks(g,x, y, w, h, 2, c1);
      GraphicsUtil.drawCornerMarks(g,x+1, y+1, w-2, h-2, 1, c2);
   }
   /**
    * Framed field used for the description bar.
    */
   private void drawSlotBorder(Graphics g, int x, int y, int w, int h) {
      GraphicsUtil.drawCornerMarks(g,x, y, w, h, 2, 16758357);
      GraphicsUtil.drawCornerMarks(g,x+1, y+1, w-2, h-1, 1, 11965013);
      GraphicsUtil.drawRect(g,x+1, y+2, w-2, h-4, 14389845);
      GraphicsUtil.fillRect(g, x+2, y+1, w-4, h-2, 9596245);
   }
   /**
    * New text restarts the scroll from the left after its delay. null only hides the ticker and
    * leaves the old scroll fields as they are.
    */
   private void setTickerText(String s) {
      tickerText=s;
      if (s==null) return;
      tickerPos=0;
      tickerOffset=0;
      tickerWidth=GraphicsUtil.getFont().stringWidth(s);
   }
   private void drawTicker(Graphics g, int x, int y, int w, int h, int c, int bg) {
      GraphicsUtil.fillRect(g,x,y,w,h,9596245);
      if (tickerText==null) return;
      // scroll text that is wider than the box after a short delay
      if (tickerWidth>w) {
         if (tickerPos<13) tickerPos++;
         else {
            tickerOffset -= 5;
            if (tickerOffset < -tickerWidth) tickerOffset = w;
         }
      }
      int tx = x + tickerOffset;
      GraphicsUtil.pushClip(g,x,y,w,h);
      GraphicsUtil.drawText(g,tickerText,tx,y,0, c);
      GraphicsUtil.restoreClip(g);
   }
   /**
    * Three tab backgrounds and an end piece, then the active tab raised at 55 + 18 * index, with
    * its icon from row index of menuicon.png. The icon sheet is loaded on every call and left to
    * be collected.
    */
   private void drawTabs(Graphics g, int slotIndex, boolean withArrows) {
      for (int i=0;i<3;i++)
         GraphicsUtil.drawImageRegion(g,uiBasicImage, 98-18*i, 36, 19, 13, 25, 17);
      GraphicsUtil.drawImageRegion(g,uiBasicImage, 58, 36, 23, 13, 21, 17);
      int tx=55+18*slotIndex;
      GraphicsUtil.drawImageRegion(g,uiBasicImage, tx-3, 34, 28, 17, 16, 0);
      GraphicsUtil.drawLine(g, tx + 25, 37,tx + 25, 48, 4793344);
      GraphicsUtil.drawImageRegion(g,loadImage("/menuicon.png"),tx + 4, 38, 20, 12, 0, slotIndex * 12);
      System.gc();
      Thread.yield();
      // Arrows point only to neighbouring tabs: none to the right of tab 2 and none to the left of
      // tab 0.
      if (withArrows) {
         if (slotIndex!=2) {
            GraphicsUtil.drawImageRegion(g,uiBasicImage, tx + 27, 41, 4,6,12,7);
         } if (slotIndex!=0) {
            GraphicsUtil.drawImageRegion(g,uiBasicImage, tx - 8, 41, 4,6,8,7);
         }
      }
   }
   /**
    * Bordered box with the ui_basic corner pieces at its top.
    */
   private void drawPanelBorder(Graphics g, int tx, int ty, int w, int h) {
      GraphicsUtil.fillRect(g,tx + 2, ty + 2, w-4, h-3, 11955541);
      GraphicsUtil.drawRect(g, tx + 1, ty + 1, w-2, h-1, 14389845);
      GraphicsUtil.drawCornerMarks(g,tx, ty, w, h, 1, 4793344);
      GraphicsUtil.drawImageRegion(g,uiBasicImage,tx + 1, ty + 1, 10, 10, 0, 19);
      GraphicsUtil.drawImageRegion(g,uiBasicImage,tx + w - 11, ty + 1, 10, 10,11,19);
   }
   // packed x, y, width, height of a grid slot
   private int packSlot(int index) {
      // With extraSlot, slot 9 sits at x 95, y panelTop + 25 whatever the page. Other slots count
      // from the first row shown. Example: panelTop 49, page 0, index 7 gives column 2, row 1, so
      // x 49 and y 72.
      int xo = 22, yo = 21;
      if (index == 9 && extraSlot) return ByteTokenUtil.packBytes(5+90,panelTop+25,xo,yo);
      index = (index-pageIndex*5);
      int col = index % 5;
      int row = index / 5;
      return ByteTokenUtil.packBytes(5 + xo*col,panelTop + 2 + yo*row,xo,yo);
   }
   /**
    * Highlight frame on a grid slot.
    */
   private void drawSlotItem(Graphics g, int slotIndex) {
      int slot = packSlot(slotIndex);
      drawSelectBox(g,ByteTokenUtil.getByte0(slot),ByteTokenUtil.getByte1(slot),
                      ByteTokenUtil.getByte2(slot),ByteTokenUtil.getByte3(slot));
   }
   /**
    * Removes a slot's highlight and redraws its empty well. Slot 9 set apart also gets back its
    * right and bottom edges.
    */
   private void drawSlotCursor(Graphics g, int slotIndex) {
      int slot = packSlot(slotIndex);
      int x=ByteTokenUtil.getByte0(slot),y=ByteTokenUtil.getByte1(slot);
      int w=ByteTokenUtil.getByte2(slot),h=ByteTokenUtil.getByte3(slot);
      GraphicsUtil.drawRect(g,x, y, w, h, 11955541);
      GraphicsUtil.drawRect(g,x+1, y+1, w-2, h-2, 11955541);
      drawEmptySlot(g, x+1, y+1);
      if (slotIndex==9 && extraSlot) {
         GraphicsUtil.drawLine(g,x,y+h-1,x+w-1,y+h-1,4793344);
         GraphicsUtil.drawLine(g,x+w-1,y,x+w-1,y+h-2,4793344);
      }
   }
   private void drawEmptySlot(Graphics g, int x, int y) {
      GraphicsUtil.drawInsetBox(g,x, y, 20, 19, 0, 14389845);
   }
   /**
    * Frame and empty wells of the grid: 9 wells when slot 9 is set apart, 10 otherwise.
    */
   private void drawGridPanel(Graphics g) {
      int y=panelTop;
      drawPanelFrame(g,3,y,114,46);
      int ty=y+3;
      int ex=6;
      int ox=22;
      int oy=21;
      int end=extraSlot ? 9 : 10;
      for (int i=0;i<end;i++)
         drawEmptySlot(g,ex+ox*(i %5),ty+oy*(i/5));
      if (extraSlot) {
         GraphicsUtil.drawImageRegion(g,uiBasicImage,93,23+y,23,22,44,7);
      }
   }
   private void drawItemGrid(Graphics g, RestoreItem[] list) {
      // Draws the ten entries shown on the current page, so list needs at least pageIndex * 5 + 10
      // entries. Each cell is cleared before its item is drawn.
      for (int i=pageIndex*5;i<pageIndex*5+10;i++) {
         int slot = packSlot(i);
         int x=ByteTokenUtil.getByte0(slot)+2,y=ByteTokenUtil.getByte1(slot)+2;
         GraphicsUtil.fillRect(g,x,y,18,17,4793344);
         if (list[i]!=null) list[i].draw(g,x,y);
      }
      if (extraSlot) {
         // The small marker on the set-apart slot differs between the orb bag and any other list.
         int y=list==orbSlots ? 0 : 7;
         GraphicsUtil.drawImageRegion(g,uiBasicImage,108,86,7,7,68,y);
      } int p=(list.length/5)-2;
      if (p>0) {
         if (pageIndex>0)
            GraphicsUtil.drawImageRegion(g,shopScrollImage,52,57,17,6,0,0);
         else {
            GraphicsUtil.fillRect(g,53,57,15,4,16767915);
            GraphicsUtil.drawLine(g,52,61,68,61,4793344);
            drawRowStrip(g,52,62,17);
         } if (pageIndex<p) GraphicsUtil.drawImageRegion(g,shopScrollImage,52,105,17,5,17,0);
         else {
            GraphicsUtil.fillRect(g,53,107,15,3,16767915);
            GraphicsUtil.drawLine(g,52,106,68,106,4793344);
            drawRowStrip(g,52,105,17);
         }
      }
   }
   /**
    * Bordered panel whose edges are tiled strips from ui_basic.
    */
   private void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
      GraphicsUtil.drawCornerMarks(g,x, y, w, h, 1,4793344);
      GraphicsUtil.fillRect(g,x+1, y+1, w-2, h-2, 11955541);
      drawRowStrip(g,x+2, y+1, w-4);
      drawRowStrip(g,x+2, y+h-2, w-4);
      drawColumnStrip(g,x+1, y+2, h-4);
      drawColumnStrip(g,x+w-2, y+2, h-4);
   }
   private void drawOrbRow(Graphics g) {
      // Status tab: four boxes placed from slotCodes, showing menuIcons 4, 5 and 6 and then 3.
      drawPanelFrame(g,3,49, 114, 86);
      GraphicsUtil.drawRoundBox(g,13, 53, 95, 77, 16758357, 11955541);
      GraphicsUtil.fillRect(g,15, 55, 91, 73, 4793344);
      GraphicsUtil.drawCornerMarks(g,14, 54, 93, 75, 2, 0);
      for (int i = 0; i < 4; i++) {
         int code = slotCodes[i];
         int x = ByteTokenUtil.getByte0(code),y = ByteTokenUtil.getByte1(code);
         int w = ByteTokenUtil.getByte2(code),h = ByteTokenUtil.getByte3(code);
         code = i < 3 ? iconCodes[i+4] : iconCodes[3];
         int iy=ByteTokenUtil.getByte1(code);
         int iw=ByteTokenUtil.getByte2(code),ih=ByteTokenUtil.getByte3(code);
         drawOutlineBox(g,x, y + 5, w, h);
         GraphicsUtil.fillRect(g,x + 2, y + 2 + 5, w - 4, h - 4, 11955541);
         GraphicsUtil.drawRoundBox(g,x + 2, y + 2 + 5, w - 4, h - 4, 16758357, 11955541);
         if (i < 3)
            GraphicsUtil.drawImageRegion(g,menuIcons[i+4],x + (w-iw)/2,y+iy, iw,ih,0,0);
         else GraphicsUtil.drawImageRegion(g,menuIcons[3],x + (w-iw)/2,y+iy, iw,ih,0,0);
      }
   }
   void drawPageDots(Graphics g) {
      int y=ByteTokenUtil.getByte1(slotCodes[2])+ 7;
      int level=0;
      for (int i2=0;i2<3;i2++) {
         int color=(i2<level ? 16777131 : 7162197);
         GraphicsUtil.fillRect(g,78+3*i2,y-i2,2,3+i2,color);
      }
   }
   /**
    * Plain page background used by help, credits and volume.
    */
   private void drawBlankPanel(Graphics g) {
      GraphicsUtil.drawCornerMarks(g,8, 7, 104, 111, 1,16767915);
      GraphicsUtil.fillRect(g,9, 8, 102, 109,9596245);
   }
   /**
    * Unlit look of a status box.
    */
   private void drawSlotOutline(Graphics g, int slotIndex) {
      int code=slotCodes[slotIndex];
      drawOutlineBox(g, ByteTokenUtil.getByte0(code),
                        ByteTokenUtil.getByte1(code) + 5,
                        ByteTokenUtil.getByte2(code),
                        ByteTokenUtil.getByte3(code));
   }
   private void drawOutlineBox(Graphics g, int x, int y, int w, int h) {
      GraphicsUtil.drawCornerMarks(g,x, y, w, h, 1, 0);
      GraphicsUtil.drawBevelBox(g,x + 1, y + 1, w - 2, h - 2, 16749141, 7162197);
   }
   /**
    * Lit frame used for every kind of highlight.
    */
   private void drawSelectBox(Graphics g, int x, int y, int w, int h) {
      GraphicsUtil.drawCornerMarks(g,x, y, w, h, 1, 16777131);
      GraphicsUtil.drawRect(g,x + 1, y + 1, w - 2, h - 2, 14399061);
   }
   private void drawRowStrip(Graphics g, int x, int y, int w) {
      // Tiles a 22x1 strip; the last piece is cut to fit, so a 50 px row draws 22, 22 and 6.
      for (int dx=0;dx<w;dx+=22)
         GraphicsUtil.drawImageRegion(g,uiBasicImage,x+dx,y,Math.min(22,w-dx),1,19,2);
   }
   /**
    * Vertical version, tiling 1x20 pieces.
    */
   private void drawColumnStrip(Graphics g, int x, int y, int h) {
      for (int dy=0;dy<h;dy+=20)
         GraphicsUtil.drawImageRegion(g,uiBasicImage,x,y+dy,1,Math.min(20,h-dy),44,8);
   }

   // insertion sort of the drawables by their y coordinate
   private void sortSprites() {
      // The sort is stable, so sprites with equal y keep their order; lower sprites end up later
      // in the list and are drawn on top. The list is mostly sorted already from the frame before.
      for (int i=1;i<drawableCount;i++) {
         Drawable d = drawables[i];
         int j=i;
         for (;j>0&&d.getY()<drawables[j-1].getY();j--)
            drawables[j]=drawables[j-1];
         drawables[j] = d;
      }
   }

   /**
    * A command packs its opcode in the low byte, its offset into TileMap.scriptData in bits 8..23,
    * and its data length in the top byte. Example: 0x0A001201 is opcode 1 with data at 18, 10
    * bytes long. -1 ends the script and enables input.
    */
   public void handleMessage(int code) {
      if (code == -1) {
         running = true;
         return;
      }
      int opcode = code & 0xff, operand = (code >> 8) & 0xffff;
      int stringLen = code >>> 24;
      byte[] s = TileMap.scriptData;
      message: {
         switch (opcode) {
            // Data: face index, side byte (0 puts the face on the left), then length - 2 bytes of
            // UTF-8 text. STATE_7 shows it, and STATE_8 fetches the next command later.
            case 1: // chat text
               faceIndex = s[operand];
               faceOnLeft = s[operand+1] == 0;
               chatText = decodeUtf8(s, operand+2, stringLen-2);
               loadingMode = 0;
               state = STATE_7;
               return;
            // Data: name length, name, tile x, tile y. The map loads only when its name differs,
            // and the view is then centred on the tile.
            case 2: { // jump to a map without transition
               enterLoading();
               byte len = s[operand++];
               String name = new String(s, operand, len);
               int pos = operand + len;
               byte tileX = s[pos++];
               byte tileY = s[pos];
               if (!TileMap.getMapName().equals(name)) {
                  TileMap.loadMap(name);
               }
               TileMap.centerOn(tileX, tileY, true);
               renderFrame();
               break message;
            }
            // Opcode 3 sets the flag named by the data byte and opcode 4 clears it.
            case 3:
            case 4:
               TileMap.setFlag(s[operand], opcode == 3);
               break message;
            // Data byte 0 opens the general shop; any other value opens the orb shop. Map state is
            // saved so STATE_36 can restore it.
            case 5: // open the shop
               enterLoading();
               TileMap.saveAll();
               uiBasicImage = loadImage("/ui_basic.png");
               shopFontImage = loadImage("/ui_shop_font.png");
               Tile.sprite = loadImage("/orb.png");
               nextSelection=0;
               selectedIndex=0;
               if (s[operand]==0) {
                  RestoreItem.icons = loadImage("/item1.png");
                  faceImage=loadImage("/shop_pic.png");
                  shopScrollImage = loadImage("/ui_shop_scroll.png");
                  state=STATE_44;
                  renderFrame();
                  state=STATE_45;
               } else {
                  faceImage=loadImage("/orb_pic.png");
                  state=STATE_52;
                  renderFrame();
                  state=STATE_53;
               } running=true;
               return;
            case 6: { // toggle a flag
               byte flag = s[operand];
               TileMap.setFlag(flag, !TileMap.isFlagSet(flag));
               break message;
            }
            case 7:
               runFlash(s[operand]);
               break message;
            // Shake of data byte * 8 frames at 50 ms each, with map state saved around it.
            case 8:
               transitionFrames = s[operand] * 8;
               state=STATE_17;
               TileMap.saveAll();
               transitionFrame = 1;
               while (transitionFrame <= transitionFrames) {
                  long start = System.currentTimeMillis();
                  renderFrame();
                  long rest=DELAY_50-(System.currentTimeMillis()-start);
                  if (rest>0) pause(rest);
                  transitionFrame++;
               }  TileMap.loadAll();
               state = STATE_0;
               break message;
            // Data: slide direction, speed and tile count for the player; STATE_18 waits for the
            // move before continuing.
            case 11: { // place the player
               byte slideDirection = s[operand++];
               byte slideSpeed = s[operand++];
               byte slideTiles = s[operand];
               player.place(slideDirection,slideSpeed,slideTiles);
               player.refresh();
               state=STATE_0;
               flushDirty();
               state=STATE_18;
               return;
            }
            // Creates sprites from records of x, y, name length, name, kind, direction, speed and
            // tiles, until length bytes are used. At least one record is read, and STATE_19 waits
            // for them.
            case 12: { // create sprites
               int end = operand + stringLen;
               do {
                  byte spriteX = s[operand++];
                  byte spriteY = s[operand++];
                  byte spriteNameLen = s[operand++];
                  String spriteName = new String(s, operand, spriteNameLen);
                  operand += spriteNameLen;
                  byte spriteKind = s[operand++];
                  byte slideDirection = s[operand++];
                  byte slideSpeed = s[operand++];
                  byte slideTiles = s[operand++];
                  Unit newActor = TileMap.obtainSprite(spriteName,
                                                       spriteKind,spriteX,spriteY);
                  newActor.refresh();
                  newActor.place(slideDirection,slideSpeed,slideTiles);
               } while (operand < end);
               state=STATE_0;
               flushDirty();
               state=STATE_19;
               return;
            }
            case 13:
            case 33:
               player.resetToIdle();
               flushDirty();
               break message;
            // Restores HP and energy to their maximums and redraws both bars.
            case 14: // full heal
               player.hitPoints = player.maxHitPoints;
               Unit.energyPoints = Unit.maxEnergyPoints;
               showHealthFlash();
               showManaFlash();
               flushDirty();
               break message;
            case 15: {
               byte nameLen = s[operand++];
               new String(s, operand, nameLen);
               int flag = s[operand + nameLen] == 1 ? 1 : 0;
               break message;
            }
            // Scrolls the map for 7 frames at 100 ms each in the direction given by the data byte.
            case 16: { // scroll the screen
               byte direction = s[operand];
               TileMap.setScrollDirection(direction);
               int delay = direction % 2 != 0 ? 7 : 7;
               state = STATE_20;
               for (int i=0;i<delay;i++) {
                  long start = System.currentTimeMillis();
                  renderFrame();
                  long rest=DELAY_100-(System.currentTimeMillis()-start);
                  if (rest>0) pause(rest);
               }  state=STATE_0;
               break message;
            }
            // Removes the sprite at the tile given by the two data bytes.
            case 17:
               TileMap.releaseSpriteAt(s[operand], s[operand + 1]);
               flushDirty();
               break message;
            // Sets the player's animation frame and fade from two data bytes, then waits in
            // STATE_18 until it finishes.
            case 18: { // animate the player
               byte index=s[operand];
               byte fade = s[operand+1];
               player.setAnimFrame(index);
               player.startFade(fade);
               player.refresh();
               state=STATE_0;
               flushDirty();
               state = STATE_18;
               return;
            }
            // Like opcode 12, but each record carries a fade value instead of slide values.
            case 19: { // create fading sprites
               int end = operand + stringLen;
               do {
                  byte spriteX = s[operand++];
                  byte spriteY = s[operand++];
                  byte spriteNameLen = s[operand++];
                  String spriteName = new String(s, operand, spriteNameLen);
                  operand += spriteNameLen;
                  byte spriteKind = s[operand++];
                  byte fade = s[operand++];
                  Unit newActor = TileMap.obtainSprite(spriteName,
                                                       spriteKind,spriteX,spriteY);
                  newActor.startFade(fade);
                  newActor.refresh();
               } while (operand < end);
               state=STATE_0;
               flushDirty();
               state=STATE_19;
               return;
            }
            // Chat followed by a flash of data byte * 2 frames. Face index, side and text start
            // one byte later than in opcode 1.
            case 20:
               transitionFrames = s[operand]*2;
               faceIndex = s[operand+1];
               faceOnLeft = s[operand+2] == 0;
               chatText = decodeUtf8(s, operand+3, stringLen-3);
               loadingMode = 1;
               state=STATE_7;
               return;
            // Chat followed by a shake of data byte * 8 frames.
            case 21:
               transitionFrames = s[operand]*8;
               faceIndex = s[operand+1];
               faceOnLeft = s[operand+2] == 0;
               chatText = decodeUtf8(s, operand+3, stringLen-3);
               loadingMode = 2;
               state=STATE_7;
               return;
            case 22:
            case 23:
               // 22 plays the STATE_4 fade and hides the map; 23 plays the STATE_6 fade over the
               // map and shows it again. Each takes two frames of 250 ms.
               if (opcode==22) {
                  state=STATE_4;
                  mapHidden=true;
               } else {
                  state=STATE_6;
                  mapHidden=false;
               } transitionFrame=0;
               while (transitionFrame < 2) {
                  renderFrame();
                  pause(DELAY_250);
                  transitionFrame++;
               }  state=STATE_0;
               break message;
            case 24:
               // Plain break, not break message, so 24 and 26 fall through to the map change code
               // below the switch.
               break;
            // Two fades in a row, STATE_3 then STATE_5, each two frames of 250 ms.
            case 25:
               state=STATE_3;
               transitionFrame = 0;
               while (transitionFrame < 2) {
                  renderFrame();
                  pause(DELAY_250);
                  transitionFrame++;
               }  state=STATE_5;
               transitionFrame = 0;
               while (transitionFrame < 2) {
                  renderFrame();
                  pause(DELAY_250);
                  transitionFrame++;
               }  state=STATE_0;
               break message;
            case 26:
               state = STATE_3;
               transitionFrame = 0;
               while (transitionFrame < 2) {
                  renderFrame();
                  pause(DELAY_250);
                  transitionFrame++;
               } break;
            case 27: // sleep
               // Two little-endian data bytes give the pause in ms: bytes 0xE8 and 0x03 give 1000
               // ms.
               pause(s[operand]& 0xff| (s[operand+1]&0xff)<<8);
               break message;
            // The bubble stays in STATE_22 until a key or the 3.5 s timeout ends it; STATE_23 then
            // continues the script.
            case 28: // text bubble
               state = STATE_22;
               dialogText = decodeUtf8(s, operand, stringLen);
               renderRect((panelWidth-PANEL_SIZE)>> 1,
                               (panelHeight-HEADER_HEIGHT)>> 1, PANEL_SIZE, HEADER_HEIGHT);
               dialogStart = System.currentTimeMillis();
               running = true;
               return;
            case 29: { // reward, offer a replacement when the bag is full
               // When the reward does not fit, its type and count wait in combineA and combineB,
               // and STATE_58 asks whether to replace a bag slot.
               byte rewardType = s[operand++];
               byte rewardCount = s[operand];
               if (!grantReward(rewardType,rewardCount)) {
                  combineA = rewardType;
                  combineB = rewardCount;
                  pendingCheck = true;
                  state = STATE_58;
                  return;
               }
               break message;
            }
            case 30: { // effect on the player
               // Data: effect frame and a flag (1 removes the effect after one second). The effect
               // is placed at the player's position minus the frame's offset and drawn once
               // through STATE_21.
               cursorIndex = s[operand++];
               int shouldDeleteEmitter = s[operand]==1 ? 1 : 0;
               cursorX = player.posX- cursorSprite.getOffsetX(cursorIndex);
               cursorY = player.posY- cursorSprite.getOffsetY(cursorIndex);
               int iw = cursorSprite.getWidth(cursorIndex);
               int ih = cursorSprite.getHeight(cursorIndex);
               state = STATE_21;
               markMapDirty(cursorX,cursorY,iw,ih);
               flushDirty();
               state=STATE_0;
               if (shouldDeleteEmitter != 0) {
                  pause(DELAY_1000);
                  TileMap.markDirtyOffset(cursorX,cursorY,iw,ih);
                  markMapDirty(cursorX,cursorY,iw,ih);
                  flushDirty();
                  cursorIndex = -1;
               }
               break message;
            }
            case 31: { // effect on a tile
               // The same effect placed on a tile of 18 px: x = col * 18 + 9, the tile centre, and
               // y = (row + 1) * 18 - 4, near its bottom. Column 2, row 3 gives 45 and 68 before
               // the frame offset.
               byte col = s[operand++];
               byte row = s[operand++];
               cursorIndex = s[operand++];
               int shouldDeleteEmitter = s[operand]==1 ? 1 : 0;
               cursorX = col * 18+9 - cursorSprite.getOffsetX(cursorIndex);
               cursorY = (row + 1) * 18-4 - cursorSprite.getOffsetY(cursorIndex);
               int iw = cursorSprite.getWidth(cursorIndex);
               int ih = cursorSprite.getHeight(cursorIndex);
               state = STATE_21;
               markMapDirty(cursorX,cursorY,iw,ih);
               flushDirty();
               state=STATE_0;
               if (shouldDeleteEmitter != 0) {
                  pause(DELAY_1000);
                  TileMap.markDirtyOffset(cursorX,cursorY,iw,ih);
                  markMapDirty(cursorX,cursorY,iw,ih);
                  flushDirty();
                  cursorIndex = -1;
               }
               break message;
            }
            default:
               break message;
         }
         // map change with transition, shared by opcodes 24 and 26
         enterLoading();
         // Data: name length, name, tile x, tile y, as in opcode 2.
         byte mapNameLen = s[operand++];
         String mapName = new String(s, operand, mapNameLen);
         int pos = operand + mapNameLen;
         byte tileX = s[pos++];
         byte tileY = s[pos];
         if (!TileMap.getMapName().equals(mapName)) {
            TileMap.loadMap(mapName);
         }
         TileMap.centerOn(tileX, tileY, true);
         // Opcode 26 ends with the STATE_5 fade after its STATE_3 fade; opcode 24 uses the STATE_6
         // fade.
         state = (opcode == 26 ? STATE_5 : STATE_6);
         mapHidden=false;
         transitionFrame=0;
         while (transitionFrame < 2) {
            renderFrame();
            pause(DELAY_250);
            transitionFrame++;
         }
         state=STATE_0;
      }
      // Commands that finish at once chain straight into the next one; commands that wait on a
      // state have already returned above.
      handleMessage(TileMap.nextCommand());
   }
   /**
    * Types below 9 add an orb and types 10 and 11 an item (type minus 10). It returns false only
    * when every slot of that bag is full. Type 12 raises max HP by 4 per count up to 28 and fills
    * HP; type 13 raises max energy by 10 per count up to 120 and fills it.
    */
   public boolean grantReward(int type, int count){
      if (type<9) {
         for (int i = 0; i < 10; i++) {
            if (orbSlots[i] == null) {
               orbSlots[i] = new Tile(type,count);
               return true;
            } else if (i == 9) return false;
         }
         return true;
      } if (type<12) {
         for (int i = 0; i < 10; i++) {
            if (itemSlots[i] == null) {
               itemSlots[i] = new RestoreItem(type-10,count);
               return true;
            } else if (i == 9) return false;
         } return true;
      } if (type==12) {
         int m=4;
         player.hitPoints
                 = player.maxHitPoints
                 =Math.min(28,player.maxHitPoints+count*m);
         showHealthFlash();
         flushDirty();
      } else if (type==13) {
         int m=10;
         Unit.energyPoints = Unit.maxEnergyPoints
              = Math.min(120,Unit.maxEnergyPoints+count*m);
         showManaFlash();
         flushDirty();
      } return true;
   }
   public void runFlash(int frames) {
      // Flashes for frames * 2 passes of 120 ms, then restores the dirty rectangle fields saved
      // before, since each full-panel redraw changes them.
      transitionFrames = frames<<1;
      state = STATE_16;
      int x=dirtyX,y=dirtyY;
      int w=dirtyRight,h=dirtyBottom;
      for (transitionFrame = 1;
         transitionFrame <= transitionFrames; transitionFrame++) {
         long start = System.currentTimeMillis();
         renderFrame();
         long rest = DELAY_120-(System.currentTimeMillis()-start);
         if (rest > 0) pause(rest);
      } dirtyX=x;
      dirtyY=y;
      dirtyRight=w;
      dirtyBottom=h;
      state = STATE_0;
   }


   String lookupLabel(byte[] s) {
      // Bytes 4 and 6 of a save record are the first and third characters of the map name, read as
      // ASCII digits ('0' gives 0).
      int x=s[4]-48,y=s[6]-48;
      return slotLabels[x][y];
   }
   String formatTime(byte[] s) {
         // Turns the saved milliseconds into HH:MM:SS: 3725000 gives 1 h, 2 min, 5 s, "01:02:05".
         // Hours above 99 get more digits.
         int time=readInt(s,0);
         int hours=time/3600000;
         int minutes=time%3600000/60000;
         int seconds=time%60000/1000;
         return ByteTokenUtil.getBuffer().append(twoDigit(hours)).append(':')
                 .append(twoDigit(minutes)).append(':')
                 .append(twoDigit(seconds)).toString();
      }
   String twoDigit(int x) {
      String text = Integer.toString(x);
      // Pads 0..9 with a leading zero.
      if (x < 10) text = '0'+text;
      return text;
   }

   /**
    * Writes four bytes big-endian and returns the position after them.
    */
   public int writeInt(byte[] data, int pos, int val){
      data[pos++]=(byte) ((val>>24)&0xff);
      data[pos++]=(byte) ((val>>16)&0xff);
      data[pos++]=(byte) ((val>>8)&0xff);
      data[pos++]=(byte) (val&0xff);
      return pos;
   }
   /**
    * Reads four big-endian bytes; the masks stop sign extension of the lower bytes.
    */
   public int readInt(byte[] data, int pos){
      int d4=(data[pos++]&0xff)<<24;
      int d3=(data[pos++]&0xff)<<16;
      int d2=(data[pos++]&0xff)<<8;
      int d1=data[pos]&0xff;
      return d4|d3|d2|d1;
   }

   /**
    * Record 1 of the settings store holds three bytes, of which the shown code reads only byte 2,
    * the volume. The store is created when missing and any failure is ignored.
    */
   static void saveSettings(){
      try {
         RecordStore rs=RecordStore.openRecordStore("Settings",true);
         byte[] data = new byte[3];
         data[0] = 0;
         data[1] = 0;
         data[2] = (byte) volume;
         if (rs.getNumRecords()==0) rs.addRecord(data,0,data.length);
         else rs.setRecord(1,data,0,data.length);
         rs.closeRecordStore();
      } catch(Exception e){}
   }
   static void loadSettings(){
      try {
         RecordStore rs = RecordStore.openRecordStore("Settings",false);
         // With no settings store the volume keeps its current value.
         volume = rs.getRecord(1)[2];
         rs.closeRecordStore();
      } catch(Exception e){}
   }
   void saveGame(int slot){
      try {
         RecordStore rs = RecordStore.openRecordStore("ChaosBlade",true);
         // Layout, in bytes: 0..3 play time, 4..6 map name, 7..8 tile x and y, 9..24 the two
         // 64-bit flag words, 25..28 HP, max HP, energy and max energy, 29..32 money, 33..36 the
         // equipped orb, then ten orbs of 1 or 4 bytes and ten items of 1 or 2 bytes. The largest
         // case is 37 + 40 + 20 = 97 bytes.
         byte[] data = new byte[97];
         // Elapsed play time is what was loaded plus the time since the game started or loaded.
         int writePos = writeInt(data,0,(int)(playTime + System.currentTimeMillis() - splashStart));
         // Exactly the first three bytes of the map name are stored.
         System.arraycopy(TileMap.getMapName().getBytes(),0,data,writePos,3);
         writePos += 3;
         data[writePos++] = (byte) player.getTileX();
         data[writePos++] = (byte) player.getTileY();
         writePos = writeInt(data,writePos,(int)(TileMap.flagsLow>>>32));
         writePos = writeInt(data,writePos,(int) TileMap.flagsLow);
         writePos = writeInt(data,writePos,(int)(TileMap.flagsHigh>>>32));
         writePos = writeInt(data,writePos,(int) TileMap.flagsHigh);
         data[writePos++] = (byte) player.hitPoints;
         data[writePos++] = (byte) player.maxHitPoints;
         data[writePos++] = (byte) Unit.energyPoints;
         data[writePos++] = (byte) Unit.maxEnergyPoints;
         writePos=writeInt(data,writePos,Unit.money);
         Tile equipped=Unit.equipped;
         data[writePos++] = (byte) equipped.type;
         data[writePos++] = (byte) equipped.amount;
         data[writePos++] = (byte) equipped.subKind;
         data[writePos++] = (byte) equipped.subLevel;
         for (int i=0;i<10;i++) {
            Tile orb=orbSlots[i];
            if (orb!=null) {
               data[writePos++]=(byte) orb.type;
               data[writePos++]=(byte) orb.amount;
               data[writePos++]=(byte) orb.subKind;
               data[writePos++]=(byte) orb.subLevel;
            } else data[writePos++]=-1;
         }
         for (int i=0;i<10;i++) {
            RestoreItem item = itemSlots[i];
            if (item!=null) {
               data[writePos++]=(byte) item.type;
               data[writePos++]=(byte) item.amount;
            } else data[writePos++]=-1;
         }
         while (rs.getNumRecords()<slot) rs.addRecord(null,0,0);
         // Record ids start at 1 and are handed out in order. Saving slot 1 in a new store first
         // adds an empty record 1, and the data then becomes record 2.
         if (rs.getNumRecords()<=slot) rs.addRecord(data,0,data.length);
         else rs.setRecord(slot+1,data,0,data.length);
         rs.closeRecordStore();
      } catch(Exception e){}
   }
   /**
    * Frees the menu and title images and the transient sprites, then rebuilds the game from record
    * slot + 1. Any failure prints a message and leaves the state unchanged.
    */
   void loadGame(int slot){
      enterLoading();
      eziImage = null;
      mainFrameImage = null;
      optSlotImage = null;
      swordImage = null;
      uiBasicImage = null;
      faceImage = null;
      Tile.sprite = null;
      RestoreItem.icons = null;
      Enemy.clearSharedSprites();
      clearTransients();
      System.gc();
      Thread.yield();
      try {
         RecordStore rs = RecordStore.openRecordStore("ChaosBlade",false);
         byte[] data = rs.getRecord(slot+1);
         int readPos=0;
         // The saved play time becomes the new base and splashStart restarts the count, so the
         // next save keeps adding to it.
         playTime=readInt(data,readPos);
         readPos += 4;
         splashStart=System.currentTimeMillis();
         String mapName=new String(data,readPos,3);
         readPos += 3;
         byte playerX=data[readPos++];
         byte playerY=data[readPos++];
         TileMap.flagsLow=(readInt(data,readPos) & 0xffffffffL) << 32
                 | readInt(data,readPos+4)&0xffffffffL;
         readPos += 8;
         TileMap.flagsHigh=(readInt(data,readPos)&0xffffffffL)<<32
                 | readInt(data,readPos+4)&0xffffffffL;
         readPos += 8;
         // The player is reset before the map loads and the view is centred on the saved tile.
         player.reset();
         TileMap.loadMap(mapName);
         TileMap.centerOn(playerX, playerY, false);
         player.hitPoints = data[readPos++];
         player.maxHitPoints = data[readPos++];
         Unit.energyPoints = data[readPos++];
         Unit.maxEnergyPoints = data[readPos++];
         Unit.money = readInt(data,readPos);
         readPos += 4;
         byte equippedType=data[readPos++];
         byte equippedAmount=data[readPos++];
         byte equippedSubKind=data[readPos++];
         byte equippedSubLevel=data[readPos++];
         Unit.setEquipped(new Tile(equippedType,equippedAmount,equippedSubKind,equippedSubLevel));
         for (int i=0;i<10;i++) {
            byte type=data[readPos++];
            // Reads the orb and item lists in the layout saveGame wrote: a -1 type byte means an
            // empty slot with no more bytes.
            if (type==-1) orbSlots[i]=null;
            else {
               byte amount=data[readPos++];
               byte subKind=data[readPos++];
               byte subLevel=data[readPos++];
               orbSlots[i]=new Tile(type, amount, subKind, subLevel);
            }
         }
         for (int i=0;i<10;i++) {
            byte type=data[readPos++];
            if (type==-1) itemSlots[i]=null;
            else {
               byte amount=data[readPos++];
               itemSlots[i]=new RestoreItem(type,amount);
            }
         }
         rs.closeRecordStore();
         resetDirty();
         // Forces a full redraw with the border, hearts and energy bar.
         manaFlashPending=true;
         healthFlashPending=true;
         needsFrameDraw = true;
         state=STATE_0;
         flushDirty();
      } catch (Exception e) {
         System.out.println("can't load");
         e.printStackTrace();
      }
   }
   /**
    * New game: clears the flags and play time, loads the start map, queues its first script
    * command, and sets the starting stats.
    */
   void startNewGame(){
      enterLoading();
      eziImage=null;
      mainFrameImage=null;
      System.gc();
      Thread.yield();
      playTime=0;
      splashStart=System.currentTimeMillis();
      TileMap.flagsLow=0L;
      TileMap.flagsHigh=0L;
      player.reset();
      try {
         // start position: map name and tile coordinates separated by spaces
         InputStream in=getClass().getResourceAsStream("/start.txt");
         // start.txt supplies 8 bytes: map name, tile x and tile y separated by spaces. A missing
         // or short file is ignored.
         byte[] data=new byte[8];
         ByteTokenUtil.readBytes(in, data, 0, data.length);
         in.close();
         TileMap.loadMap(ByteTokenUtil.nextToken(new String(data), ' '));
         TileMap.centerOn(Integer.parseInt(ByteTokenUtil.nextToken(null, ' ').trim()),
                          Integer.parseInt(ByteTokenUtil.nextToken(null, ' ').trim()), true);
      } catch (Exception e) {}
      // The first command runs from STATE_0 on the next pass, after the stats below are set.
      queueState(TileMap.nextCommand());
      // Starting values: 12 HP (three hearts), 10 energy, 100 money and an orb of type 0, with
      // both bags empty.
      player.hitPoints = 12;
      player.maxHitPoints = 12;
      Unit.energyPoints = 10;
      Unit.maxEnergyPoints = 10;
      Unit.money = 100;
      Unit.setEquipped(new Tile(0,1));
      for (int i=0;i<10;i++) {orbSlots[i]=null; itemSlots[i]=null;}
      resetDirty();
      manaFlashPending=true;
      healthFlashPending=true;
      needsFrameDraw = true;
      state = STATE_0;
      flushDirty();
   }
   void openMainMenu(){
      // Saves map state, frees the in-game images and transient sprites, loads the menu images and
      // redraws the menu from scratch.
      TileMap.saveAll();
      swordImage=null;
      uiBasicImage=null;
      faceImage=null;
      Tile.sprite=null;
      RestoreItem.icons=null;
      Enemy.clearSharedSprites();
      clearTransients();
      System.gc();
      Thread.yield();
      mainFrameImage=loadImage("/main_frame.png");
      eziImage=loadImage("/ezi.png");
      selectedIndex=-1;
      nextSelection=0;
      state=STATE_64;
      resetDirty();
      flushDirty();
      running=true;
   }

   // marks a map-space rectangle dirty if it is inside the visible panel
   public static void markMapDirty(int x, int y, int w, int h) {
      // Shifts a map-space rectangle into screen space: panel origin plus map offset minus scroll
      // position.
      int ax = x+(panelX+TileMap.offsetX-TileMap.viewX);
      int ay = y+(panelY+TileMap.offsetY-TileMap.viewY);
      int bx = ax + w;
      int by = ay + h;
      // The overlap test is strict, so a rectangle touching only the panel edge is skipped. An
      // overlapping one is marked in full, without clipping.
      if (ax < panelRight && bx > panelX && ay < panelBottom && by > panelY) {
         app.engine.GameCanvas.markDirty(ax,ay,w,h);
      }
   }
   /**
    * Marks a rectangle given in panel coordinates.
    */
   public static void markPanelDirty(int x, int y, int w, int h) {
      app.engine.GameCanvas.markDirty(x+panelX,y+panelY,w,h);
   }
   /**
    * Makes the whole panel the dirty area for the next flush.
    */
   public static void applyViewport() {
      app.engine.GameCanvas.dirtyX = panelX;
      app.engine.GameCanvas.dirtyY = panelY;
      app.engine.GameCanvas.dirtyRight = panelRight;
      app.engine.GameCanvas.dirtyBottom = panelBottom;
      app.engine.GameCanvas.dirty = true;
   }
   /**
    * Redraws the whole panel in the current state.
    */
   public void renderFrame() {
      applyViewport();
      flushDirty();
   }
   /**
    * Redraws only the given panel rectangle in the current state.
    */
   public void renderRect(int x, int y, int w, int h) {
      markPanelDirty(x, y, w, h);
      flushDirty();
   }
   public static Image loadFaceImage(int index) {
      // The archive starts with a 22-byte table of eleven 16-bit little-endian image sizes,
      // followed by the images back to back. Reading images 1..index in turn leaves image number
      // index in the buffer, so index 1 is the first image.
      InputStream in = instance.getClass()
               .getResourceAsStream("/facecut.mix");
      byte[] indices = new byte[22];
      // An image larger than 1150 bytes does not fit the buffer.
      byte[] data = new byte[1150];
      int imageSize = 0;
      try {
         ByteTokenUtil.readBytes(in, indices, 0, indices.length);
         for (int i = 0; i < index; i++) {
            imageSize = indices[i*2] & 0xff | indices[i*2+1] << 8;
            ByteTokenUtil.readBytes(in, data, 0, imageSize);
         }
         in.close();
      } catch(Exception e) { }
      in = null;
      indices = null;
      System.gc();
      Thread.yield();
      Image img = Image.createImage(data,0,imageSize);
      data = null;
      System.gc();
      Thread.yield();
      return img;
   }
   /**
    * Draws the loading image once in STATE_75 and restores the caller's state, so the following
    * work happens with the loading image on screen.
    */
   void enterLoading() {
      int oldState = state;
      state = STATE_75;
      renderFrame();
      state = oldState;
   }
   void clearTransients() {
      Unit.effectUnit.setActive(false);
      Unit.effectUnit.setVisible(false);
      // The lists are walked backwards so removing an entry does not skip the one after it.
      for (int i = app.engine.GameCanvas.updatableCount - 1; i >= 0; i--) {
         Toggleable toggleable = app.engine.GameCanvas.updatables[i];
         if (toggleable instanceof Missile
               || toggleable instanceof Projectile
               || toggleable instanceof RisingEffect) {
            app.engine.GameCanvas.removeUpdatableAt(i);
         }
      }
      for (int i = app.engine.GameCanvas.drawableCount - 1; i >= 0; i--) {
         if (app.engine.GameCanvas.drawables[i] instanceof Missile)
            app.engine.GameCanvas.removeDrawableAt(i);
      }
      for (int i = app.engine.GameCanvas.overlayCount - 1; i >= 0; i--) {
         Drawable overlay = app.engine.GameCanvas.overlays[i];
         if (overlay instanceof Projectile
               || overlay instanceof RisingEffect) {
            app.engine.GameCanvas.removeOverlayAt(i);
         }
      }
   }
   /**
    * Copies a panel rectangle out of backBuffer. The current translation of screenGraphics is
    * subtracted: with the panel at (7, 24), capturing (0, 0) draws the buffer at (-7, -24).
    */
   public static Image captureImage(int x, int y, int w, int h) {
      Image img=Image.createImage(w,h);
      Graphics ig=img.getGraphics();
      int tx = app.engine.GameCanvas.screenGraphics.getTranslateX();
      int ty = app.engine.GameCanvas.screenGraphics.getTranslateY();
      ig.drawImage(app.engine.GameCanvas.backBuffer,-x-tx,-y-ty,0);
      return img;
   }

   /**
    * Two stages of 24 and 20 frames at 20 ms each, close to 0.9 s. Each frame is repainted and
    * serviced at once so paint sees each step.
    */
   private void showSplashScreen() {
      try {
         sloganImage = Image.createImage("/slogan.png");
         monternetLogo = Image.createImage("/monternet.png");
         logoImage = Image.createImage("/logo.png");
         bboxImage = Image.createImage("/bbox50.png");
         lgLogoImage = Image.createImage("/lg_logo.png");
         logoStage = 0;
         logoProgress = 0;
         for (int i=1;i<=24;i++) {
            logoProgress = i;
            repaint();
            serviceRepaints();
            Thread.sleep(20);
         }
         logoStage++;
         for (int i=1;i<=20;i++) {
            logoProgress = i;
            repaint();
            serviceRepaints();
            Thread.sleep(20);
         }
         sloganImage = null;
         monternetLogo = null;
         logoImage = null;
         bboxImage = null;
         System.gc();
         Thread.yield();
      } catch(Exception e) { System.out.println("show logo error! " + e);}
      // Leaving STATE_62 ends splash drawing in paint; splashStart becomes the time base for the
      // title wait and play time.
      state = -1;
      splashStart = System.currentTimeMillis();
   }
   /**
    * Decodes UTF-8 script text and trims it; a decoding error gives an empty string.
    */
   public static String decodeUtf8(byte[] data,int pos,int length) {
      String s = "";
      try {
         s = new String(data, pos, length, "UTF-8");
         s = s.trim();
      } catch(Exception e){System.out.println("toUTF Error! "+e);}
      return s;
   }
   /**
    * Fills a rectangle with the panel background colour inside the current clip, then restores the
    * clip.
    */
   private void clearRect(Graphics g, int x,int y, int w, int h){
      int pX=g.getClipX(),pY=g.getClipY(),pW=g.getClipWidth(),pH=g.getClipHeight();
      g.clipRect(x, y, w, h);
      g.setColor(9596245);
      g.fillRect(x, y, w, h);
      g.setClip(pX, pY, pW, pH);
   }

}
