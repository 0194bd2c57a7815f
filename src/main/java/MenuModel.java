/**
 * The current game room: slots 1..rowCount of player names (owner first) with their flags (bit 0:
 * joined, clear: invited), built by SessionHandler from the server's room replies and events.
 * Its actions are room requests sent through the session.
 */
public class MenuModel {
   private String room;
   public String title;
   public int rowCount;
   public int minPlayers;
   public int status;
   private String[] names = new String[0];
   private byte[] flags = new byte[0];

   public MenuModel(String room, String title, int rowCount, int minPlayers) {
      this.room = room;
      this.title = title;
      this.rowCount = rowCount;
      this.minPlayers = minPlayers;
   }

   /**
    * The arrays are stored as given, not copied. flags must be at least as long as names, because
    * slot numbers from names index into flags.
    */
   public void setSlots(String[] names, byte[] flags) {
      this.names = names;
      this.flags = flags;
   }

   /** The smallest occupied slot after index, or -1. */
   public int nextIndex(int index) {
      // Slots are 1-based (names[i] is slot i + 1), and an empty name is a free slot. For example,
      // with names {"a", "", "c"}, nextIndex(0) is 1 and nextIndex(1) is 3.
      for(int i = index; i < this.names.length; ++i) {
         if(this.names[i].length() > 0) {
            return i + 1;
         }
      }
      return -1;
   }

   /** The smallest occupied slot after index whose flags share a bit with mask, or -1. */
   public int findIndex(int index, int mask) {
      int i = this.nextIndex(index);
      // The loop converts the 1-based slot back to an array index, and stops at -1 when no
      // occupied slot is left.
      while(i != -1 && (this.flags[i - 1] & mask) == 0) {
         i = this.nextIndex(i);
      }
      return i;
   }

   public int firstIndex() {
      return this.nextIndex(0);
   }

   public String itemAt(int index) {
      // index is a 1-based slot; 0 throws ArrayIndexOutOfBoundsException.
      return this.names[index - 1];
   }

   public int getFlags(int index) {
      return this.flags[index - 1];
   }

   public int getCount() {
      int count = 0;
      for(int i = this.nextIndex(0); i != -1; i = this.nextIndex(i)) {
         ++count;
      }
      return count;
   }

   /** The number of players in the game: the joined slots. */
   public int getPlayerCount() {
      int count = 0;
      // Mask 1 is the joined bit, so invited slots are not counted.
      for(int i = this.findIndex(0, 1); i != -1; i = this.findIndex(i, 1)) {
         ++count;
      }
      return count;
   }

   public String getRoomId() {
      return this.room;
   }

   /** Leaves the room. */
   public void leave() {
      Logger.session.declineInvite(this.room);
   }

   /** Asks the server to start the game. */
   public void requestStart() {
      this.send((byte)4, new String[0], "");
   }

   /** Sends a chat line to the other members. */
   public void sendChat(String message) {
      this.send((byte)7, new String[0], message);
   }

   /** Sends game data (PREGAME, TURNMOVES) to the other members. */
   public void sendData(Object data) {
      this.send((byte)8, new String[0], data.toString());
   }

   /** Invites these users into the room. */
   public void invite(String[] users, boolean asPlayers) {
      this.send((byte)3, users, "");
   }

   private void send(byte type, String[] targets, String text) {
      Logger.session.sendMessage(new String[]{this.room}, System.currentTimeMillis(), type, targets, text);
   }
}
