import javax.microedition.lcdui.Graphics;

/**
 * A background drawn behind an item or a screen; borderWidth is the border width it takes.
 */
public abstract class IconSource {
   public int borderWidth;

   /**
    * Called on every repaint of the owner; w and h are the full size of the box.
    */
   public abstract void paint(int x, int y, int w, int h, Graphics g);

   /**
    * True while the background animates, so the screen keeps repainting it.
    */
   public boolean isAnimated() {
      return false;
   }
}
