import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

/**
 * A list of rows (ListEntry: text with an icon); FIRE sends the list's command, with the screen,
 * to its CommandListener.
 */
public class PlayerList extends ItemHolder {
   private final CommandListener listener;
   private final Command command;

   public PlayerList( String label, ListEntry[] entries, CommandListener listener, int w, int h, Command cmd, ValueTable style ) {
      super( label, true, style, w, h );
      this.listener = listener;
      this.command = cmd;
      for ( int i = 0; i < entries.length; i++ ) {
         // Rows are added in entry order, so a child index is also the entry index that getIndex
         // returns.
         this.add( new CheckItem( entries[ i ].text, entries[ i ].image, Choice.IMPLICIT, null ) );
      }
   }

   /**
    * The highlighted row.
    */
   public int getIndex() {
      // -1 until the first layout or key applies the pending focus.
      return this.focusedIndex;
   }

   public boolean handleKey( int keyCode, int action ) {
      // FIRE reaches the command only when neither the focused row nor the holder used the key.
      if ( super.handleKey( keyCode, action ) ) {
         return true;
      }

      if ( action == Canvas.FIRE && this.command != null && this.listener != null ) {
         this.listener.commandAction( this.command, this.getScreen() );
         return true;
      }

      return false;
   }

   /**
    * Splits text into lines no wider than width: at newlines, then at the last space that fits,
    * or inside a word that is wider than a whole line.
    */
   public static String[] wrap( String text, int width, Font font ) {
      Vector lines = new Vector();
      int start = 0;
      while ( true ) {
         int end = text.indexOf( '\n', start );
         if ( end == -1 ) {
            end = text.length();
         }

         String rest = text.substring( start, end );
         // A one-character rest stays even when it is wider than width, so the loop always ends.
         while ( rest.length() > 1 && font.stringWidth( rest ) > width ) {
            int fit = 1;
            // fit is the number of leading characters that fit, and it is always at least 1.
            while ( fit < rest.length() && font.substringWidth( rest, 0, fit + 1 ) <= width ) {
               fit++;
            }

            // The search includes the character just past the fitting part, so a space right after
            // a fitting word still breaks there. A space at 0 is skipped, so that an empty line is
            // not produced.
            int space = rest.lastIndexOf( ' ', fit );
            if ( space > 0 ) {
               lines.addElement( rest.substring( 0, space ) );
               rest = rest.substring( space + 1 );
            } else {
               lines.addElement( rest.substring( 0, fit ) );
               rest = rest.substring( fit );
            }
         }

         // An empty segment between two newlines becomes an empty line, and text ending in '\n'
         // ends with an empty line.
         lines.addElement( rest );
         if ( end == text.length() ) {
            break;
         }

         start = end + 1;
      }

      String[] result = new String[ lines.size() ];
      lines.copyInto( result );
      return result;
   }
}
