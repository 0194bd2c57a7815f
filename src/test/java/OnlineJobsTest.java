/*
 * Drives the online features end to end by starting a GameServer on loopback and booting the
 * MIDlet in an EmulatorHarness aimed at that server's port. Each test steers the app with key
 * presses, commands and typed text, while a Peer client makes its own requests through
 * Request.execute. The helpers build on one another: start resets static client state and reaches
 * the main menu, logIn or register fill the forms, and settledIn waits out the login chain.
 * aliceAndBob and startedGame bundle these into ready scenes. Assertions read ScreenController,
 * Main and canvas state directly, and every wait is a polled waitFor with a timeout.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/**
 * The online jobs as a user runs them: the real MIDlet in the headless emulator
 * against the stand-in server on a free loopback port; a second user is the test's own client
 * (Peer), which speaks through the same Request/Logger code.
 */
public class OnlineJobsTest {
   static final int FIRE = EmulatorHarness.FIRE, DOWN = EmulatorHarness.DOWN;
   /**
    * server and h are assigned in start, and tearDown dereferences both, so each test begins with
    * start, either directly or through aliceAndBob or startedGame.
    */
   GameServer server;
   EmulatorHarness h;

   /** The second user: requests through Request.execute, events collected from every reply. */
   class Peer {
      /**
       * Session key taken from the first reply and sent with every later request; it is still null
       * while the constructor's own call runs.
       */
      byte[] key;
      /**
       * Collects [code, data] pairs from every reply's KEY_EVENTS, including replies to calls made
       * for other reasons; events that no await has matched stay queued for a later await.
       */
      Vector events = new Vector();

      /**
       * Builds a Request to /game with the session key and the type byte, then adds keyValues as
       * alternating Byte key and value pairs, e.g. call(58, KEY_USER_NAME, "newbie1") adds one
       * pair; an odd count would index past the array's end.
       */
      Hashtable call(int type, Object... keyValues) {
         Request r = new Request("http://127.0.0.1:" + server.getPort() + "/game", key, (byte) type);
         for (int i = 0; i < keyValues.length; i += 2) {
            r.put((Byte) keyValues[i], keyValues[i + 1]);
         }
         // A non-zero result from execute fails the test at once, so callers can read results
         // without checking.
         assertEquals(0, r.execute());
         if (r.get(Logger.KEY_EVENTS) != null) {
            events.addAll((Vector) r.get(Logger.KEY_EVENTS));
         }
         return r.results;
      }

      Peer(int type, String name) {
         // Every peer uses the password "secret", which is why logIn("alice1", "secret", ...)
         // succeeds after new Peer(62, "alice1") and "wrong" fails.
         key = (byte[]) call(type, Logger.KEY_USER_NAME, name, Logger.KEY_USER_PASSWORD, "secret").get(Logger.KEY_SESSION_KEY);
      }

      /** Polls until an event of this code came; returns its data. */
      Hashtable await(final int code) {
         // One-element array lets the lambda hand the matched event's data back out.
         final Hashtable[] found = new Hashtable[1];
         assertTrue("event " + code, h.waitFor(() -> {
            // Each poll makes one more request (type 22) so that its reply can bring newly arrived
            // events into the events vector.
            call(22);
            for (int i = 0; i < events.size(); i++) {
               Object[] e = (Object[]) events.elementAt(i);
               if (((Integer) e[0]).intValue() == code) {
                  // Removes only the first match, so a second await for the same code, as in
                  // invitationReceivedDeclined, finds the next event rather than this one again.
                  events.removeElementAt(i);
                  found[0] = (Hashtable) e[1];
                  return true;
               }
            }
            return false;
         }, 10000));
         return found[0];
      }
   }

   /**
    * Configures the server with the client version it offers and an optional tournament, then
    * clears static fields of UpdateManager, SessionHandler and Logger so that values from an
    * earlier test in the same JVM do not carry over.
    */
   void start(String version, String tournament) throws Exception {
      // Port 0 is passed and the real port is read back with getPort(); the board name "CUP" is
      // given only with a tournament, e.g. start("4.0.1", "Cup this week") is what
      // tournamentShownWithItsBoard reads back as boardNames[1].
      server = new GameServer(0, version, tournament, tournament != null ? "CUP" : null);
      server.start();
      UpdateManager.resultCode = 0;
      UpdateManager.downloadUrl = null;
      SessionHandler.sender = null;
      Logger.queue.removeAllElements();
      Logger.lastResult = null;
      h = new EmulatorHarness().serverPort(server.getPort());
      toMainMenu();
   }

   /** Starts the MIDlet: language list, sound question (right soft key: no sound), title screen, main menu. */
   void toMainMenu() throws Exception {
      h.start();
      // Each poll presses whatever the current screen needs: SOFT_RIGHT on screen 22, and FIRE on
      // any SelectionList or BoxRenderer. This copes with screens that may or may not appear, and
      // the loop ends only when mainMenu is shown.
      await(() -> {
         Displayable d = h.current();
         if (d == ScreenController.instance.mainMenu) {
            return true;
         }
         if (ScreenController.instance.currentScreen == 22) {
            h.press(EmulatorHarness.SOFT_RIGHT);
         } else if (d instanceof SelectionList || d instanceof BoxRenderer) {
            h.press(FIRE);
         }
         return false;
      });
   }

   @After
   public void tearDown() throws Exception {
      // The sender is null when no login happened, or when a test has already stopped it and
      // cleared it.
      if (SessionHandler.sender != null) {
         SessionHandler.sender.stop();
      }
      h.stop();
      server.stop();
   }

   void await(java.util.function.BooleanSupplier condition) {
      await(condition, 10000);
   }

   void await(java.util.function.BooleanSupplier condition, long timeoutMs) {
      if (!h.waitFor(condition, timeoutMs)) {
         // The failure message carries the shown Displayable, its title and labels, and the screen
         // number, so a timeout shows where the app stopped.
         fail("shown: " + h.current() + " " + shownText() + ", screen " + ScreenController.instance.currentScreen);
      }
   }

   /** Calls the command of this label that the current screen offers, through its listener. */
   void command(String label) throws Exception {
      final Displayable shown = h.current();
      // Screens that are not Poller go through the harness; a Poller keeps its commands in the
      // private field screenCommands, which is read by reflection.
      if (!(shown instanceof Poller)) {
         h.command(label);
         return;
      }
      Field f = Poller.class.getDeclaredField("screenCommands");
      f.setAccessible(true);
      Vector commands = (Vector) f.get(shown);
      for (int i = 0; i < commands.size(); i++) {
         final Command c = (Command) commands.elementAt(i);
         if (c.getLabel().equals(label)) {
            // The first command whose label matches is delivered through callCommandListener on
            // the harness thread; if none matches, the test fails.
            h.run(() -> ((Poller) shown).callCommandListener(c));
            return;
         }
      }
      fail("no command " + label + " on " + shown);
   }

   /** FIRE on the focused text field, the text into its TextBox, OK. */
   void type(final String text) {
      // FIRE opens the TextBox for the focused field; setString runs on the harness thread, and
      // the final wait ensures the next key press reaches the form again.
      h.press(FIRE);
      await(() -> h.current() instanceof TextBox);
      final TextBox box = (TextBox) h.current();
      h.run(() -> box.setString(text));
      h.command("OK");
      await(() -> !(h.current() instanceof TextBox));
   }

   /** Main menu row 1 "Play online". */
   void playOnline() {
      h.press(DOWN, FIRE);
   }

   String shownText() {
      Displayable d = h.current();
      // Joins the title and the text of each TextLabel on a FormScreen with '|', e.g.
      // "title|label1|label2"; other items are skipped, and a null Displayable gives an empty
      // start.
      StringBuffer text = new StringBuffer(d == null ? "" : String.valueOf(d.getTitle()));
      if (d instanceof FormScreen) {
         FormItem[] items = ((Poller) d).content.items;
         for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            if (item instanceof TextLabel) {
               text.append('|').append(((TextLabel) item).getText());
            }
         }
      }
      return text.toString();
   }

   /** Play online, the login menu's first row, form 2 filled in, the play command. */
   void logIn(String name, String password, boolean remember) throws Exception {
      playOnline();
      await(() -> h.current() == ScreenController.instance.loginMenu);
      h.press(FIRE);
      // Both the login form and the register form show as screen 2 with a FormScreen.
      await(() -> ScreenController.instance.currentScreen == 2 && h.current() instanceof FormScreen);
      type(name);
      h.press(DOWN);
      type(password);
      if (remember) {
         // "Remember me": the first FIRE after the focus moves onto the check box is lost (toolkit)
         h.press(DOWN);
         // Presses FIRE again on each poll until the check box reads selected, so a lost press
         // only delays the loop instead of leaving the box unticked.
         await(() -> {
            h.press(FIRE);
            return ((CheckItem) ScreenController.instance.optionsGroup.focusedItem).selected;
         });
      }
      // Labels are looked up through Strings in the current language, so the match does not depend
      // on which language the app runs in.
      command(Strings.get(111));
   }

   /** Play online, the login menu's second row, form 3 filled in, the register command. */
   void register(String name, String password, String email) throws Exception {
      playOnline();
      await(() -> h.current() == ScreenController.instance.loginMenu);
      h.press(DOWN, FIRE);
      await(() -> ScreenController.instance.currentScreen == 2 && h.current() instanceof FormScreen);
      type(name);
      h.press(DOWN);
      type(password);
      // The two DOWN presses skip one field between the password field and the e-mail field.
      h.press(DOWN, DOWN);
      type(email);
      command(Strings.get(57));
   }

   boolean errorShown(int text) {
      // True when screen 12 shows the text of that index in its title or labels; both a wrong
      // password and a taken name give errorShown(71).
      return ScreenController.instance.currentScreen == 12 && shownText().contains(Strings.get(text));
   }

   /** Started, logged in as alice1 (the online menu shown); bob123 is the peer, online. */
   Peer aliceAndBob() throws Exception {
      start("4.0.1", null);
      // bob logs in first so that he is already online when alice's login chain runs.
      Peer bob = new Peer(62, "bob123");
      logIn("alice1", "secret", false);
      settledIn("alice1");
      return bob;
   }

   /** Online menu row n. */
   void row(int n) {
      // Assumes the cursor starts on row 0, e.g. row(3) is DOWN, DOWN, DOWN, FIRE.
      for (int i = 0; i < n; i++) {
         h.press(DOWN);
      }
      h.press(FIRE);
   }

   /** Players online (row 1) with the cursor on bob123. */
   void playersOnlineAtBob() {
      row(1);
      await(() -> ScreenController.instance.currentScreen == 14);
      // The list is ordered alice1 then bob123, so the single DOWN that follows puts the cursor on
      // bob.
      assertArrayEquals(new String[] {"alice1", "bob123"}, ScreenController.instance.onlinePlayers);
      h.press(DOWN);
   }

   boolean inRoom(int players) {
      // inRoom(1) holds right after alice makes a room, and inRoom(2) once the peer has joined; it
      // needs the canvas shown with its chat screen.
      MenuModel room = Main.instance.session.currentRoom;
      return h.current() == Main.instance.canvas && Main.instance.canvas.chatScreen != null
            && room != null && room.getPlayerCount() == players;
   }

   String[] online(Peer peer) {
      return (String[]) peer.call(44).get(Logger.KEY_NAMES);
   }

   /** Waits for the online menu, then for the end of the login chain (41, 58, 16), which shows it again. */
   void settledIn(String name) throws InterruptedException {
      await(() -> onlineMenu(name));
      // The first wait can pass before the login chain has run; the pause and the second wait make
      // the test continue from the menu shown after the chain.
      Thread.sleep(2000);
      await(() -> onlineMenu(name));
   }

   boolean onlineMenu(String name) {
      // The title is the name followed by text 21, which StringsTest requires to begin with a
      // space.
      return h.current() == ScreenController.instance.onlineMenu
            && (name + Strings.get(21)).equals(h.current().getTitle());
   }

   // ---- update and log in: the update check, tournament, log in, register, log out

   @Test
   public void updateOfferedWhenTheServerHasANewerVersion() throws Exception {
      // The server offers 4.1.0 against the client's 4.0.1, and the expected download URL is built
      // from the server's port and that version.
      start("4.1.0", null);
      playOnline();
      await(() -> h.current() == ScreenController.instance.infoForm);
      assertTrue(shownText().contains(Strings.get(64)));
      assertEquals("http://127.0.0.1:" + server.getPort() + "/download/StarRace-4.1.0.jad", UpdateManager.downloadUrl);
      command(Strings.get(70));   // Download: the platform gets the URL, the MIDlet ends
      await(() -> h.exited());
   }

   @Test
   public void noUpdateAndNoTournamentGoesToTheLoginMenu() throws Exception {
      start("4.0.1", null);
      playOnline();
      await(() -> h.current() == ScreenController.instance.loginMenu);
   }

   @Test
   public void tournamentShownWithItsBoard() throws Exception {
      start("4.0.1", "Cup this week");
      playOnline();
      await(() -> h.current() == ScreenController.instance.trophyForm);
      assertTrue(shownText().contains("Cup this week"));
      // boardNames[1] comes from the "CUP" board that start passes with a tournament.
      assertEquals("CUP", ScreenController.instance.boardNames[1]);
   }

   @Test
   public void logInRightIsRememberedForTheNextStart() throws Exception {
      start("4.0.1", null);
      new Peer(62, "alice1");
      logIn("alice1", "secret", true);
      await(() -> onlineMenu("alice1"));
      assertEquals("alice1", Main.instance.savedName);
      // Stopping the sender and clearing it lets toMainMenu restart the app; then Play online goes
      // straight to the online menu, skipping the login form, because of the remembered login.
      SessionHandler.sender.stop();
      SessionHandler.sender = null;
      toMainMenu();
      playOnline();
      await(() -> onlineMenu("alice1"));
   }

   @Test
   public void logInWrongPasswordShowsItsError() throws Exception {
      start("4.0.1", null);
      new Peer(62, "alice1");
      logIn("alice1", "wrong", false);
      await(() -> errorShown(71));
   }

   @Test
   public void registerNewNameLandsInTheOnlineMenu() throws Exception {
      start("4.0.1", null);
      register("newbie1", "pass1", "n@example.org");
      await(() -> onlineMenu("newbie1"));
      Peer peer = new Peer(62, "other1");
      // Index 1 of KEY_TARGETS in the request-58 reply holds the registered e-mail;
      // profileAndCharacterSavedOnTheServer reads index 0 from the same reply.
      assertEquals("n@example.org", ((String[]) peer.call(58, Logger.KEY_USER_NAME, "newbie1").get(Logger.KEY_TARGETS))[1]);
   }

   @Test
   public void registerTakenNameShowsItsError() throws Exception {
      start("4.0.1", null);
      new Peer(62, "taken1");
      register("taken1", "pass1", "");
      await(() -> errorShown(71));
   }

   @Test
   public void logOutEndsTheSessionAndForgetsTheProfile() throws Exception {
      start("4.0.1", null);
      Peer peer = new Peer(62, "other1");
      logIn("alice1", "secret", true);
      settledIn("alice1");
      // Two names online: the peer and alice1.
      assertEquals(2, online(peer).length);
      // Five DOWN presses and FIRE select the sixth online-menu row; the app returns to the main
      // menu, the peer then sees only itself, and selectedProfile becomes -1.
      h.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
      await(() -> h.current() == ScreenController.instance.mainMenu);
      await(() -> online(peer).length == 1);
      assertEquals(-1, Main.instance.selectedProfile);
   }

   // ---- the lobby: players online, friends, invitations, rooms, chat, profile, high scores

   @Test
   public void playersOnlineListedWithTheirStatus() throws Exception {
      aliceAndBob();
      new Peer(62, "carol1");
      row(1);
      await(() -> ScreenController.instance.currentScreen == 14);
      assertArrayEquals(new String[] {"alice1", "bob123", "carol1"}, ScreenController.instance.onlinePlayers);
      // All three players show status 16; after adding a friend, bob's entry reads 16 | 2, i.e.
      // 18.
      assertArrayEquals(new byte[] {16, 16, 16}, ScreenController.instance.playerStatusFlags);
      command(Strings.get(48));
      await(() -> onlineMenu("alice1"));
   }

   @Test
   public void addFriendIsRecordedAndAnswered() throws Exception {
      aliceAndBob();
      playersOnlineAtBob();
      command(Strings.get(97));
      // The confirmation is shown on screen 12 as text 52 together with bob's name, and text 48
      // leads back to the player list.
      await(() -> errorShown(52) && shownText().contains("bob123"));
      command(Strings.get(48));
      await(() -> ScreenController.instance.currentScreen == 14);
      assertEquals(16 | 2, ScreenController.instance.playerStatusFlags[1]);
   }

   @Test
   public void inviteMakesAPrivateRoomThatTheOtherJoins() throws Exception {
      Peer bob = aliceAndBob();
      playersOnlineAtBob();
      command(Strings.get(98));
      await(() -> inRoom(1));
      assertTrue(Main.instance.session.currentRoom.title.startsWith("PRIVATE"));
      // bob's event 51 carries the inviter's "Username" and the room's "ASID", which bob then
      // sends back as KEY_ROOM to join.
      Hashtable invitation = bob.await(51);
      assertEquals("alice1", invitation.get("Username"));
      bob.call(18, Logger.KEY_ROOM, invitation.get("ASID"));
      await(() -> inRoom(2));
   }

   @Test
   public void invitationReceivedAccepted() throws Exception {
      Peer bob = aliceAndBob();
      // bob asks for a PRIVATE room naming alice1, and the app shows that invitation on screen 16
      // with bob's name.
      bob.call(65, Logger.KEY_TEXT, "PRIVATE", Logger.KEY_NAMES, new String[] {"alice1"});
      await(() -> ScreenController.instance.currentScreen == 16 && shownText().contains("bob123"));
      command(Strings.get(50));
      await(() -> inRoom(2));
      // bob123 takes the second seat of the room, index 1.
      assertEquals("bob123", Main.instance.session.currentRoom.itemAt(1));
   }

   @Test
   public void invitationReceivedDeclined() throws Exception {
      Peer bob = aliceAndBob();
      bob.call(65, Logger.KEY_TEXT, "PRIVATE", Logger.KEY_NAMES, new String[] {"alice1"});
      await(() -> ScreenController.instance.currentScreen == 16);
      command(Strings.get(115));
      await(() -> onlineMenu("alice1"));
      bob.await(90);
      Hashtable state = bob.await(90);   // the invitation's seat, then its drop
      // After the decline, the seat reserved for alice1 at index 1 of "Names" is empty again.
      assertEquals("", ((String[]) state.get("Names"))[1]);
   }

   @Test
   public void quickGamePutsBothIntoOneRoom() throws Exception {
      Peer bob = aliceAndBob();
      row(0);
      await(() -> inRoom(1));
      // bob's RANDOM room request puts him into the room that alice's quick game created.
      bob.call(65, Logger.KEY_TEXT, "RANDOM");
      await(() -> inRoom(2));
   }

   @Test
   public void roomChatReachesTheOtherMembers() throws Exception {
      Peer bob = aliceAndBob();
      row(0);
      await(() -> inRoom(1));
      // The returned room key is kept as the channel for bob's chat message.
      String room = (String) bob.call(65, Logger.KEY_TEXT, "RANDOM").get(Logger.KEY_ROOM);
      await(() -> inRoom(2));
      // Two STAR presses open the chat TextBox, and text 18 is its send command.
      h.press(EmulatorHarness.STAR, EmulatorHarness.STAR);
      await(() -> h.current() instanceof TextBox);
      final TextBox box = (TextBox) h.current();
      h.run(() -> box.setString("good luck"));
      h.command(Strings.get(18));
      Hashtable line = bob.await(7);
      assertEquals("good luck", line.get("Data"));
      assertEquals(new Integer(1), line.get("ActorNr"));
      // Chat goes both ways with type 7: bob awaits event 7 for alice's line and sends his own as
      // a type 7 message, which the app lists as "bob123: thanks".
      bob.call(53, Logger.KEY_CHANNEL, new String[] {room}, Logger.KEY_TYPE, new Byte((byte) 7), Logger.KEY_MESSAGE, "thanks");
      await(() -> ChatScreen.messages.contains("bob123: thanks"));
   }

   @Test
   public void profileAndCharacterSavedOnTheServer() throws Exception {
      Peer bob = aliceAndBob();
      // Row 4 opens the profile form on screen 18; the typed e-mail is saved with text 85's
      // command.
      row(4);
      await(() -> ScreenController.instance.currentScreen == 18);
      type("alice@example.org");
      command(Strings.get(85));
      await(() -> onlineMenu("alice1"));
      // Row 3 opens the character chooser on the canvas; the waits cover its opening and the turn
      // to selection 1 after RIGHT.
      row(3);
      await(() -> Main.instance.canvas.newGameSettings != null && h.current() == Main.instance.canvas);
      await(() -> Main.instance.canvas.newGameSettings.direction == 0);   // opened
      h.press(EmulatorHarness.RIGHT);
      await(() -> Main.instance.canvas.newGameSettings.selected == 1);   // turned
      h.press(FIRE);
      await(() -> onlineMenu("alice1"));
      String[] fields = (String[]) bob.call(58, Logger.KEY_USER_NAME, "alice1").get(Logger.KEY_TARGETS);
      // The server then holds "1", matching the selection after one RIGHT, followed by the saved
      // e-mail.
      assertArrayEquals(new String[] {"1", "alice@example.org"}, fields);
   }

   @Test
   public void highScoresRankedWithTheOwnRankAfterTheTopFive() throws Exception {
      start("4.0.1", null);
      new Peer(62, "Altair");   // a name already on the seeded board, at rank 7
      logIn("Altair", "secret", false);
      settledIn("Altair");
      row(2);
      await(() -> ScreenController.instance.currentScreen == 17);
      assertEquals("1", ScreenController.instance.highScores[0]);
      // Fifteen entries are five rows of rank, name and score; extraScores holds ranks 5 to 8
      // around Altair's rank 7.
      assertEquals(15, ScreenController.instance.highScores.length);
      assertArrayEquals(new String[] {"5", "Sirius", "58", "6", "Lyra", "50", "7", "Altair", "42", "8", "Deneb", "34"}, ScreenController.instance.extraScores);
   }

   // ---- a game between two phones

   /** alice1 and bob123 in one room, alice starts with FIRE; bob got START and PREGAME. */
   Peer startedGame() throws Exception {
      Peer bob = aliceAndBob();
      row(0);
      await(() -> inRoom(1));
      // The room key is kept in the field so that later messages can name the channel.
      room = (String) bob.call(65, Logger.KEY_TEXT, "RANDOM").get(Logger.KEY_ROOM);
      await(() -> inRoom(2));
      // FIRE in the full room starts the game; bob first receives event 91, then event 8 whose
      // data begins with PREGAME.
      h.press(FIRE);
      bob.await(91);
      // pregame[1] is the seed and pregame[2] the start player, which
      // wholeGameBetweenTwoPhonesEndsAlikeOnBoth feeds into bob's board.
      pregame = ((String) bob.await(8).get("Data")).split(",");
      assertEquals("PREGAME", pregame[0]);
      await(() -> game() != null && game().ready && game().remoteGame);
      return bob;
   }

   /**
    * Set by startedGame and read by the game tests after it.
    */
   String room;
   String[] pregame;

   BoardGame game() {
      return Main.instance.canvas.boardGame;
   }

   /** Plays the path on the peer's board (its own BoardGame, not shown) to the end of its hops. */
   static void apply(BoardGame board, PathNode[] path) {
      for (int i = 0; i < path.length; i++) {
         // Parsed nodes carry a null cell, so each is first bound to the board's cell at its row
         // and column.
         path[i].cell = board.cells[path[i].row][path[i].col];
      }
      board.play(path);
      // Calling update until pathIndex returns to 0 finishes the hop animation at once, so the
      // board is final before the next turn.
      while (board.pathIndex != 0) {
         board.update();
      }
   }

   static String turnMoves(PathNode[] path) {
      // e.g. nodes (3,4,k1) and (5,6,k2) give "TURNMOVES,1,2,3,4,k1,5,6,k2", while a path of fewer
      // than two nodes gives "TURNMOVES,0".
      StringBuffer text = new StringBuffer(path.length < 2 ? "TURNMOVES,0" : "TURNMOVES,1," + path.length);
      for (int i = 0; path.length >= 2 && i < path.length; i++) {
         text.append(',').append(path[i].row).append(',').append(path[i].col).append(',').append(path[i].kind);
      }
      return text.toString();
   }

   static PathNode[] parseMoves(String data) {
      String[] f = data.split(",");
      assertEquals("TURNMOVES", f[0]);
      // Inverse of turnMoves: flag "0" gives an empty path; otherwise f[2] is the node count, and
      // node i's row, col and kind are at 3+3i, 4+3i and 5+3i.
      PathNode[] path = new PathNode[f[1].equals("0") ? 0 : Integer.parseInt(f[2])];
      for (int i = 0; i < path.length; i++) {
         path[i] = new PathNode(Byte.parseByte(f[3 + 3 * i]), Byte.parseByte(f[4 + 3 * i]), null, Byte.parseByte(f[5 + 3 * i]));
      }
      return path;
   }

   static boolean sameBoard(BoardGame a, BoardGame b) {
      // Compares imageIndex over 17 rows and 13 columns wherever board a has a cell, then compares
      // the player to move and the winner.
      for (int r = 0; r < 17; r++) {
         for (int c = 0; c < 13; c++) {
            if (a.cells[r][c] != null && a.cells[r][c].imageIndex != b.cells[r][c].imageIndex) {
               return false;
            }
         }
      }
      return a.current == b.current && a.winner == b.winner;
   }

   @Test
   public void wholeGameBetweenTwoPhonesEndsAlikeOnBoth() throws Exception {
      final Peer bob = startedGame();
      final BoardGame phone = game();
      // bob's phone: the same game class, seated as the other player, fed the same moves
      BoardGame other = new BoardGame();
      other.playerNames = phone.playerNames;
      other.playerCharacters = new byte[2];
      other.seed = Long.parseLong(pregame[1]);
      other.startPlayer = Byte.parseByte(pregame[2]);
      other.playerCount = 2;
      // humanPlayer 1 seats this board as bob, with the same seed and start player as the phone's
      // game.
      other.humanPlayer = 1;
      other.run();
      assertArrayEquals(new String[] {"alice1", "bob123"}, phone.playerNames);
      // Turns alternate until bob's board has a winner; the 600-turn cap stops a game that never
      // ends.
      for (int turns = 0; other.winner == -1; turns++) {
         assertTrue("game too long", turns < 600);
         if (other.current == 0) {
            // alice, on the phone: cursor on the piece, FIRE, RIGHT to the path's end, FIRE
            // the hops are animated in real time (90 ms frames): a long jump chain takes seconds
            await(() -> phone.current == 0 && phone.pathIndex == 0 && h.current() == Main.instance.canvas, 60000);
            assertTrue(sameBoard(phone, other));
            // alice's move is chosen by the same path search as bob's; the cursor is set directly,
            // FIRE shows the choices, and RIGHT cycles until the choice ends on the best path's
            // last cell.
            final PathNode[] best = phone.toCanonical(PathNode.findBestPath(phone.views[0], (byte) 0, false, false), (byte) 0);
            if (best.length >= 2) {
               phone.cursorRow = best[0].row;
               phone.cursorCol = best[0].col;
               h.press(FIRE);
               await(() -> phone.choices != null);
               while (phone.choices[phone.choice][phone.choices[phone.choice].length - 1].cell != best[best.length - 1].cell) {
                  h.press(EmulatorHarness.RIGHT);
               }
               h.press(FIRE);
            }
            // The phone sends alice's move, including an empty one, as event 8, and bob's board
            // replays it.
            apply(other, parseMoves((String) bob.await(8).get("Data")));
         } else {
            PathNode[] path = other.toCanonical(PathNode.findBestPath(other.views[1], (byte) 1, false, false), (byte) 1);
            // bob's move goes to the room as a type 8 message in turnMoves format and is applied
            // to his own board.
            bob.call(53, Logger.KEY_CHANNEL, new String[] {room}, Logger.KEY_TYPE, new Byte((byte) 8), Logger.KEY_MESSAGE, turnMoves(path));
            apply(other, path);
         }
      }
      // The phone may still be animating the last hops, so the boards are compared only once its
      // pathIndex is 0.
      await(() -> phone.winner != -1 && phone.pathIndex == 0, 60000);
      assertTrue(sameBoard(phone, other));
      h.press(FIRE);
      await(() -> onlineMenu("alice1") && game() == null);
   }

   @Test
   public void leaverSeatIsPlayedByTheComputer() throws Exception {
      Peer bob = startedGame();
      assertEquals(2, game().players[1].kind);
      bob.call(31, Logger.KEY_ROOM, room);
      // After bob's request 31 for the room, seat 1's kind changes from 2 to 1.
      await(() -> game().players[1].kind == 1);
   }
}
