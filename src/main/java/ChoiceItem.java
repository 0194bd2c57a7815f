import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A label with a list of options: LEFT and RIGHT step through them, wrapping around at either
 * end. value is the index of the option shown.
 */
public class ChoiceItem extends FormItem {
   public int value;
   private final String[] options;
   private final int color;
   private final int selectedColor;

   public ChoiceItem( String label, String[] options, int color, int selectedColor ) {
      super( label, 0, 0, null );
      this.options = options;
      this.color = color;
      this.selectedColor = selectedColor;
   }

   public boolean isFocusable() {
      return true;
   }

   public boolean handleKey( int keyCode, int action ) {
      if ( action == Canvas.LEFT ) {
         // Adding the length before subtracting keeps the value non-negative, so 0 wraps to the
         // last option. There must be at least one option, or the modulo divides by zero.
         this.value = ( this.value + this.options.length - 1 ) % this.options.length;
      } else if ( action == Canvas.RIGHT ) {
         this.value = ( this.value + 1 ) % this.options.length;
      } else {
         // Any other key goes to the base item.
         return super.handleKey( keyCode, action );
      }

      this.requestRepaint();
      return true;
   }

   public void layoutContent( int wHint, int hHint ) {
      Font font = this.itemStyle.font;
      this.contentWidth = 0;
      for ( int i = 0; i < this.options.length; i++ ) {
         // The width fits the widest option with its arrows, so stepping through the options never
         // changes the layout.
         int w = font.stringWidth( "< " + this.options[ i ] + " >" );
         if ( w > this.contentWidth ) {
            this.contentWidth = w;
         }
      }

      this.contentHeight = font.getHeight();
   }

   // The option is drawn between arrows, in selectedColor while the item has the focus.
   public void paintContent( int x, int y, int left, int right, Graphics g ) {
      g.setFont( this.itemStyle.font );
      g.setColor( this.hasFocus ? this.selectedColor : this.color );
      g.drawString( "< " + this.options[ this.value ] + " >", x, y, Graphics.TOP | Graphics.LEFT );
   }

   public String getTypeName() {
      return "p";
   }
}
