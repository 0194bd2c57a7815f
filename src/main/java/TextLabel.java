/*
 * Holds text that layoutContent wraps to the width hint with PlayerList.wrap and measures, and
 * paintContent then draws the wrapped lines one per font height; setText invalidates the item and
 * clears measured so the next layout wraps again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text item: the text is wrapped to the width it is given and drawn in the style's font and
 * colour.
 */
public class TextLabel extends FormItem {
   private String text;
   private String[] lines;

   public TextLabel( String label, String text, ValueTable style ) {
      this( label, text, 0, style );
   }

   public TextLabel( String label, String text, int mode, ValueTable style ) {
      super( label, 0, mode, style );
      this.setText( text );
   }

   public String getText() {
      return this.text;
   }

   public void setText( String s ) {
      this.text = s;
      this.invalidate();
      this.measured = false;
   }

   public void layoutContent( int wHint, int hHint ) {
      Font font = this.itemStyle.font;
      // A null text lays out as no lines, so width and height both come out zero.
      this.lines = this.text == null ? new String[ 0 ] : PlayerList.wrap( this.text, wHint, font );
      // Width is that of the widest wrapped line, not the hint; height is lines times font height,
      // so 3 lines in a 12-pixel font give 36.
      this.contentWidth = 0;
      for ( int i = 0; i < this.lines.length; i++ ) {
         int w = font.stringWidth( this.lines[ i ] );
         if ( w > this.contentWidth ) {
            this.contentWidth = w;
         }
      }

      this.contentHeight = this.lines.length * font.getHeight();
   }

   public void paintContent( int x, int y, int left, int right, Graphics g ) {
      Font font = this.itemStyle.font;
      g.setFont( font );
      g.setColor( this.itemStyle.textColor );
      for ( int i = 0; i < this.lines.length; i++ ) {
         int lineX = x;
         // Centred and right-aligned lines are placed between left and right and ignore x; other
         // lines start at x.
         if ( this.centered ) {
            lineX = left + ( right - left - font.stringWidth( this.lines[ i ] ) ) / 2;
         } else if ( this.rightAligned ) {
            lineX = right - font.stringWidth( this.lines[ i ] );
         }

         g.drawString( this.lines[ i ], lineX, y, Graphics.TOP | Graphics.LEFT );
         y += font.getHeight();
      }
   }

   public String getTypeName() {
      return "p";
   }
}
