/*
 * STAND-IN for the Star Race game server (not the real service). A small desktop program for the
 * emulator and the tests: it listens on 127.0.0.1, keeps all state in memory and answers
 *   /update       the update check of UpdateManager (type 0),
 *   /tournament   the tournament check of UpdateManager (type 1),
 *   /game         the game protocol, each request a POST of Logger.dumpData and each reply
 *                 Logger's encoding with an Integer under Logger.KEY_RESULT_CODE
 * (the wire format is described at the top of Logger.java).
 *
 *   java -cp target/classes GameServer [--port 8642] [--version 4.0.1]
 *        [--tournament "message"] [--tournament-board NAME]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers three HTTP paths on the loopback address. /update and /tournament read the check fields;
 * /update replies whether an update exists, comparing dotted versions numerically part by part,
 * and /tournament replies with the tournament text and board. /game decodes a Logger table and
 * takes the request type from the high 16 bits of loadData's result. It routes 47 and 62 to login,
 * and any other type, given a known session key, to request. The user, room and board tables live
 * only in memory, and game's lock guards them. Queued events ride on the user's next /game reply,
 * then are cleared.
 */
public class GameServer implements HttpHandler {
   /** Room event codes of the dispatch (the rest are GameRandom.onEventData's own codes). */
   static final int EV_LEFT = 2, EV_CHAT = 7, EV_DATA = 8, EV_LOGIN = 50, EV_INVITED = 51,
         EV_REGISTERED = 71, EV_ROOM_STATE = 90, EV_START = 91, EV_ROOM_CLOSED = 92;
   /** Entries every leaderboard starts with. */
   static final String[] SEED_NAMES = {"Comet", "Nova", "Orion", "Vega", "Sirius", "Lyra", "Altair", "Deneb"};

   private final int port;
   private final String version, tournament, tournamentBoard;
   private HttpServer http;

   private final Hashtable users = new Hashtable();     // lower-case name -> User
   private final Hashtable sessions = new Hashtable();  // session key -> User
   private final Vector rooms = new Vector();           // Room
   private final Hashtable boards = new Hashtable();    // board name -> Vector of Object[]{name, Integer}
   private int roomCounter, sessionCounter;

   static class User {
      String name, password, character = "0", email = "", key;
      Vector friends = new Vector();
      Vector events = new Vector();
   }

   static class Room {
      String id, title;
      boolean random, started;
      int capacity, min;
      String[] slots;     // slot i+1 (the ActorNr), null when free
      boolean[] joined;   // false: invited, not yet joined
   }

   public GameServer(int port, String version, String tournament, String tournamentBoard) {
      this.port = port;
      this.version = version;
      this.tournament = tournament;
      this.tournamentBoard = tournamentBoard != null ? tournamentBoard : "TOURNAMENT";
   }

   public static void main(String[] args) throws IOException {
      int port = 8642;
      String version = "4.0.1", tournament = null, board = null;
      for (int i = 0; i + 1 < args.length; i += 2) {
         if (args[i].equals("--port")) {
            port = Integer.parseInt(args[i + 1]);
         } else if (args[i].equals("--version")) {
            version = args[i + 1];
         } else if (args[i].equals("--tournament")) {
            tournament = args[i + 1];
         } else if (args[i].equals("--tournament-board")) {
            board = args[i + 1];
         } else {
            System.err.println("usage: GameServer [--port N] [--version V] [--tournament MSG] [--tournament-board NAME]");
            System.exit(2);
         }
      }
      GameServer server = new GameServer(port, version, tournament, board);
      server.start();
      System.out.println("Star Race stand-in server on http://127.0.0.1:" + server.getPort() + "/ (version " + version
            + (tournament != null ? ", tournament " + server.tournamentBoard : "") + ")");
   }

   public void start() throws IOException {
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      http.createContext("/update", this);
      http.createContext("/tournament", this);
      http.createContext("/game", this);
      http.start();
   }

   public void stop() {
      http.stop(0);
   }

   public int getPort() {
      return http.getAddress().getPort();
   }

   public void handle(HttpExchange exchange) throws IOException {
      byte[] reply;
      try {
         byte[] body = readAll(exchange.getRequestBody());
         String path = exchange.getRequestURI().getPath();
         if (path.startsWith("/game")) {
            reply = game(body);
         } else {
            reply = check(body, path.startsWith("/tournament"));
         }
      } catch (Exception e) {
         e.printStackTrace();
         reply = null;
      }
      if (reply == null) {
         exchange.sendResponseHeaders(400, -1);
      } else {
         exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
         exchange.sendResponseHeaders(200, reply.length);
         OutputStream out = exchange.getResponseBody();
         out.write(reply);
         out.close();
      }
      exchange.close();
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
         bytes.write(buffer, 0, n);
      }
      return bytes.toByteArray();
   }

   // ---- UpdateManager's checks: UTF lang, byte 1, short appId, byte carrier, UTF model, UTF version

   private byte[] check(byte[] body, boolean tournamentCheck) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
      in.readUTF();
      in.readByte();
      in.readShort();
      in.readByte();
      in.readUTF();
      String clientVersion = in.readUTF();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (!tournamentCheck) {
         out.writeBoolean(true);
         out.writeUTF("");
         if (compareVersions(clientVersion, version) < 0) {
            out.writeByte(UpdateManager.UPDATE_AVAILABLE);   // an update, then its download URL
            out.writeUTF("http://127.0.0.1:" + getPort() + "/download/StarRace-" + version + ".jad");
         } else {
            out.writeByte(UpdateManager.NO_UPDATE);
         }
      } else if (tournament != null) {
         out.writeBoolean(true);
         out.writeUTF(tournament);
         out.writeUTF(tournamentBoard);
      } else {
         out.writeBoolean(false);
         out.writeUTF("");
      }
      return bytes.toByteArray();
   }

   /** Dotted versions compared part by part as numbers ("4.0.10" > "4.0.9"); a missing part is 0. */
   static int compareVersions(String a, String b) {
      String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
      for (int i = 0; i < Math.max(x.length, y.length); i++) {
         int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
         if (p != q) {
            return p < q ? -1 : 1;
         }
      }
      return 0;
   }

   private static int number(String s) {
      int n = 0;
      for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
         n = n * 10 + (s.charAt(i) - '0');
      }
      return n;
   }

   // ---- the game protocol

   private synchronized byte[] game(byte[] body) throws IOException {
      Hashtable p = new Hashtable();
      int type = Logger.loadData(new ByteArrayInputStream(body), p, false) >> 16;
      Hashtable r = new Hashtable();
      User user = null;
      if (p.get(Logger.KEY_SESSION_KEY) instanceof byte[]) {
         user = (User) sessions.get(new String((byte[]) p.get(Logger.KEY_SESSION_KEY), "UTF-8"));
      }
      int code;
      if (type == 47 || type == 62) {
         code = login(type, p, r);
      } else if (user == null) {
         code = 110;   // no session: not logged in
      } else {
         code = request(type, user, p, r);
      }
      if (user == null && code == 0) {
         user = (User) sessions.get(new String((byte[]) r.get(Logger.KEY_SESSION_KEY), "UTF-8"));
      }
      if (user != null && user.key != null && user.events.size() > 0) {
         r.put(Logger.KEY_EVENTS, user.events);   // queued events ride on any reply, the poll 22 included
         user.events = new Vector();
      }
      r.put(Logger.KEY_RESULT_CODE, new Integer(code));
      return Logger.dumpData(r, true, (byte) 0, (short) 0);
   }

   private int login(int type, Hashtable p, Hashtable r) throws IOException {
      String name = (String) p.get(Logger.KEY_USER_NAME);
      String password = (String) p.get(Logger.KEY_USER_PASSWORD);
      if (name == null || name.length() == 0 || password == null) {
         return 119;
      }
      User user = (User) users.get(name.toLowerCase());
      if (type == 47) {
         if (user == null) {
            return 101;   // unknown: the client registers with 62
         }
         if (!user.password.equals(password)) {
            return 103;
         }
      } else {
         if (user != null) {
            return 102;   // name taken
         }
         user = new User();
         user.name = name;
         user.password = password;
         users.put(name.toLowerCase(), user);
      }
      if (user.key != null) {
         logout(user);
      }
      user.key = "s" + (++sessionCounter) + "-" + System.nanoTime();
      sessions.put(user.key, user);
      user.events = new Vector();
      r.put(Logger.KEY_DEVICE_ID, "dev-" + user.name.toLowerCase());
      r.put(Logger.KEY_SESSION_KEY, user.key.getBytes("UTF-8"));
      Hashtable e = new Hashtable();
      e.put("UserID", user.name);
      if (type == 62) {
         e.put("Username", user.name);
      }
      event(user, type == 62 ? EV_REGISTERED : EV_LOGIN, e);
      return 0;
   }

   private int request(int type, User user, Hashtable p, Hashtable r) {
      switch (type) {
         case 22:   // poll: the events are added by game()
            return 0;
         case 20:   // logout
            logout(user);
            return 0;
         case 58: { // attributes of a user: [character, email]
            User who = (User) users.get(((String) p.get(Logger.KEY_USER_NAME)).toLowerCase());
            if (who == null) {
               return 101;
            }
            r.put(Logger.KEY_TARGETS, new String[] {who.character, who.email});
            return 0;
         }
         case 41: { // own attributes
            String[] values = (String[]) p.get(Logger.KEY_TARGETS);
            if (values != null && values.length > 0) {
               user.character = values[0];
            }
            if (values != null && values.length > 1) {
               user.email = values[1];
            }
            return 0;
         }
         case 16:
            r.put(Logger.KEY_NAMES, myGames(user));
            return 0;
         case 44:
            onlineList(user, r);
            return 0;
         case 45:
            return subscription(user, (String) p.get(Logger.KEY_USER_NAME), (Byte) p.get(Logger.KEY_SUBSCRIPTION_FLAG), r);
         case 65:
            return match(user, p, r);
         case 18:
            return join(user, (String) p.get(Logger.KEY_ROOM), r);
         case 31: {
            Room room = findRoom((String) p.get(Logger.KEY_ROOM));
            if (room != null) {
               leave(room, user);
            }
            return 0;
         }
         case 53:
            return roomMessage(user, p, r);
         case 8:
         case 10:
            return leaderboard(type, user, p, r);
         default:
            return 1;
      }
   }

   private void event(User to, int code, Hashtable data) {
      to.events.addElement(new Object[] {new Integer(code), data});
   }

   private void logout(User user) {
      for (int i = rooms.size() - 1; i >= 0; i--) {
         Room room = (Room) rooms.elementAt(i);
         if (slotOf(room, user.name) > 0) {
            leave(room, user);
         }
      }
      sessions.remove(user.key);
      user.key = null;
      user.events = new Vector();
   }

   // ---- lists

   private String[] myGames(User user) {
      Vector list = new Vector();
      for (int i = 0; i < rooms.size(); i++) {
         Room room = (Room) rooms.elementAt(i);
         int slot = slotOf(room, user.name);
         if (slot > 0 && !room.started) {
            list.addElement(room.id);
            list.addElement(room.joined[slot - 1] ? "0" : "1");   // "1": a pending invitation
            list.addElement(room.title);
            list.addElement(Integer.toString(joinedCount(room)));
         }
      }
      return toArray(list);
   }

   private void onlineList(User user, Hashtable r) {
      Vector online = new Vector();   // sorted by name
      for (java.util.Enumeration e = sessions.elements(); e.hasMoreElements(); ) {
         User u = (User) e.nextElement();
         int at = 0;
         while (at < online.size() && ((User) online.elementAt(at)).name.compareToIgnoreCase(u.name) < 0) {
            at++;
         }
         online.insertElementAt(u, at);
      }
      String[] names = new String[online.size()];
      byte[] flags = new byte[names.length];
      int[] values = new int[names.length];
      for (int i = 0; i < names.length; i++) {
         User u = (User) online.elementAt(i);
         names[i] = u.name;
         flags[i] = (byte) ((playing(u) ? 0 : 16) | (user.friends.contains(u.name.toLowerCase()) ? 2 : 0));
         values[i] = number(u.character);
      }
      r.put(Logger.KEY_NAMES, names);        // labels
      r.put(Logger.KEY_FLAGS, flags);
      r.put(Logger.KEY_USER_NAME, names);    // user ids, the same
      r.put(Logger.KEY_TARGETS, new String[0]);
      r.put(Logger.KEY_SCORE, values);
   }

   private boolean playing(User u) {
      for (int i = 0; i < rooms.size(); i++) {
         Room room = (Room) rooms.elementAt(i);
         if (room.started && slotOf(room, u.name) > 0) {
            return true;
         }
      }
      return false;
   }

   /** 45: ADD makes the user a friend; INVITE ("name@") invites the user into the caller's open room. */
   private int subscription(User user, String target, Byte flag, Hashtable r) {
      String name = target.endsWith("@") ? target.substring(0, target.length() - 1) : target;
      User who = (User) users.get(name.toLowerCase());
      if (who == null) {
         r.put(Logger.KEY_TARGETS, new String[] {name, "101"});
         return 123;
      }
      if (flag != null && flag.byteValue() == Logger.ADD.byteValue()) {
         if (user.friends.contains(who.name.toLowerCase())) {
            r.put(Logger.KEY_TARGETS, new String[] {who.name, "111"});
            return 123;
         }
         user.friends.addElement(who.name.toLowerCase());
         r.put(Logger.KEY_USER_NAME, who.name);
         r.put(Logger.KEY_SUBSCRIPTION_FLAG, flag);
         return 0;
      }
      Room room = openRoomOf(user);
      if (room != null && slotOf(room, who.name) <= 0) {
         if (!invite(room, user, who)) {
            r.put(Logger.KEY_TARGETS, new String[] {who.name, "124", ""});
            return 123;
         }
         roomChanged(room);
      }
      r.put(Logger.KEY_USER_NAME, who.name);
      r.put(Logger.KEY_SUBSCRIPTION_FLAG, flag);
      return 0;
   }

   // ---- rooms: slot i+1 is the ActorNr; the owner is the first occupied slot (slot 1)

   private Room findRoom(String id) {
      for (int i = 0; i < rooms.size(); i++) {
         Room room = (Room) rooms.elementAt(i);
         if (room.id.equals(id)) {
            return room;
         }
      }
      return null;
   }

   private Room openRoomOf(User user) {
      for (int i = 0; i < rooms.size(); i++) {
         Room room = (Room) rooms.elementAt(i);
         int slot = slotOf(room, user.name);
         if (slot > 0 && room.joined[slot - 1] && !room.started) {
            return room;
         }
      }
      return null;
   }

   private static int slotOf(Room room, String name) {
      for (int i = 0; i < room.slots.length; i++) {
         if (room.slots[i] != null && room.slots[i].equalsIgnoreCase(name)) {
            return i + 1;
         }
      }
      return -1;
   }

   private static int owner(Room room) {
      for (int i = 0; i < room.slots.length; i++) {
         if (room.slots[i] != null) {
            return i + 1;
         }
      }
      return -1;
   }

   private static int joinedCount(Room room) {
      int n = 0;
      for (int i = 0; i < room.slots.length; i++) {
         if (room.slots[i] != null && room.joined[i]) {
            n++;
         }
      }
      return n;
   }

   /** Puts the name in the first free slot; false when the room is full. */
   private static boolean seat(Room room, String name, boolean joined) {
      for (int i = 0; i < room.slots.length; i++) {
         if (room.slots[i] == null) {
            room.slots[i] = name;
            room.joined[i] = joined;
            return true;
         }
      }
      return false;
   }

   /** A pending seat for the user and the invitation event 51; false when the room is full. */
   private boolean invite(Room room, User from, User who) {
      if (!seat(room, who.name, false)) {
         return false;
      }
      Hashtable e = new Hashtable();
      e.put("ASID", room.id);
      e.put("Username", from.name);
      if (who.key != null) {
         event(who, EV_INVITED, e);
      }
      return true;
   }

   private Room newRoom(User owner, boolean random, int capacity, int min) {
      Room room = new Room();
      room.id = "R" + (++roomCounter);
      room.random = random;
      room.title = (random ? "RANDOM " : "PRIVATE ") + owner.name;
      room.capacity = capacity > 0 ? capacity : 6;
      room.min = min > 0 ? min : 2;
      room.slots = new String[room.capacity];
      room.joined = new boolean[room.capacity];
      seat(room, owner.name, true);
      rooms.addElement(room);
      return room;
   }

   /** 65: RANDOM puts the caller into an open random room or makes one; PRIVATE makes a room and invites NAMES. */
   private int match(User user, Hashtable p, Hashtable r) {
      int capacity = intValue(p.get(Logger.KEY_SCORE), 6);
      int min = intValue(p.get(Logger.KEY_RANK), 2);
      Room room = null;
      if ("RANDOM".equals(p.get(Logger.KEY_TEXT))) {
         leaveAll(user);
         for (int i = 0; i < rooms.size() && room == null; i++) {
            Room open = (Room) rooms.elementAt(i);
            if (open.random && !open.started && seat(open, user.name, true)) {
               room = open;
            }
         }
         if (room == null) {
            room = newRoom(user, true, capacity, min);
         }
      } else {
         String[] names = (String[]) p.get(Logger.KEY_NAMES);
         Vector invitees = new Vector();
         for (int i = 0; names != null && i < names.length; i++) {
            User who = (User) users.get(names[i].toLowerCase());
            if (who == null || who == user) {
               r.put(Logger.KEY_TARGETS, new String[] {names[i], "101"});
               return 123;
            }
            invitees.addElement(who);
         }
         leaveAll(user);
         room = newRoom(user, false, capacity, min);
         for (int i = 0; i < invitees.size(); i++) {
            invite(room, user, (User) invitees.elementAt(i));
         }
      }
      roomChanged(room);
      roomReply(room, r);
      return 0;
   }

   private static int intValue(Object o, int otherwise) {
      return o instanceof Integer ? ((Integer) o).intValue() : otherwise;
   }

   /** 18: accept an invitation (or take a free seat of a room that has not started). */
   private int join(User user, String id, Hashtable r) {
      Room room = findRoom(id);
      if (room == null || room.started) {
         return 123;
      }
      Room before = openRoomOf(user);
      if (before != null && before != room) {
         leave(before, user);
      }
      int slot = slotOf(room, user.name);
      if (slot > 0) {
         room.joined[slot - 1] = true;
      } else if (!seat(room, user.name, true)) {
         return 123;
      }
      roomChanged(room);
      roomReply(room, r);
      return 0;
   }

   private void leaveAll(User user) {
      for (int i = rooms.size() - 1; i >= 0; i--) {
         Room room = (Room) rooms.elementAt(i);
         int slot = slotOf(room, user.name);
         if (slot > 0 && room.joined[slot - 1]) {
            leave(room, user);
         }
      }
   }

   /**
    * 31 (decline or leave, also logout): frees the user's seat. In a running game the others get
    * event 2 first (the computer takes the seat); the owner leaving before the start closes the room.
    */
   private void leave(Room room, User user) {
      int slot = slotOf(room, user.name);
      if (slot <= 0) {
         return;
      }
      boolean member = room.joined[slot - 1];
      if (room.started && member) {
         Hashtable e = new Hashtable();
         e.put("ActorNr", new Integer(slot));
         toMembers(room, EV_LEFT, e, user);
      }
      if (!room.started && slot == owner(room)) {
         room.slots[slot - 1] = null;
         Hashtable e = new Hashtable();
         e.put("ASID", room.id);
         toMembers(room, EV_ROOM_CLOSED, e, user);
         rooms.removeElement(room);
         return;
      }
      room.slots[slot - 1] = null;
      room.joined[slot - 1] = false;
      if (joinedCount(room) == 0) {
         rooms.removeElement(room);
      } else {
         roomChanged(room);
      }
   }

   /** Sends an event to every joined member except the one given (null: to all). */
   private void toMembers(Room room, int code, Hashtable data, User except) {
      for (int i = 0; i < room.slots.length; i++) {
         if (room.slots[i] != null && room.joined[i]) {
            User u = (User) users.get(room.slots[i].toLowerCase());
            if (u != except && u.key != null) {
               event(u, code, data);
            }
         }
      }
   }

   /** ROOM_STATE: the room's slots to every joined member. */
   private void roomChanged(Room room) {
      Hashtable e = new Hashtable();
      e.put("ASID", room.id);
      e.put("Names", slotNames(room));
      e.put("Flags", slotFlags(room));
      toMembers(room, EV_ROOM_STATE, e, null);
   }

   private void roomReply(Room room, Hashtable r) {
      r.put(Logger.KEY_ROOM, room.id);
      r.put(Logger.KEY_TEXT, room.title);
      r.put(Logger.KEY_SCORE, new Integer(room.capacity));
      r.put(Logger.KEY_RANK, new Integer(room.min));
      r.put(Logger.KEY_NAMES, slotNames(room));
      r.put(Logger.KEY_FLAGS, slotFlags(room));
   }

   private static String[] slotNames(Room room) {
      String[] names = new String[room.capacity];
      for (int i = 0; i < names.length; i++) {
         names[i] = room.slots[i] != null ? room.slots[i] : "";
      }
      return names;
   }

   private static byte[] slotFlags(Room room) {
      byte[] flags = new byte[room.capacity];
      for (int i = 0; i < flags.length; i++) {
         flags[i] = (byte) (room.slots[i] != null && room.joined[i] ? 1 : 0);
      }
      return flags;
   }

   /** 53: chat (7) and game data (8) go to the other members; 3 invites TARGETS; 4 starts the game. */
   private int roomMessage(User user, Hashtable p, Hashtable r) {
      String[] channel = (String[]) p.get(Logger.KEY_CHANNEL);
      Room room = channel != null && channel.length > 0 ? findRoom(channel[0]) : null;
      int slot = room != null ? slotOf(room, user.name) : -1;
      if (slot <= 0 || !room.joined[slot - 1]) {
         return 123;
      }
      int type = ((Byte) p.get(Logger.KEY_TYPE)).byteValue();
      if (type == EV_CHAT || type == EV_DATA) {
         Hashtable e = new Hashtable();
         e.put("ActorNr", new Integer(slot));
         e.put("Data", p.get(Logger.KEY_MESSAGE));
         toMembers(room, type, e, user);
         return 0;
      } else if (type == 3) {
         String[] names = (String[]) p.get(Logger.KEY_TARGETS);
         int code = 0;
         for (int i = 0; names != null && i < names.length; i++) {
            User who = (User) users.get(names[i].toLowerCase());
            if (who == null || room.started || slotOf(room, who.name) > 0 || !invite(room, user, who)) {
               code = 123;
            }
         }
         roomChanged(room);
         return code;
      } else if (type == 4) {
         if (room.started || slot != owner(room) || joinedCount(room) < room.min) {
            return 1;
         }
         for (int i = 0; i < room.slots.length; i++) {
            if (room.slots[i] != null && !room.joined[i]) {
               return 1;
            }
         }
         room.started = true;
         Hashtable e = new Hashtable();
         e.put("ASID", room.id);
         toMembers(room, EV_START, e, null);
         return 0;
      }
      return 1;
   }

   // ---- leaderboards: triples rank, name, score; best score first

   private Vector board(String name) {
      Vector entries = (Vector) boards.get(name);
      if (entries == null) {
         entries = new Vector();
         for (int i = 0; i < SEED_NAMES.length; i++) {
            entries.addElement(new Object[] {SEED_NAMES[i], new Integer(90 - 8 * i)});
         }
         boards.put(name, entries);
      }
      return entries;
   }

   private int leaderboard(int type, User user, Hashtable p, Hashtable r) {
      Vector entries = board((String) p.get(Logger.KEY_CHANNEL));
      int count = intValue(p.get(Logger.KEY_POSITION), 5);
      int from = intValue(p.get(Logger.KEY_COMPLEXITY), 0);
      if (type == 10) {
         String name = (String) p.get(Logger.KEY_USER_NAME);
         from = entries.size();
         for (int i = 0; i < entries.size(); i++) {
            if (((String) ((Object[]) entries.elementAt(i))[0]).equalsIgnoreCase(name)) {
               from = Math.max(0, i + intValue(p.get(Logger.KEY_ACTION_POSITION), -2));
               break;
            }
         }
      }
      Vector list = new Vector();
      for (int i = from; i < entries.size() && i < from + count; i++) {
         Object[] entry = (Object[]) entries.elementAt(i);
         list.addElement(Integer.toString(i + 1));
         list.addElement(entry[0]);
         list.addElement(entry[1].toString());
      }
      r.put(Logger.KEY_NAMES, toArray(list));
      return 0;
   }

   private static String[] toArray(Vector v) {
      String[] a = new String[v.size()];
      v.copyInto(a);
      return a;
   }
}
