/*
 * Restore item of a type (HP or SP) and an amount level, supplying its icon cell, title,
 * description text and a price taken from one packed int per type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.GraphicsUtil;

class RestoreItem {

  public static final int TYPE_HP = 0;
  public static final int TYPE_SP = 1;

  public RestoreItem(int type, int amount) {
    this.type = type;
    this.amount = amount;
  }

  public void draw(Graphics g, int x, int y) {
    GraphicsUtil.drawImageRegion(g, icons, x + 3, y + 1, 11, 15, type * 11, 0);
  }

  public String getDescription() {
    // SP items display twenty times their amount level, while HP items display the level itself.
    return type == TYPE_HP ? "HP +" + amount : "SP +" + (amount * 20);
  }

  public String getTitle() {
    return type == TYPE_HP ? "Здоровье HP" : "Сила SP";
  }

  // One byte per amount level, lowest byte first.
  public int getPrice() {
    // For example amount 2 shifts right by 8 and masks the second byte; amount must stay 1 to 4 to
    // land inside the int.
    return (prices[type] >> (amount - 1) * 8) & 0xff;
  }


  public static Image icons;
  private static int[] prices = {0x41321e, 0xc0805};
  int type;
  int amount;


}
