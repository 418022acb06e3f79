/*
 * Runs the tile map of the current level: loadMap reads a .MAP resource into two tile layers,
 * packed 2-bit cell attributes and a per-cell script table indexed by a hash, and the rest of the
 * class draws, scrolls and moves units over that data. The map is split into 7-cell blocks;
 * refreshView and drawScrolling put the 9x9-cell camera on a block and spawn sprites and objects
 * from that block's script entries. moveActor clips each step against tile attributes, objects and
 * the actor and fires cell scripts. Scripts are walked with seekScript and then nextCommand, and
 * the packed results go to GameCanvas.queueState. All state is static; setup must run before
 * loadMap, and mapTileIndices must fill tileImageIndex before tiles are drawn.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.ByteTokenUtil;
import app.engine.GraphicsUtil;
import app.engine.PackedSprite;
import app.engine.Toggleable;

public class TileMap {
  /**
   * Two 64-bit words hold 128 script flags: numbers 0 to 63 live in flagsLow and 64 to 127 in
   * flagsHigh, as isFlagSet and setFlag split them.
   */
  static long flagsLow = 0L;
  static long flagsHigh = 0L;
  private static final int PLAYER_SIZE = 9;
  /**
   * One entry per world digit of the map name; loadMap takes a 4-bit music bank number from it,
   * level L using bits 4L to 4L+3, and a bank of 0 clears the music path.
   */
  static final int[] MAP_TABLE = new int[] { 0x31, 53687073, 256, 3355444, 13361 };
  public static final int KIND_0 = 0, KIND_1 = 1, KIND_2 = 2,
      KIND_3 = 3, KIND_4 = 4, KIND_5 = 5, KIND_6 = 6, KIND_7 = 7,
      KIND_8 = 8, KIND_9 = 9, KIND_10 = 10, KIND_11 = 11,
      KIND_12 = 12, KIND_13 = 13, KIND_14 = 14, KIND_15 = 15,
      KIND_16 = 16, KIND_17 = 17, KIND_18 = 18, KIND_19 = 19,
      KIND_20 = 20, KIND_21 = 21, KIND_22 = 22, KIND_23 = 23,
      KIND_24 = 24, KIND_25 = 25, KIND_26 = 26, KIND_27 = 27,
      KIND_28 = 28, KIND_29 = 29, KIND_30 = 30, KIND_31 = 31,
      KIND_32 = 32, KIND_33 = 33;
  private static final int STATE_0 = 0, STATE_1 = 1, STATE_2 = 2;
  /**
   * Cells are 18 px square, a block is 7 cells and the view is 9 cells or 162 px; most code below
   * writes these numbers as literals, so changing a constant alone does not change that code.
   */
  public static final int TILE_SIZE = 18,
      TILE_SPAN = 18, BLOCK_SIZE = 7,
      BLOCK_SPAN = 7,
      HALF_TILE = 9,
      HALF_TILE_SPAN = 9, LAYER_ONE = 1,
      LAYER_TWO = 1,
      VIEW_PX = 162,
      VIEW_PX_SPAN = 162;
  public static int mapWidth, mapHeight;
  public static int offsetX, offsetY;
  private static Image mapImage;
  private static Graphics mapGraphics;
  /**
   * Index of the block the camera shows; block b covers cells 7b+1 to 7b+7, and the view starts
   * one cell earlier, at cell 7b.
   */
  static int blockX, blockY;
  /**
   * Per tile id from the map header, a 1-based index into the tile set image.
   */
  private static short[] tileSlots = new short[128];
  /**
   * Maps a tile id to its tile set index, or -1 when mapTileIndices has not prepared it for the
   * current window.
   */
  private static int[] tileImageIndex = new int[128];
  private static Image tileSetImage;
  private static boolean[] tileUsed = new boolean[128];
  private static byte[] scratchBuffer = new byte[400];
  /**
   * The layers hold one tile id per cell, row-major with stride mapWidth, where 0 means empty;
   * tileAttributes packs 2 bits per cell.
   */
  private static byte[] tileLayerA, tileLayerB, tileAttributes;
  /**
   * Scenery units spawned from opcode-0 script entries; room for 20, kept packed from index 0 with
   * spriteCount in use.
   */
  private static Unit[] sprites = new Unit[20];
  private static int spriteCount = 0;
  /**
   * Enemies and other objects, packed from index 0 with objectCount in use; the array has room for
   * 10.
   */
  static Enemy[] objects = new Enemy[10];
  static int objectCount = 0;
  /**
   * Dirty rectangle in screen pixels; min 162 with max 0 encodes an empty rectangle.
   */
  private static int dirtyMinX, dirtyMinY, dirtyMaxX, dirtyMaxY;
  private static boolean fullRepaint = false;
  /**
   * Open-addressed index of script entries: each slot holds the scriptData offset of an entry's
   * cell-x byte, or -1 when free.
   */
  private static short[] hashTable = new short[151];
  static byte[] scriptData;
  /**
   * Cursor of the command list being walked: the next byte to read and the end offset, with
   * scriptPos -1 meaning no list.
   */
  private static int scriptPos, scriptEnd;
  private static GameCanvas owner;
  private static String mapName;
  /**
   * Cell whose script last fired under the player, so standing in it does not fire it again; -1
   * when cleared.
   */
  private static int lastCellX, lastCellY;
  private static Unit actor;
  /**
   * Set after the player's first push against a trigger cell; the next push runs that cell's
   * script.
   */
  static boolean scriptAhead = false;
  private static final int FLAG_0 = 0, FLAG_1 = 1,
      FLAG_2 = 2, FLAG_4 = 4;
  public static int viewX, viewY, cameraCellX, cameraCellY;
  /**
   * Entry offset of an opcode-33 cell found in the current block, run once no objects remain; -1
   * when none.
   */
  private static int warpCell;
  static int scrollDx, scrollDy;
  static Image bufferA, bufferB, bufferC;
  static Graphics graphicsA, graphicsB, graphicsC;
  /**
   * Scroll geometry set by setScrollDirection: the snapshot copy offsets and size, where the fresh
   * strip is drawn, and how many frames have passed.
   */
  static int scrollFrame, scrollBaseX, scrollStartY, scrollSpanX, scrollSpanY, scrollShiftX, scrollShiftY, scrollStartX, scrollMaxY;

  /**
   * Must run before loadMap and any drawing, because loadMap reads resources through owner's class
   * and all map drawing goes through mapGraphics.
   */
  public static void setup(int offsetX, int offsetY, GameCanvas owner, Image image) {
    TileMap.offsetX = offsetX;
    TileMap.offsetY = offsetY;
    TileMap.owner = owner;
    mapImage = image;
    mapGraphics = mapImage.getGraphics();
    tileSetImage = GameCanvas.loadImage("/map.png");
  }

  public static String getMapName() {
    return mapName;
  }

  public static void loadMap(String mapName) {
    TileMap.mapName = mapName;
    // An empty dirty rectangle, and last cell -1, so that the first cell the player enters can
    // fire its script.
    dirtyMinX = TileMap.VIEW_PX;
    dirtyMinY = TileMap.VIEW_PX;
    dirtyMaxY = 0;
    dirtyMaxX = 0;
    lastCellY = -1;
    lastCellX = -1;
    for (int i = 0; i < hashTable.length; i++) {
      hashTable[i] = -1;
    }
    // Removal runs from the end, so the compaction in removeSprite and removeObject never shifts
    // an index still to be visited.
    for (int i = TileMap.spriteCount - 1; i >= 0; i--) {
      TileMap.removeSprite(i);
    }
    for (int i = TileMap.objectCount - 1; i >= 0; i--) {
      removeObject(i);
    }
    int length = tileImageIndex.length;
    for (int i = 0; i < length; i++) {
      tileImageIndex[i] = -1;
    }
    // Old layers and script are released before the new ones are allocated.
    TileMap.tileLayerA = TileMap.tileLayerB = TileMap.tileAttributes = TileMap.scriptData = null;
    new String(new byte[1]);
    System.gc();
    Thread.yield();
    // Only characters 0 and 2 are read, each as one digit; a name starting '3', any character, '4'
    // gives world 3 and level 4.
    int world = mapName.charAt(0) - '0';
    int level = mapName.charAt(2) - '0';
    // Combat is off only for world 2, levels 0 and 1.
    if ((world == 2) && (level < 2)) {
      Unit.combatEnabled = false;
    } else {
      Unit.combatEnabled = true;
    }
    // The music setting is left unchanged for world 5 and for the combat-free world 2 levels.
    if ((world != 5) && ((world != 2) || (level >= 2))) {
      // Level 1 shifts the world's entry right by 4 and keeps 4 bits, so its bank comes from bits
      // 4 to 7.
      int bankNo = (MAP_TABLE[world] >>> level * 4) & 15;
      if (bankNo > 0) {
        GameCanvas.bgmPath = ByteTokenUtil.getBuffer().append("/b").append(bankNo).append(".mmf").toString();
      } else {
        GameCanvas.bgmPath = null;
      }
      GameCanvas.bgmState = 0;
    }
    try {
      byte[] header = new byte[20000];
      InputStream resourceAsStream = owner.getClass().getResourceAsStream(
          ByteTokenUtil.getBuffer().append('/').append(
              TileMap.mapName.trim()).append(
              ".MAP").toString());
      // Header: width, height and tile count, one unsigned byte each, so each is 0 to 255.
      ByteTokenUtil.readBytes(resourceAsStream, header, 0, 3);
      mapWidth = header[0] & 255;
      mapHeight = header[1] & 255;
      int tileCount = header[2] & 255;
      ByteTokenUtil.readBytes(resourceAsStream, header, 0, tileCount * 2);
      for (int idx = 0; idx < tileCount; idx++) {
        int pos = idx * 2;
        // Each slot is a little-endian 16-bit value; the short cast keeps only the low 16 bits of
        // the combined int.
        tileSlots[idx] = (short) (header[pos] & 255 | header[pos + 1] << 8);
      }
      System.gc();
      Thread.yield();
      int cellCount = mapWidth * mapHeight;
      tileLayerA = new byte[cellCount];
      tileLayerB = new byte[cellCount];
      // two attribute bits per cell, four cells per byte
      int pad = cellCount % 4 > 0 ? 1 : 0;
      // A 10x10 map has 100 cells and needs 25 bytes; a 7x7 map has 49 cells, giving 12 bytes plus
      // 1 pad byte, 13 in all.
      int attrLen = cellCount / 4 + pad;
      tileAttributes = new byte[attrLen];
      ByteTokenUtil.readBytes(resourceAsStream, tileLayerA, 0, cellCount);
      ByteTokenUtil.readBytes(resourceAsStream, tileLayerB, 0, cellCount);
      ByteTokenUtil.readBytes(resourceAsStream, tileAttributes, 0, attrLen);
      // Everything after the attributes, up to 20000 bytes, is the script table; scriptData stays
      // null when nothing follows, and indexing below is then skipped.
      byte[] scriptBuf = new byte[20000];
      int scriptLen = ByteTokenUtil.readBytes(resourceAsStream, scriptBuf, 0, scriptBuf.length);
      if (scriptLen > 0) {
        scriptData = new byte[scriptLen];
        for (int b = 0; b < scriptLen; b++) {
          scriptData[b] = scriptBuf[b];
        }
      }
      System.gc();
      Thread.yield();
      resourceAsStream.close();
    } catch (Exception ex) {
      System.out.println("map.loadmap() error! " + ex);
    }
    System.gc();
    Thread.yield();
    if (TileMap.scriptData != null) {
      // index the script entries by cell in an open-addressed table with quadratic probing
      int hashSize = hashTable.length;
      int offset = 0;
      byte[] script = TileMap.scriptData;
      // Layout: byte 0 is the entry count and bytes 1 and 2 are skipped; each entry is then cell
      // x, cell y, a 16-bit little-endian body length and the body.
      byte count = script[offset++];
      short entry = (short) (offset + 2);
      for (int idx = 0; idx < count; idx++) {
        // The hash is (x + y) mod 151, probed at start, start+1, start+4, start+9 and so on;
        // findEntry must walk the same sequence.
        int slot = (script[entry] + script[entry + 1]) % hashSize;
        int probe = slot;
        int step = 0;
        while (hashTable[probe] != -1) {
          step++;
          probe = (slot + step * step) % hashSize;
        }
        hashTable[probe] = entry;
        // Moves past x, y, the two length bytes and the body.
        entry += (script[entry + 2] & 255 | (script[entry + 3] & 255) << 8) + 4;
      }
    }
  }

  /**
   * Cell i lives in byte i/4 at bits 2*(i%4); cell 6 is bits 4 and 5 of byte 1. Bit 0 blocks every
   * mover, and bit 1 blocks non-player movers and marks the layer-B tiles that drawLayer redraws.
   */
  private static int getTileAttribute(int index) {
    return (tileAttributes[index / 4] & 255) >> (index % 4) * 2 & 3;
  }

  /**
   * Walks loadMap's probe sequence until it reaches an empty slot, and returns the offset of the
   * matching entry's length field, the form seekScript, peekOpcode and getDataOffset expect, or
   * -1.
   */
  private static int findEntry(int cellX, int cellY) {
    int length = hashTable.length;
    int start = (cellX + cellY) % length;
    int step = 0;
    for (int probe = start; hashTable[probe] != -1; probe = (start + step * step) % length) {
      short slot = hashTable[probe];
      if ((scriptData[slot] == cellX) && (scriptData[slot + 1] == cellY)) {
        return slot + 2;
      }
      step++;
    }
    return -1;
  }

  /**
   * Overwrites the entry's cell-x byte with -1 rather than freeing its slot, so probe chains
   * through it stay intact while no cell with x of 0 or more matches it again.
   */
  static void removeEntry(int cellX, int cellY) {
    int entry = findEntry(cellX, cellY);
    if (entry != -1) {
      scriptData[entry - 2] = -1;
    }
  }

  /**
   * The actor is the player unit that centerOn, refreshView and the non-player avoidance in
   * moveActor use; it must be set before they run.
   */
  public static void setActor(Unit newActor) {
    actor = newActor;
    newActor.activate();
  }

  public static void centerOn(int cellX, int cellY, boolean instant) {
    // The block index is (cell - 1) / 7, so cell 7 is in block 0 and cell 8 in block 1.
    TileMap.blockX = (cellX - 1) / 7;
    TileMap.blockY = (cellY - 1) / 7;
    TileMap.actor.setPosition(cellX, cellY);
    TileMap.refreshView(instant, true);
    // Marking the arrival cell as already fired stops moveActor from firing its script while the
    // player stays there; the cursor is still set to that script for the caller.
    TileMap.lastCellX = cellX;
    lastCellY = cellY;
    TileMap.seekScript(TileMap.findEntry(cellX,
        cellY));
    requestRepaint();
  }

  public static void requestRepaint() {
    fullRepaint = true;
  }

  public static void resetDirty() {
    // Marks the whole screen dirty for the next partial render.
    dirtyMinY = dirtyMinX = 0;
    dirtyMaxX = GameCanvas.screenWidth;
    dirtyMaxY = GameCanvas.screenHeight;
  }

  public static void markDirty(int x, int y, int w, int h) {
    // Grows the dirty rectangle to hold any rectangle that overlaps the screen; one wholly off
    // screen is ignored, and parts that stick out are kept. From empty, marking x 10 with width 20
    // gives minX 10 and maxX 30.
    int right = x + w;
    int bottom = y + h;
    if ((x < GameCanvas.screenWidth) && (right > 0)
        && (y < GameCanvas.screenHeight)
        && (bottom > 0)) {
      dirtyMinX = Math.min(x, dirtyMinX);
      dirtyMinY = Math.min(y, dirtyMinY);
      dirtyMaxX = Math.max(right, dirtyMaxX);
      dirtyMaxY = Math.max(bottom, dirtyMaxY);
    }
  }

  public static void markDirtyOffset(int x, int y, int w, int h) {
    // Takes map pixel coordinates and turns them into screen ones through the view origin and the
    // map's screen offset.
    markDirty(x + offsetX - viewX, y + offsetY - viewY, w, h);
  }

  // bit 0: solid, bit 1: script trigger, bit 2: outside the active area
  private static int probeTile(int x, int y, Unit mover) {
    // Only the first command of the cell's script is examined. Opcodes 0 and 9 are triggers for
    // the player, which also places the script cursor there, and walls for other movers; any other
    // opcode, or no entry, falls back to the tile attributes.
    boolean byPlayer = mover.isPlayer;
    int entry = findEntry(x, y);
    int kind = peekOpcode(entry);
    if ((kind != 0) && (kind != 9)) {
      // A non-player mover that is not chasing, or whose animState is 8, may not step outside the
      // 9x9 camera window.
      if ((!byPlayer)
          && ((!((Enemy) mover).chasing) || (mover.animState == 8))
          && ((x < cameraCellX)
              || (x >= cameraCellX + 9)
              || (y < cameraCellY) || (y >= cameraCellY + 9))) {
        return 4;
      }
      int cell = x + y * mapWidth;
      int attr = getTileAttribute(cell);
      byte layerA = tileLayerA[cell];
      byte layerB = tileLayerB[cell];
      // Attribute bit 1 stops only non-player movers.
      if (((attr & 1) == 0) && (byPlayer || ((attr & 2) == 0))) {
        return 0;
      }
      return 1;
    }
    if (byPlayer) {
      seekScript(entry);
      return 2;
    }
    return 1;
  }

  public static void moveActor(int x, int y, int dx, int dy, int dir, boolean byPlayer, boolean blocked, Unit mover) {
    // The mover's box is 18x18, with its left edge 9 px left of x and its top 14 px above y;
    // probeY is the box's vertical middle.
    int left = x - 9;
    int top = y + 4 - 18;
    int startX = x;
    int probeY = top + 9;
    int moveX = 0;
    int moveY = 0;
    int edgeCellX;
    // edgeCellX is the column the leading edge reaches after dx; for dx < 0 a negative pixel maps
    // to -1, since integer division would round -3/18 to 0.
    if (dx > 0) {
      edgeCellX = (left + 18 - 1 + dx) / 18;
    } else {
      edgeCellX = (left + dx >= 0) ? (left + dx) / 18
          : -1;
    }
    int edgeCellY;
    if (dy > 0) {
      edgeCellY = (top + 18 - 1 + dy) / 18;
    } else {
      edgeCellY = (top + dy >= 0) ? (top + dy) / 18
          : -1;
    }
    // The box spans two columns unless left is a multiple of 18, and likewise for rows.
    int leftCell = left / 18;
    int rightCell = (left + 18 - 1) / 18;
    int topCell = top / 18;
    int bottomCell = (top + 18 - 1) / 18;
    // The horizontal step comes first and probes the leading column on every row the box touches.
    if (dx != 0) {
      int flags = probeTile(edgeCellX, topCell, mover);
      if (topCell != bottomCell) {
        flags |= probeTile(edgeCellX, bottomCell, mover);
      }
      if ((flags & 2) != 0) {
        // Snaps the move so the box ends flush with the blocking cell: with left 16 and dx 3 the
        // edge cell is 2, and moveX is 2*18 - 18 - 16 = 2.
        moveX = edgeCellX * 18 + (dx > 0 ? -18 : 18) - left;
        // Already flush against a trigger: the first push only idles and sets scriptAhead, and the
        // second push in a row runs the cell's next command from the cursor probeTile set.
        if ((moveX == 0) && (!blocked)) {
          if (scriptAhead) {
            scriptAhead = false;
            mover.resetToIdle();
            int command = nextCommand();
            if (command != -1) {
              GameCanvas.queueState(command);
            }
            return;
          }
          mover.resetToIdle();
          scriptAhead = true;
          return;
        }
      } else if ((flags & 5) != 0) {
        // Leaving the camera window sets blocked, which skips the turning and sliding logic below.
        if ((flags & 4) != 0) {
          blocked = true;
        }
        moveX = edgeCellX * 18 + (dx > 0 ? -18 : 18) - left;
      } else {
        moveX = dx;
      }
      // Shrinks moveX so the box does not overlap another collidable object within 18 px
      // vertically; an object 10 px ahead cuts moveX by 8.
      if (moveX != 0) {
        int idx = 0;
        while (true) {
          if (idx >= objectCount) {
            // After the objects, non-player movers also keep 18 px clear of the actor.
            if ((!byPlayer) && (Math.abs(actor.posY - y) < 18)) {
              int gap = actor.posX - (x + moveX);
              if ((gap > 0) && (gap < 18)) {
                moveX -= 18 - gap;
              } else if ((gap < 0) && (gap > -18)) {
                moveX += gap + 18;
              }
            }
            break;
          }
          if ((objects[idx] != mover) && (objects[idx].collidable)) {
            int gap = objects[idx].posY - y;
            if ((gap < 18) && (gap > -18)) {
              int gap2 = objects[idx].posX - (x + moveX);
              if ((gap2 > 0) && (gap2 < 18)) {
                moveX -= 18 - gap2;
              } else if ((gap2 < 0) && (gap2 > -18)) {
                moveX += gap2 + 18;
              }
              // When an object stops the mover completely, the player idles. A non-player moving
              // along x (dir 2 or 6) turns along y away from it, to dir 4 when the object has
              // greater y and to 0 otherwise.
              if ((!blocked) && (moveX == 0)) {
                if (byPlayer) {
                  mover.resetToIdle();
                  return;
                }
                if ((dir - 2) % 4 == 0) {
                  mover.stepDirection(gap > 0 ? 4 : 0);
                  return;
                }
              }
            }
          }
          idx++;
        }
      }
      // Columns are recomputed from the new left, so the vertical probe tests the cells the box
      // will cover after the horizontal move.
      leftCell = (left + moveX >= 0) ? (left + moveX)
          / 18 : -1;
      rightCell = (left + moveX + 18 - 1) / 18;
    }
    // The vertical step mirrors the horizontal one with rows and columns swapped.
    if (dy != 0) {
      int flags = probeTile(leftCell, edgeCellY, mover);
      if (leftCell != rightCell) {
        flags |= probeTile(rightCell, edgeCellY, mover);
      }
      if ((flags & 2) != 0) {
        moveY = edgeCellY * 18 + (dy > 0 ? -18 : 18) - top;
        if ((moveY == 0) && (!blocked)) {
          if (scriptAhead) {
            scriptAhead = false;
            mover.resetToIdle();
            int command = nextCommand();
            if (command != -1) {
              GameCanvas.queueState(command);
            }
            return;
          }
          mover.resetToIdle();
          scriptAhead = true;
          return;
        }
      } else if ((flags & 5) != 0) {
        if ((flags & 4) != 0) {
          blocked = true;
        }
        moveY = edgeCellY * 18 + (dy > 0 ? -18 : 18) - top;
      } else {
        moveY = dy;
      }
      if (moveY != 0) {
        int idx = 0;
        while (true) {
          if (idx >= objectCount) {
            if ((!byPlayer) && (Math.abs(actor.posX - x) < 18)) {
              int gap = actor.posY - (y + moveY);
              if ((gap > 0) && (gap < 18)) {
                moveY -= 18 - gap;
              } else if ((gap < 0) && (gap > -18)) {
                moveY += gap + 18;
              }
            }
            break;
          }
          if ((objects[idx] != mover) && (objects[idx].collidable)) {
            int gap = objects[idx].posX - x;
            if ((gap < 18) && (gap > -18)) {
              int gap2 = objects[idx].posY - (y + moveY);
              if ((gap2 > 0) && (gap2 < 18)) {
                moveY -= 18 - gap2;
              } else if ((gap2 < 0) && (gap2 > -18)) {
                moveY += gap2 + 18;
              }
              if ((!blocked) && (moveY == 0)) {
                if (byPlayer) {
                  mover.resetToIdle();
                  return;
                }
                // A mover going along y (dir 0 or 4) that an object stops turns along x away from
                // it: to 2 when the object has greater x, otherwise to 6.
                if (dir % 4 == 0) {
                  mover.stepDirection(gap > 0 ? 2 : 6);
                  return;
                }
              }
            }
          }
          idx++;
        }
      }
    }
    // Any player move that reaches here resets the push-twice state.
    if (byPlayer) {
      scriptAhead = false;
    }
    if (!blocked) {
      // Directions: 0 is +y, 2 is -x, 4 is -y and 6 is +x, odd values are diagonals between them,
      // and -1 is none. A diagonal that loses one axis carries on along the other.
      if ((dir == -1) && (moveX == 0) && (moveY == 0)) {
        if (byPlayer) {
          mover.resetToIdle();
        } else {
          mover.refresh();
        }
        return;
      }
      if (dir % 2 == 1) {
        if ((moveX == 0) && (moveY != 0)) {
          mover.stepDirection(moveY > 0 ? 0 : 4);
          return;
        }
        if ((moveX != 0) && (moveY == 0)) {
          mover.stepDirection(moveX > 0 ? 6 : 2);
          return;
        }
        if ((moveX == 0) && (moveY == 0)) {
          if (byPlayer) {
            mover.resetToIdle();
          } else {
            mover.refresh();
          }
          return;
        }
      } else if (dir != -1) {
        // blocked straight ahead: look sideways for a free lane to slide into
        int horizontal = dir % 4 == 0 ? 1 : 0;
        if (((horizontal != 0) && (moveY == 0))
            || ((horizontal == 0) && (moveX == 0))) {
          int canLeft = 1;
          int canRight = 1;
          int curCellX = startX / 18;
          int curCellY = probeY / 18;
          int preferPos;
          if (horizontal != 0) {
            // preferPos is 1 when the mover's centre lies in the lower half of its cell on the
            // search axis; startX 40 gives 40 % 18 = 4, so 1.
            preferPos = startX % 18 < 9 ? 1 : 0;
          } else {
            preferPos = probeY % 18 < 9 ? 1 : 0;
          }
          int attempt = 0;
          while (true) {
            if (attempt >= 6) {
              if (byPlayer) {
                mover.resetToIdle();
              } else {
                mover.refresh();
              }
              return;
            }
            // Attempt 0 checks only the mover's own cell and the cell ahead, stepping toward side
            // +1 when preferPos is 1 and toward -1 otherwise. Attempts 1 to 5 check cells that
            // many steps away, on side -1 then +1 when preferPos is 1 and the reverse otherwise. A
            // side is dropped once one of its cells is unusable.
            for (int side = preferPos != 0 ? -1 : 1; Math.abs(side) < 2; side += preferPos != 0 ? 2 : -2) {
              if (attempt == 0) {
                if (side != (preferPos != 0 ? -1 : 1)) {
                  continue;
                }
                side = preferPos != 0 ? 1 : -1;
              } else if (((side > 0) && (canRight == 0))
                  || ((side < 0) && (canLeft == 0))) {
                continue;
              }
              int cx = horizontal != 0 ? curCellX + attempt * side : curCellX;
              int cy = horizontal != 0 ? curCellY : curCellY + attempt * side;
              int nx = cx;
              int ny = cy;
              switch (dir / 2) {
                case 0: ny++; break;
                case 1: nx--; break;
                case 2: ny--; break;
                case 3: nx++; break;
                default: break;
              }
              int cell = cx + cy * mapWidth;
              int attr = getTileAttribute(cell);
              // A usable lane cell lies inside the one-cell border, is not solid, is not blocked
              // by bit 1 for non-players and has a tile on at least one layer; the cell ahead of
              // it must pass the same test.
              if ((cx >= 1) && (cx < mapWidth - 1)
                  && (cy >= 1)
                  && (cy < mapHeight - 1)
                  && ((attr & 1) == 0)
                  && (byPlayer || ((attr & 2) == 0))
                  && ((tileLayerA[cell] != 0)
                  || (tileLayerB[cell] != 0))) {
                int nextCell = nx + ny * mapWidth;
                int nextAttr = getTileAttribute(nextCell);
                if ((nx >= 1) && (nx < mapWidth - 1)
                    && (ny >= 1)
                    && (ny < mapHeight - 1)
                    && ((nextAttr & 1) == 0)
                    && (byPlayer || ((nextAttr & 2) == 0))
                    && ((tileLayerA[nextCell] != 0)
                    || (tileLayerB[nextCell] != 0))) {
                  int newDir;
                  if (horizontal != 0) {
                    newDir = side > 0 ? 6 : 2;
                  } else {
                    newDir = side > 0 ? 0 : 4;
                  }
                  mover.stepDirection(newDir);
                  return;
                }
              } else if (side > 0) {
                canRight = 0;
              } else {
                canLeft = 0;
              }
            }
            attempt++;
          }
        }
      }
    }
    if (byPlayer) {
      // Player only: finds the cell under the box, shifts the camera block if needed and fires
      // cell scripts.
      int cellX = (startX + moveX) / 18;
      int cellY = (probeY + moveY - 2) / 18;
      int sameCell = 0;
      if ((cellX == lastCellX)
          && (cellY == lastCellY)) {
        sameCell = 1;
      } else {
        lastCellX = -1;
        lastCellY = -1;
      }
      // The block's cells run from 7*block+1 to 7*block+7; stepping past either end moves the
      // block by one, and a shift below 0 is undone.
      int minCellX = blockX * 7 + 1;
      int maxCellX = minCellX + 7 - 1;
      int minCellY = blockY * 7 + 1;
      int maxCellY = minCellY + 7 - 1;
      int shiftX = 0;
      int shiftY = 0;
      if (cellX < minCellX) {
        shiftX = -1;
      } else if (cellX > maxCellX) {
        shiftX = 1;
      }
      if (cellY < minCellY) {
        shiftY = -1;
      } else if (cellY > maxCellY) {
        shiftY = 1;
      }
      if ((shiftX != 0) || (shiftY != 0)) {
        blockX += shiftX;
        blockY += shiftY;
        if (blockX < 0) {
          blockX -= shiftX;
        }
        if (blockY < 0) {
          blockY -= shiftY;
        }
        // instant true spawns opcode-13 objects, and force false keeps idle kind-4 objects.
        refreshView(true, false);
        requestRepaint();
        GameCanvas.applyViewport();
      }
      int entry = findEntry(cellX, cellY);
      // A cell script fires once per entry into the cell, never during animState 10 and only while
      // GameCanvas.running. Commands whose low byte is 0 or 13 are used up, and the move still
      // completes.
      if ((entry != -1)
          && (sameCell == 0)
          && (mover.animState != 10)
          && (GameCanvas.running)) {
        seekScript(entry);
        int command = nextCommand();
        if ((command != -1)
            && ((command & 255) != 13)
            && ((command & 255) != 0)) {
          mover.resetToIdle();
          GameCanvas.queueState(command);
          lastCellX = cellX;
          lastCellY = cellY;
          return;
        }
      }
    }
    // The offsets passed here are in pixels, already clipped against tiles and objects.
    mover.translate(moveX, moveY);
  }

  /**
   * Prepares tileImageIndex for every tile id used in a w by h cell rectangle, which must lie
   * inside the map, and forgets ids not used there. Ids index the 128-entry arrays directly, so
   * layer bytes are expected to be 1 to 127.
   */
  private static void mapTileIndices(int cellX, int cellY, int w, int h) {
    int right = cellX + w;
    int bottom = cellY + h;
    int length = tileUsed.length;
    for (int i = 0; i < length; i++) {
      tileUsed[i] = false;
    }
    for (int col = cellX; col < right; col++) {
      for (int row = cellY; row < bottom; row++) {
        int idx = col + row * mapWidth;
        byte layerA = tileLayerA[idx];
        byte layerB = tileLayerB[idx];
        if (layerA != 0) {
          tileUsed[layerA] = true;
        }
        if (layerB != 0) {
          tileUsed[layerB] = true;
        }
      }
    }
    for (int i = 0; i < length; i++) {
      if (!tileUsed[i]) {
        tileImageIndex[i] = -1;
      }
    }
    int bank = -1;
    int slot = 0;
    byte[] scratch = new byte[18];
    InputStream stream = null;
    try {
      for (int tile = 0; tile < length; tile++) {
        if ((!tileUsed[tile])
            || (tileImageIndex[tile] != -1)) {
          continue;
        }
        // When the bank differs from the previous tile's, the result is tileSlots[tile] - 1: slot
        // 20 gives tileIdx 19, bank 2 and slotOf 1, the loop leaves slot at 2, and 2*9 + 2 - 1 =
        // 19. Within one bank slot never decreases, so a lower slotOf after a higher one reuses
        // the higher slot.
        int tileIdx = tileSlots[tile] - 1;
        int bankOf = tileIdx / 9;
        int slotOf = tileIdx % 9;
        int pad = 0;
        if (bank != bankOf) {
          bank = bankOf;
          slot = 0;
        }
        while (slot <= slotOf) {
          slot++;
        }
        System.gc();
        Thread.yield();
        tileImageIndex[tile] = bank * 9 + slot - 1;
      }
      if (stream != null) {
        stream.close();
        stream = null;
      }
    } catch (Exception ex) {
    }
    System.gc();
    Thread.yield();
  }

  /**
   * Draws map pixels from (srcX, srcY), width by height, to (destX, destY), clipped to the target,
   * with layer A under layer B. srcX 40 with width 162 covers columns 2 to 11, the first one
   * starting 4 px left of destX. Every covered cell must lie in the map with its ids prepared.
   */
  public static void drawTiles(Graphics graphics, int destX, int destY, int srcX, int srcY, int width, int height) {
    GraphicsUtil.pushClip(graphics, destX, destY, width, height);
    // The fill shows through on cells that are empty on both layers.
    GraphicsUtil.fillRect(graphics, destX, destY, width, height, 0);
    int firstCol = srcX / 18;
    int subX = srcX % 18;
    int firstRow = srcY / 18;
    int subY = srcY % 18;
    int lastCol = (srcX + width - 1) / 18;
    int lastRow = (srcY + height - 1) / 18;
    for (int col = firstCol; col <= lastCol; col++) {
      for (int row = firstRow; row <= lastRow; row++) {
        int dx = destX + (col - firstCol) * 18 - subX;
        int dy = destY + (row - firstRow) * 18 - subY;
        int idx = col + row * mapWidth;
        byte layerA = tileLayerA[idx];
        byte layerB = tileLayerB[idx];
        if (layerA != 0) {
          drawTile(graphics, tileImageIndex[layerA & 255],
              dx, dy);
        }
        if (layerB != 0) {
          drawTile(graphics, tileImageIndex[layerB & 255],
              dx, dy);
        }
      }
    }
    GraphicsUtil.restoreClip(graphics);
  }

  /**
   * Redraws layer-B tiles on cells with attribute bit 1 over a rectangle in map pixel space,
   * limited to cells cameraCellX-1 to cameraCellX+7 (the same for y) and never below 0. Tiles are
   * placed at col*18, row*18, so graphics must use that space.
   */
  public static void drawLayer(Graphics graphics, int x, int y, int w, int h) {
    GraphicsUtil.pushClip(graphics, x, y, w, h);
    int left = Math.max(x / 18, cameraCellX - 1);
    int top = Math.max(y / 18, cameraCellY - 1);
    int right = Math.min((x + w - 1) / 18, cameraCellX + 7);
    int bottom = Math.min((y + h - 1) / 18, cameraCellY + 7);
    for (int col = Math.max(0, left); col <= right; col++) {
      for (int row = Math.max(0, top); row <= bottom; row++) {
        int idx = col + row * mapWidth;
        byte layerB = tileLayerB[idx];
        if (((getTileAttribute(idx) & 2) != 0)
            && (layerB != 0)) {
          drawTile(graphics, tileImageIndex[layerB & 255],
              col * 18, row * 18);
        }
      }
    }
    GraphicsUtil.restoreClip(graphics);
  }

  /**
   * Sets up scrolling one block in direction 0 (+y), 1 (-x), 2 (-y) or 3 (+x): the old image minus
   * one 18 px strip is copied 18 px over, and the freed strip is redrawn from tiles. For 0, rows
   * 18 to 161 are copied (scrollShiftY 18, height 144) and the new strip goes at y 144. Any other
   * value gives a full-view setup that does not move.
   */
  public static void setScrollDirection(int dir) {
    TileMap.scrollDx = TileMap.scrollDy = 0;
    TileMap.scrollBaseX = TileMap.scrollStartY = 0;
    TileMap.scrollStartX = TileMap.scrollSpanX = TileMap.VIEW_PX;
    TileMap.scrollMaxY = TileMap.scrollSpanY = TileMap.VIEW_PX;
    TileMap.scrollShiftY = TileMap.scrollShiftX = 0;
    switch (dir) {
      case 0:
        TileMap.scrollDy = 1;
        TileMap.scrollMaxY = TileMap.scrollStartY = TileMap.VIEW_PX - 18;
        TileMap.scrollSpanY = 18;
        TileMap.scrollShiftY = 18;
        break;
      case 1:
        TileMap.scrollDx = -1;
        TileMap.scrollStartX = TileMap.VIEW_PX - 18;
        TileMap.scrollSpanX = 18;
        break;
      case 2:
        TileMap.scrollDy = -1;
        TileMap.scrollMaxY = TileMap.VIEW_PX - 18;
        TileMap.scrollSpanY = 18;
        break;
      case 3:
        TileMap.scrollDx = 1;
        TileMap.scrollStartX = TileMap.scrollBaseX = TileMap.VIEW_PX - 18;
        TileMap.scrollSpanX = 18;
        TileMap.scrollShiftX = 18;
        break;
      default:
        break;
    }
    TileMap.scrollFrame = 0;
  }

  public static void drawScrolling(Graphics graphics) {
    // The copied height is split into three bands: 144 gives 48, 48, 48 and 162 gives 54, 54, 54,
    // and when the height does not divide by 3 the extra rows go to the last band.
    int third = TileMap.scrollMaxY / 3;
    int second = third;
    int remainder = TileMap.scrollMaxY - (third + second);
    // First frame: prepares tile indices for the target 9x9 window (one cell wider or taller on
    // screens under 126 px), captures the current map image into the bands and spawns the target
    // block's opcode-0 sprites.
    if (TileMap.scrollFrame == 0) {
      int cellX0 = (blockX + scrollDx) * 7;
      int cellX1 = cellX0 + 7 + 1;
      int cellY0 = (blockY + scrollDy) * 7;
      int cellY1 = cellY0 + 7 + 1;
      int startX = cellX0;
      int startY = cellY0;
      int spanX = 9;
      int spanY = 9;
      if ((TileMap.scrollDx != 0)
          && (GameCanvas.screenWidth < 126)) {
        spanX += 1;
        if (TileMap.scrollDx > 0) {
          startX -= 1;
        }
      } else if ((TileMap.scrollDy != 0)
          && (GameCanvas.screenHeight < 126)) {
        spanY += 1;
        if (TileMap.scrollDy > 0) {
          startY -= 1;
        }
      }
      mapTileIndices(startX, startY, spanX, spanY);
      System.gc();
      Thread.yield();
      TileMap.bufferA = createSnapshot(TileMap.scrollShiftX,
          TileMap.scrollShiftY,
          TileMap.scrollStartX, third);
      TileMap.graphicsA = TileMap.bufferA.getGraphics();
      System.gc();
      Thread.yield();
      TileMap.bufferB = createSnapshot(TileMap.scrollShiftX,
          TileMap.scrollShiftY + third, TileMap.scrollStartX, second);
      TileMap.graphicsB = TileMap.bufferB.getGraphics();
      System.gc();
      Thread.yield();
      TileMap.bufferC = createSnapshot(TileMap.scrollShiftX,
          TileMap.scrollShiftY + third + second, TileMap.scrollStartX,
          remainder);
      TileMap.graphicsC = TileMap.bufferC.getGraphics();
      System.gc();
      Thread.yield();
      for (int cx = cellX0; cx <= cellX1; cx++) {
        for (int cy = cellY0; cy <= cellY1; cy++) {
          int entry = findEntry(cx, cy);
          int kind = peekOpcode(entry);
          if (kind == -1) {
          } else if (kind == 0) {
            int nameAt = getDataOffset(entry);
            byte nameLen = scriptData[nameAt++];
            obtainSprite(new String(scriptData, nameAt, nameLen),
                scriptData[nameAt + nameLen], cx, cy);
          }
        }
      }
    }
    // Each call moves the camera by one cell, so viewX and viewY stay on cell boundaries.
    cameraCellX += TileMap.scrollDx;
    viewX = cameraCellX * 18;
    cameraCellY += TileMap.scrollDy;
    viewY = cameraCellY * 18;
    TileMap.scrollFrame += 1;
    // Scrolling toward -x or -y puts the old image 18 px further along, which leaves the strip at
    // 0 free.
    int offX = TileMap.scrollDx < 0 ? 18
        : 0;
    int offY = TileMap.scrollDy < 0 ? 18
        : 0;
    GraphicsUtil.drawImage(mapGraphics, TileMap.bufferA, offX, offY);
    GraphicsUtil.drawImage(mapGraphics, TileMap.bufferB, offX, offY
        + third);
    GraphicsUtil.drawImage(mapGraphics, TileMap.bufferC, offX, offY
        + third + second);
    // The fresh strip's source is the view origin minus offsetX plus the strip position, the same
    // mapping render uses.
    drawTiles(mapGraphics, TileMap.scrollBaseX, TileMap.scrollStartY,
        viewX - offsetX + TileMap.scrollBaseX,
        viewY - offsetY + TileMap.scrollStartY, TileMap.scrollSpanX,
        TileMap.scrollSpanY);
    GraphicsUtil.drawImage(graphics, mapImage, 0, 0);
    // After 7 cells the camera has crossed a whole block, so the block index catches up and the
    // band images are released.
    if (((TileMap.scrollDx != 0)
        && (TileMap.scrollFrame >= 7))
        || ((TileMap.scrollDy != 0)
        && (TileMap.scrollFrame >= 7))) {
      blockX += TileMap.scrollDx;
      blockY += TileMap.scrollDy;
      TileMap.bufferA = null;
      TileMap.graphicsA = null;
      TileMap.bufferB = null;
      TileMap.graphicsB = null;
      TileMap.bufferC = null;
      TileMap.graphicsC = null;
      System.gc();
      Thread.yield();
      return;
    }
    // Otherwise the bands are captured again from the shifted image for the next call.
    GraphicsUtil.drawImage(graphicsA, mapImage,
        -TileMap.scrollShiftX, -TileMap.scrollShiftY);
    GraphicsUtil.drawImage(graphicsB, mapImage,
        -TileMap.scrollShiftX, -TileMap.scrollShiftY - third);
    GraphicsUtil.drawImage(graphicsC, mapImage,
        -TileMap.scrollShiftX, -TileMap.scrollShiftY - third - second);
  }

  private static void refreshView(boolean instant, boolean force) {
    // Moves the camera to the current block and rebuilds what lives there: every scenery sprite is
    // dropped and respawned, objects are culled and the block's script entries are applied.
    // instant spawns opcode-13 objects and otherwise deletes their entries.
    cameraCellX = blockX * 7;
    viewX = cameraCellX * 18;
    cameraCellY = blockY * 7;
    viewY = cameraCellY * 18;
    warpCell = -1;
    for (int i = TileMap.spriteCount - 1; i >= 0; i--) {
      removeSprite(i);
    }
    for (int i = TileMap.objectCount - 1; i >= 0; i--) {
      Enemy enemy = TileMap.objects[i];
      // Removes any non-chasing object, except kind 4 when force is false, and any object whose
      // home block is more than one block away, counting x and y steps together.
      if ((!enemy.chasing) && ((enemy.kind != 4) || (force))
          || (Math.abs((enemy.homeX - 1) / 7
          - blockX)
          + Math.abs((enemy.homeY - 1) / 7
          - blockY) > 1)) {
        removeObject(i);
      }
    }
    System.gc();
    Thread.yield();
    int x0 = blockX * 7;
    int x1 = x0 + 7 + 1;
    int y0 = blockY * 7;
    int y1 = y0 + 7 + 1;
    // Scans cells 7b to 7b+8 on each axis; opcode 0 applies on all of them and the other opcodes
    // only on the inner 7x7 block.
    for (int cx = x0; cx <= x1; cx++) {
      for (int cy = y0; cy <= y1; cy++) {
        int entry = findEntry(cx, cy);
        int kind = peekOpcode(entry);
        if (kind == -1) {
        } else if (kind == 0) {
          int nameAt = getDataOffset(entry);
          byte nameLen = scriptData[nameAt++];
          // Opcode-0 data is a length-prefixed name followed by a frame byte.
          obtainSprite(new String(scriptData, nameAt, nameLen),
              scriptData[nameAt + nameLen], cx, cy);
        } else if ((cx > x0) && (cx < x1) && (cy > y0)
            && (cy < y1)) {
          if (kind == 10) {
            int dataAt = getDataOffset(entry);
            // Opcode-10 data is the actor's cell x, cell y and animation frame.
            actor.setPosition(scriptData[dataAt], scriptData[dataAt
                + 1]);
            actor.setAnimFrame(scriptData[dataAt + 2]);
          } else if (kind == 13) {
            if (instant) {
              spawnObject(scriptData[getDataOffset(entry)], cx, cy);
            } else {
              removeEntry(cx, cy);
            }
          } else if (kind == 33) {
            warpCell = entry;
          }
        }
      }
    }
    // The last opcode-33 cell scanned runs at once only when no object is left; otherwise
    // onObjectRemoved runs it when the last object goes.
    if ((warpCell != -1) && (objectCount == 0)) {
      seekScript(warpCell);
      GameCanvas.queueState(nextCommand());
    }
  }

  /**
   * Calls update on every active sprite without stopping at the first, and reports whether any of
   * them returned true.
   */
  public static boolean hasActiveSprites() {
    boolean active = false;
    for (int i = 0; i < TileMap.spriteCount; i++) {
      if ((sprites[i].isActive()) && ((sprites[i].update()))) {
        active = true;
      }
    }
    return active;
  }

  /**
   * Unregisters the object from GameCanvas, drops its sprite and closes the gap, keeping later
   * objects in order.
   */
  private static void removeObject(int index) {
    GameCanvas.removeUpdatable(TileMap.objects[index]);
    GameCanvas.removeDrawable(TileMap.objects[index]);
    GameCanvas.removeOverlay(TileMap.objects[index]);
    TileMap.objects[index].sprite = null;
    for (int i = index; i < TileMap.objectCount - 1; i++) {
      TileMap.objects[i] = TileMap.objects[i + 1];
    }
    TileMap.objectCount -= 1;
  }

  static void onObjectRemoved(Enemy enemy) {
    // Kinds 15, 9 and 13 stop the game and run the script at the object's home cell; the object is
    // then removed if still listed, and once the map is empty the pending warp cell runs.
    if ((enemy.kind == 15) || (enemy.kind == 9)
        || (enemy.kind == 13)) {
      GameCanvas.running = false;
      seekScriptAt(enemy.homeX, enemy.homeY);
      GameCanvas.queueState(nextCommand());
    }
    for (int i = 0; i < TileMap.objectCount; i++) {
      if (TileMap.objects[i] == enemy) {
        removeObject(i);
        break;
      }
    }
    if ((TileMap.objectCount <= 0) && (warpCell != -1)) {
      seekScript(warpCell);
      GameCanvas.queueState(nextCommand());
    }
  }

  /**
   * Does nothing if an object already has this home cell. Otherwise reuses the sprite of the last
   * listed object of the same kind, or builds a new one, and names it kind + 10, so kind 3 uses
   * "13".
   */
  static void spawnObject(int kind, int x, int y) {
    PackedSprite sprite = null;
    for (int i = 0; i < TileMap.objectCount; i++) {
      if (TileMap.objects[i].kind == kind) {
        sprite = TileMap.objects[i].sprite;
      }
      if ((objects[i].homeX == x) && (objects[i].homeY == y)) {
        return;
      }
    }
    if (sprite == null) {
      sprite = new SkillSprite(kind);
    }
    Enemy enemy = new Enemy(kind, x, y);
    enemy.initSprite(sprite, Integer.toString(kind + 10), 0);
    enemy.setPosition(x, y);
    GameCanvas.addDrawable(enemy);
    GameCanvas.addUpdatable(enemy);
    TileMap.objects[TileMap.objectCount++] = enemy;
  }

  /**
   * Unlike spawnObject, this does not register the enemy with GameCanvas.
   */
  static void addObject(Enemy enemy) {
    TileMap.objects[TileMap.objectCount++] = enemy;
  }

  /**
   * Unregisters the unit from drawing, drops its sprite and closes the gap in order.
   */
  private static void removeSprite(int index) {
    GameCanvas.removeDrawable(sprites[index]);
    sprites[index].sprite = null;
    for (int i = index; i < TileMap.spriteCount - 1; i++) {
      sprites[i] = sprites[i + 1];
    }
    spriteCount -= 1;
  }

  public static void releaseSpriteAt(int cellX, int cellY) {
    // Releases the first sprite whose pixel position divided by 18 falls in the cell, calling
    // refresh on it before removal.
    for (int i = 0; i < TileMap.spriteCount; i++) {
      if ((TileMap.sprites[i].posX / 18 == cellX)
          && (TileMap.sprites[i].posY / 18 == cellY)) {
        TileMap.sprites[i].refresh();
        removeSprite(i);
        break;
      }
    }
    System.gc();
    Thread.yield();
  }

  public static Unit obtainSprite(String name, int frame, int cellX, int cellY) {
    // Returns the unit for a cell, reusing the unit already there and the image of any unit with
    // the same name; /sprite<name>.png is loaded only when no unit has that name. A new unit joins
    // the drawables and sprites.
    PackedSprite sprite = null;
    Unit found = null;
    for (int i = 0; i < TileMap.spriteCount; i++) {
      if (TileMap.sprites[i].spriteName.equals(name)) {
        sprite = TileMap.sprites[i].sprite;
      }
      if ((sprites[i].posX / 18 == cellX)
          && (sprites[i].posY / 18 == cellY)) {
        found = sprites[i];
      }
    }
    if (sprite == null) {
      if (found != null) {
        // The unit at this cell showed another image, and its reference is dropped before the new
        // one loads.
        found.sprite = null;
      }
      System.gc();
      Thread.yield();
      Image image = GameCanvas.loadImage(ByteTokenUtil.getBuffer().append("/sprite").append(
          name.trim()).append(".png").toString());
      sprite = new PackedSprite(name, image);
    }
    if (found == null) {
      found = new Unit();
      GameCanvas.addDrawable(found);
      TileMap.sprites[TileMap.spriteCount++] = found;
    }
    found.initSprite(sprite, name, frame);
    found.setPosition(cellX, cellY);
    System.gc();
    Thread.yield();
    return found;
  }

  public static void render(Graphics graphics) {
    // A full repaint rebuilds tile indices for the 9x9 window and redraws it into mapImage at
    // offsetX, offsetY before copying; otherwise only the dirty rectangle is copied. Both paths
    // leave the rectangle empty.
    if (fullRepaint) {
      mapTileIndices(cameraCellX, cameraCellY, 9, 9);
      drawTiles(mapGraphics, offsetX, offsetY,
          viewX, viewY, TileMap.VIEW_PX, TileMap.VIEW_PX);
      GraphicsUtil.drawImage(graphics, mapImage, 0, 0);
      fullRepaint = false;
      dirtyMinX = TileMap.VIEW_PX;
      dirtyMinY = TileMap.VIEW_PX;
      dirtyMaxY = dirtyMaxX = 0;
    } else {
      GraphicsUtil.drawImageRegion(graphics, mapImage, dirtyMinX,
          dirtyMinY,
          dirtyMaxX - dirtyMinX, dirtyMaxY - dirtyMinY, dirtyMinX,
          dirtyMinY);
      dirtyMinX = TileMap.VIEW_PX;
      dirtyMinY = TileMap.VIEW_PX;
      dirtyMaxY = dirtyMaxX = 0;
    }
  }

  private static void seekScript(int entry) {
    // Points the cursor at an entry's command list from findEntry: the body starts after the
    // 2-byte length and ends that length later, so length bytes 10 and 1 give 266 bytes.
    if (entry == -1) {
      TileMap.scriptPos = -1;
    } else {
      TileMap.scriptPos = entry + 2;
      TileMap.scriptEnd = (scriptData[entry] & 255
          | (scriptData[(entry + 1)] & 255) << 8)
          + scriptPos;
    }
  }

  public static void seekScriptAt(int cellX, int cellY) {
    seekScript(findEntry(cellX, cellY));
  }

  // result packs the opcode in the low byte, the body offset above it and the body length in the top byte
  public static int nextCommand() {
    // Each command is an opcode, a condition type, a flag byte when the type is above 0, a body
    // length and the body. Type 1 runs only if the flag is set and type 2 only if it is clear;
    // skipped commands fall through to the next. Opcode 32 jumps to the script of the cell given
    // by its first two body bytes. Opcode 13, body at 100 and length 2 give 13 + 25600 + 33554432
    // = 33580045.
    if ((TileMap.scriptPos != -1) && (TileMap.scriptPos < TileMap.scriptEnd)) {
      byte opcode = scriptData[TileMap.scriptPos++];
      byte condType = scriptData[TileMap.scriptPos++];
      int flag = 0;
      if (condType > 0) {
        flag = scriptData[TileMap.scriptPos++] & 255;
      }
      int len = scriptData[TileMap.scriptPos++] & 255;
      int bodyStart = TileMap.scriptPos;
      TileMap.scriptPos += len;
      if (((condType == 1) && (!isFlagSet(flag)))
          || ((condType == 2) && (isFlagSet(flag)))) {
        return nextCommand();
      }
      if (opcode == 32) {
        seekScriptAt(scriptData[bodyStart], scriptData[(bodyStart + 1)]);
        return nextCommand();
      }
      return opcode | bodyStart << 8 | len << 24;
    }
    return -1;
  }

  private static int peekOpcode(int entry) {
    // Reads only the first command of an entry, with nextCommand's condition test, and does not
    // move the cursor; it returns -1 for no entry or a failed condition.
    if (entry == -1) {
      return -1;
    }
    entry += 2;
    byte opcode = scriptData[entry++];
    byte condType = scriptData[entry++];
    int flag = 0;
    if (condType > 0) {
      flag = scriptData[entry++] & 255;
    }
    if (((condType == 1) && (!isFlagSet(flag)))
        || ((condType == 2) && (isFlagSet(flag)))) {
      return -1;
    }
    return opcode;
  }

  private static int getDataOffset(int entry) {
    // Gives the offset of the first command's body, past the 2-byte length, opcode, condition
    // type, optional flag and length byte; entry 50 with a flag gives 56, and without one 55.
    entry += 3;
    if (scriptData[(entry++)] > 0) {
      entry++;
    }
    return entry + 1;
  }

  public static boolean isFlagSet(int flag) {
    // Flag 70 tests bit 6 of flagsHigh; 1L keeps shifts up to 63 inside the long.
    long flags = flagsLow;
    int bit = flag;
    if (flag >= 64) {
      flags = flagsHigh;
      bit = flag - 64;
    }
    return (flags & 1L << bit) != 0L;
  }

  public static void setFlag(int flag, boolean on) {
    // Splits like isFlagSet; flag - 64 binds before the shift, so 70 sets bit 6 of flagsHigh.
    if (on) {
      if (flag < 64) {
        flagsLow |= 1L << flag;
      } else {
        flagsHigh |= 1L << flag - 64;
      }
    } else if (flag < 64) {
      flagsLow &= ~(1L << flag);
    } else {
      flagsHigh &= ~(1L << flag - 64);
    }
  }

  public static void saveAll() {
    // Calls clearSprite on every object and sprite; loadAll calls loadSprite on them in the same
    // order.
    for (int i = 0; i < TileMap.objectCount; i++) {
      TileMap.objects[i].clearSprite();
    }
    for (int i = 0; i < TileMap.spriteCount; i++) {
      TileMap.sprites[i].clearSprite();
    }
    System.gc();
    Thread.yield();
  }

  public static void loadAll() {
    for (int i = 0; i < TileMap.objectCount; i++) {
      TileMap.objects[i].loadSprite();
    }
    for (int i = 0; i < TileMap.spriteCount; i++) {
      TileMap.sprites[i].loadSprite();
    }
  }

  public static Image createSnapshot(int x, int y, int w, int h) {
    // Copies a w by h region of mapImage into a new image; the region starts at (x, y) shifted by
    // mapGraphics' translation, so coordinates in that translated space pick the same pixels.
    Image image = Image.createImage(w, h);
    Graphics graphics = image.getGraphics();
    int translateX = TileMap.mapGraphics.getTranslateX();
    int translateY = TileMap.mapGraphics.getTranslateY();
    graphics.drawImage(TileMap.mapImage, -x - translateX,
        -y - translateY, 0);
    return image;
  }

  // the tile set image holds 16 tiles per row
  private static void drawTile(Graphics g, int tileIdx, int dx, int dy) {
    // The clip is narrowed to one 18 px cell so only the chosen tile shows, then restored; tile 35
    // is column 3, row 2, taken from (54, 36).
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect(dx, dy, 18, 18);
    g.drawImage(TileMap.tileSetImage,
        dx - tileIdx % 16 * 18,
        dy - tileIdx / 16 * 18,
        0);
    g.setClip(clipX, clipY, clipW, clipH);
  }
}
