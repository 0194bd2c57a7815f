/*
 * Base for decorations drawn into a given rectangle, with a public depth that defaults to 1.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Accessory {
   public int depth = 1;

   public abstract void draw(int x, int y, int width, int height, Graphics g);
}
