import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text label with an optional image placed left, right, top or bottom, or centred, according to
 * alignment.
 */
public class ChoiceItem2 extends TextLabel {

  public Image image;
  // Where the icon sits relative to the text.
  private int alignment = Graphics.LEFT;
  // Actual measured metrics of the image.
  private int iconWidth;
  private int iconHeight;
  private int iconOffsetY;

  public ChoiceItem2 (String text, Image image, ValueTable style) {
    super(null, text, 1, style);
    if (image != null) {
      setImage(image);
    }
  }

  public String getTypeName () {
    return "icon";
  }

  public void layoutContent (int maxWidth, int maxHeight) {
    if (image == null) {
      super.layoutContent(maxWidth, maxHeight);
      return;
    }
    iconWidth = image.getWidth();
    iconHeight = image.getHeight();
    // Side placement reserves the icon width plus horizontalGap. If the icon is taller than the
    // text, the text is offset to centre it. For example, icon 20 and text 12 give an offset of 4
    // and a height of 20.
    if (alignment == Graphics.LEFT || alignment == Graphics.RIGHT) {
      iconWidth += horizontalGap;
      maxWidth -= iconWidth;
      super.layoutContent(maxWidth, maxHeight - iconWidth);
      if (iconHeight > contentHeight) {
        iconOffsetY = (iconHeight - contentHeight) / 2;
        contentHeight = iconHeight;
      } else {
        iconOffsetY = 0;
      }
      // A full-width right-aligned item takes all remaining width, so the icon sits at the right
      // edge.
      if (this.fullWidth && alignment == Graphics.RIGHT) {
        contentWidth = maxWidth;
      }
      contentWidth += iconWidth;
    } else {
      // Vertical placement stacks the icon height plus verticalGap, and the width is the wider of
      // icon and text.
      iconHeight += verticalGap;
      super.layoutContent(maxWidth, maxHeight);
      contentHeight += iconHeight;
      if (iconWidth > contentWidth) {
        contentWidth = iconWidth;
      }
    }
  }

  public void paintContent (int x0, int y0, int leftX, int rightX, Graphics g) {
    if (image != null) {
      if (alignment == Graphics.LEFT) {
        g.drawImage(image, x0, y0, Graphics.TOP | Graphics.LEFT);
        x0 += iconWidth;
        leftX += iconWidth;
        y0 += iconOffsetY;
      } else if (alignment == Graphics.RIGHT) {
        g.drawImage(image, x0 + contentWidth, y0, Graphics.TOP | Graphics.RIGHT);
        rightX -= iconWidth;
        y0 += iconOffsetY;
      } else if (alignment == Graphics.TOP) {
        g.drawImage(image, leftX + (rightX - leftX) / 2, y0, Graphics.TOP | Graphics.HCENTER);
        y0 += iconHeight;
      } else if (alignment == Graphics.BOTTOM) {
        // BOTTOM and centred placement leave the text origin unchanged.
        g.drawImage(image, leftX + (rightX - leftX) / 2, y0 + contentHeight, Graphics.BOTTOM | Graphics.HCENTER);
      } else {
        g.drawImage(image, leftX + (rightX - leftX) / 2, y0 + contentHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      }
    }
    super.paintContent(x0, y0, leftX, rightX, g);
  }

  public void applyStyle (ValueTable newStyle) {
    super.applyStyle(newStyle);
  }

  public void setImage (Image img) {
    this.measured = false;
    this.image = img;
  }

  public void setAlignment (int alignment) {
    this.alignment = alignment;
    this.measured = false;
  }
}
