/*
 * Holds one piece's images and drives a frame-based hop animation of that piece from one board
 * cell to another. planPath sets the start and target, the per-frame step and the trail image, and
 * returns how many frames the move needs; advance is then called once per frame to move the
 * position and update the two cells, draw paints the trail sprite at the current position, and
 * finish ends the move and frees the source cell. advance, draw and finish each do nothing unless
 * a move is in progress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A board piece with its appearance and the state of its jump animation between two cells. boardX
 * of -1 means no animation is running.
 */
public class IconEntry {
   public int slot;
   public String name;
   public String label;
   public byte kind;
   public byte colorSet;
   public static final byte[] sequence = new byte[]{0, 1, 3, 5, 4, 2};
   public byte home;
   public byte level;
   public Image image;
   public Image trailImage;
   public int frameOffset;
   public int flipState;
   public int boardX = -1;
   private int boardY;
   private int targetX;
   private int targetY;
   /**
    * Pixels added to the position on each frame of the gliding phase.
    */
   private int stepX;
   private int stepY;
   private byte frame;
   private byte totalFrames;
   /**
    * Frame counts for a straight step and a branch step; fast moves halve them.
    */
   private static byte straightFrames = 11;
   private static byte diagonalFrames = 11;
   private PathNode fromMove;
   private PathNode toMove;
   public short speed;
   /**
    * Selects which half of the two-frame trail image is drawn, 0 or 1.
    */
   private byte trailFrame;
   public boolean alive;
   /**
    * Sound to play on the first animated frame; -1 means none is pending.
    */
   private byte soundId = -1;

   public IconEntry(String name, byte kind, int slot) {
      this.name = name;
      this.kind = kind;
      this.slot = slot;
      // Only kind 2 copies the name into label.
      if(kind == 2) {
         this.label = name;
      }

      this.reset();
   }

   public void reset() {
      this.boardX = -1;
      this.speed = 100;
      this.alive = true;
   }

   public void setAllStatus(BoardGame board, byte status) {
      // home must be a valid index into homeBoard; every cell of that row gets the same
      // imageIndex.
      for(byte i = 0; i < board.homeBoard[this.home].length; ++i) {
         board.homeBoard[this.home][i].imageIndex = status;
      }

   }

   public boolean allMatch(BoardGame board, byte status) {
      // Pairs homes 0-5, 1-4 and 2-3, so home must lie in 0..5. An empty opposite home counts as a
      // match.
      byte oppositeHome = (byte)Math.abs(this.home - 5);
      boolean match = true;

      for(byte i = 0; match && i < board.homeBoard[oppositeHome].length; ++i) {
         match = board.homeBoard[oppositeHome][i].imageIndex == status;
      }

      return match;
   }

   public void loadImage() {
      // Level 0 or any unlisted level gives variant 0, levels 1 and 2 variant 1, levels 3 and 4
      // variant 2, and level 5 variant 3; levels 2 and 4 also set frameOffset 2. If loading fails,
      // image stays null.
      int variant = 0;
      this.frameOffset = 0;
      switch(this.level) {
      case 1:
         variant = 1;
         break;
      case 2:
         variant = 1;
         this.frameOffset = 2;
         break;
      case 3:
         variant = 2;
         break;
      case 4:
         variant = 2;
         this.frameOffset = 2;
         break;
      case 5:
         variant = 3;
      }

      try {
         this.image = null;
         this.image = Image.createImage("/c" + this.colorSet + "-" + variant + ".png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public int planPath(IconEntry[] entries, PathNode from, PathNode to, boolean fast, BoardGame board, boolean primary) {
      int scrollFrames = 0;
      if(primary) {
         // Only the primary mover queues a sound; an imageIndex of 8, the value finish writes into
         // a vacated cell, means no piece has to be displaced.
         this.soundId = 1;
         // the piece standing on the target cell moves back the other way
         if(to.cell.imageIndex != 8) {
            entries[to.cell.imageIndex].planPath(entries, to, from, fast, board, false);
         }
      }

      // Positions are board coordinates offset by 12 and 8 pixels from what columnToX and rowToY
      // return.
      this.boardX = BoardGame.columnToX(from.col, from.row) + 12;
      this.boardY = BoardGame.rowToY(from.row) + 8;
      this.targetX = BoardGame.columnToX(to.col, to.row) + 12;
      this.targetY = BoardGame.rowToY(to.row) + 8;
      this.frame = 0;
      this.totalFrames = straightFrames;
      if(to.kind == PathNode.BRANCH) {
         this.totalFrames = diagonalFrames;
      }

      if(fast) {
         this.totalFrames /= 2;
      }

      // The distance is spread over totalFrames - 6 frames. With 11 frames and a 60-pixel move the
      // step is 12, added on frames 4 to 7, and frame 8 snaps onto the target, absorbing the rest
      // and any rounding.
      this.stepX = (this.targetX - this.boardX) / (this.totalFrames - 6);
      this.stepY = (this.targetY - this.boardY) / (this.totalFrames - 6);
      this.fromMove = from;
      this.toMove = to;
      this.flipState = Sprite.TRANS_NONE;
      // The piece is mirrored when it moves left.
      if(this.boardX > this.targetX) {
         this.flipState = Sprite.TRANS_MIRROR;
      }

      // Chooses the trail image: 2 when moving down the screen, 1 when moving up, 0 when staying
      // level.
      int direction = 0;
      if(this.targetY - this.boardY > 0) {
         direction = 2;
      } else if(this.targetY - this.boardY < 0) {
         direction = 1;
      }

      try {
         this.trailImage = Image.createImage("/cj" + this.colorSet + "-" + direction + ".png");
      } catch (Exception e) {
         e.printStackTrace();
      }

      // If either end is outside the view, the board scrolls to the start and those frames are
      // added to the total; with pathIndex above 1 no scroll time is counted.
      if(!board.isWithinView(this.boardX, this.boardY) || !board.isWithinView(this.targetX, this.targetY)) {
         scrollFrames = board.scrollTo(this.boardX, this.boardY);
      }

      if(board.pathIndex > 1) {
         scrollFrames = 0;
      }

      return this.totalFrames + scrollFrames;
   }

   public void draw(Graphics graphics, BoardGame board) {
      // The trail shows only from frame 2 on, and only while scrollSteps is -1 or pathIndex is
      // above 1; the view origin is subtracted and bannerHeight added to reach screen position.
      if(this.boardX != -1 && (board.scrollSteps == -1 || board.pathIndex > 1) && this.frame > 1) {
         // The trail image holds two frames side by side, and trailFrame picks the half.
         Main.drawImageRegion(graphics, this.trailImage, this.trailImage.getWidth() / 2 * this.trailFrame, 0, this.trailImage.getWidth() / 2, this.trailImage.getHeight(), this.flipState, this.boardX - board.viewX, this.boardY - board.viewY + board.bannerHeight, Graphics.BOTTOM | Graphics.HCENTER);
      }

   }

   public void advance(BoardGame board, byte index) {
      if(this.boardX != -1 && (board.scrollSteps == -1 || board.pathIndex > 1)) {
         if(this.soundId != -1) {
            Main.playSound(this.soundId);
            this.soundId = -1;
         }

         // Frame 0 writes this piece's index into the target cell and hides it, and frame 1 hides
         // the source cell, so only the moving sprite is seen.
         if(this.frame == 0) {
            this.toMove.cell.imageIndex = index;
            this.toMove.cell.state = StatusIcon.STATE_HIDDEN;
            this.trailFrame = 0;
         } else if(this.frame == 1) {
            this.fromMove.cell.state = StatusIcon.STATE_HIDDEN;
         }

         if(this.frame < this.totalFrames) {
            if(this.frame == this.totalFrames - 3) {
               this.boardX = this.targetX;
               this.boardY = this.targetY;
            } else if(this.frame >= 4 && this.frame < this.totalFrames - 3) {
               this.boardX += this.stepX;
               this.boardY += this.stepY;
            }

            // jump height, smaller on short screens
            int jump = 7;
            if(Main.screenHeight <= 160) {
               jump = 5;
            }

            // Each direction gets its own hop: jump is subtracted from boardY to lift and added
            // back to land, and trailFrame is 1 while airborne. Any uneven lift is cancelled when
            // frame totalFrames - 3 snaps to the target.
            if(this.stepY == 0 && this.totalFrames == straightFrames) {
               switch(this.frame) {
               case 4:
               case 5:
                  this.trailFrame = 1;
                  this.boardY -= jump;
                  break;
               case 6:
               case 7:
                  this.boardY += jump;
                  break;
               case 8:
                  this.trailFrame = 0;
               }
            } else if(this.stepY == 0 && this.totalFrames == diagonalFrames) {
               switch(this.frame) {
               case 4:
               case 6:
                  this.trailFrame = 1;
                  this.boardY -= jump;
                  break;
               case 5:
               default:
                  break;
               case 7:
               case 8:
                  this.boardY += jump;
                  break;
               case 9:
                  this.trailFrame = 0;
               }
            } else if(this.stepY < 0 && this.totalFrames == straightFrames) {
               switch(this.frame) {
               case 4:
               case 5:
                  this.boardY -= jump;
                  this.trailFrame = 1;
                  break;
               case 6:
               default:
                  break;
               case 7:
                  this.boardY += jump;
                  break;
               case 8:
                  this.trailFrame = 0;
               }
            } else if(this.stepY > 0 && this.totalFrames == straightFrames) {
               switch(this.frame) {
               case 4:
               case 5:
                  this.boardY -= jump;
                  this.trailFrame = 1;
                  break;
               case 6:
               case 7:
                  this.boardY += jump;
                  break;
               case 8:
                  this.trailFrame = 0;
               }
            } else if(this.stepX < 0 && this.totalFrames == diagonalFrames) {
               switch(this.frame) {
               case 2:
               case 3:
                  this.boardY -= jump;
                  this.trailFrame = 1;
                  break;
               case 4:
               default:
                  break;
               case 5:
               case 6:
                  this.boardY += jump;
                  break;
               case 9:
                  this.trailFrame = 0;
               }
            } else if(this.stepX > 0 && this.totalFrames == diagonalFrames) {
               switch(this.frame) {
               case 2:
               case 3:
                  this.boardY -= jump;
                  this.trailFrame = 1;
                  break;
               case 4:
               default:
                  break;
               case 5:
               case 6:
                  this.boardY += jump;
                  break;
               case 9:
                  this.trailFrame = 0;
               }
            }
         }

         // frame keeps counting after totalFrames, so the piece stays drawn until finish clears
         // boardX.
         ++this.frame;
      }

   }

   public void finish(byte index) {
      if(this.boardX != -1) {
         this.boardX = -1;
         // The source cell is reset to 8 only if it still holds this piece's index, so a displaced
         // piece that has moved onto it keeps its place; the target cell gets back state 0 after
         // advance hid it.
         if(this.fromMove.cell.imageIndex == index) {
            this.fromMove.cell.imageIndex = 8;
         }

         this.toMove.cell.state = 0;
         this.toMove = null;
         this.trailImage = null;
      }

   }
}
