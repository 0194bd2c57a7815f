/*
 * Declares the callbacks a packet decoder invokes, one method per decoded packet kind, along with
 * three shared boxed Byte constants. Implementations receive already-parsed values such as
 * strings, arrays and Hashtables rather than raw bytes.
 */
import java.util.Hashtable;

/**
 * Callback for each decoded packet kind; the first argument of every method is the result code
 * of the reply or the code of the event.
 */
public interface PacketHandler
{
  void onEventData (int event, Hashtable data);
  void onInt2 (int id, int value);
  void onByteEvent (int id, byte value);
  void onLoginReturn (int code, byte result);
  void onStringEvent (int id, String value);
  void onReset(int id);

  void onEntryList (int result, String[] entries);
  void onNamedEvent (int id, String name);
  void onArrays (int id, String[] names, int[] values);
  void onGameList (int id, String[] games);
  void onCount (int id, int count);
  void onBytes (int id, byte[] data);
  void onRoomReply (int code, byte status, short sequence, String[] args);
  void onResume (int id, String[] args);
  void leaveRoom (int id);
  void onStartResult (int code);
  void onAttributes (int id, String[] values);
  void onStart (int id);
  void onNoop (int id);
  void onIdle (int id);
  void onTick (int id);
  void onAlt (int id);
  void onOnlineList (int result, byte arg1, byte arg2, String[] online, byte[] statusFlags, String[] names, String[] pending, int[] values);
  void onSubscriptionResult(int code, String name, byte flags, String arg1, String arg2, String[] details);
  void onIntPair (int id, int value);
  void onDisconnected (int id);
  void onToggle (int id, boolean flag);
  void onPropertiesChanged (int id, byte type, Hashtable properties);
  void onList (int id, String[] values);
  void onAttributesSaved (int id);

  /**
   * Shared boxed Byte values 9, 11 and 60; interface fields are implicitly public, static and
   * final.
   */
  static final Byte BYTE_TAG_A = new Byte((byte) 9);
  static final Byte BYTE_TAG_B = new Byte((byte) 11);
  static final Byte BYTE_TAG_C = new Byte((byte) 60);
}
