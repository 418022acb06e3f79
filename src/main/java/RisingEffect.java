/*
 * Short-lived sprite that drifts upward: the constructor registers it with GameCanvas as both an
 * overlay and an updatable, and update moves it 2 px up per tick until it unregisters itself and
 * returns false.
 */
import javax.microedition.lcdui.Graphics;

import app.engine.Drawable;
import app.engine.PackedSprite;
import app.engine.Toggleable;

public class RisingEffect implements Toggleable, Drawable {

  public RisingEffect(int x, int y, int type) {
    age = 0;
    posX = x;
    posY = y;
    spriteIndex = type;
    GameCanvas.addOverlay(this);
    GameCanvas.addUpdatable(this);
  }

  public void draw(Graphics g) {
    sprite.drawCentered(g, posX, posY, spriteIndex);
  }

  public boolean isVisible() {
    return true;
  }

  public void setVisible(boolean value) {
  }

  public int getY() {
    return posY;
  }

  public boolean update() {
    int x = posX - sprite.getOffsetX(spriteIndex);
    int y = posY - sprite.getOffsetY(spriteIndex);
    // The first update only marks the area; each later one also marks the old rectangle and rises,
    // so the effect is removed on the seventh update after moving 12 px.
    if (age++ > 0) {
      TileMap.markDirtyOffset(x, y, sprite.getWidth(spriteIndex), sprite.getHeight(spriteIndex));
      posY -= 2;
    }
    // This rectangle starts 2 px above the old top and is 2 px taller, covering both the old and
    // the new position.
    GameCanvas.markMapDirty(x, y - 2, sprite.getWidth(spriteIndex), sprite.getHeight(spriteIndex) + 2);

    if (age > 6) {
      GameCanvas.removeUpdatable(this);
      GameCanvas.removeOverlay(this);
      return false;
    } else {
      return true;
    }
  }

  static PackedSprite sprite;

  public boolean isActive() {
    return true;
  }

  public void setActive(boolean value) {
  }

  int age;
  int posX;
  int posY;
  int spriteIndex;
}
