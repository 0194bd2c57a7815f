import java.util.Hashtable;

/**
 * Callback for each decoded packet kind; pg is passed as the first argument of every method.
 */
public interface PacketHandler
{
  void handleTable (int pg, Hashtable hash);
  void handleInt (int pg, int key);
  void handleByte (int pg, byte key);
  void handleFlag (int pg, byte key);
  void handleText (int pg, String key);
  void handleReset(int pg);

  void handleTextList (int pg, String[] key);
  void handleLabel (int pg, String key);
  void handleListWithIndexes (int pg, String[] txt, int[] keys);
  void handleNames (int pg, String[] keys);
  void handleCode (int pg, int key);
  void handleBytes (int pg, byte[] key);
  void handleRecord (int pg, byte t, short id, String[] keys);
  void handleStrings (int pg, String[] key);
  void handleClose (int pg);
  void handleOpen (int pg);
  void handleChoices (int pg, String[] txt);
  void handleStart (int pg);
  void handleStop (int pg);
  void handlePause (int pg);
  void handleResume (int pg);
  void handleCancel (int pg);
  void handleFullState (int pg, byte key, byte d,  String[] l, byte[] bl, String[] t, String[] o, int[] es);
  void handleDetails(int pg, String key, byte k, String l, String t, String[] ke );
  void handleRank (int pg, int key);
  void handleEnd (int pg);
  void handleEnabled (int pg, boolean key);
  void handleTableWithType (int pg, byte t, Hashtable hash);
  void handleList (int pg, String[] txt);
  void handleRetry (int pg);

  /**
   * Shared boxed tag constants, so the same Byte instances are reused instead of allocating new
   * ones.
   */
  static final Byte BYTE_TAG_A = new Byte((byte) 9);
  static final Byte BYTE_TAG_B = new Byte((byte) 11);
  static final Byte BYTE_TAG_C = new Byte((byte) 60);
}
