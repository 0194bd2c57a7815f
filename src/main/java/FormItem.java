/*
 * Base of all form items: works out the preferred size from the style (margins, border, padding),
 * the optional label and the subclass's layoutContent(), then paints the label, icon, content and
 * accessory in that box. The measured flag caches the result. getPreferredWidth(),
 * getPreferredHeight() and paint() measure only when it is false, and setLabel(), applyStyle() and
 * invalidate() clear it. measure() applies the style on first use, so subclass fields filled from
 * the style are ready before layoutContent() runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public abstract class FormItem {
   public Poller screen;
   public TextLabel label;
   /**
    * Set by measure() when the label fits on the same row as the content; paint() then lays them
    * out side by side, not stacked.
    */
   private boolean labelBeside;
   public FormItem parent;
   public String typeName;
   public boolean initialized;
   public ItemCommandHandler commandListener;
   public ValueTable itemStyle;
   public ValueTable labelStyle;
   public IconSource icon;
   public Accessory accessory;
   public int layoutFlags;
   public int mode;
   public int width;
   public int height;
   public int preferredWidth;
   public int preferredHeight;
   public int paddingLeft;
   public int paddingTop;
   public int paddingRight;
   public int paddingBottom;
   public int verticalGap;
   public int horizontalGap;
   public int marginLeft;
   public int marginTop;
   public int marginRight;
   public int marginBottom;
   public int contentWidth;
   public int contentHeight;
   public int borderWidth;
   public int minWidth;
   public int minHeight;
   public CommandSet commands;
   public Command defaultCommand;
   /**
    * Size of the bordered box without margins or label, passed to icon and accessory painting.
    */
   public int boxWidth;
   public int boxHeight;
   public boolean measured;
   public boolean centered;
   public boolean fullWidth;
   public boolean rightAligned;
   /**
    * Area covered by the last paint() call; replaceStyle() reads top equal to bottom as never
    * painted.
    */
   public int boundsLeft;
   public int boundsTop;
   public int boundsRight;
   public int boundsBottom;
   public int contentX;
   public int contentY;
   public int noSize;
   public int lastWidthHint;
   public int lastHeightHint;
   public int extraHeightHint;
   public boolean hasFocus;
   // The area inside the item that the parent scrolls to; internalX -9999 means none.
   public int internalX = -9999;
   public int internalY;
   public int internalWidth;
   public int internalHeight;

   public FormItem() {
      this( null, 0, 0, null );
   }

   public FormItem( String text, int layout, int mode, ValueTable style ) {
      this.labelStyle = FormLayout.labelStyle;
      // Marker value for no size.
      this.noSize = -9999;
      this.itemStyle = style;
      this.layoutFlags = layout;
      this.mode = mode;
      if ( text != null && text.length() != 0 ) {
         this.setLabel( text );
      }

      // A null style leaves initialized false and itemStyle null, so the first measure() resolves
      // a style through initStyle(). A non-null style is applied on the first measure().
      if ( style == null ) {
         this.layoutFlags = layout;
      } else {
         this.itemStyle = style;
         this.initialized = false;
      }

   }

   public void setLabel( String s ) {
      // The label is created once and parented to this item; later calls only change its text.
      if ( this.label == null ) {
         this.label = new TextLabel( null, s, this.labelStyle );
         this.label.parent = this;
      }

      this.label.setText( s );
      if ( this.measured ) {
         this.requestRepaint();
      }

      // Because measured is cleared, the next preferred-size query measures again.
      this.measured = false;
   }

   public String getLabel() {
      return this.label == null ? null : this.label.getText();
   }

   public void setMode( int mode ) {
      this.mode = mode;
   }

   public void applyStyle( ValueTable style ) {
      this.measured = false;
      this.initialized = true;
      this.itemStyle = style;
      // The shared fallback style keeps the layout flags given to the constructor.
      if ( style != FormLayout.fallbackStyle ) {
         this.layoutFlags = style.layoutFlags;
      }

      // Both LAYOUT_LEFT and LAYOUT_RIGHT mean centred; LAYOUT_RIGHT alone means right-aligned.
      // LAYOUT_EXPAND requests full width.
      if ( ( this.layoutFlags & Item.LAYOUT_CENTER ) == Item.LAYOUT_CENTER ) {
         this.centered = true;
         this.rightAligned = false;
      } else {
         this.centered = false;
         if ( ( this.layoutFlags & Item.LAYOUT_RIGHT ) == Item.LAYOUT_RIGHT ) {
            this.rightAligned = true;
         } else {
            this.rightAligned = false;
         }
      }

      if ( ( this.layoutFlags & Item.LAYOUT_EXPAND ) == Item.LAYOUT_EXPAND ) {
         this.fullWidth = true;
      } else {
         this.fullWidth = false;
      }

      this.icon = style.icon;
      this.accessory = style.accessory;
      // An accessory's depth wins over the icon's border width as the border inset.
      if ( this.accessory != null ) {
         this.borderWidth = this.accessory.depth;
      } else if ( this.icon != null ) {
         this.borderWidth = this.icon.borderWidth;
      } else {
         this.borderWidth = 0;
      }

      this.paddingLeft = style.paddingLeft;
      this.paddingRight = style.paddingRight;
      this.paddingTop = style.paddingTop;
      this.paddingBottom = style.paddingBottom;
      this.verticalGap = style.verticalGap;
      this.horizontalGap = style.horizontalGap;
      this.marginLeft = style.marginLeft;
      this.marginRight = style.marginRight;
      this.marginTop = style.marginTop;
      this.marginBottom = style.marginBottom;
      // Label styling can be nested in the item style; otherwise the shared default label style is
      // used.
      ValueTable labelStyle = (ValueTable) style.getValue( 3 );
      if ( labelStyle != null ) {
         this.labelStyle = labelStyle;
      } else {
         this.labelStyle = FormLayout.labelStyle;
      }

      if ( this.label != null ) {
         this.label.applyStyle( this.labelStyle );
      }

   }

   public int getPreferredWidth( int hint, int hHint ) {
      // The cached sizes are used while measured is true; false forces a new measure.
      if ( !this.measured ) {
         this.measure( hint, hHint );
      }

      return this.preferredWidth;
   }

   public int getPreferredHeight( int wHint, int hHint ) {
      if ( !this.measured ) {
         this.measure( wHint, hHint );
      }

      return this.preferredHeight;
   }

   /**
    * Adding the same command twice is ignored, and the first command turns mode 0 into 1.
    */
   public void addCommand( Command cmd ) {
      if ( this.commands == null ) {
         this.commands = new CommandSet();
      }

      if ( !this.commands.contains( cmd ) ) {
         this.commands.add( cmd );
         if ( this.mode == 0 ) {
            this.mode = 1;
         }

         if ( this.measured ) {
            this.requestRepaint();
         }

      }
   }

   public void requestRepaint() {
      // Clears the parent's measured flag so it will be measured again.
      if ( this.parent instanceof ItemHolder ) {
         ( (ItemHolder) this.parent ).measured = false;
      }

      Poller poller = this.getScreen();
      // Repaints only when this item's screen is the one currently held by FormLayout.poller.
      if ( poller != null && poller == FormLayout.poller ) {
         poller.repaint();
      }

   }

   /**
    * Clears measured on every ancestor so the containers lay out again, but repaints only if this
    * item had been measured.
    */
   public void invalidate() {
      for ( FormItem iter = this.parent; iter != null; iter = iter.parent ) {
         iter.measured = false;
      }

      if ( this.measured ) {
         this.measured = false;
         this.requestRepaint();
      }

   }

   /**
    * Items that hold no screen use the screen of their topmost ancestor, which may itself be null.
    */
   public Poller getScreen() {
      if ( this.screen != null ) {
         return this.screen;
      } else if ( this.parent != null ) {
         FormItem iter;
         for ( iter = this.parent; iter.parent != null; iter = iter.parent ) {
            ;
         }

         return iter.screen;
      } else {
         return null;
      }
   }

   public int getHeight() {
      return this.height;
   }

   public void requestFocus() {
      Poller screen = this.getScreen();
      // A null screen fails the instanceof test, so the exception is also thrown when the item has
      // no screen.
      if ( screen instanceof FormScreen && screen != null ) {
         ( (FormScreen) screen ).setFocusedItem( this );
      } else {
         throw new IllegalStateException();
      }
   }

   /**
    * Measures if needed, records the bounds, then paints the label, optional icon, subclass
    * content and accessory in that order; the accessory is drawn over the content.
    */
   public void paint( int x, int y, int left, int right, Graphics g ) {
      // The width is right minus left.
      int boundsWidth = right - left;
      if ( !this.measured ) {
         this.measure( right - x, boundsWidth );
      }

      this.boundsLeft = left;
      this.boundsTop = y;
      this.boundsRight = right;
      this.boundsBottom = y + this.preferredHeight;
      if ( this.label != null ) {
         // A side label gets the space left of the content width and pushes x and left to its
         // right; a stacked label pushes y below it.
         if ( this.labelBeside ) {
            this.label.paint( x, y, left, right - this.preferredWidth, g );
            x += this.label.preferredWidth;
            left += this.label.preferredWidth;
         } else {
            this.label.paint( x, y, left, right, g );
            y += this.label.preferredHeight;
         }
      }

      left += this.marginLeft + this.borderWidth + this.paddingLeft;
      right -= this.marginRight + this.borderWidth + this.paddingRight;
      // Example: with boundsWidth 200 and preferredWidth 120, a centred item moves right by 40 and
      // a right-aligned one by 80.
      if ( this.centered && boundsWidth > this.preferredWidth ) {
         x += ( boundsWidth - this.preferredWidth ) / 2;
      } else if ( this.rightAligned && boundsWidth > this.preferredWidth ) {
         x += boundsWidth - this.preferredWidth;
      }

      int contentTop = y + this.marginTop;
      int contentLeft = x + this.marginLeft;
      boolean shiftY = false;
      boolean paintIcon = true;
      int labelY = 0;
      if ( this.icon != null ) {
         int iconX = contentLeft;
         // An image icon is skipped when the label's own image icon sits beside the content and is
         // at least as tall. When that label is shorter, the icon is drawn lower by the label's
         // height. With no label, the icon is drawn from x 0.
         if ( this.icon instanceof ImageIcon ) {
            if ( this.label != null ) {
               if ( this.label.icon != null && this.label.icon instanceof ImageIcon && this.labelBeside ) {
                  if ( this.label.contentHeight < this.contentHeight ) {
                     shiftY = true;
                  } else {
                     paintIcon = false;
                  }
               }
            } else {
               iconX = 0;
            }
         }

         if ( paintIcon ) {
            if ( shiftY ) {
               labelY = this.label.getHeight();
            }

            this.icon.paint( iconX, contentTop + labelY, this.boxWidth, this.boxHeight, g );
         }
      }

      int contentX = contentLeft + this.borderWidth + this.paddingLeft;
      // borderWidth is also used as a vertical inset, matching the height calculation in measure().
      int contentY = contentTop + this.borderWidth + this.paddingTop;
      // The content origin is also stored in the contentX and contentY fields for use after
      // painting.
      this.paintContent( this.contentX = contentX, this.contentY = contentY, left, right, g );
      if ( this.accessory != null ) {
         this.accessory.draw( contentLeft, contentTop, this.boxWidth, this.boxHeight, g );
      }

   }

   /**
    * Works out preferredWidth, preferredHeight and the box size. hHint is the width that the
    * label-beside test and the final clamp compare against.
    */
   public final void measure( int wHint, int hHint ) {
      if ( this.itemStyle != null && !this.initialized ) {
         this.applyStyle( this.itemStyle );
      } else if ( this.itemStyle == null ) {
         this.initStyle();
      }

      int labelWidth = 0;
      int labelHeight = 0;
      if ( this.label != null ) {
         if ( !this.label.measured ) {
            this.label.measure( wHint, hHint );
         }

         labelWidth = this.label.preferredWidth;
         labelHeight = this.label.preferredHeight;
      }

      int paddingX = this.paddingLeft + this.paddingRight;
      // The border width is counted twice, reserving room on both sides.
      int borderGap = this.borderWidth + this.borderWidth;
      // Example: margins 2 and 2, border 1 and padding 3 and 3 give insetX = 2 + 2 + 6 + 2 = 12,
      // so layoutContent() gets wHint - 12.
      int insetX = this.marginLeft + borderGap + paddingX + this.marginRight;
      this.layoutContent( wHint - insetX, hHint - insetX );
      this.preferredWidth = insetX + this.contentWidth;
      int insetY = this.marginTop + this.borderWidth + this.paddingTop + this.paddingBottom + this.borderWidth + this.marginBottom;
      int innerHeight = this.contentHeight;
      // When the label fits beside the content within hHint, the two are placed side by side
      // (labelBeside true). Otherwise the label height is stacked on top.
      if ( this.preferredWidth + labelWidth <= hHint ) {
         this.preferredWidth += labelWidth;
         this.labelBeside = true;
         // LAYOUT_NEWLINE_AFTER on the label puts it on its own row even when it fits beside the
         // content.
         if ( this.label != null && ( this.label.layoutFlags & Item.LAYOUT_NEWLINE_AFTER ) != 0 ) {
            this.labelBeside = false;
            innerHeight += labelHeight;
         }

         // A side label taller than the whole item sets the height, so innerHeight grows until the
         // item is as tall as the label.
         if ( innerHeight + insetY < labelHeight ) {
            innerHeight = labelHeight - insetY;
         }
      } else {
         innerHeight += labelHeight;
         this.labelBeside = false;
      }

      // LAYOUT_EXPAND takes the whole hint; otherwise the width is capped at it.
      if ( this.fullWidth ) {
         this.preferredWidth = hHint;
      } else if ( this.preferredWidth > hHint ) {
         this.preferredWidth = hHint;
      }

      this.preferredHeight = innerHeight + insetY;
      // The box leaves out margins and the label: label width when it sits beside, label height
      // when it is stacked.
      if ( this.labelBeside ) {
         this.boxWidth = this.preferredWidth - this.marginLeft - this.marginRight - labelWidth;
         this.boxHeight = innerHeight + insetY - this.marginTop - this.marginBottom;
      } else {
         this.boxWidth = this.preferredWidth - this.marginLeft - this.marginRight;
         this.boxHeight = innerHeight + insetY - this.marginTop - this.marginBottom - labelHeight;
      }

      this.measured = true;
   }

   /**
    * Finds the screen before choosing the style so FormLayout.findStyle() can use it, and resolves
    * a style from the type name when none was given.
    */
   public void initStyle() {
      if ( this.screen == null ) {
         if ( this.parent != null ) {
            this.screen = this.getScreen();
         } else {
            this.screen = FormLayout.poller;
         }
      }

      if ( this.itemStyle == null ) {
         this.typeName = this.getTypeName();
         this.applyStyle( FormLayout.findStyle( this ) );
      } else {
         this.typeName = this.itemStyle.name;
      }

      this.initialized = true;
   }

   public void notifyStateChanged() {
      this.requestRepaint();
   }

   public void onShow() {
   }

   public void onHide() {
   }

   public abstract void layoutContent( int wHint, int hHint );

   public abstract void paintContent( int x, int y, int left, int right, Graphics g );

   public abstract String getTypeName();

   public boolean isFocusable() {
      return false;
   }

   /**
    * Returns true only when the key was used, so callers can pass other keys on.
    */
   public boolean handleKey( int keyCode, int action ) {
      // FIRE fires the default command, but only when both a command and a listener are set.
      if ( action == Canvas.FIRE && this.defaultCommand != null && this.commandListener != null ) {
         this.commandListener.onItemCommand( this.defaultCommand, this );
         return true;
      } else {
         return false;
      }
   }

   /**
    * Applies a focus style and returns the old one, which the caller hands back to setStyle() to
    * restore it. An item that has already been painted with height gets 5 px more. Screens are
    * told only when the item has commands.
    */
   public ValueTable replaceStyle( ValueTable style ) {
      ValueTable prev = this.itemStyle;
      this.applyStyle( style );
      this.hasFocus = true;
      if ( this.commands != null ) {
         Poller poller = this.getScreen();
         if ( poller != null ) {
            poller.itemStyleReplaced( this );
         }
      }

      if ( this.boundsTop != this.boundsBottom ) {
         this.boundsBottom += 5;
         this.preferredHeight += 5;
      }

      return prev;
   }

   public void setStyle( ValueTable style ) {
      if ( style != null ) {
         this.applyStyle( style );
      } else {
         this.icon = null;
         this.accessory = null;
         this.itemStyle = null;
      }

      this.hasFocus = false;
      if ( this.commands != null ) {
         Poller poller = this.getScreen();
         if ( poller != null ) {
            poller.itemStyleCleared( this );
         }
      }

   }
}
