/*
 * Paints a moving backdrop by optionally tiling an image over the whole screen, then drawing
 * backgroundImage, an optional overlayImage and a small set of sprites on top. Every paint first
 * calls BoardGame.loadImages for mode 0, so backgroundImage, overlayImage and
 * BoardGame.spriteImages must be usable by the time drawing starts. The sprite list is static, so
 * every instance advances and paints the same animation, one step per paint call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedBackground
extends IconSource
{
    /**
     * Shared by all instances; a sprite stays here until its update sets step to -1.
     */
    private static Vector sprites;
    public static Image backgroundImage;
    public static Image overlayImage;
    private boolean drawOverlay;
    private static Image tileImage;

    public AnimatedBackground(boolean overlay)
    {
        drawOverlay = overlay;
    }

    public boolean isAnimated()
    {
        return true;
    }

    public void paint(int x, int y, int w, int h, Graphics g)
    {
        AnimatedBackground.drawScene((byte) 0, drawOverlay, false, g);
    }

    public static void drawScene(byte mode, boolean drawOverlay, boolean useTile, Graphics g)
    {
        BoardGame.loadImages(mode, null);
        AnimatedBackground.drawBackground(g, drawOverlay, useTile);
    }

    private static void drawBackground(Graphics g, boolean drawOverlay, boolean useTile)
    {
        if (useTile)
        {
            try
            {
                if (tileImage == null)
                {
                    // Loaded once and reused by later tiled paints until a non-tiled paint clears
                    // it.
                    tileImage = Image.createImage("/b0.png");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The loops use <= so a tile that starts exactly on the screen edge is still drawn;
            // with a width of 208 and a 50-pixel tile, x runs 0, 50, 100, 150, 200.
            for (int tileX = 0; tileX <= Main.screenWidth; tileX += tileImage.getWidth())
            {
                for (int tileY = 0; tileY <= Main.screenHeight; tileY += tileImage.getHeight())
                {
                    g.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else
        {
            // A non-tiled paint releases the cached tile, so the next tiled paint reloads it from
            // the resource.
            tileImage = null;
        }
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (drawOverlay)
        {
            g.drawImage(overlayImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        }
        Image[] spriteImages = BoardGame.spriteImages;
        // At most one sprite is spawned per frame, and only while fewer than 5 are live. roll is
        // one of 101 values: 0 to 3 starts a sprite at the left edge with direction 0, 4 to 7 at
        // the right edge with direction 2, and anything else spawns nothing.
        if (sprites.size() < 5)
        {
            int roll = Main.randomInRange(0, 100);
            AnimatedSprite sprite = null;
            if (roll < 4)
            {
                sprite = new AnimatedSprite((byte) 0, 0, Main.randomInRange(0, Main.screenHeight - spriteImages[0].getHeight()), 0, (byte) 2);
            }
            else if (roll < 8)
            {
                sprite = new AnimatedSprite((byte) 0, Main.screenWidth, Main.randomInRange(0, Main.screenHeight - spriteImages[0].getHeight()), 2, (byte) 2);
            }
            if (sprite != null)
            {
                // Rolls 0, 1, 6 and 7 start at step 1, while 2 to 5 keep the constructor's step,
                // so each edge gets both kinds.
                if (roll < 2 || roll > 5)
                {
                    sprite.step = 1;
                }
                sprites.addElement(sprite);
            }
        }
        // Finished sprites are collected first and removed afterwards, because removing inside the
        // index loop would skip the element after each removal.
        Vector toRemove = new Vector();
        for (int i = 0; i < sprites.size(); ++i)
        {
            AnimatedSprite sprite = (AnimatedSprite) sprites.elementAt(i);
            sprite.update();
            if (sprite.step == -1)
            {
                toRemove.addElement(sprite);
            }
        }
        for (int i = 0; i < toRemove.size(); ++i)
        {
            sprites.removeElement(toRemove.elementAt(i));
        }
        for (int i = 0; i < sprites.size(); ++i)
        {
            AnimatedSprite sprite = (AnimatedSprite) sprites.elementAt(i);
            if (sprite.step == -1)
            {
                continue;
            }
            // step indexes spriteImages directly, so a live sprite's step must be a valid index
            // there.
            sprite.paint(g, spriteImages[sprite.step]);
        }
    }

    static 
    {
        sprites = new Vector();
        backgroundImage = null;
        overlayImage = null;
        tileImage = null;
    }
}
