import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Protocol state of the game client (not a log): the request queue, the poll request, the
 * parameter keys and the wire encoding.
 *
 * Wire format (DataOutputStream, big-endian), the same in both directions:
 *   request body (dumpData(params, false, type, seq)) = byte type, short seq, table
 *   reply body   (dumpData(results, true, 0, 0))     = table
 *   table = short n, then n times (byte key, value)   keys are the Byte KEY_* constants
 *   value = byte tag, then
 *     1 String (writeUTF)   2 Integer (int)   3 Byte (byte)   4 Long (long)
 *     5 String[] (short n, n x UTF)   6 byte[] (int n, bytes)   7 int[] (short n, n x int)
 *     8 event list: a Vector of Object[] {Integer code, Hashtable data}, written as short n,
 *       then n times (int code, short m, m times (UTF key, value)); data keys are Strings.
 * A reply always carries an Integer under KEY_RESULT_CODE and may carry events under KEY_EVENTS.
 * loadData(in, table, true) reads a reply; loadData(in, table, false) reads a request and
 * returns (type & 0xff) << 16 | (seq & 0xffff).
 */
public class Logger {
   public static Vector queue = new Vector();
   public static Request pendingRequest;
   public static PacketHandler packetHandler;
   public static Session session;
   public static short requestCounter;
   public static boolean keepAlive;
   public static short lastDuration;
   /**
    * Written by the sender thread in record and read from another thread.
    */
   public static volatile Object lastResult;
   /**
    * -1 until the first exchange is recorded.
    */
   public static int resultCode = -1;

   public static final Byte KEY_APP_KEY = new Byte((byte)1);
   public static final Byte KEY_DEVICE_ID = new Byte((byte)2);
   public static final Byte KEY_REGION = new Byte((byte)3);
   public static final Byte KEY_SERIAL = new Byte((byte)4);
   public static final Byte KEY_VERSION = new Byte((byte)5);
   public static final Byte KEY_SESSION_TOKEN = new Byte((byte)6);
   public static final Byte KEY_USER_NAME = new Byte((byte)7);
   public static final Byte KEY_USER_PASSWORD = new Byte((byte)8);
   public static final Byte KEY_CUSTOM_DATA = new Byte((byte)9);
   public static final Byte KEY_UP_SUB_ID = new Byte((byte)10);
   public static final Byte KEY_CUSTOM_PARAM = new Byte((byte)11);
   public static final Byte KEY_PLATFORM = new Byte((byte)12);
   public static final Byte KEY_BUILD_VERSION = new Byte((byte)13);
   public static final Byte KEY_RESULT_CODE = new Byte((byte)14);
   public static final Byte KEY_SUBSCRIPTION_FLAG = new Byte((byte)15);
   public static final Byte KEY_MESSAGE = new Byte((byte)16);
   public static final Byte KEY_ROOM = new Byte((byte)17);
   public static final Byte KEY_NAMES = new Byte((byte)18);
   public static final Byte KEY_SCORE = new Byte((byte)19);
   public static final Byte KEY_RANK = new Byte((byte)20);
   public static final Byte KEY_TEXT = new Byte((byte)21);
   public static final Byte KEY_TIME = new Byte((byte)22);
   public static final Byte KEY_FLAGS = new Byte((byte)23);
   public static final Byte KEY_TARGETS = new Byte((byte)24);
   public static final Byte KEY_ID = new Byte((byte)25);
   public static final Byte KEY_CHANNEL = new Byte((byte)26);
   public static final Byte KEY_TYPE = new Byte((byte)27);
   public static final Byte KEY_COMPLEXITY = new Byte((byte)28);
   public static final Byte KEY_ACTION_POSITION = new Byte((byte)29);
   public static final Byte KEY_POSITION = new Byte((byte)30);
   public static final Byte KEY_TEXT1 = new Byte((byte)31);
   public static final Byte KEY_TEXT2 = new Byte((byte)32);
   /** The events of a reply (tag 8). */
   public static final Byte KEY_EVENTS = new Byte((byte)33);
   /** The session key (byte[]) from the login reply, sent back with every later request. */
   public static final Byte KEY_SESSION_KEY = new Byte((byte)34);

   /** Flags of sendSubscription: invite "name@" / add a friend. */
   public static final Byte INVITE = new Byte((byte)1);
   /**
    * 0x80 is -128 as a signed byte.
    */
   public static final Byte ADD = new Byte((byte)0x80);

   /**
    * If an IOException is thrown, it is printed and the bytes written so far are returned.
    */
   public static byte[] dumpData(Hashtable table, boolean reply, byte type, short seq) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         if(!reply) {
            out.writeByte(type);
            out.writeShort(seq);
         }

         // Entries go out in Hashtable enumeration order, not insertion order, so readers must not
         // depend on the order.
         out.writeShort(table.size());
         Enumeration keys = table.keys();
         while(keys.hasMoreElements()) {
            // Every key must be a Byte; any other key throws ClassCastException.
            Byte key = (Byte)keys.nextElement();
            out.writeByte(key.byteValue());
            writeValue(out, table.get(key));
         }
         out.flush();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return bytes.toByteArray();
   }

   public static int loadData(InputStream stream, Hashtable table, boolean reply) throws IOException {
      DataInputStream in = new DataInputStream(stream);
      int header = 0;
      if(!reply) {
         // For example, type 5 and seq 0x0102 give 0x050102. The mask turns a negative seq into
         // 32768..65535.
         header = (in.readByte() & 0xff) << 16;
         header |= in.readShort() & 0xffff;
      }

      // The count is a signed short, so a table of more than 32767 entries reads back as empty.
      for(int n = in.readShort(); n > 0; --n) {
         Byte key = new Byte(in.readByte());
         table.put(key, readValue(in));
      }
      return header;
   }

   private static void writeValue(DataOutputStream out, Object value) throws IOException {
      if(value instanceof String) {
         out.writeByte(1);
         // writeUTF throws UTFDataFormatException when the encoded string is longer than 65535
         // bytes.
         out.writeUTF((String)value);
      } else if(value instanceof Integer) {
         out.writeByte(2);
         out.writeInt(((Integer)value).intValue());
      } else if(value instanceof Byte) {
         out.writeByte(3);
         out.writeByte(((Byte)value).byteValue());
      } else if(value instanceof Long) {
         out.writeByte(4);
         out.writeLong(((Long)value).longValue());
      } else if(value instanceof String[]) {
         String[] list = (String[])value;
         out.writeByte(5);
         out.writeShort(list.length);
         for(int i = 0; i < list.length; ++i) {
            out.writeUTF(list[i]);
         }
      } else if(value instanceof byte[]) {
         byte[] data = (byte[])value;
         out.writeByte(6);
         out.writeInt(data.length);
         out.write(data);
      } else if(value instanceof int[]) {
         int[] list = (int[])value;
         out.writeByte(7);
         out.writeShort(list.length);
         for(int i = 0; i < list.length; ++i) {
            out.writeInt(list[i]);
         }
      } else {
         Vector events = (Vector)value;
         out.writeByte(8);
         out.writeShort(events.size());
         for(int i = 0; i < events.size(); ++i) {
            Object[] event = (Object[])events.elementAt(i);
            // Each event is {Integer code, Hashtable data}, and every data key must be a String.
            Hashtable data = (Hashtable)event[1];
            out.writeInt(((Integer)event[0]).intValue());
            out.writeShort(data.size());
            Enumeration keys = data.keys();
            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               out.writeUTF(key);
               writeValue(out, data.get(key));
            }
         }
      }
   }

   private static Object readValue(DataInputStream in) throws IOException {
      int n;
      switch(in.readByte()) {
         case 1:
            return in.readUTF();
         case 2:
            return new Integer(in.readInt());
         case 3:
            return new Byte(in.readByte());
         case 4:
            return new Long(in.readLong());
         case 5:
            // The lengths of tags 5 and 7 are signed shorts, so more than 32767 elements read back
            // as a negative length and throw NegativeArraySizeException.
            String[] list = new String[in.readShort()];
            for(int i = 0; i < list.length; ++i) {
               list[i] = in.readUTF();
            }
            return list;
         case 6:
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
         case 7:
            int[] values = new int[in.readShort()];
            for(int i = 0; i < values.length; ++i) {
               values[i] = in.readInt();
            }
            return values;
         case 8:
            Vector events = new Vector();
            for(n = in.readShort(); n > 0; --n) {
               Integer code = new Integer(in.readInt());
               Hashtable table = new Hashtable();
               for(int m = in.readShort(); m > 0; --m) {
                  String key = in.readUTF();
                  table.put(key, readValue(in));
               }
               events.addElement(new Object[]{code, table});
            }
            return events;
         default:
            // An unknown tag aborts the whole read, and entries already put stay in the table.
            throw new IOException("tag");
      }
   }

   /** Runs on the sender thread after each answered exchange; SessionHandler dispatches it. */
   public static void record(Request request) {
      // status is copied before the request is published, so a reader that sees lastResult also
      // sees its resultCode.
      resultCode = request.status;
      lastResult = request;
   }

   public static String readDeviceId() {
      String id = "";
      try {
         // The store is created on first use, and the id is kept in record 1.
         RecordStore store = RecordStore.openRecordStore("deviceid", true);
         if(store.getNumRecords() > 0) {
            byte[] data = store.getRecord(1);
            if(data != null && data.length > 0) {
               // Returns the empty string when the store has no record, the record is empty, or
               // any step throws.
               id = new String(data, "UTF-8");
            }
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return id;
   }

   public static void storeDeviceId(String id) {
      try {
         // A null id throws NullPointerException here, which the catch swallows, so nothing is
         // stored.
         byte[] data = id.getBytes("UTF-8");
         RecordStore store = RecordStore.openRecordStore("deviceid", true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
