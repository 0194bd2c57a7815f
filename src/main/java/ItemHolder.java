import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An item that holds other items, stacked top to bottom. It keeps one focused child, moves the
 * focus with UP and DOWN, and, when it is a screen's content (viewHeight set), scrolls so that the
 * focused child stays in view.
 */
public class ItemHolder extends FormItem {
   public CommandSet itemsList = new CommandSet();
   public FormItem[] items = new FormItem[ 0 ];
   /**
    * -1 while no child has the focus; otherwise the index in itemsList of focusedItem.
    */
   public int focusedIndex = -1;
   public FormItem focusedItem;
   /**
    * While set, the next layout or key focuses the child at pendingFocusIndex, or the first
    * focusable child when that one is out of range or not focusable.
    */
   public boolean focusPending;
   public int pendingFocusIndex;
   // Negative while scrolled down; never above 0.
   public int scrollOffset;
   // Height of the visible area; 0 for a holder that is shown whole inside another one.
   public int viewHeight;
   // Top of each child inside the content, from the last layout.
   private int[] tops = new int[ 0 ];
   private int childrenHeight;
   // The focused child's own style while it wears the focused style.
   private ValueTable savedStyle;
   private boolean childStyled;

   public ItemHolder( String label, boolean focusFirst, ValueTable style, int w, int h ) {
      super( label, 0, 0, style );
      this.focusPending = focusFirst;
      this.minWidth = w;
      this.minHeight = h;
   }

   public void add( FormItem item ) {
      this.itemsList.add( item );
      item.parent = this;
      this.invalidate();
      // Clearing measured as well as invalidating makes the next layout rebuild items and tops
      // from itemsList.
      this.measured = false;
   }

   public void clear() {
      // This runs before the list empties, while focusedItem still points at the child that wears
      // the focused style.
      this.unstyleFocused();
      this.itemsList.clear();
      this.focusedIndex = -1;
      this.focusedItem = null;
      // The first child appended next takes the focus, unless another is chosen before layout.
      this.focusPending = true;
      this.pendingFocusIndex = 0;
      this.scrollOffset = 0;
      this.invalidate();
      this.measured = false;
   }

   public void setScreenStyle( ValueTable style, boolean ignoreBackground ) {
      this.applyStyle( style );
      if ( ignoreBackground ) {
         this.icon = null;
      }
   }

   public boolean isFocusable() {
      for ( int i = 0; i < this.itemsList.size(); i++ ) {
         if ( focusable( (FormItem) this.itemsList.get( i ) ) ) {
            return true;
         }
      }

      return false;
   }

   private static boolean focusable( FormItem item ) {
      // An item with commands takes the focus even when it is not focusable itself.
      return item.isFocusable() || item.commands != null;
   }

   public void layoutContent( int wHint, int hHint ) {
      int n = this.itemsList.size();
      // items is a snapshot of itemsList, so children added later are not painted until the next
      // layout.
      this.items = new FormItem[ n ];
      this.itemsList.toArray( this.items );
      // Pending focus is applied first, so the focused child is measured in its focused style.
      boolean focused = this.applyPendingFocus();

      this.tops = new int[ n ];
      int y = 0;
      for ( int i = 0; i < n; i++ ) {
         if ( i > 0 ) {
            y += this.verticalGap;
         }

         this.tops[ i ] = y;
         y += this.items[ i ].getPreferredHeight( wHint, hHint );
      }

      this.childrenHeight = y;
      this.contentWidth = wHint;
      this.contentHeight = y;
      // The offset is clamped to the new height, to the range viewHeight - childrenHeight .. 0;
      // for example, a view of 100 with children of 250 allows -150..0.
      this.clampScroll();
      if ( focused ) {
         this.scrollToFocus();
      }
   }

   private boolean applyPendingFocus() {
      if ( !this.focusPending ) {
         return false;
      }

      this.focusPending = false;
      int i = this.pendingFocusIndex;
      if ( i < 0 || i >= this.itemsList.size() || !focusable( (FormItem) this.itemsList.get( i ) ) ) {
         i = this.nextFocusable( -1, 1 );
      }

      if ( i != -1 ) {
         this.focusChild( i );
      }

      return i != -1;
   }

   public void paintContent( int x, int y, int left, int right, Graphics g ) {
      for ( int i = 0; i < this.items.length; i++ ) {
         // Children start at left, not x, and are shifted up by the (negative) scrollOffset.
         this.items[ i ].paint( left, y + this.tops[ i ] + this.scrollOffset, left, right, g );
      }
   }

   public String getTypeName() {
      return "container";
   }

   public void focusChild( int i ) {
      this.focusItem( i, (FormItem) this.itemsList.get( i ) );
   }

   /**
    * Moves the focus to item (at index i): the old child gets its own style back, the new one
    * wears the focused style while this holder is itself focused.
    */
   public void focusItem( int i, FormItem item ) {
      // The same child keeps its focused style, because styleFocused does nothing while
      // childStyled is set.
      if ( item != this.focusedItem ) {
         this.unstyleFocused();
      }

      this.focusPending = false;
      this.focusedIndex = i;
      this.focusedItem = item;
      this.styleFocused();
      this.scrollToFocus();
      this.invalidate();
      this.requestRepaint();
   }

   public ValueTable replaceStyle( ValueTable style ) {
      ValueTable prev = super.replaceStyle( style );
      // On a new style with nothing focused, the first focusable child is focused. Otherwise the
      // focused child is restyled, which takes effect only when it is not already styled.
      if ( this.focusedIndex == -1 ) {
         int i = this.nextFocusable( -1, 1 );
         if ( i != -1 ) {
            this.focusChild( i );
         }
      } else {
         this.styleFocused();
      }

      return prev;
   }

   public void setStyle( ValueTable style ) {
      super.setStyle( style );
      // The holder's own style no longer applies to the child, so the child gets its saved style
      // back.
      this.unstyleFocused();
   }

   // The focused style is this holder's key 1; a focused holder without one passes its own on.
   private void styleFocused() {
      // A child is styled only once, and only while this holder is focused and has a style.
      if ( this.childStyled || this.focusedItem == null || !this.hasFocus || this.itemStyle == null ) {
         return;
      }

      ValueTable focused = (ValueTable) this.itemStyle.getValue( 1 );
      if ( focused == null ) {
         focused = this.itemStyle;
      }

      // replaceStyle returns the child's own style, which unstyleFocused restores later.
      this.savedStyle = this.focusedItem.replaceStyle( focused );
      this.childStyled = true;
   }

   private void unstyleFocused() {
      if ( this.childStyled ) {
         this.childStyled = false;
         this.focusedItem.setStyle( this.savedStyle );
         // Without a style of its own the child looks its style up again when next measured.
         this.focusedItem.measured = false;
      }
   }

   private int nextFocusable( int from, int step ) {
      int n = this.itemsList.size();
      // The search starts one step past from, so from -1 with step 1 starts at child 0. It returns
      // -1 when it runs off either end.
      for ( int i = from + step; i >= 0 && i < n; i += step ) {
         if ( focusable( (FormItem) this.itemsList.get( i ) ) ) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Offers the key to the focused child first; UP and DOWN then move the focus, or scroll when
    * the next focusable child is out of view.
    */
   public boolean handleKey( int keyCode, int action ) {
      this.applyPendingFocus();
      if ( this.focusedItem != null && this.focusedItem.handleKey( keyCode, action ) ) {
         this.scrollToFocus();
         this.requestRepaint();
         return true;
      }

      if ( action == Canvas.UP || action == Canvas.DOWN ) {
         return this.moveFocus( action == Canvas.UP ? -1 : 1 );
      }

      return super.handleKey( keyCode, action );
   }

   private boolean moveFocus( int step ) {
      int next = this.nextFocusable( this.focusedIndex, step );
      // Scrolling happens only in a holder with a view, and only while the last layout matches the
      // current children, so that tops and preferredHeight are current.
      if ( this.viewHeight > 0 && this.items.length == this.itemsList.size() ) {
         boolean outOfView = next == -1;
         if ( next != -1 ) {
            int top = this.tops[ next ] + this.scrollOffset;
            int bottom = top + this.items[ next ].preferredHeight;
            // Going down, the next child is out of view when its top is at or below the view
            // bottom. Going up, it is out of view when its bottom is at or above the view top.
            outOfView = step > 0 ? top >= this.viewHeight : bottom <= 0;
         }

         if ( outOfView ) {
            int old = this.scrollOffset;
            // Each step scrolls a third of the view plus one pixel; for example, a view of 90
            // scrolls 31.
            this.scrollOffset -= step * ( this.viewHeight / 3 + 1 );
            this.clampScroll();
            // If clamping left the offset unchanged, the end is reached, so the focus moves
            // instead, or false is returned when there is no next child.
            if ( this.scrollOffset != old ) {
               this.requestRepaint();
               return true;
            }
         }
      }

      if ( next == -1 ) {
         return false;
      }

      this.focusItem( next, (FormItem) this.itemsList.get( next ) );
      return true;
   }

   private void clampScroll() {
      if ( this.viewHeight <= 0 ) {
         return;
      }

      // min is 0 or positive when the children fit the view, and the next check then pins the
      // offset to 0.
      int min = this.viewHeight - this.childrenHeight;
      if ( this.scrollOffset < min ) {
         this.scrollOffset = min;
      }

      if ( this.scrollOffset > 0 ) {
         this.scrollOffset = 0;
      }
   }

   /**
    * Scrolls the least amount that shows the focused child, or its internal area, or the
    * focused child of a holder inside this one (by where they were last painted).
    */
   public void scrollToFocus() {
      FormItem item = this.focusedItem;
      // tops can be shorter than itemsList between an add and the next layout.
      if ( this.viewHeight <= 0 || item == null || this.focusedIndex >= this.tops.length ) {
         return;
      }

      int top = this.tops[ this.focusedIndex ];
      int h = item.preferredHeight;
      // A child that reports an internal area (such as a cursor) is scrolled to that area instead
      // of its whole height.
      if ( item.internalX != item.noSize ) {
         top += item.internalY;
         h = item.internalHeight;
      } else if ( item instanceof ItemHolder ) {
         FormItem inner = ( (ItemHolder) item ).focusedItem;
         if ( inner != null && inner.boundsBottom > inner.boundsTop ) {
            // The inner child's position is taken relative to its holder, from where both were
            // last painted.
            top += inner.boundsTop - item.boundsTop;
            h = inner.boundsBottom - inner.boundsTop;
         }
      }

      // The bottom is fixed first and the top second, so a child taller than the view shows its
      // top.
      if ( top + h + this.scrollOffset > this.viewHeight ) {
         this.scrollOffset = this.viewHeight - top - h;
      }

      if ( top + this.scrollOffset < 0 ) {
         this.scrollOffset = -top;
      }

      this.clampScroll();
   }
}
