/*
 * Base full-screen canvas holding static registries of updatable items, drawables and overlays,
 * plus a dirty rectangle that collects changed screen areas. Callers mark areas with markDirty or
 * resetDirty. flushDirty then clips screenGraphics to the combined area, repaints synchronously
 * and resets the rectangle to empty. Images load through loadImage, which signals failure by
 * returning null.
 */
package app.engine;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas {

  public static int screenWidth;
  public static int screenHeight;
  protected static int dirtyX, dirtyY, dirtyRight, dirtyBottom;
  protected static boolean dirty = false;

  /**
   * Capacities are fixed at 20, 20 and 15, and the add methods do no bounds check, so adding one
   * more item throws ArrayIndexOutOfBoundsException.
   */
  protected static Toggleable[] updatables = new Toggleable[20];
  protected static Drawable[] drawables = new Drawable[20];
  protected static Drawable[] overlays = new Drawable[15];
  protected static int updatableCount = 0;
  protected static int drawableCount = 0;
  protected static int overlayCount = 0;
  protected static Image backBuffer;
  protected static Graphics screenGraphics;

  public GameCanvas() {
    // The size must be set before clearDirty, which builds its empty rectangle from these values.
    screenWidth = 176;
    screenHeight = 208;
    clearDirty();
  }

  public static void addUpdatable(Toggleable selectable) {
    updatables[updatableCount++] = selectable;
  }

  public static void removeUpdatable(Toggleable selectable) {
    // The search runs from the end, so only the last matching entry is removed; an item that is
    // not present changes nothing.
    for (int i = updatableCount - 1; i >= 0; --i) {
      if (selectable == updatables[i]) {
        removeUpdatableAt(i);
        break;
      }
    }
  }

  public static void removeUpdatableAt(int index) {
    updatables[index] = null;
    // Later entries shift down one place, keeping their order; index must be below updatableCount.
    for (int i = index; i < updatableCount - 1; ++i) {
      updatables[i] = updatables[i + 1];
    }
    --updatableCount;
  }

  public static void addDrawable(Drawable drawable) {
    drawables[drawableCount++] = drawable;
  }

  public static void removeDrawable(Drawable drawable) {
    for (int i = drawableCount - 1; i >= 0; --i) {
      if (drawable == drawables[i]) {
        removeDrawableAt(i);
        break;
      }
    }
  }

  public static void removeDrawableAt(int index) {
    drawables[index] = null;
    for (int i = index; i < drawableCount - 1; ++i) {
      drawables[i] = drawables[i + 1];
    }
    --drawableCount;
  }

  public static void addOverlay(Drawable drawable) {
    overlays[overlayCount++] = drawable;
  }

  public static void removeOverlay(Drawable drawable) {
    for (int i = overlayCount - 1; i >= 0; --i) {
      if (drawable == overlays[i]) {
        removeOverlayAt(i);
        break;
      }
    }
  }

  public static void removeOverlayAt(int index) {
    overlays[index] = null;
    for (int i = index; i < overlayCount - 1; ++i) {
      overlays[i] = overlays[i + 1];
    }
    --overlayCount;
  }

  public static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ignored) {
    }
  }

  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
      // The 80 ms pause runs only after a successful load, while gc and yield run either way.
      Thread.sleep(80L);
    } catch (Exception exception) {
      System.out.println("image load fail in GameCanvas: " + path);
    }
    System.gc();
    Thread.yield();
    return image;
  }

  // Marks the whole screen for repaint.
  public static void resetDirty() {
    dirtyY = 0;
    dirtyX = 0;
    dirtyRight = screenWidth;
    dirtyBottom = screenHeight;
    dirty = true;
  }

  public static void markDirty(int x, int y, int w, int h) {
    // After clearDirty, markDirty(10, 20, 30, 40) leaves the rectangle at x 10, y 20, right 40,
    // bottom 60; later calls only grow it.
    int right = x + w;
    int bottom = y + h;
    dirtyX = Math.min(x, dirtyX);
    dirtyY = Math.min(y, dirtyY);
    dirtyRight = Math.max(right, dirtyRight);
    dirtyBottom = Math.max(bottom, dirtyBottom);
    dirty = true;
  }

  public void flushDirty() {
    if (dirty) {
      // screenGraphics must be assigned before a flush that has pending changes.
      screenGraphics.setClip(dirtyX, dirtyY, dirtyRight - dirtyX, dirtyBottom - dirtyY);
      repaint();
      // serviceRepaints returns only after pending repaints are processed, so the rectangle is
      // cleared after painting.
      serviceRepaints();
      clearDirty();
    }
  }

  public static void clearDirty() {
    // These inverted bounds act as an empty rectangle, which the first markDirty min/max replaces
    // exactly.
    dirtyX = screenWidth;
    dirtyY = screenHeight;
    dirtyBottom = 0;
    dirtyRight = 0;
    dirty = false;
  }

}
