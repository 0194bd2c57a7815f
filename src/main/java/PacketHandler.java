import java.util.Hashtable;

/**
 * Callback for each decoded packet kind; pg is passed as the first argument of every method.
 */
public interface PacketHandler
{
  void onEventData (int pg, Hashtable hash);
  void onInt2 (int pg, int key);
  void onByteEvent (int pg, byte key);
  void onLoginReturn (int pg, byte key);
  void onStringEvent (int pg, String key);
  void onReset(int pg);

  void onEntryList (int pg, String[] key);
  void onNamedEvent (int pg, String key);
  void onArrays (int pg, String[] txt, int[] keys);
  void onGameList (int pg, String[] keys);
  void onCount (int pg, int key);
  void onBytes (int pg, byte[] key);
  void onRoomReply (int pg, byte t, short id, String[] keys);
  void onResume (int pg, String[] key);
  void leaveRoom (int pg);
  void onStartResult (int pg);
  void onAttributes (int pg, String[] txt);
  void onStart (int pg);
  void onNoop (int pg);
  void onIdle (int pg);
  void onTick (int pg);
  void onAlt (int pg);
  void onOnlineList (int pg, byte key, byte d,  String[] l, byte[] bl, String[] t, String[] o, int[] es);
  void onSubscriptionResult(int pg, String key, byte k, String l, String t, String[] ke );
  void onIntPair (int pg, int key);
  void onDisconnected (int pg);
  void onToggle (int pg, boolean key);
  void onPropertiesChanged (int pg, byte t, Hashtable hash);
  void onList (int pg, String[] txt);
  void onAttributesSaved (int pg);

  /**
   * Shared boxed tag constants, so the same Byte instances are reused instead of allocating new
   * ones.
   */
  static final Byte BYTE_TAG_A = new Byte((byte) 9);
  static final Byte BYTE_TAG_B = new Byte((byte) 11);
  static final Byte BYTE_TAG_C = new Byte((byte) 60);
}
