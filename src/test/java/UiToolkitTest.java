/*
 * Exercises the form and list widgets drawn on the Canvas, inside a running emulator. setUp waits
 * until the language list shows; tests then either press keys on that list or put their own
 * FormScreen on screen through show. show records every command delivered to the form's listener
 * in seen, in order. Widgets that need no screen, such as ChoiceItem, ChoiceGroup and
 * PlayerList.wrap, are called directly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The form/list toolkit on the Canvas: soft keys and menu, focus and scrolling, option cycling, line wrapping. */
public class UiToolkitTest {
   /**
    * Port 1 is given as the server port, and no test here goes online.
    */
   private final EmulatorHarness emulator = new EmulatorHarness().serverPort(1);
   /**
    * Holds {Command, Displayable} pairs in the order the listener received them.
    */
   private final Vector seen = new Vector();

   @Before
   public void setUp() throws Exception {
      emulator.start();
      // First start: the language list (a SelectionList) follows the title canvas.
      assertTrue(emulator.waitFor(() -> emulator.current() instanceof SelectionList, 10000));
   }

   @After
   public void tearDown() throws Exception {
      emulator.stop();
   }

   private FormScreen show(final FormScreen form) {
      // The listener is set before the form is shown, so no command can arrive unrecorded.
      form.setCommandListener(new CommandListener() {
         public void commandAction(Command c, Displayable d) {
            seen.addElement(new Object[] {c, d});
         }
      });
      emulator.run(() -> FormLayout.display.setCurrent(form));
      assertTrue(emulator.waitFor(() -> emulator.current() == form, 5000));
      // One paint onto an offscreen 176×220 image lays the items out before any key is pressed.
      emulator.run(() -> form.paint(Image.createImage(176, 220).getGraphics()));
      return form;
   }

   @Test
   public void languageListSoftKeySendsSelectedRowWithTheList() {
      // Two DOWN presses from row 0 select row 2, which StartJobTest shows is "Deutsch", and
      // SOFT_LEFT sends it with the list.
      emulator.press(EmulatorHarness.DOWN, EmulatorHarness.DOWN, EmulatorHarness.SOFT_LEFT);
      assertTrue(emulator.waitFor(() -> emulator.current() instanceof FormScreen, 5000));
      assertEquals(2, Main.instance.languageIndex);
   }

   @Test
   public void softKeysTakeBackAndMenuCommands() {
      Command first = new Command("First", Command.SCREEN, 1);
      Command second = new Command("Second", Command.SCREEN, 2);
      Command back = new Command("Back", Command.BACK, 1);
      FormScreen form = new FormScreen("t");
      form.addCommand(first);
      form.addCommand(back);
      form.addCommand(second);
      show(form);
      // SOFT_RIGHT takes the BACK command directly; SOFT_LEFT opens a menu of the two others, and
      // DOWN then FIRE picks "Second".
      emulator.press(EmulatorHarness.SOFT_RIGHT);
      emulator.press(EmulatorHarness.SOFT_LEFT, EmulatorHarness.DOWN, EmulatorHarness.FIRE);
      // sync lets the key events be handled before seen is read.
      emulator.sync();
      assertEquals(2, seen.size());
      assertSame(back, ((Object[]) seen.elementAt(0))[0]);
      assertSame(second, ((Object[]) seen.elementAt(1))[0]);
      assertSame(form, ((Object[]) seen.elementAt(1))[1]);
   }

   @Test
   public void downScrollsTextBeforeMovingFocusToAnItemOutOfView() {
      FormScreen form = new FormScreen("t");
      ChoiceItem top = new ChoiceItem("a", new String[] {"x"}, 0, 0);
      ChoiceItem bottom = new ChoiceItem("b", new String[] {"y"}, 0, 0);
      form.append(top);
      // Forty lines of text push bottom below the view, so the first DOWN scrolls (scrollOffset
      // turns negative) while top keeps the focus.
      for (int i = 0; i < 40; i++) {
         form.append("line " + i);
      }
      form.append(bottom);
      final ItemHolder content = show(form).content;
      assertSame(top, content.focusedItem);
      emulator.press(EmulatorHarness.DOWN);
      emulator.sync();
      assertSame(top, content.focusedItem);
      assertTrue(content.scrollOffset < 0);
      // Sixty more presses are enough to scroll through the text and move the focus onto bottom.
      for (int i = 0; i < 60; i++) {
         emulator.press(EmulatorHarness.DOWN);
      }
      emulator.sync();
      assertSame(bottom, content.focusedItem);
      // Repainting updates the bounds, which must then lie inside the view from contentY to
      // contentY plus viewHeight.
      emulator.run(() -> form.paint(Image.createImage(176, 220).getGraphics()));
      assertTrue(bottom.boundsTop >= content.contentY && bottom.boundsBottom <= content.contentY + content.viewHeight);
      int scrolled = content.scrollOffset;
      // UP keeps the focus on bottom and scrolls back instead, raising scrollOffset.
      emulator.press(EmulatorHarness.UP);
      emulator.sync();
      assertSame(bottom, content.focusedItem);
      assertTrue(content.scrollOffset > scrolled);
   }

   @Test
   public void choiceItemWrapsAroundAtBothEnds() {
      ChoiceItem item = new ChoiceItem("v", new String[] {"a", "b", "c"}, 0, 0);
      // With three options, LEFT from 0 wraps to 2, and RIGHT from 2 wraps to 0.
      assertTrue(item.handleKey(EmulatorHarness.LEFT, 2));
      assertEquals(2, item.value);
      assertTrue(item.handleKey(EmulatorHarness.RIGHT, 5));
      assertEquals(0, item.value);
   }

   @Test
   public void clearedPopupGroupTakesTheSelectCommandWithNothingSelected() {
      ChoiceGroup group = new ChoiceGroup(null, Choice.POPUP, new String[] {"a"}, null, null, false);
      // The select command arrives with nothing selected; after a second option is appended, index
      // 0 is the one selected.
      group.clearSelection();
      group.onItemCommand(SelectionList.SELECT_COMMAND, group);
      group.append("b", null, null);
      assertEquals(0, group.getSelectedIndex());
   }

   @Test
   public void wrapBreaksAtNewlinesAndSpacesAndInsideLongWords() {
      Font font = FormLayout.defaultFont;
      // The width of "aaa bbb" fits those two words exactly, so "ccc" moves to a new line and the
      // newline starts "dd"; a word wider than the limit is cut into 3-character pieces plus the
      // remaining "x".
      String[] lines = PlayerList.wrap("aaa bbb ccc\ndd", font.stringWidth("aaa bbb"), font);
      assertArrayEquals(new String[] {"aaa bbb", "ccc", "dd"}, lines);
      lines = PlayerList.wrap("xxxxxxxxxx", font.stringWidth("xxx"), font);
      assertArrayEquals(new String[] {"xxx", "xxx", "xxx", "x"}, lines);
   }
}
