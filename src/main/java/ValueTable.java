/**
 * Immutable set of layout values together with a sparse map from short keys to values, searched
 * linearly.
 */
public class ValueTable
{
  public final int id;
  public static final Boolean TRUE= new Boolean(true);
  public static final Boolean FALSE= new Boolean(false);
  public final Accessory palette;
  public final javax.microedition.lcdui.Font font;
  private final short[] keys;
  private final Object[] values;
  public final IconSource layout;
  public final int width;
  public final int height;
  public final int flags;
  public final int weight;
  public final int columns;
  public final int spacing;
  public final int padding;
  public final int marginTop;
  public final int marginBottom;
  public final int x;
  public final int y;
  public final String label;
	
  /**
   * The parameter names do not match the fields they are stored in (pr goes to marginTop, pt to
   * weight); use the order of the assignments, not the names.
   */
  public ValueTable (int id, int y, int x, int f, int h, int columns, int spacing, int pl, int pr, int pb, int pt, int txtW, javax.microedition.lcdui.Font font, IconSource plt, Accessory compo, String title, short[] keys, Object[] values)
  {
  	this.id= id;
  	this.y= y;
  	this.x= x;
  	this.flags= f;
  	this.height= h;
  	this.spacing= spacing;
  	this.columns= columns;
  	this.padding= pl;
  	this.marginTop= pr;
  	this.marginBottom= pb;
  	this.weight= pt;
  	this.width= txtW;
  	this.font= font;
  	this.layout= plt;
  	this.palette= compo;
  	this.label= title;
  	this.values= values;
  	this.keys= keys;
  }

  /**
   * Returns the value for the first matching key, or null when there are no keys or no match. keys
   * and values must be the same length.
   */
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
        // Throws ClassCastException if the stored value is not an Integer.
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
        return ((Boolean) values[i]);
      }
    }
    return null;
  }
}
