import javax.microedition.lcdui.Graphics;

/**
 * A background drawn behind an item or a screen; width is the border width it takes.
 */
public abstract class IconSource {
   public int width;

   public abstract void paint(int x, int y, int w, int h, Graphics g);

   /**
    * True while the background animates, so the screen keeps repainting it.
    */
   public boolean isFullScreen() {
      return false;
   }
}
