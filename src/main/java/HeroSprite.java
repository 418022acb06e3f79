/*
 * Draws hero frames from one sprite sheet: each frame's six-value packed record gives the source
 * rectangle, which is shifted by an offset pair chosen from the frame number.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.GameCanvas;
import app.engine.GraphicsUtil;
import app.engine.PackedSprite;

public class HeroSprite extends PackedSprite {

  public HeroSprite() {
    image2 = GameCanvas.loadImage("/sprite0.png");
    setSequence(0, 0);
  }

  public void draw(Graphics g, int x, int y, int frame) {
    // Each frame has six values, so frame 3's record starts at frameOffset + 18.
    int offset = frameOffset + frame * 6;
    // Frame ranges select a region of the sprite sheet.
    int variant;
    // Frames 0–47 give variants 0–3 in blocks of 12, and 48–63 give variants 4–5 in blocks of 8;
    // for example, frame 50 gives 4 + 2/8 = 4.
    if (frame < 12 * 4) {
      variant = frame / 12;
    } else if (frame < 12 * 4 + 16) {
      variant = 4 + (frame - 12 * 4) / 8;
    } else if (frame < 12 * 4 + 3 * 8) {
      variant = 6;
    } else if (frame < 12 * 4 + 3 * 8 + 2) {
      variant = 7;
    } else {
      variant = 8;
    }
    int dx = PackedSprite.data[offset] & 0xff;
    int dy = PackedSprite.data[offset + 1] & 0xff;
    GraphicsUtil.drawImageRegion(g, image2, x, y, PackedSprite.data[offset + 2], PackedSprite.data[offset + 3], dx + variantOffsets[variant][0], dy + variantOffsets[variant][1]);
  }

  private short[][] variantOffsets = {{0, 0}, {0, 63}, {0, 124}, {83, 0}, {87, 61}, {85, 118}, {0, 183}, {163, 91}, {148, 176}};
  Image image2;
}
