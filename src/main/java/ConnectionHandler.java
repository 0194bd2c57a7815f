import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Receives the plain connection of a Request in mode 3. No request of this game uses mode 3, so
 * there is nothing to do with it.
 */
public class ConnectionHandler {
   /**
    * The connection is neither read nor closed here.
    */
   public static void dispatch(Connection connection) throws IOException {
   }
}
