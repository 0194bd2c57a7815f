/*
 * Builds a form on Poller: every append overload ends in append(FormItem), which adds the item to
 * the shared content and returns the item list's size less one; text is wrapped in a TextLabel and
 * an image in a ChoiceItem2. get and setFocusedItem use that same item list.
 */
import javax.microedition.lcdui.Image;

/**
 * A form screen: items appended to its content are shown one below the other.
 */
public class FormScreen extends Poller {
   public FormScreen( String title ) {
      super( title, null, true );
   }

   public FormScreen( String title, ValueTable style ) {
      super( title, style, true );
   }

   public int append( FormItem item ) {
      this.content.add( item );
      // Read after the add, so the first item on an empty form gets 0.
      return this.content.itemsList.size() - 1;
   }

   public int append( FormItem item, ValueTable style ) {
      // The style is set before the item is added.
      item.setStyle( style );
      return this.append( item );
   }

   public int append( String text ) {
      return this.append( text, null );
   }

   public int append( String text, ValueTable style ) {
      return this.append( new TextLabel( null, text, style ) );
   }

   public int append( Image image ) {
      return this.append( image, null );
   }

   public int append( Image image, ValueTable style ) {
      return this.append( new ChoiceItem2( null, image, style ) );
   }

   public FormItem get( int i ) {
      return (FormItem) this.content.itemsList.get( i );
   }

   public void setFocusedItem( FormItem item ) {
      this.content.focusItem( this.content.itemsList.indexOf( item ), item );
   }

   public String getKind() {
      return "form";
   }
}
