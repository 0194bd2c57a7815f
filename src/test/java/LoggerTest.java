/*
 * Round-trips Logger's wire encoding: dumpData writes a table plus a type and sequence, and
 * loadData reads it back into an empty Hashtable and returns those header fields packed in an int.
 * One test covers each value kind a request carries; the other covers a reply whose event list
 * nests tables holding arrays.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The wire encoding: every value type the keys carry, both directions. */
public class LoggerTest {

   @Test
   public void requestKeepsTypeSequenceAndEveryValueType() throws Exception {
      Hashtable params = new Hashtable();
      // A non-ASCII character checks that text beyond ASCII survives the encoding.
      params.put(Logger.KEY_USER_NAME, "Zoë");
      // -70000 is outside short range, so all 32 bits must be kept.
      params.put(Logger.KEY_SCORE, new Integer(-70000));
      params.put(Logger.KEY_SUBSCRIPTION_FLAG, Logger.ADD);
      // 1L << 40 does not fit an int, so a Long must come back as a Long.
      params.put(Logger.KEY_ID, new Long(1L << 40));
      // An empty string element must survive inside a string array.
      params.put(Logger.KEY_TARGETS, new String[]{"0", ""});
      params.put(Logger.KEY_SESSION_KEY, new byte[]{1, -2, 3});
      params.put(Logger.KEY_RANK, new int[]{5, -1});

      // false marks a request; the packed header is read back as (byte)(header >> 16) = 53 and
      // (short)header = -2, so the sequence keeps its sign only through the short cast.
      byte[] body = Logger.dumpData(params, false, (byte)53, (short)-2);
      Hashtable read = new Hashtable();
      int header = Logger.loadData(new ByteArrayInputStream(body), read, false);

      assertEquals(53, (byte)(header >> 16));
      assertEquals(-2, (short)header);
      // Seven entries in and seven out: nothing added or dropped.
      assertEquals(7, read.size());
      assertEquals("Zoë", read.get(Logger.KEY_USER_NAME));
      assertEquals(new Integer(-70000), read.get(Logger.KEY_SCORE));
      // The ADD flag must come back as a Byte with value 0x80.
      assertEquals((byte)0x80, ((Byte)read.get(Logger.KEY_SUBSCRIPTION_FLAG)).byteValue());
      assertEquals(new Long(1L << 40), read.get(Logger.KEY_ID));
      assertArrayEquals(new String[]{"0", ""}, (String[])read.get(Logger.KEY_TARGETS));
      assertArrayEquals(new byte[]{1, -2, 3}, (byte[])read.get(Logger.KEY_SESSION_KEY));
      assertArrayEquals(new int[]{5, -1}, (int[])read.get(Logger.KEY_RANK));
   }

   @Test
   public void replyCarriesResultCodeAndEvents() throws Exception {
      Hashtable data = new Hashtable();
      data.put("ActorNr", new Integer(2));
      data.put("Data", "TURNMOVES,1,1,4,5,0");
      data.put("Names", new String[]{"ann", ""});
      data.put("Flags", new byte[]{1, 0});
      Vector events = new Vector();
      events.addElement(new Object[]{new Integer(8), data});
      events.addElement(new Object[]{new Integer(50), new Hashtable()});
      Hashtable reply = new Hashtable();
      reply.put(Logger.KEY_RESULT_CODE, new Integer(0));
      reply.put(Logger.KEY_EVENTS, events);

      Hashtable read = new Hashtable();
      // true marks a reply on both the write and the read side; type and sequence are zero and the
      // header is ignored.
      Logger.loadData(new ByteArrayInputStream(Logger.dumpData(reply, true, (byte)0, (short)0)), read, true);

      assertEquals(new Integer(0), read.get(Logger.KEY_RESULT_CODE));
      Vector got = (Vector)read.get(Logger.KEY_EVENTS);
      assertEquals(2, got.size());
      Object[] first = (Object[])got.elementAt(0);
      Hashtable table = (Hashtable)first[1];
      assertEquals(new Integer(8), first[0]);
      assertEquals(new Integer(2), table.get("ActorNr"));
      assertEquals("TURNMOVES,1,1,4,5,0", table.get("Data"));
      assertArrayEquals(new String[]{"ann", ""}, (String[])table.get("Names"));
      assertArrayEquals(new byte[]{1, 0}, (byte[])table.get("Flags"));
      // An event with an empty table must keep its code and still return a table, empty, rather
      // than none.
      assertEquals(new Integer(50), ((Object[])got.elementAt(1))[0]);
      assertTrue(((Hashtable)((Object[])got.elementAt(1))[1]).isEmpty());
   }
}
