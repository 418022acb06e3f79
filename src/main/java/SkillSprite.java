/*
 * Loads and draws the sprite of one entity kind, picking images by the reference type held in bits
 * 10 and up of that kind's Enemy.typeStats entry. Types 1 and 2 split their frames over three
 * sheets, and other types use one sheet. Images load in the constructor, can be dropped with
 * releaseImages, and are loaded again by a later loadImages call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.GameCanvas;
import app.engine.GraphicsUtil;
import app.engine.PackedSprite;

public class SkillSprite extends PackedSprite {

  public SkillSprite(int index) {
    tick = 0;
    kind = index;
    loadImages();
  }

  public void loadImages() {
    if (image != null) {
      return;
    }
    if (kind==7){
      return;
    }

    // Kind 3, for example, reads resources named from "/sprite13".
    int resId = 10 + kind;
    String resName = "/sprite" + resId;
    int refType = (Enemy.typeStats[kind] >>> 10);
    if (refType == 2 || refType == 1) {
      image = GameCanvas.loadImage(resName + "-0.png");
      frameImage1 = GameCanvas.loadImage(resName + "-1.png");
      frameImage2 = GameCanvas.loadImage(resName + "-2.png");
      setSequence(resId, 0);
    } else {
      image = GameCanvas.loadImage(resName + ".png");
      setFrame(resId);
    }
  }

  public void releaseImages() {
    frameImage2 = null;
    frameImage1 = null;
    // Nulling image lets the next loadImages call load again instead of returning early.
    image = null;
  }

  public int getWidth(int frame) {
    return PackedSprite.data[frameOffset + frame * 6 + 2];
  }

  public int getHeight(int frame) {
    return PackedSprite.data[frameOffset + frame * 6 + 3];
  }

  public int getOffsetX(int frame) {
    return PackedSprite.data[frameOffset + frame * 6 + 4];
  }

  public int getOffsetY(int frame) {
    return PackedSprite.data[frameOffset + frame * 6 + 5];
  }

  public void draw(Graphics g, int x, int y, int frame) {
    Image selImage = image;
    int offset = frameOffset + frame * 6;
    int refType = (Enemy.typeStats[kind] >>> 10);
    if (refType == 2 || refType == 1) {
      // For these types, frames 0–7 come from image, 8–11 from frameImage1, and 12 and up from
      // frameImage2.
      if (frame >= 12) {
        selImage = frameImage2;
      } else if (frame >= 8) {
        selImage = frameImage1;
      }
    }
    // Source coordinates are masked to the range 0–255.
    int srcX = PackedSprite.data[offset] & 0xff;
    int srcY = PackedSprite.data[offset + 1] & 0xff;
    GraphicsUtil.drawImageRegion(g, selImage, x, y, PackedSprite.data[offset + 2], PackedSprite.data[offset + 3], srcX, srcY);
  }

  Image frameImage1;
  Image frameImage2;
  int kind;
  int tick;
}
