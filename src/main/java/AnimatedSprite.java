/*
 * Animates one sprite whose motion pattern is chosen by type, and draws it from a horizontal strip
 * of equal-width frames. Each update() call advances the per-type counter step and sets phase (the
 * frame column), posX, posY and direction. paint() then draws frame phase at the current position,
 * or for type 5 draws four copies spread around a centre point. frameWidth is only worked out
 * inside paint(), so movement that uses it stays at zero until the first paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    /**
     * Starts the sprite at (0, 0) and leaves placement to the caller through posX and posY.
     */
    public AnimatedSprite(byte type, int direction, byte phaseCount)
    {
        this(type, 0, 0, direction, phaseCount);
    }
    
    public AnimatedSprite(byte type, int posX, int posY, int direction, byte phaseCount)
    {
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        this.type = type;
        this.phaseCount = phaseCount;
        step = 0;
        phase = 0;
    }
    
    /**
     * Advances the animation by one tick and must be called once per frame. Each type keeps its
     * own meaning for step, and type 5 is left untouched here.
     */
    public void update()
    {
            switch( type )
        {
            // Blinking pattern over 80 ticks: ticks 0..39 switch between frames 0 and 1 every two
            // ticks, ticks 40..79 hold frame 2, and then step wraps to 0.
            case 3:
                if ( step < 40 ) {
                    switch( step % 4 ) {
                    case 0:
                    case 1:
                            phase = 0;
                    break;
                    case 2:
                    case 3:
                            phase = 1;
                    break;
                    }
                } else {
                    phase = 2;
                }
                ++step;
                if ( step >= 80 ) {
                        step = 0;
                }
            break;
            // Loops phase through 0..phaseCount-1 with no movement; for example phaseCount 3 gives
            // 0,1,2,0.
            case 1:
                ++phase;
                if ( phase >= phaseCount ) {
                        phase = 0;
                }
            break;
            // Scripted jump keyed to step, which is never reset here. Step 0 lifts the sprite 24
            // px and falls through to also set frame 0. Ticks 10..17 move
            // -10,-10,+10,+10,-10,-10,+10,+10, a net 0. From tick 28 on, the sprite drops 20 px
            // per tick.
            case 4:
            {
                int yDiff = 0;
                switch( step )
                {
                case 0:
                    yDiff = -24;
                case 4:
                case 8:
                    phase = 0;
                    break;

                case 10:
                case 11:
                case 14:
                case 15:
                    yDiff = -10;
                    phase = 1;
                break;

                case 12:
                case 13:
                case 16:
                case 17:
                    // yDiff is 0 here, so this adds 10 and moves the sprite down.
                    yDiff += 10;
                break;

                case 18:
                    phase = 0;
                break;

                case 20:
                    phase = 2;
                break;

                default:
                    if ( step >= 28 )
                            yDiff = 20;
                break;
                }

                posY += yDiff;

                ++step;
            }
            break;
            // Hopping walk over a 24-tick loop: groups of three ticks alternate between frame 0
            // rising 2 px and frame 1 sinking 2 px, so height returns every six ticks. The wrap
            // check runs before the switch, so step only ever holds 0..23 there.
            case 2:
            {
                if ( step > 23 ) {
                        step = 0;
                }

                switch ( step )
                {
                case 0:
                    case 1:
                    case 2:
                case 6:
                case 7:
                case 8:
                case 12:
                case 13:
                case 14:
                case 18:
                case 19:
                case 20:
                        phase = 0;
                        posY -= 2;
                break;
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 11:
                case 15:
                case 16:
                case 17:
                case 21:
                case 22:
                case 23:
                        phase = 1;
                        posY += 2;
                break;

                default:
                break;
                }

                // Horizontal speed is 1.5 frame widths spread over six ticks; frameWidth 24 gives
                // (24+12)/6 = 6 px per tick. Twelve ticks right and twelve left bring posX back to
                // its start.
                int dx = ( frameWidth + frameWidth / 2 ) / ( 24 / 4 );
                if ( step < 12 ) {
                        posX += dx;
                        direction = 0;
                } else {
                        posX -= dx;
                        direction = 2;
                }

                
                ++step;
            }
            break;
            // Flaps between frames 0 and 1 while moving 10 px per tick, right for direction 0 and
            // left for direction 2. Other direction values leave posX unchanged.
            case 0:
                if( phase == 0 )
                        phase = 1;
                else
                        phase = 0;

            switch( direction )
            {
            case 0:
                    posX += 10;
            break;
            case 2:
                    posX -= 10;
            break;
            }

            // step -1 marks a sprite that has left the screen
            if( direction == 0 && posX > Main.screenWidth )
                    step = -1;
            else if( direction == 2 && posX + frameWidth < 0 )
                    step = -1;

            break;
        }
    }
    
    /**
     * Type value for which paint() draws four spreading copies in place of a strip frame.
     */
    private static final byte TYPE_ARROW = 5;
    
    public byte type;
    
    public byte phase;
    
    /**
     * Tick counter for the current pattern; type 0 sets it to -1 once the sprite is fully off
     * screen. A byte holds at most 127.
     */
    public byte step;
        
    /**
     * Number of frames in the image strip; it is the divisor for frameWidth, so 0 makes paint()
     * throw ArithmeticException.
     */
    public byte phaseCount;
    
    public int posX;
    public int posY;
    /**
     * update() treats 0 as moving right and 2 as moving left.
     */
    public int direction;
    
    /**
     * Set by each paint() call and read by update() for types 0 and 2.
     */
    public int frameWidth;

    /**
     * Draws with the image passed in, first recomputing frameWidth from that image's width.
     */
    public void paint(Graphics g, Image drawImage)
    {
        frameWidth = drawImage.getWidth() / phaseCount;

        switch( type )
        {
            // Draws the image four times, each copy clipped to one quadrant around (screenWidth/2,
            // posY) and pushed outward by half of (step+1) fifths of the image size. For example,
            // a 50x40 image at step 1 gives dx2 = 10*2/2 = 10 and dy2 = 8*2/2 = 8. The copies move
            // apart as step grows.
            case TYPE_ARROW:
                final int hw = Main.screenWidth / 2;
                final int h2 = posY;
                final int dx2 = Math.abs((drawImage.getWidth() / arrowsPhaseCount) * (step + 1)) / 2;
                final int dy2 = Math.abs((drawImage.getHeight() / arrowsPhaseCount) * (step + 1)) / 2;
                
                g.setClip(0, 0, hw, h2);
                g.drawImage(drawImage, hw - dx2, h2 - dy2, Graphics.TOP | Graphics.LEFT);

                g.setClip(hw, 0, hw, h2);
                g.drawImage(drawImage, hw + dx2, h2 - dy2, Graphics.TOP | Graphics.RIGHT);
                
                g.setClip(0, h2, hw, Main.screenHeight - h2);
                g.drawImage(drawImage, hw - dx2, h2 + dy2, Graphics.BOTTOM | Graphics.LEFT);
                
                g.setClip(hw, h2, hw, Main.screenHeight - h2);
                g.drawImage(drawImage, hw + dx2, h2 + dy2, Graphics.BOTTOM | Graphics.RIGHT);
            
                // Restores a full-screen clip so later drawing is not limited to the last
                // quadrant.
                g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            break;

        default:
                    // Source x is frameWidth * phase, which selects column phase of the strip;
                    // direction is passed through with the position.
                    Main.drawImageRegion(g, drawImage, frameWidth * phase, 0, frameWidth, drawImage.getHeight(), direction, posX, posY, Graphics.TOP|Graphics.LEFT );
            break;
        }
    }

    private static final byte arrowsPhaseCount = 5;
}
