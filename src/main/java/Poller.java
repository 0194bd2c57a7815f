/*
 * Draws a full-screen screen on a Canvas: a background, an optional title label, the scrolling
 * content container and a soft-key bar. Every key press and every paint recomputes the soft keys
 * from the screen's commands plus those of commandItem, the item that last took the focused style,
 * so the bar follows the focus. A key goes to the open menu, to a soft key, or else to the content
 * holder, which moves the focus and scrolls. Paint sets the content's viewHeight each time, so
 * scrolling is clamped against the last painted size. showNotify registers this screen as
 * FormLayout.poller and starts the shared PollThread if there is none; poll then keeps an animated
 * background repainting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen form or list drawn on a Canvas: background, title, content and a soft-key bar.
 * The commands of the screen and of the focused item go to the two soft keys; when there are more
 * than two, the left soft key opens a menu of them.
 */
public abstract class Poller extends Canvas {
   public ItemHolder content;
   public String styleName;
   public ValueTable style;
   private TextLabel titleLabel;
   private final Vector screenCommands = new Vector();
   private CommandListener listener;
   // The focused item whose commands are shown with the screen's.
   private FormItem commandItem;
   private Command leftCommand;
   private Command rightCommand;
   private boolean leftIsMenu;
   private Vector menuCommands;
   private boolean menuOpen;
   private int menuIndex;

   public Poller( String title, ValueTable style, boolean createContent ) {
      this.setFullScreenMode( true );
      this.style = style;
      if ( style != null ) {
         this.styleName = style.name;
      } else {
         // getKind runs during construction, before a subclass's own field initializers, so it
         // should answer without relying on them.
         this.styleName = this.getKind();
         this.style = FormLayout.findStyle( this );
      }

      if ( createContent ) {
         this.content = new ItemHolder( null, true, null, -1, -1 );
         // The screen's content is always the focused container.
         this.content.hasFocus = true;
      }

      // setTitle reads key 2 of this.style, so the style has to be chosen before this call.
      this.setTitle( title );
   }

   public abstract String getKind();

   public void setTitle( String s ) {
      super.setTitle( s );
      ValueTable titleStyle = (ValueTable) this.style.getValue( 2 );
      // Without a title style no label is kept, and paint starts the content at the top edge.
      this.titleLabel = titleStyle == null ? null : new TextLabel( null, s, titleStyle );
      if ( this.titleLabel != null ) {
         this.titleLabel.screen = this;
      }

      this.repaint();
   }

   public void addCommand( Command cmd ) {
      if ( !this.screenCommands.contains( cmd ) ) {
         this.screenCommands.addElement( cmd );
      }

      this.repaint();
   }

   public void removeCommand( Command cmd ) {
      this.screenCommands.removeElement( cmd );
      this.repaint();
   }

   public void setCommandListener( CommandListener l ) {
      this.listener = l;
   }

   public void callCommandListener( Command cmd ) {
      if ( this.listener != null ) {
         this.listener.commandAction( cmd, this );
      }
   }

   public void itemStyleReplaced( FormItem item ) {
      this.commandItem = item;
      this.repaint();
   }

   public void itemStyleCleared( FormItem item ) {
      // Only the item that holds the slot can clear it, so a late clear from an item that lost the
      // focus earlier leaves the new item's commands in place.
      if ( this.commandItem == item ) {
         this.commandItem = null;
      }

      this.repaint();
   }

   /**
    * Called by the PollThread: repaints and answers true while the background animates.
    */
   public boolean poll() {
      if ( this.style.icon != null && this.style.icon.isAnimated() ) {
         this.repaint();
         return true;
      }

      return false;
   }

   protected void showNotify() {
      FormLayout.poller = this;
      if ( FormLayout.pollThread == null ) {
         FormLayout.pollThread = new PollThread();
         FormLayout.pollThread.start();
      }

      this.content.screen = this;
      // The content takes the screen style without its background; paint draws that background
      // once for the whole screen.
      this.content.setScreenStyle( this.style, true );
      this.menuOpen = false;
   }

   protected void hideNotify() {
      // Cleared only while this screen still holds the slot, so hiding an old screen after a new
      // one was shown keeps the new registration.
      if ( FormLayout.poller == this ) {
         FormLayout.poller = null;
      }
   }

   private static boolean isNegative( Command c ) {
      int type = c.getCommandType();
      return type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP;
   }

   /**
    * One command goes to the left soft key, or to the right one when it is a back, cancel, exit
    * or stop command. Of more, the first such command takes the right soft key and the others
    * go to the left one, as a menu when there is more than one.
    */
   private void assignSoftKeys() {
      // Example: OK and Help (SCREEN) with Back (BACK) give right = Back and a left menu of OK and
      // Help; A and B with no negative command give left = A and right = B; a lone Back takes only
      // the right key.
      Vector all = new Vector();
      for ( int i = 0; i < this.screenCommands.size(); i++ ) {
         all.addElement( this.screenCommands.elementAt( i ) );
      }

      // Item commands are appended after the screen's and skipped when the screen already has
      // them.
      if ( this.commandItem != null && this.commandItem.commands != null ) {
         for ( int i = 0; i < this.commandItem.commands.size(); i++ ) {
            Object c = this.commandItem.commands.get( i );
            if ( !all.contains( c ) ) {
               all.addElement( c );
            }
         }
      }

      this.leftCommand = null;
      this.rightCommand = null;
      this.leftIsMenu = false;
      for ( int i = 0; i < all.size() && this.rightCommand == null; i++ ) {
         if ( isNegative( (Command) all.elementAt( i ) ) ) {
            this.rightCommand = (Command) all.elementAt( i );
         }
      }

      if ( this.rightCommand == null && all.size() == 2 ) {
         this.rightCommand = (Command) all.elementAt( 1 );
      }

      all.removeElement( this.rightCommand );
      if ( all.size() == 1 ) {
         this.leftCommand = (Command) all.elementAt( 0 );
      } else if ( all.size() > 1 ) {
         this.leftIsMenu = true;
      }

      // After the right command is removed, this is exactly the list the left menu shows.
      this.menuCommands = all;
   }

   private void dispatch( Command cmd ) {
      FormItem item = this.commandItem;
      // A command the screen owns goes to the screen's listener; a command that only the item has
      // goes to the item's listener when it has one.
      if ( !this.screenCommands.contains( cmd ) && item != null && item.commandListener != null ) {
         item.commandListener.onItemCommand( cmd, item );
      } else {
         this.callCommandListener( cmd );
      }
   }

   protected void keyPressed( int keyCode ) {
      // Recomputed first, since the focus, and with it commandItem, may have changed since the
      // last paint.
      this.assignSoftKeys();
      int action = 0;
      if ( keyCode != Main.leftSoftKey && keyCode != Main.rightSoftKey ) {
         try {
            // Soft keys are never turned into game actions; a code that getGameAction rejects
            // leaves action at 0.
            action = this.getGameAction( keyCode );
         } catch ( IllegalArgumentException e ) {
         }
      }

      if ( this.menuOpen ) {
         // While the menu is open, the right soft key closes it, UP and DOWN stay within the list,
         // and the left soft key or FIRE closes it and runs the highlighted command.
         if ( keyCode == Main.rightSoftKey ) {
            this.menuOpen = false;
         } else if ( action == Canvas.UP && this.menuIndex > 0 ) {
            this.menuIndex--;
         } else if ( action == Canvas.DOWN && this.menuIndex < this.menuCommands.size() - 1 ) {
            this.menuIndex++;
         } else if ( keyCode == Main.leftSoftKey || action == Canvas.FIRE ) {
            this.menuOpen = false;
            this.dispatch( (Command) this.menuCommands.elementAt( this.menuIndex ) );
         }
      } else if ( keyCode == Main.leftSoftKey ) {
         if ( this.leftIsMenu ) {
            this.menuOpen = true;
            // The menu always opens on its first entry.
            this.menuIndex = 0;
         } else if ( this.leftCommand != null ) {
            this.dispatch( this.leftCommand );
         }
      } else if ( keyCode == Main.rightSoftKey ) {
         if ( this.rightCommand != null ) {
            this.dispatch( this.rightCommand );
         }
      } else {
         this.content.handleKey( keyCode, action );
      }

      this.repaint();
   }

   protected void keyRepeated( int keyCode ) {
      if ( keyCode != Main.leftSoftKey && keyCode != Main.rightSoftKey ) {
         int action = this.getGameAction( keyCode );
         // Only UP and DOWN repeat, so a held key keeps moving the focus or scrolling.
         if ( action == Canvas.UP || action == Canvas.DOWN ) {
            this.keyPressed( keyCode );
         }
      }
   }

   protected void paint( Graphics g ) {
      int w = this.getWidth();
      int h = this.getHeight();
      g.setClip( 0, 0, w, h );
      // Covers a paint that comes before showNotify has styled the content.
      if ( this.content.itemStyle == null ) {
         this.content.screen = this;
         this.content.setScreenStyle( this.style, true );
      }

      if ( this.style.icon != null ) {
         this.style.icon.paint( 0, 0, w, h, g );
      } else {
         g.setColor( 0 );
         g.fillRect( 0, 0, w, h );
      }

      int top = 0;
      if ( this.titleLabel != null ) {
         this.titleLabel.paint( 0, 0, 0, w, g );
         top = this.titleLabel.preferredHeight;
      }

      Font font = FormLayout.defaultFont;
      int barHeight = font.getHeight() + 2;
      int areaHeight = h - barHeight - top;
      ItemHolder c = this.content;
      // Example: h = 320 and a font 16 high give barHeight 18; a 30-high title leaves areaHeight
      // 272, and a border of 2 with zero margins and padding gives viewHeight 268.
      c.viewHeight = areaHeight - c.marginTop - c.borderWidth - c.paddingTop - c.paddingBottom - c.borderWidth - c.marginBottom;
      // The clip keeps scrolled children from drawing over the title or the soft-key bar; it is
      // reset before the bar is drawn.
      g.clipRect( 0, top, w, areaHeight );
      c.paint( 0, top, 0, w, g );
      g.setClip( 0, 0, w, h );
      this.assignSoftKeys();
      Integer barColor = this.style.getInteger( 16 );
      // The bar is filled only when key 16 is set; the text color from key 36 defaults to white.
      Integer textColor = this.style.getInteger( 36 );
      if ( barColor != null ) {
         g.setColor( barColor.intValue() );
         g.fillRect( 0, h - barHeight, w, barHeight );
      }

      String left = null;
      String right = null;
      if ( this.menuOpen ) {
         // With the menu open the bar shows the OK and Cancel labels, matching the left key that
         // selects and the right key that closes.
         left = FormLayout.okCommand.getLabel();
         right = FormLayout.cancelCommand.getLabel();
         this.paintMenu( h - barHeight, w, g );
      } else {
         if ( this.leftIsMenu ) {
            left = Strings.get( 27 );
         } else if ( this.leftCommand != null ) {
            left = this.leftCommand.getLabel();
         }

         if ( this.rightCommand != null ) {
            right = this.rightCommand.getLabel();
         }
      }

      g.setFont( font );
      g.setColor( textColor == null ? 0xFFFFFF : textColor.intValue() );
      if ( left != null ) {
         g.drawString( ListEntry.format( left ), 2, h - 1, Graphics.LEFT | Graphics.BOTTOM );
      }

      if ( right != null ) {
         g.drawString( ListEntry.format( right ), w - 2, h - 1, Graphics.RIGHT | Graphics.BOTTOM );
      }
   }

   // The menu rows stack upward from the soft-key bar, the focused one in menuFocusedStyle.
   private void paintMenu( int bottom, int w, Graphics g ) {
      int y = bottom;
      // Rows are built from the last command upward, so the first command ends on top; e.g. three
      // 20-high rows above a bottom of 302 land at 242, 262 and 282.
      for ( int i = this.menuCommands.size() - 1; i >= 0; i-- ) {
         ValueTable rowStyle = i == this.menuIndex ? FormLayout.menuFocusedStyle : FormLayout.menuItemStyle;
         TextLabel row = new TextLabel( null, ( (Command) this.menuCommands.elementAt( i ) ).getLabel(), rowStyle );
         row.screen = this;
         row.measure( w, w );
         y -= row.preferredHeight;
         row.paint( 0, y, 0, w, g );
      }
   }
}
