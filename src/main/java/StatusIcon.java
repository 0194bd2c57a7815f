/*
 * Draws a piece image, chosen by mapIcon(), 11 px right of the given x. When the icon holds a
 * player and is not hidden, it also draws that player's image above it, centred on the same x.
 * mapIcon() turns the stored index into an index into BoardGame.pieceImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusIcon {
    /**
     * Index into the players array; 8 means no player.
     */
    public byte imageIndex;
    
    public byte padLeft;
    public byte padTop;
    public byte padRight;
    public byte padBottom;
    
    public static byte STATE_NORMAL = 1;
    
    public static byte STATE_HIDDEN = 2;
    
    /**
     * Starts at 0, which matches neither constant; only STATE_HIDDEN blocks the player image.
     */
    public byte state;
    
    public StatusIcon()
    {
        imageIndex = 8;
        
        state = 0;
    }
    
    public void paint(Graphics g, IconEntry[] players, int x, int y, byte imageOverride)
    {
        byte index = this.imageIndex;

        // -1 means keep imageIndex; any other value chooses the piece image but not the player
        // image, which always uses imageIndex.
        if (imageOverride != -1)
        {
            index = imageOverride;
        }
        
        byte mappedIndex = mapIcon(index);

                // The += moves x by 11 for this draw and also for the player image below.
                g.drawImage(BoardGame.pieceImages[mappedIndex], x += 11, y, Graphics.TOP | Graphics.HCENTER);

        if (imageIndex != 8 && state != StatusIcon.STATE_HIDDEN)
        {
            Image drawImage = players[imageIndex].image;

            // Bottom-anchored 9 px below y, so the player image sits over the piece, drawn with
            // that entry's flipState.
            Main.drawImageRegion(g, drawImage, 0, 0, drawImage.getWidth(), drawImage.getHeight(), players[imageIndex].flipState, x, y + 9, Graphics.BOTTOM | Graphics.HCENTER);    
        }
    }
    
    /**
     * Swaps piece indexes: 2 becomes 3, 3 becomes 5, 5 becomes 2 and 8 becomes 6; every other
     * value is returned unchanged.
     */
    public static byte mapIcon(byte index)
    {
        byte newIndex = index;
        
                if (newIndex == 8)
        {
            newIndex = 6;
        }
                else
        {
            switch (newIndex)
            {
                case 2: newIndex = 3; break;
                case 3: newIndex = 5; break;
                case 5: newIndex = 2; break;
            }
        }
        
        return newIndex;
    }
}
