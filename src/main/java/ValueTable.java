/**
 * Holds fixed layout settings for an element (margins, paddings, gaps, layout flags, text color,
 * font, icon and accessory) plus an optional lookup of extra values. The lookup uses parallel keys
 * and values arrays. Each getter scans the keys in order and returns the value at the first match,
 * or null when keys is null or no key matches.
 */
public class ValueTable
{
  public final int marginLeft;
  /**
   * Shared Boolean instances for use in the values array.
   */
  public static final Boolean TRUE= new Boolean(true);
  public static final Boolean FALSE= new Boolean(false);
  public final Accessory accessory;
  public final javax.microedition.lcdui.Font font;
  private final short[] keys;
  private final Object[] values;
  public final IconSource icon;
  public final int textColor;
  public final int paddingLeft;
  public final int marginBottom;
  public final int layoutFlags;
  public final int paddingRight;
  public final int paddingTop;
  public final int paddingBottom;
  public final int verticalGap;
  public final int horizontalGap;
  public final int marginTop;
  public final int marginRight;
  public final String name;
	
  public ValueTable (int marginLeft, int marginRight, int marginTop, int marginBottom, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int verticalGap, int horizontalGap, int layoutFlags, int textColor, javax.microedition.lcdui.Font font, IconSource icon, Accessory accessory, String name, short[] keys, Object[] values)
  {
  	this.marginLeft= marginLeft;
  	this.marginRight= marginRight;
  	this.marginTop= marginTop;
  	this.marginBottom= marginBottom;
  	this.paddingLeft= paddingLeft;
  	this.paddingTop= paddingTop;
  	this.paddingRight= paddingRight;
  	this.paddingBottom= paddingBottom;
  	this.verticalGap= verticalGap;
  	this.horizontalGap= horizontalGap;
  	this.layoutFlags= layoutFlags;
  	this.textColor= textColor;
  	this.font= font;
  	this.icon= icon;
  	this.accessory= accessory;
  	this.name= name;
  	// The arrays are stored as given. values must be at least as long as keys, because lookups
  	// index it by key position.
  	this.values= values;
  	this.keys= keys;
  }

  public Object getValue (int key)
  {
    if (keys == null)
    {
      return null;
    }
    for (int i = 0; i < keys.length; i++)
    {
      if (keys[i] == key)
      {
        return (values[i]);
      }
    }
    return null;
  }
  public Integer getInteger (int key)
  {
    if (keys == null)
    {
      return null;
    }
    for (int i = 0; i < keys.length; i++)
    {
      if (keys[i] == key)
      {
        // A stored value that is not an Integer makes this cast throw ClassCastException.
        return ((Integer) values[i]);
      }
    }
    return null;
  }
  public Boolean getBoolean (int key)
  {
    if (keys == null)
    {
      return null;
    }
    for (int i = 0; i < keys.length; i++)
    {
      if (keys[i] == key)
      {
        // A stored value that is not a Boolean makes this cast throw ClassCastException.
        return ((Boolean) values[i]);
      }
    }
    return null;
  }
}
