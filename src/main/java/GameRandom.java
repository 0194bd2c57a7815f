/*
 * Receives server callbacks through PacketHandler and turns each reply into screen changes on the
 * ScreenController and the canvas, storing results such as online lists, scores and login settings
 * on the client. A chain of attribute requests walks the players of the current room: parseCommand
 * starts it on a PREGAME message, selectPiece asks for one player's fields, and onAttributes
 * stores the reply and asks for the next player until none is left, then launches the game thread.
 * pieceIndex and pieceName hold the position in that chain between calls, and the value -99 marks
 * a single refresh of the local player instead. Room data messages are parsed by a small tokenizer
 * over readBuffer, whose read methods each take one comma-separated field from the front.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constructor stores each new object in the static instance field, so the most recently built
 * handler is the one reached statically.
 */
public class GameRandom implements PacketHandler {
   private ScreenController client;
   /**
    * The constructor does not set this, yet most handlers dereference it, so it must be assigned
    * before replies arrive.
    */
   public Session session;
   /**
    * Room position of the player whose attributes were last requested: -1 once the chain has run
    * out, and -99 while the refresh started by onEventData is pending.
    */
   private int pieceIndex;
   public static GameRandom instance;
   /**
    * Name sent with the last attribute request; onAttributes compares it with the local player
    * name to decide where the reply is stored.
    */
   public String pieceName = "";
   /**
    * Stop characters used by readToken when useDelimiters is true, in place of the single
    * separator.
    */
   private static String delimiters = "M \"()";
   /**
    * Remaining text of the message being parsed; consuming reads delete tokens from its front.
    */
   private StringBuffer readBuffer;
   /**
    * Default for whether the short readToken overloads remove the token they read; setBuffer sets
    * it to true.
    */
   public boolean consumeInput;

   public GameRandom(ScreenController client) {
      instance = this;
      this.client = client;
   }

   public void onToggle(int id, boolean flag) {
   }

   public void onTick(int id) {
   }

   public void onReset(int id) {
   }

   /**
    * If a friend list is pending, the user is told and the online list is asked for. Otherwise the
    * online menu is shown.
    */
   public void leaveRoom(int id) {
      // Clearing chatScreen first means later handlers that check it, such as onStartResult and
      // onResume, find no chat screen.
      Main.instance.canvas.chatScreen = null;
      if(this.client.friendNames != null) {
         this.client.showSliderPrompt(Strings.get(133), 6);
         this.session.requestOnlineList();
      } else {
         this.client.showOnlineMenu();
      }

   }

   public void onStartResult(int code) {
      switch (code) {
         case 0:
            // Code 0 starts the game with the number of players in the current room.
            this.client.startGame((byte)this.session.currentRoom.getPlayerCount(), true);
            return;
         // Any non-zero code only sets the chat screen's startState to 2, and only when a chat
         // screen exists.
         default:
            if(Main.instance.canvas.chatScreen != null) {
               Main.instance.canvas.chatScreen.startState = 2;
            }
      }
   }

   public void onNoop(int id) {
   }

   public void onOnlineList(int result, byte arg1, byte arg2, String[] online, byte[] statusFlags, String[] names, String[] pending, int[] values) {
      // Non-zero results are ignored. With no pending friend list the player list screen 14 opens;
      // otherwise the pending friend names are filtered against the online names.
      if(result == 0) {
         this.client.onlinePlayers = online;
         this.client.playerNames = names;
         this.client.playerStatusFlags = statusFlags;
         this.client.pendingNames = pending;
         if(ScreenController.instance.friendNames == null) {
            this.client.showScreen((byte)14);
         } else {
            // keep only the friends that are not online
            Vector offline = new Vector();

            for(int i = 0; i < ScreenController.instance.friendNames.length; ++i) {
               if(indexOfString(this.client.onlinePlayers, ScreenController.instance.friendNames[i]) == -1) {
                  offline.addElement(ScreenController.instance.friendNames[i]);
               }
            }

            // An empty filtered list clears friendNames, so a later leaveRoom goes straight to the
            // online menu instead of asking again.
            if(offline.size() > 0) {
               ScreenController.instance.friendNames = new String[offline.size()];
               offline.copyInto(ScreenController.instance.friendNames);
               this.client.showScreen((byte)19);
            } else {
               ScreenController.instance.friendNames = null;
               this.client.showOnlineMenu();
            }
         }
      }

   }

   public void onSubscriptionResult(int code, String name, byte flags, String arg1, String arg2, String[] details) {
      switch (code) {
         case 0:
            this.client.onlinePlayers = null;
            // The mask tests the top bit of the byte, which holds for every negative flags value;
            // for example flags -127 (0x81) & -128 gives -128, while 127 gives 0.
            if((flags & -128) == -128) {
               this.client.showErrorForm(name + " " + Strings.get(52), (byte)14);
            } else {
               this.client.showErrorForm(Strings.get(46), (byte)14);
            }
            break;
         case 123:
            StringBuffer message = new StringBuffer();

            // details is read as name/code pairs and a trailing unpaired item is skipped by the i
            // + 1 bound. Code 124 steps over one extra item, so the next pair starts one item
            // later: for ["a","124","x","b","101"] the message gets text 103, then "b" with text
            // 146. A code that is not a number throws NumberFormatException out of this method.
            for(int i = 0; i + 1 < details.length; i += 2) {
               switch (Integer.parseInt(details[i + 1])) {
                  case 101:
                     message.append(details[i] + " " + Strings.get(146));
                     break;
                  case 111:
                     message.append(details[i] + " " + Strings.get(101));
                     break;
                  case 124:
                     message.append(Strings.get(103));
                     ++i;
               }
            }

            this.client.showErrorForm(message.toString(), (byte)14);
      }

   }

   public void onCount(int id, int count) {
   }

   public void onAttributesSaved(int id) {
      this.client.showOnlineMenu();
   }

   public void onPropertiesChanged(int id, byte type, Hashtable properties) {
   }

   /**
    * Linear search with equals that returns the first matching index or -1; a null element in
    * values throws NullPointerException.
    */
   public static int indexOfString(String[] values, String value) {
      int index = -1;

      for(int i = 0; i < values.length && index == -1; ++i) {
         if(values[i].equals(value)) {
            index = i;
         }
      }

      return index;
   }

   /**
    * Moves to the next entry after start and sends a field request for its name. A result of -1
    * means every entry has been asked, and the reply arrives in onAttributes.
    */
   public int selectPiece(int start) {
      this.pieceIndex = this.session.currentRoom.findIndex(start, 1);
      if(this.pieceIndex != -1) {
         this.pieceName = this.session.currentRoom.itemAt(this.pieceIndex);
         // onAttributes reads the reply as values[0], which must parse as an int, and an optional
         // values[1].
         this.session.requestAttributes(this.pieceName, "{a0}$${a1}");
      }

      return this.pieceIndex;
   }

   public void onAttributes(int id, String[] values) {
      // A null or empty reply stores nothing, but the chain below still advances.
      if(values != null && values.length > 0) {
         try {
            // The reply is for the local player when the names match ignoring case. It then fills
            // character and playerFields; otherwise it fills the other player's type.
            if(this.pieceName.toLowerCase().equals(this.client.playerName.toLowerCase())) {
               try {
                  // If values[0] is not a number, the exception is printed before character or
                  // playerFields change; playerFields needs room for two entries when a second
                  // value arrives.
                  this.client.character = (byte)Integer.parseInt(values[0]);
                  this.client.playerFields[0] = values[0];
                  if(values.length > 1) {
                     this.client.playerFields[1] = values[1];
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               try {
                  // The name is taken again from the room by pieceIndex; a player missing from
                  // boardGame.playerNames keeps the default character 0 of the new array.
                  int playerIndex = indexOfString(Main.instance.canvas.boardGame.playerNames, this.session.currentRoom.itemAt(this.pieceIndex));
                  if(playerIndex >= 0) {
                     Main.instance.canvas.boardGame.playerCharacters[playerIndex] = (byte)Integer.parseInt(values[0]);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // The -99 refresh ends here with a game list request and the online menu, instead of moving
      // to the next player.
      if(this.pieceIndex == -99) {
         this.session.requestGameList("{a}$${gs}$${d}$${p}");
         this.client.showOnlineMenu();
      } else {
         int nextIndex = -1;
         // When selectPiece finds no further player the chain is over, and the game thread is
         // launched in remote mode.
         if(this.selectPiece(this.pieceIndex) == -1) {
            this.client.remoteGame = true;
            this.client.launchGameThread();
         }
      }

   }

   public void onStart(int id) {
   }

   public void onEventData(int event, Hashtable data) {
      String userId = "";

      try {
         Enumeration keys = data.keys();

         // Every key and value of the event is printed before it is dispatched.
         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            System.out.println(key + " - " + data.get(key));
         }

         // ActorNr must be an Integer and Data a String, or the cast throws and the catch below
         // only prints it; userId then keeps whatever was read before the failure.
         switch (event) {
            case 2:
               if(Main.instance.canvas.boardGame != null) {
                  Main.instance.canvas.boardGame.setPlayerAuto(((Integer)data.get("ActorNr")).intValue());
               }
               break;
            case 7:
               if(this.session.currentRoom != null && Main.instance.canvas.chatScreen != null) {
                  Main.instance.canvas.chatScreen.addMessage(this.session.currentRoom.itemAt(((Integer)data.get("ActorNr")).intValue()), (String)data.get("Data"));
               }
               break;
            case 8:
               if(this.session.currentRoom != null) {
                  // Data holds a comma-separated command such as PREGAME or TURNMOVES.
                  this.parseCommand((String)data.get("Data"));
               }
               break;
            case 50:
               userId = (String)data.get("UserID");
               break;
            case 51:
               // After showing the invitation, event 51 falls through to the shared break.
               this.client.showInvitation((String)data.get("ASID"), (String)data.get("Username"));
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            default:
               break;
            case 71:
               // Event 71 logs in from the event's user name: the name field is overwritten,
               // settings are saved with 2 when the first option is checked and -1 otherwise, and
               // the new attributes (character 0 and the email field) are sent to the server.
               userId = (String)data.get("UserID");
               this.client.nameField.setText((String)data.get("Username"));
               boolean[] selected = new boolean[1];
               this.client.optionsGroup.getSelectedFlags(selected);
               this.client.saveSettings(selected[0]?(byte)2:-1, Main.stripLeadingMarks(this.client.nameField.getText()), Main.stripLeadingMarks(this.client.passwordField.getText()));
               this.client.loggedIn = true;
               this.client.character = 0;
               this.client.playerFields = new String[]{Integer.toString(this.client.character), Main.stripLeadingMarks(this.client.emailField.getText())};
               Main.instance.session.sendAttributes(this.client.playerFields);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A new user id becomes the player name. pieceIndex is set to -99 so that onAttributes
      // treats the reply to this request as a refresh and not as part of the pregame chain.
      if(userId.length() > 0 && !userId.equals(this.client.playerName)) {
         this.client.playerName = userId;
         this.pieceName = this.client.playerName;
         this.pieceIndex = -99;
         this.session.requestAttributes(this.client.playerName, "{a0}$${a1}");
      }

   }

   public void onInt2(int id, int value) {
   }

   public void onLoginReturn(int code, byte result) {
      switch(code) {
         case 0:
            // A successful login is recorded the same way as event 71, but with an empty second
            // field and no attributes sent; control then falls into the group below, which does
            // nothing more.
            if(result == 0) {
               boolean[] selected = new boolean[1];
               this.client.optionsGroup.getSelectedFlags(selected);
               this.client.saveSettings(selected[0]?(byte)2:-1, Main.stripLeadingMarks(this.client.nameField.getText()), Main.stripLeadingMarks(this.client.passwordField.getText()));
               this.client.loggedIn = true;
               this.client.character = 0;
               this.client.playerFields = new String[]{Integer.toString(this.client.character), ""};
            }
         case 1:
         case 2:
         case 3:
         case 4:
         case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39: case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47: case 48: case 49: case 50: case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62: case 63: case 64: case 65: case 66:
         case 68: case 69: case 70: case 71: case 72: case 73: case 74: case 75: case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95: case 96: case 97: case 98: case 99: case 100:
         default:
            break;
         case 67:
         case 105:
         case 116:
         case 117:
            this.client.showErrorForm(Strings.get(62), (byte)2);
            break;
         // On a first login, code 101 retries by connecting anonymously with the same name and
         // password, adding the language code followed by a dash; later logins only show an error.
         case 101:
            if(this.client.firstLogin) {
               // languageIndex must be a valid index into languageCodes, or this throws.
               String language = ScreenController.languageCodes[Main.instance.languageIndex];
               this.session.connectAnonymously(Main.stripLeadingMarks(this.client.nameField.getText()), Main.stripLeadingMarks(this.client.passwordField.getText()), language + "-");
            } else {
               this.client.showErrorForm(Strings.get(149), (byte)2);
            }
            break;
         case 102:
            this.client.showErrorForm(Strings.get(71), (byte)3);
            break;
         case 103:
            if(this.client.firstLogin) {
               this.client.showErrorForm(Strings.get(71), (byte)3);
            } else {
               this.client.showErrorForm(Strings.get(154), (byte)2);
            }
            break;
         case 119:
            this.client.showErrorForm(Strings.get(149), (byte)3);
            break;
         case 120:
            this.client.showErrorForm(Strings.get(33), (byte)3);
            break;
         case 202:
            this.client.showErrorForm(Strings.get(81), (byte)2);
            break;
         case 203:
            this.client.showErrorForm(Strings.get(143), (byte)2);
      }

      // Every code, handled or not, is logged together with the result.
      System.out.println("loginreturn " + code + " " + result);
   }

   public void onByteEvent(int id, byte value) {
   }

   public void onStringEvent(int id, String value) {
   }

   public void onDisconnected(int id) {
      this.client.loggedIn = false;
      // Clearing playerName means the next non-empty user id in onEventData differs from it and
      // starts an attribute refresh.
      this.client.playerName = "";
   }

   public void onGameList(int id, String[] games) {
      boolean found = false;
      // Games come in groups of four: room id, flag, then two unused fields. A trailing incomplete
      // group is dropped.
      int count = games.length / 4;
      int i = 0;

      // entries come in groups of four: room id, flag, ...
      while(i < count && !found) {
         boolean notify = true;
         // The entry of the current room is skipped, as is any entry whose flag is not "1".
         // Only the first remaining entry is prompted.
         if(this.session.currentRoom != null && this.session.currentRoom.getRoomId().equals(games[i * 4])) {
            notify = false;
         }

         if(notify && !games[i * 4 + 1].equals(Integer.toString(1))) {
            notify = false;
         }

         if(notify) {
            this.client.showInvitation(games[i * 4], Strings.get(119));
            found = true;
         }

         ++i;
      }

      // When nothing was offered and the current room's status is 1, the chat screen for that room
      // opens instead.
      if(!found && this.session.currentRoom != null && this.session.currentRoom.status == 1) {
         Main.instance.canvas.chatScreen = new ChatScreen(this.session.currentRoom, this.session.currentRoom.title, false);
         Main.instance.canvas.showState((byte)3);
         this.client.setScreen(Main.instance.canvas);
      }

   }

   public void onNamedEvent(int id, String name) {
   }

   public void onArrays(int id, String[] names, int[] values) {
   }

   public void onEntryList(int result, String[] entries) {
      switch (result) {
         case 0:
            // The first successful reply becomes the main table; a reply arriving while highScores
            // is already set becomes extraScores.
            if(this.client.highScores == null) {
               this.client.highScores = entries;
               boolean found = false;

               // entries come in groups of three, the second being a user name
               for(int i = 0; i < entries.length && !found; i += 3) {
                  if(entries[i + 1].toLowerCase().equals(this.session.userName.toLowerCase())) {
                     found = true;
                  }
               }

               if(!found) {
                  // The local user is not in the table, so scores around the player name are
                  // requested with -2 and 5; that reply returns here and takes the else branch
                  // above.
                  this.session.requestLeaderboardAround(this.client.playerName, -2, 5, "{p}$${un}$${s}", "o", "");
               } else {
                  this.client.extraScores = new String[0];
                  this.client.showResultScreen(null, true);
               }
            } else {
               this.client.extraScores = entries;
               this.client.showResultScreen(null, true);
            }
            break;
         default:
            // A failed follow-up request still shows the main table with no extra scores; a failed
            // first request shows an error.
            if(this.client.highScores != null) {
               this.client.extraScores = new String[0];
               this.client.showResultScreen(null, true);
            } else {
               this.client.showErrorForm(Strings.get(131), (byte)-1);
            }
      }

   }

   public void onIntPair(int id, int value) {
   }

   public void onBytes(int id, byte[] data) {
   }

   public void onRoomReply(int code, byte status, short sequence, String[] args) {
      // Only status 0 is dispatched. Any other status only logs the sequence.
      if(status == 0) {
         switch (code) {
            // Code 0 opens the chat screen for the current room and returns, code 123 shows an
            // error, and other codes do nothing.
            case 0:
               if(this.session.currentRoom != null) {
                  Main.instance.canvas.chatScreen = new ChatScreen(this.session.currentRoom, this.session.currentRoom.title, false);
                  Main.instance.canvas.showState((byte)3);
                  this.client.setScreen(Main.instance.canvas);
               }
               return;
            default:
               break;
            case 123:
               this.client.showErrorForm(Strings.get(13), (byte)-1);
         }
      } else {
         System.out.println(sequence);
      }

   }

   public void onResume(int id, String[] args) {
      // The chat view is shown only while a chat screen still exists, for example not after
      // leaveRoom has cleared it.
      if(Main.instance.canvas.chatScreen != null) {
         Main.instance.canvas.showState((byte)3);
         this.client.setScreen(Main.instance.canvas);
      }

   }

   public void onIdle(int id) {
   }

   public void onAlt(int id) {
   }

   public void onList(int id, String[] values) {
   }

   /**
    * Walks the current room from firstIndex through findIndex steps, collecting each entry's name;
    * returns null, not an empty array, when there is no room or no entries.
    */
   public static String[] collectPlayers() {
      Vector players = new Vector();
      if(Main.instance.session != null && Main.instance.session.currentRoom != null) {
         MenuModel model = Main.instance.session.currentRoom;

         for(int index = model.firstIndex(); index >= 0; index = model.findIndex(index, 1)) {
            players.addElement(model.itemAt(index));
         }
      }

      String[] result = null;
      if(players.size() > 0) {
         result = new String[players.size()];
         players.copyInto(result);
      }

      return result;
   }

   /**
    * Case-insensitive search for the session user name; returns -1 when there is no session, user
    * name, list or match.
    */
   public static int findLocalPlayerIndex(String[] names) {
      int index = -1;
      String userName = null;
      if(Main.instance.session != null) {
         userName = Main.instance.session.userName;
      }

      if(userName != null && names != null) {
         for(int i = 0; i < names.length && index == -1; ++i) {
            if(names[i].toLowerCase().equals(Main.instance.session.userName.toLowerCase())) {
               index = i;
            }
         }
      }

      return index;
   }

   public void parseCommand(String command) {
      // Fields are read front to back, so the order of read calls must match the order of fields
      // in the message.
      this.setBuffer(command);
      String type = this.readString(',');
      // PREGAME carries the seed and the start player. The game session is created before any
      // boardGame field is set, then the attribute chain starts at index 0.
      if(type.equals("PREGAME")) {
         this.client.createGameSession();
         this.client.seed = this.readLong(',');
         this.client.startPlayer = (byte)this.readInt(',');
         Main.instance.canvas.boardGame.playerNames = collectPlayers();
         // One character slot per player, filled by onAttributes; collectPlayers must return a
         // non-null array here.
         Main.instance.canvas.boardGame.playerCharacters = new byte[Main.instance.canvas.boardGame.playerNames.length];
         this.selectPiece(0);
      } else if(type.equals("TURNMOVES")) {
         // A positive first field means a count follows, then three ints per move; a zero still
         // marks the path ready below.
         if(this.readInt(',') > 0) {
            int count = this.readInt(',');
            // A count larger than the remaining text cannot be backed by data, so it is rejected
            // before the array is allocated.
            if(count < 0 || count > this.readBuffer.length()) {
               throw new IllegalArgumentException("move count " + count);
            }

            PathNode[] moves = new PathNode[count];

            for(int i = 0; i < moves.length; ++i) {
               int first = this.readInt(',');
               int second = this.readInt(',');
               int third = this.readInt(',');
               moves[i] = new PathNode((byte)first, (byte)second, null, (byte)third);
            }

            // The parsed moves are queued on the static BoardGame.remoteTurns vector, shared by
            // every board.
            BoardGame.remoteTurns.addElement(moves);
         }

         Main.instance.canvas.boardGame.setPathReady();
      }

   }

   public void setBuffer(String text) {
      this.consumeInput = true;
      // Starting a new message also resets consumeInput, so reads remove their tokens again.
      this.readBuffer = new StringBuffer(text);
   }

   public StringBuffer readToken(char separator) {
      return this.readToken(separator, this.consumeInput);
   }

   public StringBuffer readToken(char separator, boolean consume) {
      return this.readToken(separator, consume, true, false);
   }

   // Reads up to the separator (or any of the delimiters) and optionally removes the token from the buffer.
   public StringBuffer readToken(char separator, boolean consume, boolean skipSeparator, boolean useDelimiters) {
      int index = 0;
      int length = this.readBuffer.length();
      // An empty buffer returns null, so readString, readInt and readLong throw
      // NullPointerException once the fields run out.
      if(length == 0) {
         return null;
      } else {
         StringBuffer token = new StringBuffer();
         if(!useDelimiters) {
            while(index < length && this.readBuffer.charAt(index) != separator) {
               token.append(this.readBuffer.charAt(index));
               ++index;
            }
         } else {
            while(index < length && delimiters.indexOf(this.readBuffer.charAt(index)) == -1) {
               token.append(this.readBuffer.charAt(index));
               ++index;
            }
         }

         if(consume) {
            // When no stop character was found, the whole buffer is removed; otherwise the
            // separator is removed too unless skipSeparator is false. For example "12,5" with ','
            // returns "12" and leaves "5".
            int end = index != length ? (skipSeparator ? index + 1 : index) : index;
            this.readBuffer = this.readBuffer.delete(0, end);
         }

         return token;
      }
   }

   public String readString(char separator) {
      return this.readToken(separator).toString();
   }

   public int readInt(char separator) {
      // A token that is not a number throws NumberFormatException.
      return Integer.parseInt(this.readToken(separator).toString());
   }

   public long readLong(char separator) {
      return Long.parseLong(this.readToken(separator).toString());
   }
}
