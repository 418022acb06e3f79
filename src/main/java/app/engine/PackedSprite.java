/*
 * Sprite frames described by one shared byte table, loaded through loadData and cut out of an
 * image with GraphicsUtil.drawImageRegion. Each instance stores only an image and frameOffset, the
 * table position where its 6-byte frame records start; setSequence or setFrame, chosen by the
 * constructor string, sets that position. Records hold unsigned source x and y, then width, height
 * and anchor offsets as signed bytes.
 */
package app.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PackedSprite {

  public static void loadData(InputStream stream) {
    try {
      // Reads exactly 2203 bytes; loadData must run before any instance reads frames, since all of
      // them share this array.
      data = new byte[2203];
      ByteTokenUtil.readBytes(stream, data, 0, data.length);
      stream.close();
    } catch (Exception ex) {
    }
  }

  public PackedSprite() {
  }

  public PackedSprite(String str, Image image) {
    this.image = image;
    int dashIndex = str.indexOf('-');
    if (dashIndex != -1) {
      // A string "a-b" selects frame b of sequence a, a single number goes to setFrame;
      // Integer.parseInt throws on non-numeric parts.
      setSequence(Integer.parseInt(str.substring(0, dashIndex).trim()), Integer.parseInt(str.substring(dashIndex + 1).trim()));
    } else {
      setFrame(Integer.parseInt(str.trim()));
    }
  }

  public void setImage(Image image) {
    this.image = image;
  }

  public Image getImage() {
    return image;
  }

  protected void setSequence(int sequenceId, int frame) {
    byte sequenceCount = PackedSprite.data[0];
    // Little-endian 16-bit entries after the count byte give offsets measured from the end of that
    // header. E.g. count 3 makes the header 7 bytes, so an entry of 10 points at 17; with 2 frames
    // there, frame 1 starts at 17 + 2 + 1 + data[18].
    int offset = (PackedSprite.data[1 + sequenceId * 2] & 0xff | (PackedSprite.data[2 + sequenceId * 2] << 8)) + sequenceCount * 2 + 1;
    byte frameCount = PackedSprite.data[offset];
    int frameOffset = 0;
    for (int i = 0; i < frame; ++i) {
      frameOffset += PackedSprite.data[offset + 1 + i];
    }

    this.frameOffset = offset + frameCount + frameOffset + 1;
  }

  protected void setFrame(int frame) {
    byte sequenceCount = PackedSprite.data[0];
    // Uses the same offset table but points straight at the records, with no frame-length list
    // before them.
    frameOffset = (PackedSprite.data[1 + frame * 2] & 0xff | (PackedSprite.data[2 + frame * 2] << 8)) + sequenceCount * 2 + 1;
  }

  public int getWidth(int frame) {
    // Read as signed bytes, so width and height must stay within 0 to 127.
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

  public void drawCentered(Graphics g, int x, int y, int frame) {
    // Subtracting the stored offsets makes (x, y) the sprite's anchor point rather than its
    // top-left corner.
    draw(g, x - getOffsetX(frame), y - getOffsetY(frame), frame);
  }

  public void draw(Graphics g, int x, int y, int frame) {
    int offset = frameOffset + frame * 6;
    int dx = PackedSprite.data[offset] & 0xff;
    int dy = PackedSprite.data[offset + 1] & 0xff;
    GraphicsUtil.drawImageRegion(g, image, x, y, PackedSprite.data[offset + 2], PackedSprite.data[offset + 3], dx, dy);
  }

  protected int frameOffset;
  protected Image image;
  protected static byte[] data;
}
