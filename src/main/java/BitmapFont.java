import javax.microedition.lcdui.Image;

/**
 * A white font of fixed-width glyph cells: the font file is one image holding the cells of the
 * characters 32 to 127 side by side, each cell as high as the image.
 */
public class BitmapFont {
    Image glyphs;
    /**
     * The 6 x 12 defaults stay in use when the image cannot be loaded, so text is still measured.
     */
    int cellWidth = 6;
    int lineHeight = 12;

    /** Without a readable image the font still measures text, and draws nothing. */
    public static BitmapFont load(String path) {
        BitmapFont font = new BitmapFont();
        try {
            font.glyphs = Image.createImage(path);
            // The image holds 96 cells, one for each of characters 32 to 127, so a 576-pixel-wide
            // image gives 6-pixel cells.
            font.cellWidth = font.glyphs.getWidth() / 96;
            font.lineHeight = font.glyphs.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    public TextRun layout(String text) {
        return new TextRun(this, text);
    }
}
