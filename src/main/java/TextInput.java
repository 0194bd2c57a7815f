import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * A text field: shows its text in a box, and FIRE edits it in a TextBox; OK keeps the new text.
 * Either way its screen is shown again.
 */
public class TextInput extends TextLabel implements CommandListener {
   private final int maxSize;
   private final int constraints;
   private TextBox box;

   public TextInput( String label, String text, int maxSize, int constraints, ValueTable style ) {
      super( label, text, style );
      this.maxSize = maxSize;
      this.constraints = constraints;
   }

   public boolean isFocusable() {
      return true;
   }

   public boolean handleKey( int keyCode, int action ) {
      if ( action == Canvas.FIRE ) {
         // A TextBox throws IllegalArgumentException when the text is longer than maxSize or
         // breaks the constraints.
         this.box = new TextBox( this.getLabel(), this.getText(), this.maxSize, this.constraints );
         this.box.addCommand( FormLayout.okCommand );
         this.box.addCommand( FormLayout.cancelCommand );
         this.box.setCommandListener( this );
         FormLayout.display.setCurrent( this.box );
         return true;
      }

      return super.handleKey( keyCode, action );
   }

   /**
    * OK and Cancel both end the edit. Only OK writes the text back.
    */
   public void commandAction( Command c, Displayable d ) {
      if ( c == FormLayout.okCommand ) {
         this.setText( this.box.getString() );
      }

      this.box = null;
      Poller screen = this.getScreen();
      // Without a screen, the TextBox stays on show.
      if ( screen != null ) {
         FormLayout.display.setCurrent( screen );
      }
   }

   // The field takes the whole width and at least one line, so an empty field shows its box.
   public void layoutContent( int wHint, int hHint ) {
      // Leaves 2 px on each side for the box. For example, wHint 120 wraps the text to 116 px, and
      // three 12 px lines give a height of 36 + 4 = 40.
      super.layoutContent( wHint - 4, hHint - 4 );
      if ( this.contentHeight < this.itemStyle.font.getHeight() ) {
         this.contentHeight = this.itemStyle.font.getHeight();
      }

      this.contentWidth = wHint;
      this.contentHeight += 4;
   }

   public void paintContent( int x, int y, int left, int right, Graphics g ) {
      g.setColor( this.itemStyle.textColor );
      g.drawRect( x, y, this.contentWidth - 1, this.contentHeight - 1 );
      // Draws the text inside the 2 px inset that layoutContent reserved.
      super.paintContent( x + 2, y + 2, left + 2, right - 2, g );
   }

   public String getTypeName() {
      return "textfield";
   }
}
