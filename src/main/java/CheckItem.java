/*
 * Shows a choice entry that, for exclusive and multiple choices, draws a radio or check mark
 * beside the text. layoutContent() reserves the mark's width and height, picks the mark or blank
 * image to match selected, and delegates the rest to the superclass. paintContent() draws that
 * image and then shifts the area handed to the superclass. The mark images are drawn once into
 * static fields, so every instance of the class reuses the first ones created.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckItem extends ChoiceItem2 {
   public boolean selected;
   private int kind;
   /**
    * True only for EXCLUSIVE and MULTIPLE kinds; other kinds lay out and paint exactly like the
    * superclass.
    */
   private boolean hasMark;
   private boolean checkbox;

   private int color;

   private Image currentImage;
   private boolean noBlank;
   private Image markImage;
   private Image blankImage;
   /**
    * Mark width plus horizontalGap, subtracted from the content area during layout and painting.
    */
   private int markWidth;
   /**
    * Height added above the text when the mark is taller than the text, so both stay centred
    * together.
    */
   private int extraHeight;
   private static Image radioMarkImage;
   private static Image radioBlankImage;
   private static Image checkMarkImage;
   private static Image checkBlankImage;

   public CheckItem( String text, Image image, int kind, ValueTable style ) {
      super( text, image, style );
      this.hasMark = kind == Choice.EXCLUSIVE || kind == Choice.MULTIPLE;
      this.kind = kind;
      this.checkbox = kind == Choice.MULTIPLE;
   }

   public String getTypeName() {
      // IMPLICIT gives "listitem", and any kind other than the three tested gives "popup".
      return this.kind == Choice.EXCLUSIVE ? "radiobox" : ( this.kind == Choice.MULTIPLE ? "checkbox" : ( this.kind == Choice.IMPLICIT ? "listitem" : "popup" ) );
   }

   public boolean isFocusable() {
      return true;
   }

   public void layoutContent( int wHint, int hHint ) {
      if ( !this.hasMark ) {
         super.layoutContent( wHint, hHint );
      } else {
         if ( this.markImage == null ) {
            this.markImage = this.getMarkIcon();
         }

         if ( this.blankImage == null && !this.noBlank ) {
            this.blankImage = this.getBlankIcon();
         }

         // Blank and mark images can differ in size (radio 11 px, check 12 px per side), so the
         // larger of the two sets the reserved space.
         int w = this.markImage.getWidth();
         if ( !this.noBlank && this.blankImage.getWidth() > w ) {
            w = this.blankImage.getWidth();
         }

         // The reserved width is the wider of the two marks plus horizontalGap.
         this.markWidth = w + this.horizontalGap;
         int h = this.markImage.getHeight();
         if ( !this.noBlank && this.blankImage.getHeight() > h ) {
            h = this.blankImage.getHeight();
         }

         super.layoutContent( wHint - this.markWidth, hHint - this.markWidth );
         this.contentWidth += this.markWidth;
         // Example: a 12 px mark beside 10 px of text raises contentHeight to 12 and sets
         // extraHeight to 2.
         if ( this.contentHeight < h ) {
            this.extraHeight = h - this.contentHeight;
            this.contentHeight = h;
         } else {
            this.extraHeight = 0;
         }

         // Until this first layout the images are null, so a setSelected() call made earlier
         // leaves currentImage null and nothing is drawn.
         if ( this.selected ) {
            this.currentImage = this.markImage;
         } else {
            this.currentImage = this.blankImage;
         }

      }
   }

   private Image getMarkIcon() {
      Graphics g;
      // Checkbox mark: a double 12x12 frame crossed by both diagonals. It is created only on the
      // first call and drawn in the color of the instance that made it.
      if ( this.checkbox ) {
         if ( checkMarkImage == null ) {
            checkMarkImage = Image.createImage( 12, 12 );
            g = checkMarkImage.getGraphics();
            g.setColor( this.color );
            g.drawRect( 0, 0, 11, 11 );
            g.drawRect( 1, 1, 9, 9 );
            g.drawLine( 0, 0, 11, 11 );
            g.drawLine( 11, 0, 0, 11 );
         }

         return checkMarkImage;
      } else {
         // Radio mark: an 11x11 square of color holding a white disc with a 5 px dot in color.
         if ( radioMarkImage == null ) {
            radioMarkImage = Image.createImage( 11, 11 );
            g = radioMarkImage.getGraphics();
            g.setColor( this.color );
            g.fillRect( 0, 0, 12, 12 );
            g.setColor( 16777215 );
            g.fillArc( 1, 1, 9, 9, 0, 360 );
            g.setColor( this.color );
            g.fillArc( 3, 3, 5, 5, 0, 360 );
         }

         return radioMarkImage;
      }
   }

   private Image getBlankIcon() {
      Graphics g;
      // The blank versions are the same shapes without the cross or the dot.
      if ( this.checkbox ) {
         if ( checkBlankImage == null ) {
            checkBlankImage = Image.createImage( 12, 12 );
            g = checkBlankImage.getGraphics();
            g.setColor( this.color );
            g.drawRect( 0, 0, 11, 11 );
            g.drawRect( 1, 1, 9, 9 );
         }

         return checkBlankImage;
      } else {
         if ( radioBlankImage == null ) {
            radioBlankImage = Image.createImage( 11, 11 );
            g = radioBlankImage.getGraphics();
            g.setColor( this.color );
            g.fillRect( 0, 0, 12, 12 );
            g.setColor( 16777215 );
            g.fillArc( 1, 1, 9, 9, 0, 360 );
         }

         return radioBlankImage;
      }
   }

   public void paintContent( int x, int y, int left, int right, Graphics g ) {
      if ( this.hasMark ) {
         if ( this.rightAligned ) {
            if ( this.currentImage != null ) {
               // The mark sits against the right bound.
               g.drawImage( this.currentImage, right, y + this.contentHeight / 2, Graphics.VCENTER | Graphics.RIGHT );
            }

            // Content is painted in the space left beside the mark, so both x and the right bound
            // move by markWidth.
            x -= this.markWidth;
            right -= this.markWidth;
         } else {
            if ( this.currentImage != null ) {
               g.drawImage( this.currentImage, x, y + this.contentHeight / 2, Graphics.VCENTER | Graphics.LEFT );
            }

            x += this.markWidth;
            left += this.markWidth;
         }

         // Moves the text down by extraHeight.
         y += this.extraHeight;
      }

      super.paintContent( x, y, left, right, g );
   }

   public void applyStyle( ValueTable style ) {
      super.applyStyle( style );
      if ( this.hasMark ) {
         ;
      }

   }

   /**
    * Only swaps the displayed image, using the images cached at layout, and does not lay out or
    * repaint.
    */
   public void setSelected( boolean selected ) {
      this.selected = selected;
      if ( selected ) {
         this.currentImage = this.markImage;
      } else {
         this.currentImage = this.blankImage;
      }

   }

   public void toggle() {
      this.setSelected( !this.selected );
   }
}
