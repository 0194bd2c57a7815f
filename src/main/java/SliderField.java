/*
 * A gauge drawn as an outlined bar filled in proportion to value out of maxValue; setValue stores
 * a new value and repaints, and the bar takes the full width it is offered at a fixed 10 pixels
 * high.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A gauge: a bar filled to value out of maxValue, in the colour under style key 18.
 */
public class SliderField extends FormItem {
   private final int maxValue;
   private int value;

   public SliderField( String label, boolean interactive, int maxValue, int initialValue ) {
      super( label, 0, 0, null );
      this.maxValue = maxValue;
      this.value = initialValue;
   }

   public void setValue( int value ) {
      this.value = value;
      this.requestRepaint();
   }

   public void layoutContent( int wHint, int hHint ) {
      this.contentWidth = wHint;
      this.contentHeight = 10;
   }

   public void paintContent( int x, int y, int left, int right, Graphics g ) {
      Integer color = this.itemStyle.getInteger( 18 );
      g.setColor( color == null ? this.itemStyle.textColor : color.intValue() );
      g.drawRect( x, y, this.contentWidth - 1, this.contentHeight - 1 );
      // The fill multiplies before dividing, so with contentWidth 104, value 25 and maxValue 100
      // it is (100 * 25) / 100 = 25 pixels inside the 2-pixel margin.
      g.fillRect( x + 2, y + 2, ( this.contentWidth - 4 ) * this.value / this.maxValue, this.contentHeight - 4 );
   }

   public String getTypeName() {
      return "gauge";
   }
}
