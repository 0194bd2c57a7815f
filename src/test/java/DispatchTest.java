/*
 * Tests SessionHandler's dispatch of answered requests and events, Session's session-key handling,
 * MenuModel's room state and the request pump against a loopback HTTP server. setUp puts in place
 * a proxy emulator whose only non-null answer is an in-memory record store. It also gives Session
 * a proxy PacketHandler that appends each call's method name and arguments to calls, so no screen
 * is driven. Tests dispatch replies built by answered and read the recorded calls in order through
 * call. tearDown stops the static sender and puts back the earlier emulator.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * SessionHandler: each answered request and each event reaches its handler (a recording
 * PacketHandler, because GameRandom's handlers drive the screens), and the pump sends, polls and
 * retries against a loopback HTTP server.
 */
public class DispatchTest {
   /**
    * Saved so tearDown can reinstall it and later tests see MIDletBridge as it was.
    */
   private MicroEmulator previous;
   /**
    * Each element is {method name, argument array}, appended in call order; a Vector is
    * synchronized, so appends from another thread are safe to read here.
    */
   private final Vector calls = new Vector();
   private Session session;

   @Before
   public void setUp() {
      previous = MIDletBridge.getMicroEmulator();
      final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
      // Only getRecordStoreManager gets an answer, the per-test in-memory store; every other
      // MicroEmulator method returns null.
      MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MicroEmulator.class}, new InvocationHandler() {
         public Object invoke(Object p, Method m, Object[] a) {
            return m.getName().equals("getRecordStoreManager") ? store : null;
         }
      }));
      PacketHandler handler = (PacketHandler)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{PacketHandler.class}, new InvocationHandler() {
         public Object invoke(Object p, Method m, Object[] a) {
            calls.addElement(new Object[]{m.getName(), a});
            return null;
         }
      });
      // Empty lifecycle methods: the MIDlet is only needed as Session's constructor argument.
      MIDlet midlet = new MIDlet() {
         protected void startApp() {}
         protected void pauseApp() {}
         protected void destroyApp(boolean b) {}
      };
      // Logger's queue and lastResult are static, so leftovers from an earlier test are cleared;
      // roomActionsAreRoomRequests relies on its requests starting at queue index 0.
      Logger.queue.removeAllElements();
      Logger.lastResult = null;
      session = new Session(midlet, "key", "region", handler);
      // The pump test replaces this URL with its own server's.
      session.setServerUrl("http://127.0.0.1:1/");
   }

   @After
   public void tearDown() {
      // sender is static; stopping and nulling it keeps a running sender from reaching the next
      // test.
      if(SessionHandler.sender != null) {
         SessionHandler.sender.stop();
         SessionHandler.sender = null;
      }
      MIDletBridge.setMicroEmulator(previous);
   }

   /**
    * Fakes a server answer: both status and the KEY_RESULT_CODE result take code, so answered(45,
    * 123) has status 123 and result code 123.
    */
   private Request answered(int type, int code) {
      Request r = new Request(session.serverUrl, session.sessionKey, (byte)type);
      r.status = code;
      r.results.put(Logger.KEY_RESULT_CODE, new Integer(code));
      return r;
   }

   /**
    * Waits up to 200 × 10 ms = 2 s for at least n recorded calls, then returns the nth, counted
    * from 1: call(1) is element 0. Fails if fewer arrived.
    */
   private Object[] call(int n) throws InterruptedException {
      for(int i = 0; i < 200 && calls.size() < n; ++i) {
         Thread.sleep(10);
      }
      assertTrue(calls.size() >= n);
      return (Object[])calls.elementAt(n - 1);
   }

   /**
    * Six seats: names at elements 0, 2 and 3 and flag 1 at elements 0 and 2. The room test expects
    * getCount 3 (named seats) and getPlayerCount 2 (flagged seats).
    */
   private void room(Request r, String asid) {
      r.results.put(Logger.KEY_ROOM, asid);
      r.results.put(Logger.KEY_TEXT, "PRIVATE " + asid);
      r.results.put(Logger.KEY_SCORE, new Integer(6));
      r.results.put(Logger.KEY_RANK, new Integer(2));
      r.results.put(Logger.KEY_NAMES, new String[]{"ann", "", "bob", "cy", "", ""});
      r.results.put(Logger.KEY_FLAGS, new byte[]{1, 0, 1, 0, 0, 0});
   }

   /**
    * One event in the shape Logger's event lists take: {Integer code, Hashtable data}.
    */
   private static Vector event(int code, String key, Object value) {
      Hashtable data = new Hashtable();
      data.put(key, value);
      Vector events = new Vector();
      events.addElement(new Object[]{new Integer(code), data});
      return events;
   }

   @Test
   public void eachReplyReachesItsHandler() throws Exception {
      // Each pair is {request type, result code}; names[i] is the handler method cases[i] must
      // reach, with the code as its first argument. Types 8 and 10 both expect onEntryList.
      int[][] cases = {{62, 102}, {58, 0}, {41, 0}, {16, 0}, {44, 0}, {45, 123}, {18, 123}, {8, 0}, {10, 131}, {20, 0}};
      String[] names = {"onLoginReturn", "onAttributes", "onAttributesSaved", "onGameList", "onOnlineList", "onSubscriptionResult", "onRoomReply", "onEntryList", "onEntryList", "onDisconnected"};
      for(int i = 0; i < cases.length; ++i) {
         Request r = answered(cases[i][0], cases[i][1]);
         // Only the type-45 case also carries a user name and the INVITE flag, put into params
         // rather than results.
         if(cases[i][0] == 45) {
            r.put(Logger.KEY_USER_NAME, "x@");
            r.put(Logger.KEY_SUBSCRIPTION_FLAG, Logger.INVITE);
         }
         SessionHandler.dispatch(r);
         // i + 1 assumes each dispatch adds exactly one call; any extra call would shift every
         // later case.
         Object[] c = call(i + 1);
         assertEquals(names[i], c[0]);
         assertEquals(new Integer(cases[i][1]), ((Object[])c[1])[0]);
      }
   }

   @Test
   public void loginKeepsSessionKeyUntilLogout() throws Exception {
      // The reply carries a device id, a new key and one event; dispatch must give onLoginReturn
      // and then onEventData.
      Request login = answered(47, 0);
      login.results.put(Logger.KEY_DEVICE_ID, "dev-1");
      login.results.put(Logger.KEY_SESSION_KEY, new byte[]{9, 9});
      login.results.put(Logger.KEY_EVENTS, event(50, "UserID", "ann"));
      SessionHandler.dispatch(login);

      assertEquals("onLoginReturn", call(1)[0]);
      assertEquals("onEventData", call(2)[0]);
      assertArrayEquals(new byte[]{9, 9}, session.sessionKey);
      // assertSame checks identity: the pending request, and requests queued later, must hold the
      // very array Session keeps.
      assertSame(session.sessionKey, Logger.pendingRequest.params.get(Logger.KEY_SESSION_KEY));
      session.sendAttributes(new String[]{"3", "a@b"});
      assertSame(session.sessionKey, ((Request)Logger.queue.lastElement()).params.get(Logger.KEY_SESSION_KEY));
      assertEquals("dev-1", Logger.readDeviceId());

      // Dispatching an answered type 20, which the first test maps to onDisconnected, must clear
      // the key in both places.
      SessionHandler.dispatch(answered(20, 0));
      assertNull(session.sessionKey);
      assertNull(Logger.pendingRequest.params.get(Logger.KEY_SESSION_KEY));
   }

   @Test
   public void roomRepliesAndEventsBuildTheRoom() throws Exception {
      // Expected from the reply: status 1, rowCount 6 from KEY_SCORE, minPlayers 2 from KEY_RANK.
      Request match = answered(65, 0);
      room(match, "r1");
      SessionHandler.dispatch(match);
      MenuModel m = session.currentRoom;
      assertEquals("onRoomReply", call(1)[0]);
      assertEquals("r1", m.getRoomId());
      assertEquals("PRIVATE r1", m.title);
      assertEquals(1, m.status);
      assertEquals(6, m.rowCount);
      assertEquals(2, m.minPlayers);
      assertEquals(3, m.getCount());
      assertEquals(2, m.getPlayerCount());
      // Seats are 1-based: seat n is element n-1, so ann, bob and cy sit at 1, 3 and 4. nextIndex
      // steps to the next named seat and gives -1 after seat 4. findIndex(1, 1) finds the next
      // seat after 1 with flag 1 (seat 3), and none exists after seat 3.
      assertEquals(1, m.firstIndex());
      assertEquals(3, m.nextIndex(1));
      assertEquals(4, m.nextIndex(3));
      assertEquals(-1, m.nextIndex(4));
      assertEquals(3, m.findIndex(1, 1));
      assertEquals(-1, m.findIndex(3, 1));
      assertEquals("cy", m.itemAt(4));
      assertEquals(0, m.getFlags(4));

      Request poll = answered(22, 0);
      poll.results.put(Logger.KEY_EVENTS, event(SessionHandler.ROOM_STATE, "ASID", "r1"));
      // Reaches into the event's data table to add the seat names and flags the state event
      // carries.
      Hashtable state = (Hashtable)((Object[])((Vector)poll.results.get(Logger.KEY_EVENTS)).elementAt(0))[1];
      state.put("Names", new String[]{"ann", "cy", "", "", "", ""});
      state.put("Flags", new byte[]{1, 1, 0, 0, 0, 0});
      SessionHandler.dispatch(poll);
      // After the state event ann and cy fill seats 1 and 2, both flagged, so cy is read at seat 2
      // and the count stays 2.
      assertEquals(2, m.getPlayerCount());
      assertEquals("cy", m.itemAt(2));

      poll = answered(22, 0);
      poll.results.put(Logger.KEY_EVENTS, event(SessionHandler.START, "ASID", "r1"));
      SessionHandler.dispatch(poll);
      Object[] start = call(2);
      assertEquals("onStartResult", start[0]);
      assertEquals(new Integer(0), ((Object[])start[1])[0]);
      assertEquals(2, m.status);

      // An answer for another room, r2, must leave the current room as it is; only r1's
      // ROOM_CLOSED event calls leaveRoom and clears it.
      Request other = answered(31, 0);
      other.put(Logger.KEY_ROOM, "r2");
      SessionHandler.dispatch(other);
      assertSame(m, session.currentRoom);
      poll = answered(22, 0);
      poll.results.put(Logger.KEY_EVENTS, event(SessionHandler.ROOM_CLOSED, "ASID", "r1"));
      SessionHandler.dispatch(poll);
      assertEquals("leaveRoom", call(3)[0]);
      assertNull(session.currentRoom);
   }

   @Test
   public void roomActionsAreRoomRequests() throws Exception {
      // The room is set directly, with no reply; each action is expected to queue one request, in
      // call order.
      MenuModel m = new MenuModel("r1", "RANDOM", 6, 2);
      session.currentRoom = m;
      m.leave();
      m.requestStart();
      m.sendChat("hi");
      m.sendData("PREGAME,5,1");
      m.invite(new String[]{"bob"}, true);
      // Expected per queue element: leave is type 31 with the room under KEY_ROOM; the others are
      // type 53 with kinds[i] under KEY_TYPE and the room as the one channel. kinds[0] is unused.
      int[] types = {31, 53, 53, 53, 53};
      int[] kinds = {0, 4, 7, 8, 3};
      for(int i = 0; i < types.length; ++i) {
         Request r = (Request)Logger.queue.elementAt(i);
         assertEquals(types[i], r.requestType);
         if(types[i] == 53) {
            assertEquals(kinds[i], ((Byte)r.params.get(Logger.KEY_TYPE)).byteValue());
            assertArrayEquals(new String[]{"r1"}, (String[])r.params.get(Logger.KEY_CHANNEL));
         } else {
            assertEquals("r1", r.params.get(Logger.KEY_ROOM));
         }
      }
      assertEquals("PREGAME,5,1", ((Request)Logger.queue.elementAt(3)).params.get(Logger.KEY_MESSAGE));

      // The queued requests are dispatched as their own answers: element 1, from requestStart,
      // with status 7, the rest with 0. Of these four dispatches only two handler calls are
      // expected.
      for(int i = 1; i < 5; ++i) {
         Request r = (Request)Logger.queue.elementAt(i);
         r.status = i == 1 ? 7 : 0;
         SessionHandler.dispatch(r);
      }
      assertEquals("onStartResult", call(1)[0]);
      assertEquals("onResume", call(2)[0]);
      SessionHandler.dispatch((Request)Logger.queue.elementAt(0));
      assertEquals("leaveRoom", call(3)[0]);
      assertNull(session.currentRoom);
   }

   @Test
   public void pumpSendsInOrderPollsAndRetriesLostRequests() throws Exception {
      // seen holds each request type the server receives, with "+" when it carried a session key.
      // fail counts the type-41 requests still to be refused.
      final Vector seen = new Vector();
      final int[] fail = {1};
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange ex) throws java.io.IOException {
            Hashtable p = new Hashtable();
            // loadData returns the request type from bit 16 up; LoggerTest reads the low 16 bits
            // as the sequence.
            int type = Logger.loadData(ex.getRequestBody(), p, false) >> 16;
            seen.addElement(type + (p.containsKey(Logger.KEY_SESSION_KEY) ? "+" : ""));
            Hashtable r = new Hashtable();
            r.put(Logger.KEY_RESULT_CODE, new Integer(0));
            r.put(Logger.KEY_DEVICE_ID, "d");
            // Every answer hands out a session key, so requests after the first are expected to
            // carry one.
            r.put(Logger.KEY_SESSION_KEY, new byte[]{4});
            byte[] body = Logger.dumpData(r, true, (byte)0, (short)0);
            // The first type-41 request gets a 500 with no body; the pump must resend it, so "41+"
            // is seen twice.
            if(type == 41 && fail[0]-- > 0) {
               ex.sendResponseHeaders(500, -1);
            } else {
               ex.sendResponseHeaders(200, body.length);
               OutputStream out = ex.getResponseBody();
               out.write(body);
            }
            ex.close();
         }
      });
      server.start();
      try {
         session.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
         // A short retry delay lets the resend happen within the polling loop; finally sets it
         // back to 1000.
         SessionHandler.retryDelay = 100;
         session.connect("ann", "pw", "en-");
         // process is driven from the test thread every 20 ms, for up to 6 s, until the login
         // answer reaches the handler.
         for(int i = 0; i < 300 && calls.isEmpty(); ++i) {
            SessionHandler.process();
            Thread.sleep(20);
         }
         session.sendAttributes(new String[]{"1", ""});
         for(int i = 0; i < 300 && !seen.contains("22+"); ++i) {
            SessionHandler.process();
            Thread.sleep(20);
         }
      } finally {
         server.stop(0);
         SessionHandler.retryDelay = 1000;
      }
      // Expected order: the connect request without a key, the refused 41 and its resend with the
      // key, then a poll with the key.
      assertEquals("47", seen.elementAt(0));
      assertEquals("41+", seen.elementAt(1));
      assertEquals("41+", seen.elementAt(2));
      assertEquals("22+", seen.elementAt(3));
      assertEquals("onLoginReturn", call(1)[0]);
      assertEquals("onAttributesSaved", call(2)[0]);
   }
}
