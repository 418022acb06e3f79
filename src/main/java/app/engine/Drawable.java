/*
 * Contract for items the canvas draws, exposing visibility and a Y coordinate.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

  public void draw(Graphics g);

  public boolean isVisible();

  public void setVisible(boolean flag);

  public int getY();
}
