/*
 * Keeps shared UI resources in static fields: a default font, an image cache keyed by resource
 * path, a fixed set of ValueTable styles and a table that maps names to styles. The static block
 * puts eight styles under the keys "0" to "7" and six more under names. findStyle builds ever less
 * specific keys from the screen's style name, the parent's type name and the item's own type name.
 * It falls back to the type name alone and then to defaultStyle, and it stores any compound-key
 * result back in the table. Static initialisers run in textual order, so each style named inside
 * another style's arrays has to be declared above it.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormLayout {

  public static Poller poller;
  public static Display display;
  public static PollThread pollThread;

  public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final IconSource defaultBackground = new ColorBox(0xFFFFFF);
  public static final Accessory noAccessory = null;

  // Images kept in memory, by resource path.
  public static Hashtable imageCache;

  /**
   * Returns a cached image for the url whenever one exists, whatever keepInMemory says. Otherwise
   * it loads the resource and caches it only when keepInMemory is true, creating the table on
   * first use. If createImage throws an IOException, nothing is cached.
   */
  public static Image loadImage (String url, Object element, boolean keepInMemory) throws IOException {
    if (imageCache != null) {
      Image cached = (Image)imageCache.get(url);
      if (cached != null) {
        return cached;
      }
    }
    Image image = Image.createImage(url);
    if (keepInMemory) {
      if (imageCache == null) {
        imageCache = new Hashtable();
      }
      imageCache.put(url, image);
    }
    return image;
  }
  /////////////////////////////////////////////////////////////////

  public static final ValueTable defaultStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, defaultFont, defaultBackground, noAccessory, "default", null, null);
  /**
   * Both aliases refer to the same defaultStyle object, so a change made through one is seen
   * through all three names.
   */
  public static final ValueTable defaultStyleAlias = defaultStyle;
  public static final ValueTable fallbackStyle = defaultStyle;
  /**
   * Each style passes a literal name string, and the trailing two arguments are parallel arrays of
   * equal length, or both null.
   */
  public static final ValueTable rightCommandStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "rightcommand", null, null);
  public static final ValueTable imageCenterStyle = new ValueTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 16777215, defaultFont, null, null, "imgcenter", null, null);
  public static final ValueTable leftCommandStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "leftcommand", null, null);
  public static final ValueTable infoStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "info", null, null);
  public static final ValueTable listItemStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "listitem", null, null);
  public static final ValueTable titleStyle = new ValueTable(0, 0, 0, 0, 18, 18, 70, 1, 1, 1, 19, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), null, null, "titlestyle", null, null);
  public static final ValueTable labelStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "labelstyle", null, null);
  public static final ValueTable labelFocusedStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 16776960, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "labelfocusedstyle", null, null);
  public static final ValueTable titleStyleWithoutTop = new ValueTable(0, 0, 0, 0, 18, 18, 1, 1, 1, 1, 19, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), null, null, "titlestylewithouttop", null, null);
  public static final ValueTable menuFocusedStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), new ColorBox(0xFF), null, "menufocused", null, null);
  public static final ValueTable emptyTitleStyle = new ValueTable(0, 0, 0, 0, 1, 1, 48, 1, 1, 1, 19, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), null, null, "emptytitlestyle", null, null);
  public static final ValueTable listFocusedStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 16776960, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "listfocused", null, null);
  /**
   * Uses labelFocusedStyle as the value paired with key 3, so it must be declared after that
   * style.
   */
  public static final ValueTable formFocusedStyle = new ValueTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 16776960, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "formfocused", new short[]{3}, new Object[]{labelFocusedStyle});

  public static final ValueTable menuItemStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), new ColorBox(0x9B), null, "menuitem", new short[]{1}, new Object[]{menuFocusedStyle});
  /**
   * Each style that uses AnimatedBackground gets its own new instance.
   */
  public static final ValueTable formWithTitleStyle = new ValueTable(0, 0, 0, 0, 18, 18, 1, 1, 1, 1, 1, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), new AnimatedBackground(true), null, "formwithtitle", new short[]{2, 1, 36, 16, 3}, new Object[]{titleStyle, formFocusedStyle, new Integer(16777215), new Integer(128), labelStyle});
  public static final ValueTable choiceGroupStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "choicegroup", new short[]{3, 1}, new Object[]{labelStyle, formFocusedStyle});
  public static final ValueTable formItemStyle = new ValueTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "formitem", new short[]{3}, new Object[]{labelStyle});
  public static final ValueTable listWithTitleStyle = new ValueTable(0, 0, 0, 0, 18, 18, 1, 1, 1, 1, 19, 16777215, defaultFont, new AnimatedBackground(true), null, "listwithtitle", new short[]{2, 36, 16, 1, 3}, new Object[]{titleStyle, new Integer(16777215), new Integer(128), listFocusedStyle, labelStyle});
  public static final ValueTable formWithoutHeaderStyle = new ValueTable(0, 0, 0, 0, 18, 18, 1, 1, 1, 1, 1, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), new AnimatedBackground(false), null, "formwithoutheader", new short[]{2, 1, 36, 16, 3}, new Object[]{titleStyleWithoutTop, formFocusedStyle, new Integer(16777215), new Integer(128), labelStyle});
  public static final ValueTable formItemSmallStyle = new ValueTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 16776960, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "formitemsmall", new short[]{3}, new Object[]{labelStyle});
  public static final ValueTable formItemHighlightStyle = new ValueTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 16776960, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "formitemhighlight", new short[]{3}, new Object[]{labelStyle});
  public static final ValueTable formItemCenterStyle = new ValueTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 3, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "formitemcenter", new short[]{3}, new Object[]{labelStyle});
  public static final ValueTable menuStyle = new ValueTable(0, 0, 10, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "menu", new short[]{1, 3}, new Object[]{menuFocusedStyle, labelStyle});
  public static final ValueTable listStyle = new ValueTable(0, 0, 0, 0, 18, 18, 1, 1, 1, 1, 19, 16777215, defaultFont, new AnimatedBackground(true), null, "list", new short[]{36, 16, 2, 1, 3}, new Object[]{new Integer(16777215), new Integer(128), emptyTitleStyle, listFocusedStyle, labelStyle});
  public static final ValueTable formStyle = new ValueTable(0, 0, 0, 0, 18, 18, 1, 1, 1, 1, 1, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), new AnimatedBackground(true), null, "form", new short[]{1, 36, 16, 2, 3}, new Object[]{formFocusedStyle, new Integer(16777215), new Integer(128), emptyTitleStyle, labelStyle});
  public static final ValueTable formPStyle = new ValueTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "form p", new short[]{1}, new Object[]{formFocusedStyle});
  public static final ValueTable formWithTitlePStyle = new ValueTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "formwithtitle p", new short[]{1}, new Object[]{formFocusedStyle});
  public static final ValueTable gaugeStyle = new ValueTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16777215, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, "gauge", new short[]{18, 25, 21, 3}, new Object[]{new Integer(16777215), ValueTable.FALSE, new Integer(1), labelStyle});

  /**
   * The table grows past its starting capacity of 29 as findStyle caches compound keys.
   */
  public static final Hashtable stylesByName = new Hashtable(29);

  static {
    // These numeric keys point to the same objects as the named fields, so looking up "4" gives
    // labelStyle.
    stylesByName.put("0", labelFocusedStyle);
    stylesByName.put("1", menuFocusedStyle);
    stylesByName.put("2", titleStyle);
    stylesByName.put("3", formFocusedStyle);
    stylesByName.put("4", labelStyle);
    stylesByName.put("5", listFocusedStyle);
    stylesByName.put("6", titleStyleWithoutTop);
    stylesByName.put("7", emptyTitleStyle);

    // Keys with spaces, such as "form p", are the same screen-then-type shape that findStyle tries
    // second.
    stylesByName.put("list", listStyle);
    stylesByName.put("listitem", listItemStyle);
    stylesByName.put("form", formStyle);
    stylesByName.put("form p", formPStyle);
    stylesByName.put("formwithtitle p", formWithTitlePStyle);
    stylesByName.put("gauge", gaugeStyle);
  }

  // Looks up a component's style by screen and parent specific keys first, then by its type name, and caches the result.
  public static ValueTable findStyle (FormItem component) {
    String styleName = component.typeName;
    String screenId = component.screen.styleName;
    ValueTable style = null;
    String key = null;

    StringBuffer sb = new StringBuffer();
    // Every key starts with the screen's style name. For example, with screen "form", no parent
    // and type "label", the tries are "form>label", "form label", "label" and then defaultStyle.
    sb.append(screenId);
    if (component.parent == null) {
      sb.append('>').append(styleName);
      key = sb.toString();
      style = (ValueTable)stylesByName.get(key);
      if (style != null) return style;
      style = (ValueTable)stylesByName.get(screenId + " " + styleName);
    } else if (component.parent.parent == null) {
      String parentStyleName = component.parent.typeName;
      if (parentStyleName == null) {
        // If the parent has no stored type name, its getTypeName() result is used instead.
        parentStyleName = component.parent.getTypeName();
      }
      // For example, screen "form", parent "choicegroup" and type "label" try
      // "form>choicegroup>label", "form label", "form*label", "choicegroup>label" and "choicegroup
      // label", in that order.
      sb.append('>').append(parentStyleName).append('>').append(styleName);
      key = sb.toString();
      style = (ValueTable)stylesByName.get(key);
      if (style != null) return style;
      style = (ValueTable)stylesByName.get(screenId + " " + styleName);
      if (style == null) {
        style = (ValueTable)stylesByName.get(screenId + "*" + styleName);
          if (style == null) {
            style = (ValueTable)stylesByName.get(parentStyleName + ">" + styleName);
            if (style == null) {
             style = (ValueTable)stylesByName.get(parentStyleName + " " + styleName);
          }
        }
      }
    }
    if (style == null) {
      style = (ValueTable)stylesByName.get(styleName);
      if (style == null) style = defaultStyle;
    }
    if (key != null) {
      // The result is stored even when it is defaultStyle. Later lookups with this key then stop
      // at the first get, and styles added to the table afterwards are not seen for it.
      stylesByName.put(key, style);
    }
    return style;
  }

  public static ValueTable findStyle (Poller poller) {
    // Default style...
    ValueTable style = (ValueTable)stylesByName.get(poller.styleName);
    // A poller whose style name has no entry gets defaultStyle; nothing is cached here.
    if (style == null) {
      style = defaultStyle;
    }
    return style;
  }

  /**
   * These commands use fixed English labels, not text from Strings.
   */
  public static final Command okCommand = new Command("OK", Command.OK, 2);
  public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);
}
