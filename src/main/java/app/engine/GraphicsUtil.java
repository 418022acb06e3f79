/*
 * Drawing helpers for MIDP Graphics: clip save and restore, image-region blits, box outlines,
 * translucent fills and text output in a shared font set through setFont. Text may carry '|' line
 * breaks and "@n" codes that pick one of ten palette colours. drawWrappedText and drawDialog draw
 * in one call, while prepareText, drawTextPage, layoutNextChar and drawTextChars share static
 * layout state, so prepareText must run first and the others continue from its cursor, line and
 * colour fields. setFont must be called before any text or measuring method, since they read the
 * font field directly.
 */
package app.engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

  public static final int WHITE = 0xffffff, GRAY = 0xaaaaaa, DARK_GRAY = 0x555555, BLACK = 0;
  /**
   * Indexed by the digit after '@'; only digits 0 to 9 map onto its ten entries.
   */
  private static int[] PALETTE = new int[]{0xffffff, 0xff6d55, 0xdb4955, 0x6db6ff, 0xdbffab, 0x92db55, 0xffffab, 0xffb655, 0xdbb6ff, 0xb692ff};

  public static void pushClip(Graphics g, int x, int y, int w, int h) {
    // Only one clip is kept: a second pushClip before restoreClip overwrites the saved one.
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipWidth = g.getClipWidth();
    clipHeight = g.getClipHeight();

    // clipRect intersects with the current clip, so the area can only shrink.
    g.clipRect(x, y, w, h);
  }

  public static void restoreClip(Graphics g) {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }


  public static void setFont(Font font) {
    GraphicsUtil.font = font;
  }

  public static Font getFont() {
    return font;
  }

  public static void drawImage(Graphics g, Image image, int x, int y) {
    g.drawImage(image, x, y, 0);
  }

  public static void drawImageAt(Graphics g, Image image, int x, int y, int alignment) {
    g.drawImage(image, x, y, alignment);
  }

  public static void drawImageRegion(Graphics g, Image image, int dstX, int dstY, int width, int height, int srcX, int srcY) {
    // Keeps the clip in locals, so it neither uses nor disturbs the pushClip slot.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect(dstX, dstY, width, height);
    // Draws the whole image shifted so source pixel (srcX, srcY) lands on (dstX, dstY), and the
    // clip keeps only the width by height cell. E.g. srcX 22 with dstX 10 draws the image from x
    // -12.
    g.drawImage(image, dstX - srcX, dstY - srcY, 0);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(color);
    // Graphics.drawRect covers w + 1 pixels, so w - 1 makes the outline exactly w by h.
    g.drawRect(x, y, w - 1, h - 1);
  }

  public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int lightColor, int color) {
    g.setColor(color);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(lightColor);
    // Top and left edges are redrawn in the light colour; the left edge stops at y + h - 2,
    // leaving the bottom-left pixel in the base colour.
    g.drawLine(x, y, x + w - 1, y);
    g.drawLine(x, y, x, y + h - 2);
  }

  public static void drawInsetBox(Graphics g, int x, int y, int w, int h, int lightColor, int color) {
    g.setColor(color);
    // Every edge stops one pixel short of each end, so the four corner pixels are left as they
    // were.
    g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
    g.setColor(lightColor);
    g.drawLine(x + 1, y, x + w - 2, y);
    g.drawLine(x, y + 1, x, y + h - 2);
  }

  public static void drawBlank(Graphics g, int x, int y, int w, int h, int color) {
    fillRect(g, x, y, w, h, color);
  }

  public static void drawRoundBox(Graphics g, int x, int y, int w, int h, int outlineColor, int cornerColor) {
    // Net result at each corner: the corner pixel keeps the outline colour, its two edge
    // neighbours keep cornerColor from the length-1 pass, and the diagonal pixel inside gets the
    // outline colour from the length-2 pass.
    drawRect(g, x, y, w, h, outlineColor);
    drawCornerMarks(g, x, y, w, h, 1, cornerColor);
    drawCornerMarks(g, x, y, w, h, 2, outlineColor);
  }

  public static void drawCornerMarks(Graphics g, int x, int y, int w, int h, int length, int color) {
    g.setColor(color);
    // Each edge is inset by length pixels at both ends.
    g.drawLine(x + length, y, x + w - 1 - length, y);
    g.drawLine(x + length, y + h - 1, x + w - 1 - length, y + h - 1);
    g.drawLine(x, y + length, x, y + h - 1 - length);
    g.drawLine(x + w - 1, y + length, x + w - 1, y + h - 1 - length);
    if (length == 2) {
      g.fillRect(x + 1, y + 1, 1, 1);
      g.fillRect(x + w - 2, y + 1, 1, 1);
      g.fillRect(x + 1, y + h - 2, 1, 1);
      g.fillRect(x + w - 2, y + h - 2, 1, 1);
    }
  }

  public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }

  // blends the colour over the rectangle at alpha / 255
  public static void drawBlankFull(Graphics g, int x, int y, int w, int h, int color, int alpha) {
    // One ARGB row with alpha in the top byte is built once and stamped h times; createRGBImage
    // with processAlpha true keeps that alpha, so 140 covers about 55 % of the background. w must
    // be positive, as createRGBImage rejects a zero width.
    int[] row = new int[w];
    for (int i = 0; i < w; i++) {
      row[i] = alpha << 24 | color & 0xffffff;
    }
    Image line = Image.createRGBImage(row, w, 1, true);
    for (int j = 0; j < h; j++) {
      g.drawImage(line, x, y + j, 0);
    }
  }

  public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
    g.setColor(color);
    g.drawLine(x1, y1, x2, y2);
  }

  public static void drawText(Graphics g, String string, int x, int y, int alignment, int color) {
    g.setFont(font);
    g.setColor(color);
    // Bit 1 is Graphics.HCENTER and bit 8 Graphics.RIGHT; any other value leaves x as the left
    // edge, and y is always the text top.
    if ((alignment & 1) != 0) {
      x -= font.stringWidth(string) / 2;
    } else {
      if ((alignment & 8) != 0) {
        x -= font.stringWidth(string);
      }
    }

    drawChars(g, string.toCharArray(), 0, string.length(), x, y);
  }

  private static void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y) {
    int nextX = x;
    for (int i = offset; i < offset + length; i++) {
      // Anchor 20 is TOP|LEFT; characters are placed one at a time, advancing by each glyph's
      // charWidth.
      g.drawChar(chars[i], nextX, y, 20);
      nextX += font.charWidth(chars[i]);
    }
  }

  // '|' forces a line break; otherwise lines wrap when wider than width.
  public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int color) {
    char[] chars = text.toCharArray();
    int line = 0;
    g.setColor(color);
    g.setFont(font);
    int length = 0;
    // length counts characters after offset; setting it to -1 lets the loop increment restart it
    // at 0 for the next line. Lines are 15 px apart.
    for (int offset = 0; offset + length <= chars.length; ++length) {
      if ((offset + length) == chars.length) {
        drawChars(g, chars, offset, length, x, y + 15 * line++);
      } else
      if (chars[offset + length] == '|') {
        drawChars(g, chars, offset, length, x, y + 15 * line++);
        offset += length + 1;
        length = -1;
      } else {
        // charsWidth measures the length characters before the current one; once they overflow,
        // the last is dropped and the rest drawn, splitting mid-word if needed. E.g. 7 px glyphs
        // and width 30: at length 5 the 35 px exceed 30, so four characters (28 px) are drawn.
        if (font.charsWidth(chars, offset, length) > width) {
          --length;
          drawChars(g, chars, offset, length, x, y + 15 * line++);
          offset += length;
          length = -1;
          // A single space at the start of a wrapped line is skipped.
          if (chars[offset] == ' ') {
            ++offset;
          }
        }
      }
    }
  }

  public static final int LINE_HEIGHT = 13;


  // Up to three centred lines split by '|'; "@n" switches to palette colour n.
  public static void drawDialog(Graphics g, String text, int x, int y, int width, int height) {
    String[] lines = new String[3];
    int[] lineXs = new int[3];
    int lineCount = 0;
    // Lines come from ByteTokenUtil, reset on the text and read with '|' as separator; at most
    // three are taken and any further tokens are ignored.
    ByteTokenUtil.reset(text);
    do {
      String line = lines[lineCount] = ByteTokenUtil.nextToken(null, '|');
      int[] parts = lineXs;
      int w = 0;
      int pos = 0;
      int atPos;
      // Width leaves out each "@n" code by jumping two characters past every '@'.
      while ((atPos = line.indexOf('@', pos)) != -1) {
        w += font.substringWidth(line, pos, atPos - pos);
        pos = atPos + 2;
      }
      w += font.substringWidth(line, pos, line.length() - pos);
      // Centres the line within width; a line wider than width starts left of x.
      parts[lineCount] = x + (width - w) / 2;

      ++lineCount;
    } while (lineCount < 3 && ByteTokenUtil.hasMoreTokens());
    // Each missing line takes 15 px off the panel, which is then centred vertically. E.g. height
    // 60 with two lines: modalHeight 45, modalY y + 7, the text block 2 * 13 + 2 = 28 px, so textY
    // is modalY + 8.
    int modalHeight = height - (3 - lineCount) * 15;
    int modalY = y + (height - modalHeight) / 2;
    int textY = modalY + (modalHeight - (lineCount * LINE_HEIGHT + (lineCount - 1) * 2)) / 2;
    drawBlankFull(g, x, modalY, width, modalHeight, 0, 140);
    // Declared outside the line loop, so a colour code on one line carries into the following
    // lines.
    int currentColor = PALETTE[0];
    for (int i = 0; i < lineCount; ++i) {
      String line = lines[i];

      int pos = 0;
      int atPos = -1;
      int offsetX = lineXs[i];
      int offsetY = textY + i * 15;

      while ((atPos = line.indexOf('@', pos)) != -1) {
        String sub = line.substring(pos, atPos);
        drawText(g, sub, offsetX, offsetY, 0, currentColor);
        offsetX += font.stringWidth(sub);
        // Only a digit 0 to 9 after '@' maps to a palette entry.
        currentColor = PALETTE[line.charAt(atPos + 1) - '0'];
        pos = atPos + 2;
      }
      drawText(g, line.substring(pos), offsetX, offsetY, 0, currentColor);
    }
    lines = null;
    lineXs = null;
    System.gc();
    Thread.yield();
  }

  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;


  /**
   * Layout state shared by prepareText, drawTextPage, layoutNextChar and drawTextChars; cursor and
   * segmentStart index textChars, and lineIndex counts lines down from lineY at 15 px each.
   */
  private static char[] textChars;
  private static int cursor;
  private static int lineStart;
  private static int textStartX;
  private static int curX;
  private static int lineY;
  private static int maxWidth;
  private static int maxLines;
  private static int lineIndex;
  private static int currentColor;
  private static int defaultColor;
  private static Font font;
  private static int segmentStart;

  public static boolean prepareText(String text, int x, int y, int width, int maxLinesParam) {
    textChars = text.toCharArray();
    cursor = 0;
    textStartX = x;
    curX = x;
    lineY = y;
    maxWidth = width;
    maxLines = maxLinesParam;
    lineIndex = 0;
    currentColor = PALETTE[0];
    defaultColor = currentColor;
    segmentStart = 0;
    int offset = cursor;
    int length = 0;
    int lineCount = 0;
    while (((offset + length) <= textChars.length) && (lineCount < maxLines)) {
      if ((((offset + length) < textChars.length)) && (textChars[(offset + length)] == '|')) {
        offset += length + 1;
        length = -1;
        ++lineCount;
        if (lineCount == 1) {
          lineStart = offset;
        }
      } else {
        if ((((offset + length) < textChars.length)) && (textChars[(offset + length)] == '@')) {
          ++length;
          if (lineCount == 0) {
            defaultColor = PALETTE[textChars[(offset + length)] - '0'];
          }

        } else {
          // measureChars includes the current character and skips colour codes; on overflow the
          // line breaks just before that character.
          if ((((offset + length) < textChars.length)) && (measureChars(textChars, offset, (length + 1)) > maxWidth)) {
            offset += length;
            length = -1;
            ++lineCount;
            if (lineCount == 1) {
              if (textChars[offset] == ' ') {
                ++offset;
              }
              lineStart = offset;
            }
          }
        }
      }
      ++length;
    }
    // Ending at the text end leaves offset + length one past the last index, so this fails; ending
    // at the line limit resets length to 0, so it holds.
    if ((offset + length - 1) < textChars.length) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Draws from lineStart in defaultColor, then moves lineStart to the start of its own second line
   * and takes defaultColor from codes on its first line, so each call begins one line further on.
   * Only lines ended by '|' or a wrap are drawn, at most maxLines - 1; text after the last break
   * is not drawn here. It overwrites curX and lineIndex, which layoutNextChar and drawTextChars
   * also use, and returns as prepareText does.
   */
  public static boolean drawTextPage(Graphics g) {
    g.setColor(defaultColor);
    g.setFont(font);

    curX = textStartX;
    lineIndex = 0;

    // Local width budget: shrinks by each segment drawn before a colour code and is reset for
    // every new line.
    int maxWidth = GraphicsUtil.maxWidth;

    int offset = lineStart;
    int length = 0;

    int lineCount = 0;
    while (((offset + length) <= textChars.length) && (lineCount < maxLines)) {
      if ((((offset + length) < textChars.length)) && (textChars[(offset + length)] == '|')) {
        lineCount++;
        if (lineCount < maxLines) {
          drawChars(g, textChars, offset, length, curX, lineY + 15 * lineIndex);
          lineIndex++;
          curX = textStartX;
          maxWidth = GraphicsUtil.maxWidth;
        }
        offset += length + 1;
        length = -1;
        if ((lineCount < maxLines) && (lineCount == 1)) {
          lineStart = offset;
        }
      } else {
        if ((((offset + length) < textChars.length)) && (textChars[(offset + length)] == '@')) {
          // On the final allowed line colour codes are not applied; the '@' and digit just stay
          // inside the segment.
          if (lineCount < maxLines - 1) {
            ++length;
            int currentColor = PALETTE[textChars[(offset + length)] - '0'];

            // Draws the text before the '@' in the current colour, then carries on after the digit
            // at the advanced x.
            drawChars(g, textChars, offset, length - 1, curX, lineY + 15 * lineIndex);
            int width = font.charsWidth(textChars, offset, length - 1);
            curX += width;
            maxWidth -= width;

            offset += length + 1;
            length = -1;
            g.setColor(currentColor);
            if (lineCount == 0) {
              defaultColor = currentColor;
            }
          } else {
            length++;
          }

        } else {
          if ((((offset + length) < textChars.length)) && (measureChars(textChars, offset, (length + 1)) > maxWidth)) {
            lineCount++;
            if (lineCount < maxLines) {
              drawChars(g, textChars, offset, length, curX, lineY + 15 * lineIndex);
              lineIndex++;
              curX = textStartX;
              maxWidth = GraphicsUtil.maxWidth;
            }

            offset += length;
            length = -1;
            if (lineCount < maxLines) {
              if (textChars[offset] == ' ') {
                ++offset;
              }
              if (lineCount == 1) {
                lineStart = offset;
              }
            }
          }
        }
      }
      ++length;
    }
    if ((offset + length - 1) < textChars.length) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Skips colour codes and line breaks to the next drawable character and returns its cell packed
   * by ByteTokenUtil.packBytes as x, y, glyph width and 14 px height, or -1 when the text ends or
   * maxLines is reached. It leaves cursor on that character; drawTextChars draws it and moves on,
   * so the two are called alternately after prepareText.
   */
  public static int layoutNextChar() {
    if (cursor < textChars.length) {
      if (textChars[cursor] == '@') {
        // A colour code updates currentColor and is consumed; the method then recurses once per
        // code or break.
        currentColor = PALETTE[textChars[++cursor] - '0'];
        cursor++;

        return layoutNextChar();
      } else {
        if (textChars[cursor] == '|') {
          cursor++;
          lineIndex++;
          curX = textStartX;
          segmentStart = cursor;
          if (lineIndex >= maxLines) {
            return -1;
          } else {
            return layoutNextChar();
          }
        } else {
          // Width runs from segmentStart to the current character inclusive; on overflow that
          // character starts the next line, and a space there is dropped.
          if (measureChars(textChars, segmentStart, (cursor - segmentStart + 1)) > maxWidth) {
            lineIndex++;
            curX = textStartX;
            if (textChars[cursor] == ' ') {
              ++cursor;
            }
            segmentStart = cursor;
            if (lineIndex >= maxLines) {
              return -1;
            } else {
              return layoutNextChar();
            }
          } else {
            return ByteTokenUtil.packBytes(curX, lineY + 15 * lineIndex, font.charWidth(textChars[cursor]), 14);
          }
        }
      }
    } else {
      return -1;
    }
  }

  public static void drawTextChars(Graphics g) {
    if (cursor >= textChars.length) {
      return;
    }
    g.setColor(currentColor);
    g.setFont(font);
    // An anchor of 0 is treated as TOP|LEFT.
    g.drawChar(textChars[cursor], curX, lineIndex * 15 + lineY, 0);
    curX += font.charWidth(textChars[cursor]);
    ++cursor;
  }

  // Width of the characters, skipping "@n" colour codes.
  private static int measureChars(char[] arr, int offset, int length) {
    // E.g. "ab@3c" measures only a, b and c; an '@' as the last counted character adds nothing.
    int res = 0;
    for (int i = offset; i < offset + length; ++i) {
      if (arr[i] == '@') {
        ++i;
      } else {
        res += font.charWidth(arr[i]);
      }
    }
    return res;
  }

}
