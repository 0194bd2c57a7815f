import java.util.Hashtable;
import java.util.Vector;

/**
 * The network pump. process() runs every frame on the canvas thread (BoxRenderer): it sends
 * Logger.queue in order through one TransportSender, one request at a time, polls the server with
 * Logger.pendingRequest while logged in, retries lost requests (status 42) and hands every answered
 * request to dispatch, which calls the packet handler. A handler that may wait for the progress
 * screen to go away (the invitation prompt) runs on a thread of its own, because the reply that
 * ends the wait is dispatched here.
 */
public class SessionHandler implements Runnable {
   /** Extra room events of the server: the room's slots, the game starts, the room is gone. */
   public static final int ROOM_STATE = 90;
   public static final int START = 91;
   public static final int ROOM_CLOSED = 92;
   /** Time between two polls, and before a lost request is sent again, in ms. */
   public static int pollInterval = 500;
   public static int retryDelay = 1000;
   public static TransportSender sender;
   /**
    * The one request the sender is working on, or null; process() never sends another while it is
    * set.
    */
   private static Request inFlight;
   private static long sentAt;
   /**
    * Time the current loss was first noticed; 0 means no loss is pending.
    */
   private static long lostAt;
   private int code;
   private Object data;

   private SessionHandler(int code, Object data) {
      this.code = code;
      this.data = data;
   }

   /** Shows a received invitation (event 51), or the pending invitations (reply 16). */
   public void run() {
      if(this.data instanceof Hashtable) {
         Logger.packetHandler.onEventData(this.code, (Hashtable)this.data);
      } else {
         Logger.packetHandler.onGameList(this.code, (String[])this.data);
      }
   }

   /**
    * One step per frame, with at most one branch taken: a finished reply first, then the retry of
    * a lost request, then the queue, then the poll. The queue always goes before the poll, so
    * polling only happens while the queue is empty.
    */
   public static void process() {
      if(sender == null) {
         // A new sender has nothing in flight.
         sender = new TransportSender();
         inFlight = null;
      }

      long now = System.currentTimeMillis();
      Request done = (Request)Logger.lastResult;
      if(done != null) {
         // The sender clears its request just after recording it, so the next one waits a tick.
         Logger.lastResult = null;
         Logger.resultCode = -1;
         inFlight = null;
         // Each request gets the full number of tries.
         sender.attempts = 0;
         dispatch(done);
      } else if(inFlight != null) {
         if(!sender.busy && inFlight.status == 42) {
            // A loss is resent no sooner than retryDelay ms after the frame that noticed it.
            if(lostAt == 0) {
               lostAt = now;
            } else if(now - lostAt >= retryDelay) {
               lostAt = 0;
               // The count is raised before the test, so with retryLimit 3 a request is sent three
               // times: once, then twice after losses. On the third loss it is given up.
               if(++sender.attempts < sender.retryLimit) {
                  send(inFlight, now);
               } else {
                  Request lost = inFlight;
                  inFlight = null;
                  sender.attempts = 0;
                  // A lost poll is not dispatched. The next poll goes out once the queue is empty
                  // and pollInterval has passed since the last send.
                  if(lost != Logger.pendingRequest) {
                     dispatch(lost);
                  }
               }
            }
         }
      } else if(!sender.busy) {
         if(!Logger.queue.isEmpty()) {
            Request next = (Request)Logger.queue.elementAt(0);
            Logger.queue.removeElementAt(0);
            send(next, now);
         } else if(Logger.session.sessionKey != null && now - sentAt >= pollInterval) {
            send(Logger.pendingRequest, now);
         }
      }
   }

   private static void send(Request request, long now) {
      // A resent request must not keep status 42 or the results of the earlier try.
      request.status = 0;
      request.results.clear();
      inFlight = request;
      sentAt = now;
      sender.setRequest(request);
   }

   /** Hands an answered request, then the events its reply carries, to the packet handler. */
   public static void dispatch(Request r) {
      PacketHandler handler = Logger.packetHandler;
      Session session = Logger.session;
      int code = r.status;
      // A failing handler, such as a cast on a missing reply field, is printed and skipped, so the
      // reply's events are still dispatched.
      try {
         switch(r.requestType) {
            case 47:
            case 62:
               session.handleAuthResponse(r);
               // The key is only taken from a successful reply.
               if(code == 0) {
                  // The session key is sent back with every later request, the poll included.
                  session.sessionKey = (byte[])r.get(Logger.KEY_SESSION_KEY);
                  Logger.pendingRequest.put(Logger.KEY_SESSION_KEY, session.sessionKey);
               }
               handler.onLoginReturn(code, (byte)0);
               break;
            case 58:
               handler.onAttributes(code, (String[])r.get(Logger.KEY_TARGETS));
               break;
            case 41:
               handler.onAttributesSaved(code);
               break;
            case 16:
               new Thread(new SessionHandler(code, list(r, Logger.KEY_NAMES))).start();
               break;
            case 44:
               byte[] flags = (byte[])r.get(Logger.KEY_FLAGS);
               int[] values = (int[])r.get(Logger.KEY_SCORE);
               handler.onOnlineList(code, (byte)0, (byte)0, list(r, Logger.KEY_NAMES), flags != null ? flags : new byte[0], list(r, Logger.KEY_USER_NAME), list(r, Logger.KEY_TARGETS), values != null ? values : new int[0]);
               break;
            case 45:
               Object name = r.get(Logger.KEY_USER_NAME);
               Object flag = r.get(Logger.KEY_SUBSCRIPTION_FLAG);
               // Where the reply leaves out the name or the flag, the value sent in the request is
               // used. If the flag is in neither, the unboxing throws and the catch below takes
               // it.
               if(name == null) {
                  name = r.params.get(Logger.KEY_USER_NAME);
               }
               if(flag == null) {
                  flag = r.params.get(Logger.KEY_SUBSCRIPTION_FLAG);
               }
               handler.onSubscriptionResult(code, (String)name, ((Byte)flag).byteValue(), "", "", list(r, Logger.KEY_TARGETS));
               break;
            case 65:
            case 18:
               if(code == 0) {
                  // The room is only built on success. Status 1 stands until a START event sets 2.
                  MenuModel room = new MenuModel((String)r.get(Logger.KEY_ROOM), (String)r.get(Logger.KEY_TEXT), ((Integer)r.get(Logger.KEY_SCORE)).intValue(), ((Integer)r.get(Logger.KEY_RANK)).intValue());
                  room.setSlots(list(r, Logger.KEY_NAMES), (byte[])r.get(Logger.KEY_FLAGS));
                  room.status = 1;
                  session.currentRoom = room;
               }
               handler.onRoomReply(code, (byte)0, r.sequence, list(r, Logger.KEY_NAMES));
               break;
            case 31:
               // A leave reply only acts when it names the current room.
               if(isRoom((String)r.params.get(Logger.KEY_ROOM))) {
                  session.currentRoom = null;
                  handler.leaveRoom(code);
               }
               break;
            case 53:
               byte type = ((Byte)r.params.get(Logger.KEY_TYPE)).byteValue();
               // A successful start (type 4) is reported by the START event. Only a failure is
               // reported here.
               if(type == 3) {
                  handler.onResume(code, (String[])r.params.get(Logger.KEY_TARGETS));
               } else if(type == 4 && code != 0) {
                  handler.onStartResult(code);
               }
               break;
            case 8:
            case 10:
               handler.onEntryList(code, list(r, Logger.KEY_NAMES));
               break;
            case 20:
               // Taking the key out of the poll request and clearing sessionKey together stops the
               // polling.
               session.sessionKey = null;
               Logger.pendingRequest.params.remove(Logger.KEY_SESSION_KEY);
               session.currentRoom = null;
               handler.onDisconnected(code);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Events are handled after the reply's own handler. Each one has its own try, so a bad event
      // does not stop the rest.
      Vector events = (Vector)r.get(Logger.KEY_EVENTS);
      for(int i = 0; events != null && i < events.size(); ++i) {
         Object[] event = (Object[])events.elementAt(i);
         try {
            onEvent(((Integer)event[0]).intValue(), (Hashtable)event[1]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Room events only act when their ASID names the current room. Events for any other room are
    * dropped.
    */
   private static void onEvent(int event, Hashtable data) {
      Session session = Logger.session;
      MenuModel room = session.currentRoom;
      switch(event) {
         case ROOM_STATE:
            if(isRoom((String)data.get("ASID"))) {
               room.setSlots((String[])data.get("Names"), (byte[])data.get("Flags"));
            }
            break;
         case START:
            if(isRoom((String)data.get("ASID"))) {
               room.status = 2;
               Logger.packetHandler.onStartResult(0);
            }
            break;
         case ROOM_CLOSED:
            if(isRoom((String)data.get("ASID"))) {
               session.currentRoom = null;
               Logger.packetHandler.leaveRoom(0);
            }
            break;
         case 51:
            new Thread(new SessionHandler(event, data)).start();
            break;
         default:
            Logger.packetHandler.onEventData(event, data);
      }
   }

   private static boolean isRoom(String asid) {
      MenuModel room = Logger.session.currentRoom;
      // False when there is no room, or when asid is null.
      return room != null && room.getRoomId().equals(asid);
   }

   /**
    * Never null: a missing field gives an empty array.
    */
   private static String[] list(Request r, Byte key) {
      String[] list = (String[])r.get(key);
      return list != null ? list : new String[0];
   }
}
