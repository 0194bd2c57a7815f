import javax.microedition.lcdui.Image;

/**
 * One row of a PlayerList: an id, its text and an optional icon.
 */
public class ListEntry {
   public int id;
   public String text;
   public Image image;

   public ListEntry(int id, String text, Image image) {
      this.id = id;
      this.text = text;
      this.image = image;
   }

   /**
    * Text as it is drawn with drawString: unchanged, and "" for null.
    */
   public static String format(String s) {
      return s == null ? "" : s;
   }
}
