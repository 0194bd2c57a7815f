import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One line of text laid out in a BitmapFont.
 */
public class TextRun {
    private BitmapFont font;
    private String text;

    TextRun(BitmapFont font, String text) {
        this.font = font;
        this.text = text;
    }

    public int getLineHeight() {
        return font.lineHeight;
    }

    public int getWidth() {
        // Every character takes one cell, so 5 characters in 6 px cells make 30 px. The width is
        // given even when there are no glyphs to draw.
        return text.length() * font.cellWidth;
    }

    public int getHeight() {
        return font.lineHeight;
    }

    /** Draws with the top-left corner at x, y; characters outside 32 to 127 are drawn as '?'. */
    public void draw(int x, int y, Graphics g) {
        // Without a glyph image nothing is drawn, but the size methods still answer.
        if (font.glyphs == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if (c < 32 || c > 127) {
                c = '?';
            }
            // Cell c - 32 of a single-row strip. 127 is drawn too, so the strip holds 96 cells;
            // 'A' (65) starts at 33 * cellWidth.
            g.drawRegion(font.glyphs, (c - 32) * font.cellWidth, 0, font.cellWidth, font.lineHeight,
                    Sprite.TRANS_NONE, x + i * font.cellWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
