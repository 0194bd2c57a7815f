/*
 * Draws and drives a room screen that shows either the player slots with a start prompt or a
 * scrolling chat history box, and sends typed chat. paint renders the current mode each frame.
 * handleKey switches modes, moves through a two-item command menu, leaves the room or requests a
 * start. openTextInput and commandAction run the TextBox and selection list used to write a
 * message. The chat history, scroll position, wrapped line count and flash timer are static, so
 * every instance shares them. addMessage appends to the history and sets flashTimer, and
 * drawMessageBox counts it down on each draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChatScreen implements javax.microedition.lcdui.CommandListener
{
  /**
   * commandAction compares against this exact instance to tell the selection list's back press
   * from a row pick.
   */
  private Command backCommand = new Command(Strings.get(48), Command.BACK, 1);
  private Command chatCommand = new Command(Strings.get(137), Command.SCREEN, 2);
  private MenuModel menu;
  private String title = null;
  /**
   * Only one slot is used, and it is filled only in player-slot mode; paint draws it beside each
   * filled slot and offsets slot text by its width.
   */
  private javax.microedition.lcdui.Image[] icons = new javax.microedition.lcdui.Image[1];
  private int visible = 1;
  private int offset = 1;
  /**
   * canFit is how many groups of menu.rowCount rows paint draws. It is recomputed only while
   * visible is above 1 and is kept at least 1.
   */
  private int canFit = 1;
  private boolean showMessages;
  private boolean hasCommandMenu;
  private boolean commandMenuOpen;
  private byte commandIndex = 0;
  /**
   * addMessage sets this to 27 and drawMessageBox lowers it by one per call. While it is non-zero,
   * paint toggles blinkPhase every frame.
   */
  public static byte flashTimer = 0;
  private byte blinkPhase;
  public static Font fontSml = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int lineHeight;
  public byte frameTick = 0;
  public static Image RollArrowR;
  public static Image RollArrowL;
  public static java.util.Vector messages = new java.util.Vector();
  /**
   * Index of the wrapped line drawn at the bottom of the history box; -1 means follow the newest
   * line.
   */
  private static int scroll = -1;
  /**
   * Wrapped line count from the last drawMessageBox call, which scrollByKey uses as its upper
   * bound.
   */
  private static int lines;
  /**
   * addMessage keeps at most maxLines - 8, that is 30, messages.
   */
  public final int maxLines = 38;
  /**
   * 1 means a start was requested by FIRE, 2 selects another status text, and paint resets it to 0
   * whenever the slots are not startable.
   */
  public byte startState = 0;

  /**
   * Chat panel with two modes: showMessages true shows the message history box, false shows the
   * player slots; '*' or the OK key switches to the history box and asks for input.
   */
  public ChatScreen(MenuModel menu, String title, boolean showMessages)
  {
    this.menu = menu;
    this.title = title;
    this.showMessages = showMessages;
    boolean hasMenu = false;
    // The command menu exists only in a room whose title starts with "PRIVATE" and where the local
    // user is the first item; paint recomputes this every frame.
    if (title.startsWith("PRIVATE") && isPlayer(Main.instance.session))
    {
      hasMenu = true;
    }
    hasCommandMenu = hasMenu;
    // Wider screens use the medium font size instead of the small one; this replaces the shared
    // static font for every instance.
    if (Main.screenWidth > 120)
    {
      fontSml = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
    // Rows get 2 px of spacing, so a 12 px font gives 14 px rows.
    lineHeight = fontSml.getHeight() + 2;
    if (!showMessages)
    {
      // A load failure is ignored and leaves icons[0] null.
      try
      {
        icons[0] = javax.microedition.lcdui.Image.createImage("/mobileType.png");
      }
      catch (Exception e)
      {
      }
    }
  }

  public void paint(javax.microedition.lcdui.Graphics g)
  {
    if (flashTimer != 0)
    {
      blinkPhase = (byte) (1 - blinkPhase);
    }
    BoardGame.loadImages((byte) 0, null);
    g.drawImage(AnimatedBackground.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(fontSml);
    // Horizontal inset of the panel: 8 px, or 2 px on screens 176 px wide or less.
    int hRule = 8;
    if (Main.screenWidth <= 176)
    {
      hRule = 2;
    }
    int offY = 1;
    if (title != null)
    {
      g.setColor(16776960);
      String titleStr;
      // The slot view prefixes string 19 and a space to the room title; the message view shows
      // string 55 instead.
      if (!showMessages)
      {
        titleStr = new StringBuffer().append(Strings.get(19)).append(' ').append(title).toString();
      }
      else
      {
        titleStr = Strings.get(55);
      }
      g.drawString(ListEntry.format(titleStr), hRule + 2, offY, Graphics.TOP | Graphics.LEFT);
      offY += g.getFont().getHeight();
    }
    // object box
    BoxRenderer.drawButton(g, hRule, offY, Main.screenWidth - hRule * 2, Main.screenHeight - offY - Main.menuRowHeight, (byte) 2);

    int menuLeft = hRule + 6;
    if (!showMessages)
    {
      g.setColor(12321659);

      if (visible > 1)
      {
        offY += 2;
        // For example, screenHeight 208, offY 20, lineHeight 14 and rowCount 4 give (208 - 20 -
        // 28) / 56 = 2 groups.
        canFit = (Main.screenHeight - offY - 2 * lineHeight) / (lineHeight * menu.rowCount);
        if (canFit == 0)
        {
          canFit = 1;
        }
      }
      else
      {
        offY += 2;
      }

      int sc = g.getColor();
      // labels
      g.setColor(4194368);
      offY += 4;
      // One fill covers every row of every group; filled slots are repainted over it below.
      g.fillRect(menuLeft, offY, Main.screenWidth - menuLeft * 2, lineHeight * menu.rowCount * canFit);
      g.setColor(sc);
      for (int li = offset; li < offset + canFit; li++)
      {
        int labelIndex = 0;
        // Draws rowCount rows. Rows at or past menu.getCount() show the "-----" placeholder, and
        // filled rows take their label from menu.nextIndex, starting from index 0.
        for (int di = 0; di < menu.rowCount; di++)
        {
          if (di > 0)
          {
            offY += lineHeight;
          }
          else
          {
            g.drawLine(menuLeft, offY, menuLeft, offY);
            String label = Strings.get(102);
            if (visible > 1)
            {
              g.drawString(ListEntry.format(label), (2 + menuLeft) / 2, offY + 2 + lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
          }

          String str = "-----";
          int mc = menu.getCount();
          // The clip keeps each row's fill and text inside its own height plus one pixel; it is
          // reset after each group.
          g.setClip(0, offY - 1, Main.screenWidth, lineHeight + 1);
          int bgColor = 4194368;
          if (di < mc)
          {
            labelIndex = menu.nextIndex(labelIndex);
            str = menu.itemAt(labelIndex);
            // A slot with flag bit 1 set is filled 0xce00ce, and any other filled slot is filled
            // red.
            if ((menu.getFlags(labelIndex) & 1) == 1)
            {
              bgColor = 0xce00ce;
            }
            else
            {
              bgColor = 0xff0000;
            }
            g.setColor(bgColor);
            g.fillRect(menuLeft, offY, Main.screenWidth - menuLeft * 2, lineHeight);
            g.setColor(12321659);
          }
          // top and left
          g.drawLine(menuLeft, offY, Main.screenWidth - menuLeft, offY);
          g.drawLine(menuLeft, offY, menuLeft, offY + lineHeight);
          // right
          g.drawLine(Main.screenWidth - menuLeft, offY, Main.screenWidth - menuLeft, offY + lineHeight);
          // bottom
          if (di == menu.rowCount - 1)
          {
            g.drawLine(menuLeft, offY + lineHeight, Main.screenWidth - menuLeft, offY + lineHeight);
            g.drawLine(menuLeft, offY + lineHeight, menuLeft, offY + lineHeight);
          }
          if (di < mc)
          {
            g.setColor(255, 255, 255);
          }
          if (di < mc)
          {
            g.drawImage(icons[0], menuLeft + 4, offY + 3 + (lineHeight - 2) / 2, Graphics.VCENTER | Graphics.LEFT);
          }
          g.drawString(ListEntry.format(str), menuLeft + icons[0].getWidth() + 4, offY + 3, Graphics.TOP | Graphics.LEFT);
          g.setColor(12321659);
        }
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        // Moves past the last row of the group so the next group starts below it.
        offY += lineHeight;
      }

    }
    if (showMessages)
    {
      drawMessageBox(g, menuLeft, offY + 6, Main.screenWidth - menuLeft * 2, Main.screenHeight - offY - Main.menuRowHeight - 12);
    }
    else
    {
      // When the slot view is showing and a new message is still flashing, RollArrowL blinks at
      // the bottom-left as a notice.
      if (flashTimer != 0 && blinkPhase == 0)
      {
        g.drawImage(RollArrowL, 1, Main.screenHeight - Main.menuRowHeight - RollArrowL.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (!showMessages)
    {
      String message = null;
      boolean owner = isPlayer(Main.instance.session);
      boolean matches = false;
      if (title.startsWith("PRIVATE") && owner)
      {
        matches = true;
      }
      hasCommandMenu = matches;
      if (startState == 1)
      {
        message = Strings.get(86);
      }
      else
      {
        // The slots count as startable when countItems reaches menu.minPlayers and equals
        // menu.getCount().
        byte items = countItems(menu);
        // Shows the waiting text (and clears startState) when the slots are not in a startable state
        // or the local user is not the first player.
        if (menu.minPlayers > items || items != menu.getCount() || !owner)
        {
          message = Strings.get(69);
          startState = 0;
        }
        else if (startState == 2)
        {
          message = Strings.get(45);
        }
        else
        {
          // frameTick goes 1 to 6 and then back to 0, and the prompt is drawn only on ticks 0 to
          // 2, so it shows on 3 of every 7 frames.
          frameTick++;
          if (frameTick > 6)
          {
            frameTick = 0;
          }
          if (frameTick < 3)
          {
            message = Strings.get(38);
          }
        }
      }
      g.setColor(16777215);// 0x00FFFFFF
      if (message != null)
      {
        // Text sits 2 px above the soft-key row. On screens 176 px wide or less it is drawn as a
        // cached image; otherwise it is drawn with the current font.
        int y = (Main.screenHeight - Main.menuRowHeight) - 2;
        if (Main.screenWidth <= 176)
        {
          javax.microedition.lcdui.Image messageLabel = Main.renderCachedText(message, Main.whiteFont, 8388736);
          y -= messageLabel.getHeight();
          g.drawImage(messageLabel, Main.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
          y -= g.getFont().getHeight();
          g.drawString(ListEntry.format(message), Main.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
    g.setColor(8404992);
    g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    // The left key defaults to string 48 and becomes 15 while the command menu is open. The right
    // key is 121 while the menu is open, 27 while it is closed, 106 in the message view, and 137
    // otherwise.
    String leftLabel = Strings.get(48);
    String rightLabel;
    if (hasCommandMenu && !showMessages)
    {
      if (commandMenuOpen)
      {
        rightLabel = Strings.get(121);
        leftLabel = Strings.get(15);
      }
      else
      {
        rightLabel = Strings.get(27);
      }
    }
    else if (showMessages)
    {
      rightLabel = Strings.get(106);
    }
    else
    {
      rightLabel = Strings.get(137);
    }
    Main.drawSoftKeys(g, rightLabel, leftLabel, 128);
    if (commandMenuOpen)
    {
      // The first item is 106 in the message view or 137 in the slot view; commandIndex marks the
      // highlighted item.
      String[] items = {Strings.get(106), Strings.get(95)};
      if (!showMessages)
      {
        items[0] = Strings.get(137);
      }
      Main.drawMenu(g, items, commandIndex);
    }
  }

  public void handleKey(int k)
  {
    // Keys '6' and '9' scroll the history in every mode and then continue through the rest of this
    // method.
    scrollByKey(k);
    boolean ok = false;
    boolean cancel = false;
    // Main.leftSoftKey is the key code treated as OK or select here; with the command menu it first
    // opens the menu and then confirms it.
    if (k == Main.leftSoftKey)
    {
      if (hasCommandMenu && !showMessages)
      {
        if (commandMenuOpen)
        {
          if (commandIndex == 0)
          {
            ok = true;
          }
          else
          {
            cancel = true;
          }
          commandMenuOpen = false;
        }
        else
        {
          commandMenuOpen = true;
        }
      }
      else
      {
        ok = true;
      }
    }
    if (!showMessages)
    {
      // Key codes are mapped to game actions through the main canvas, so FIRE, UP and DOWN follow
      // the device mapping.
      int ga = Main.instance.canvas.getGameAction(k);
      if (!commandMenuOpen)
      {
        // Main.rightSoftKey is the other soft key: in the player view it leaves the room and opens a
        // slider prompt.
        if (k == Main.rightSoftKey)
        {
          // The room is left before the prompt opens; the game-action switch below still runs for
          // the same key.
          menu.leave();
          ScreenController.instance.showSliderPrompt(Strings.get(77), 4);
        }
        switch (ga)
        {
          // Game action FIRE starts the game only under the same conditions that make paint
          // show the start prompt.
          case Canvas.FIRE:
            byte count = countItems(menu);
            if (isPlayer(Main.instance.session) && menu.minPlayers <= count && count == menu.getCount())
            {
              // Setting startState before requestStart makes the next paint show string 86 instead
              // of the start prompt.
              startState = 1;
              menu.requestStart();
            }
          default:
            break;
        }
      }
      else
      {
        if (k == Main.rightSoftKey)
        {
          commandMenuOpen = false;
        }
        switch (ga)
        {
          case Canvas.UP:
            // UP and DOWN wrap the selection between items 0 and 1, so UP from 0 gives 1 and DOWN
            // from 1 gives 0.
            commandIndex--;
            if (commandIndex < 0)
            {
              commandIndex = 1;
            }
            break;
          case Canvas.DOWN:
            commandIndex++;
            if (commandIndex > 1)
            {
              commandIndex = 0;
            }
            break;
          case Canvas.FIRE:
            if (commandIndex == 0)
            {
              ok = true;
            }
            else
            {
              cancel = true;
            }
            commandMenuOpen = false;
            break;
          default:
            break;
        }
      }
    }
    else
    {
      if (k == Main.rightSoftKey)
      {
        // In the message view, the right key calls showState(4) when the title is string 55.
        // Otherwise it returns to the slot view and stops the flash.
        if (title.equals(Strings.get(55)))
        {
          Main.instance.canvas.showState((byte) 4);
        }
        else
        {
          showMessages = false;
          flashTimer = 0;
        }
      }
    }

    // 49 1 55 7 56 8 57 9 48 0 35 # 42 *
    if (ok || k == Canvas.KEY_STAR)
    {
      // In the slot view, the first OK or '*' opens the history; in the history view, the next one
      // opens an empty text box.
      if (showMessages)
      {
        blinkPhase = 0;
        flashTimer = 0;
        openTextInput("");
      }
      else
      {
        flashTimer = 0;
        showMessages = true;
      }
    }
    if (cancel)
    {
      // Choosing the second command item shows screen 14.
      ScreenController.instance.showScreen((byte) 14);
    }
  }

  public static boolean isPlayer(Session session)
  {
    // Returns true only when the current room's first item matches the user name, ignoring case;
    // an empty room, where firstIndex is negative, gives false.
    boolean be = false;
    MenuModel menu = session.currentRoom;
    int i = menu.firstIndex();
    if (i >= 0 && menu.itemAt(i).toLowerCase().equals(session.userName.toLowerCase()))
    {
      be = true;
    }
    return be;
  }

  public static byte countItems(MenuModel menu)
  {
    // Counts the indexes returned by chained findIndex(previous, 1) calls, starting from 0, until
    // one is negative. The byte result wraps above 127.
    byte c = 0;
    int index = menu.findIndex(0, 1);
    while (index >= 0)
    {
      c++;
      index = menu.findIndex(index, 1);
    }
    return c;
  }

  public static void drawMessageBox(javax.microedition.lcdui.Graphics gc, int x, int y, int w, int h)
  {
    // The arrow image is loaded once and shared. If loading fails, the stack trace is printed and
    // the image stays null.
    if (RollArrowR == null)
    {
      try
      {
        RollArrowR = javax.microedition.lcdui.Image.createImage("/69.png");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    final int margin = 2;
    // Number of whole lines that fit; for example, h 100 and a 13 px font give 96 / 13 = 7.
    int vis = (h - margin * 2) / messageFont.getHeight();
    gc.setColor(4194368);
    gc.fillRect(x, y, w, h);

    gc.setColor(16711935);
    gc.drawRect(x, y, w, h);
    int tab = RollArrowR.getWidth();
    // up
    int oX = x + w - 1 - tab / 2;
    // The image holds two arrows side by side. The clipped left half is drawn at the top as the up
    // arrow.
    gc.setClip(oX, y + margin, tab / 2, RollArrowR.getHeight());
    gc.drawImage(RollArrowR, oX, y + margin, Graphics.TOP | Graphics.LEFT);
    // down
    gc.setClip(oX, y + h - 1 - RollArrowR.getHeight(), RollArrowR.getWidth() / 2, RollArrowR.getHeight());
    // Shifting the image left by half its width puts its right half inside the clip at the bottom
    // as the down arrow.
    gc.drawImage(RollArrowR, oX - RollArrowR.getWidth() / 2, y + h - 1, Graphics.BOTTOM | Graphics.LEFT);
    gc.setClip(0, 0, Main.screenWidth, Main.screenHeight);

    int lineX = x + w - 3 - tab / 2;
    gc.drawLine(lineX, y + 1, lineX, y + h - 1);
    lineX++;
    // Fills the scroll track between the two arrows, just right of the divider line.
    gc.fillRect(lineX, y + margin + 1 + RollArrowR.getHeight(), RollArrowR.getWidth() / 2 + 2, h - RollArrowR.getHeight() * 2 - margin * 2 - 1);

    gc.setColor(13816530);// 0xD2D2D2
    gc.setClip(x + 1, y + 1, w - 2, h - 2);
    gc.setFont(messageFont);
    java.util.Vector v = new java.util.Vector();

    // All messages are rewrapped on every draw to the box width minus margins and the arrow width,
    // so a width change takes effect at once.
    for (int i = 0; i < messages.size(); i++)
    {
      String[] lines = PlayerList.wrap((String) messages.elementAt(i), w - margin * 2 - 3 - RollArrowR.getWidth(), messageFont);
      for (int c = 0; c < lines.length; c++)
      {
        v.addElement(lines[c]);
      }
    }
    lines = v.size();
    // -1 means show the last line. Otherwise scroll is raised to vis - 1 so a full box shows, but
    // never past the last line; for example, vis 7, scroll 2 and 20 lines give 6.
    if (scroll == -1)
    {
      scroll = v.size() - 1;
    }
    else
    {
      if (scroll < vis - 1)
      {
        scroll = vis - 1;
        if (scroll > v.size() - 1)
        {
          scroll = v.size() - 1;
        }
      }
    }
    int ay = y + 1;
    // Lines are drawn upward from the scroll line, each one font height higher, until index 0 or
    // the top edge; the clip hides any partial top line.
    for (int i = scroll; i >= 0 && ay > y; i--)
    {
      ay = y + h - margin - (scroll - i) * messageFont.getHeight();
      gc.drawString(ListEntry.format((String) v.elementAt(i)), x + margin, ay, Graphics.BOTTOM | Graphics.LEFT);
    }
    // Once the last line is visible, scroll returns to -1 so new messages scroll into view.
    if (scroll == v.size() - 1)
    {
      scroll = -1;
    }
    gc.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    // During a flash the arrow shows on 3 of every 6 draws; at 0 it stays drawn, since 0 % 6 is 0.
    if (flashTimer % 6 < 3)
    {
      gc.drawImage(RollArrowL, x + w - 10, y - 4, Graphics.TOP | Graphics.RIGHT);
    }
    if (flashTimer > 0)
    {
      // The countdown stops at 0; for example, 27 runs out after 27 draws.
      flashTimer--;
    }
  }

  // Keys 6 and 9 scroll the chat history back and forward; reaching the
  // last line makes the box follow new messages again.
  public void scrollByKey(int k)
  {
    switch (k)
    {
      case '6':
        // Pressing '6' while following new lines starts from the last line and steps one back.
        // With no lines, scroll stays -1.
        if (scroll == -1)
        {
          scroll = lines - 1;
        }
        if (scroll != -1)
        {
          scroll--;
        }
        break;
      case '9':
        if (scroll != -1)
        {
          scroll++;
        }
        // Reaching or passing the last line returns to following mode.
        if (scroll >= lines - 1)
        {
          scroll = -1;
        }
        break;
    }
  }

  private static final Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public String pendingName = "";

  public void openTextInput(String defaultText)
  {
    // The text box holds up to 200 characters and offers three commands: send (18), pick from a
    // list (120) and back (15). This screen handles all of them in commandAction.
    TextBox box = new TextBox(Strings.get(132), "", 200, TextField.ANY);
    box.setString(defaultText);
    box.addCommand(new Command(Strings.get(18), Command.ITEM, 1));
    box.addCommand(new Command(Strings.get(120), Command.ITEM, 2));
    box.addCommand(new Command(Strings.get(15), Command.BACK, 1));
    box.setCommandListener(this);
    ScreenController.instance.setScreen(box);
  }

  public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable dis)
  {
    if (dis instanceof SelectionList)
    {
      // Back from the list restores the text saved in pendingName; picking a row replaces the text
      // with that row's label.
      if (command.equals(backCommand))
      {
        openTextInput(pendingName);
      }
      else
      {
        int row = ((SelectionList) dis).getSelectedIndex();
        openTextInput(((SelectionList) dis).getItemLabel(row));
      }
      return;
    }
    // Commands are matched by label text. Send strips leading marks, sends the text to the room,
    // echoes it into the local history and returns to the canvas in state 3.
    if (command.getLabel().equals(Strings.get(18)))
    {
      String msg = null;
      msg = Main.stripLeadingMarks(((javax.microedition.lcdui.TextBox) dis).getString());
      menu.sendChat(msg);
      addMessage(Main.instance.session.userName, msg);
      Main.instance.canvas.showState((byte) 3);
      ScreenController.instance.setScreen(Main.instance.canvas);
      return;
    }
    if (command.getLabel().equals(Strings.get(120)))
    {
      String msg = null;
      // The typed text is saved so that backing out of the list restores it.
      pendingName = Main.stripLeadingMarks(((javax.microedition.lcdui.TextBox) dis).getString());
      SelectionList fm = new SelectionList(Strings.get(108), Choice.IMPLICIT, FormLayout.listStyle);
      fm.append(Strings.get(129), null);
      fm.append(Strings.get(90), null);
      fm.append(Strings.get(66), null);
      fm.append(Strings.get(10), null);
      fm.append(Strings.get(7), null);
      fm.append(Strings.get(17), null);
      fm.append(Strings.get(6), null);
      fm.setCommandListener(this);
      fm.addCommand(backCommand);
      ScreenController.instance.setScreen(fm);
      return;
    }
    {
      // Any other command, such as back, returns to the canvas without sending.
      ScreenController.instance.setScreen(Main.instance.canvas);
      return;
    }
  }

  public void addMessage(String from, String msg)
  {
    // Empty messages are ignored. Otherwise the line is stored as "from: msg" and starts a 27-draw
    // flash.
    if (msg.length() >= 1)
    {
      StringBuffer buf = new StringBuffer(20);
      buf.append(from).append(": ");
      buf.append(msg);
      msg = buf.toString();
      flashTimer = 7 * 3 + 6;
      messages.addElement(msg);
      // One removal per add keeps the history at 30 entries, dropping the oldest first.
      if (messages.size() > maxLines - 8)
      {
        messages.removeElementAt(0);
      }
      BoardGame cg = Main.instance.canvas.boardGame;
      if (cg != null)
      {
        // When a board game exists, the newest chat line also appears as its second status line.
        cg.statusLines[1] = msg;
      }
    }
  }
}
