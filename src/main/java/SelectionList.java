/*
 * A list screen whose single content is a ChoiceGroup marked focused and owned by this screen;
 * listing calls are forwarded to it. For IMPLICIT lists, the select command is added on the first
 * append and removed by deleteAll(). Other list types notify the screen through
 * itemStyleReplaced() and itemStyleCleared() at those points.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class SelectionList extends Poller implements ChoiceModel {
   public static Command SELECT_COMMAND = new Command( Strings.get( 121 ), Command.ITEM, 10 );

   private ChoiceGroup listModel;
   /**
    * Starts as the shared select command; removing it with removeCommand() sets this to null.
    */
   private Command listCommand = SELECT_COMMAND;
   private int listType;

   public SelectionList( String title, int listType ) {
      this( title, listType, new String[ 0 ], null, null );
   }

   public SelectionList( String title, int listType, ValueTable style ) {
      this( title, listType, new String[ 0 ], new Image[ 0 ], style );
   }

   public SelectionList( String title, int listType, String[] labels, Image[] images, ValueTable style ) {
      super( title, style, false );
      // Only EXCLUSIVE, MULTIPLE and IMPLICIT are accepted; for example, POPUP throws
      // IllegalArgumentException.
      if ( listType != Choice.EXCLUSIVE && listType != Choice.MULTIPLE && listType != Choice.IMPLICIT ) {
         throw new IllegalArgumentException();
      } else {
         this.listType = listType;
         this.listModel = new ChoiceGroup( null, this.listType, labels, images, style, true );
         this.listModel.hasFocus = true;
         this.listModel.screen = this;
         this.content = this.listModel;
      }
   }

   public String getItemLabel( int id ) {
      return this.listModel.getString( id );
   }

   public int append( String text, Image icon ) {
      return this.append( text, icon, null );
   }

   public int append( String text, Image image, ValueTable style ) {
      int idx = this.listModel.append( text, image, style );
      // Acts only when the returned index is 0, so later appends do not add the command or send
      // the notice again.
      if ( idx == 0 ) {
         if ( this.listType == Choice.IMPLICIT && this.listCommand != null ) {
            this.addCommand( this.listCommand );
         } else {
            this.itemStyleReplaced( this.listModel );
         }
      }

      return idx;
   }

   /**
    * Calls clearSelection() on the model, then removes the select command or sends the cleared
    * notice.
    */
   public void deleteAll() {
      this.listModel.clearSelection();
      if ( this.listType == Choice.IMPLICIT && this.listCommand != null ) {
         super.removeCommand( this.listCommand );
      } else {
         this.itemStyleCleared( this.listModel );
      }

   }

   public int getSelectedIndex() {
      return this.listModel.getSelectedIndex();
   }

   public void setSelected( int idx, boolean available ) {
      this.listModel.setSelected( idx, available );
   }

   public void removeCommand( Command cmd ) {
      // Nulling the field stops later append() and deleteAll() calls from adding or removing that
      // command.
      if ( cmd == this.listCommand ) {
         this.listCommand = null;
      }

      super.removeCommand( cmd );
   }

   public String getKind() {
      return "list";
   }
}
