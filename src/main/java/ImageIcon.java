import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A background that is one image, drawn at the top left of its box.
 */
public class ImageIcon extends IconSource {
   public Image image;

   public ImageIcon(Image image) {
      this.image = image;
   }

   public void paint(int x, int y, int w, int h, Graphics g) {
      // Ignores w and h: the image is neither scaled nor tiled, and only the clip of g cuts it.
      g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
