/*
 * Icon source that fills its area with one fixed colour, covering w + 1 by h + 1 pixels.
 */
import javax.microedition.lcdui.Graphics;

public class ColorBox extends IconSource {
   private final int color;

   public ColorBox(int color) {
      this.color = color;
   }

   public void paint(int x, int y, int w, int h, Graphics g) {
      g.setColor(this.color);
      g.fillRect(x, y, w + 1, h + 1);
   }
}
