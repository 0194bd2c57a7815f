/*
 * Runs the character pick screen: keyReleased sets a new target or confirms the pick, update
 * animates the selector and commits the target, and paint draws the result. The direction field is
 * the shared state: it is 1 or -1 while the selector moves and 0 once it has settled. Only a
 * settled screen accepts LEFT, RIGHT or confirm, while the right soft key leaves the screen in any
 * state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class NewGameSettings {
   private Image bigButton;
   private Image arrow;
   private Image portrait;
   private Image marker;
   private AnimatedSprite markerSprite;
   private boolean multiplayer;
   public byte selected;
   public byte target;
   public byte direction;
   private Font font;
   private AnimatedSprite selector;

   public NewGameSettings(boolean mp) {
      super();

      this.markerSprite = null;
      this.font = Main.smallFont;
      this.selector = new AnimatedSprite((byte)5, 0, (byte)1);
      this.multiplayer = mp;

      try {
         this.arrow = Image.createImage("/usearr.png");
         this.marker = Image.createImage("/cj0-2.png");
         this.bigButton = Image.createImage("/bigbtn.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.selected = 0;
      this.target = 0;
      // Starting at -1, the first update reaches 0, which is reset to 1, and the step then climbs
      // to 4, where entry 0 (the initial target) is loaded.
      this.selector.step = -1;
      this.direction = 1;
   }

   public void update() {
      if(this.direction != 0) {
         try {
            // After a key press direction is -1, so the step falls from 4 to 0, is reset to 1 and
            // climbs back to 4 before the target becomes the selection.
            this.selector.step += this.direction;
            if(this.selector.step == 0) {
               this.selector.step = 1;
               this.direction = 1;
            } else if(this.selector.step == 4) {
               // Switch step reached: take over the target entry, wrapping around at both ends
               this.selected = this.target;
               // Example with 5 characters: RIGHT on entry 4 gives target 5, which the second
               // check turns into 0, and LEFT on entry 0 gives -1, which becomes 4.
               if(this.selected == -1) {
                  this.selected = (byte)(Main.instance.characterCount - 1);
               }

               if(this.selected == Main.instance.characterCount) {
                  this.selected = 0;
               }

               this.direction = 0;

               // A missing large portrait falls back to the small one; if that also fails, the
               // outer catch prints the trace and the marker and sprite keep their earlier values.
               try {
                  this.portrait = Image.createImage("/bigh" + this.selected + ".png");
               } catch (Exception e) {
                  this.portrait = Image.createImage("/h" + this.selected + ".png");
               }

               this.marker = Image.createImage("/cj" + this.selected + "-2.png");
               // The sprite starts at slot 0's x and is centred on a point a quarter button height
               // below the screen middle, with 5 more pixels when the marker is exactly 10 pixels
               // tall.
               this.markerSprite = new AnimatedSprite((byte)2, this.slotX((byte)0), Main.screenHeight / 2 + this.bigButton.getHeight() / 4 - this.marker.getHeight() / 2 + (10 == this.marker.getHeight()?5:0), 0, (byte)2);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if(this.markerSprite != null) {
         this.markerSprite.update();
      }

   }

   public void paint(Graphics g) {
      BoardGame.loadImages((byte)0, null);
      g.drawImage(AnimatedBackground.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      int y = Main.screenHeight / 2 - this.bigButton.getHeight() / 2 - this.font.getHeight();
      g.setFont(this.font);
      g.setColor(16777215);
      g.drawString(ListEntry.format(Strings.get(151)), Main.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += g.getFont().getHeight() + 3;
      this.selector.posY = y + this.bigButton.getHeight() / 2;
      this.selector.paint(g, this.bigButton);
      int arrowY = y + this.bigButton.getHeight() / 2;
      // While the selector moves, no portrait or marker is drawn.
      if(this.direction == 0 && this.portrait != null) {
         int portraitY = y + this.bigButton.getHeight() / 2 + 7;
         // The portrait ends 7 pixels below the button's middle.
         g.drawImage(this.portrait, Main.screenWidth / 2, portraitY, Graphics.BOTTOM | Graphics.HCENTER);
         this.markerSprite.paint(g, this.marker);
      }

      int belowButton = y + (this.bigButton.getHeight() + 2);
      // The two arrows sit 5 pixels in from each edge.
      g.drawImage(this.arrow, 5, arrowY, Graphics.VCENTER | Graphics.LEFT);
      // The right arrow is the same image mirrored and anchored by its right edge.
      Main.drawImageRegion(g, this.arrow, 0, 0, this.arrow.getWidth(), this.arrow.getHeight(), Sprite.TRANS_MIRROR, Main.screenWidth - 5, arrowY, Graphics.VCENTER | Graphics.RIGHT);
      Main.drawSoftKeys(g, Strings.get(121), Strings.get(48), 128);
   }

   public void keyReleased(int keyCode) {
      if(keyCode == Main.rightSoftKey) {
         if(this.multiplayer) {
            ScreenController.instance.showOnlineMenu();
         } else {
            ScreenController.instance.showMainMenu();
         }
      } else if(this.direction == 0 && (keyCode == Main.leftSoftKey || Main.instance.canvas.getGameAction(keyCode) == Canvas.FIRE)) {
         // Multiplayer sends the pick as the first player field, while single player maps game
         // mode menu index 0, 1 or any other to start modes 6, 4 or 2.
         ScreenController.instance.character = this.selected;
         byte startMode;
         if(this.multiplayer) {
            ScreenController.instance.showSliderPrompt(Strings.get(47), 4);
            ScreenController.instance.playerFields[0] = Integer.toString(this.selected);
            Main.instance.session.sendAttributes(ScreenController.instance.playerFields);
         } else {
            switch(ScreenController.instance.gameModeMenu.getSelectedIndex()) {
            case 0:
               startMode = 6;
               break;
            case 1:
               startMode = 4;
               break;
            default:
               startMode = 2;
            }

            ScreenController.instance.startGame(startMode, false);
         }

         Main.instance.canvas.pendingKey = null;
      }

      // This also runs after a confirm, but FIRE is neither LEFT nor RIGHT, so it never moves the
      // selection.
      int gameAction = Main.instance.canvas.getGameAction(keyCode);
      if(this.direction == 0) {
         byte step = 0;
         switch(gameAction) {
         case Canvas.LEFT:
            step = -1;
            break;
         case Canvas.RIGHT:
            step = 1;
         }

         if(step != 0) {
            // The target may be -1 or characterCount here; update wraps it when the step reaches
            // 4.
            this.target = (byte)(this.selected + step);
            this.direction = -1;
         }

      }
   }

   public int slotX(byte slot) {
      int half = this.marker.getWidth() / 2;
      // Slots are three quarters of the marker width apart: with a 20 pixel marker, slot 0 gives
      // 15*0 - 15 - 5 = -20, 20 pixels left of centre, and slot 1 gives -5.
      int offset = (half + this.marker.getWidth() / 4) * slot - (half + this.marker.getWidth() / 4) - this.marker.getWidth() / 4;
      return Main.screenWidth / 2 + offset;
   }
}
