/*
 * Performs one HTTP exchange through the MIDP connection framework and reduces it to an integer
 * status. The constructor fills params, and execute opens the url; in modes 0 and 6 it posts the
 * params serialized by Logger.dumpData and parses the reply into results with Logger.loadData,
 * which get then reads. Mode 3 instead hands a plain connection to ConnectionHandler.dispatch. The
 * static activeCount and progress counters are shared by all requests and track open exchanges and
 * how far the current one has got.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Request {
   public byte mode;
   public String url;
   public Hashtable params;
   public Hashtable results;
   public int status;
   public byte requestType;
   public short sequence;
   private boolean readResponse;
   private String failure;
   private DataOutputStream dataOutput;
   private DataInputStream dataInput;
   private final String operationName;
   public static final byte[] sslPort = new byte[]{(byte)69, (byte)71, (byte)78, (byte)1, (byte)3, (byte)1, (byte)4, (byte)0, (byte)0, (byte)6};
   public static final byte[] standardPort = new byte[]{(byte)254, (byte)0, (byte)0, (byte)0, (byte)18, (byte)0, (byte)69, (byte)71, (byte)78, (byte)0, (byte)2, (byte)2, (byte)5, (byte)1, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0};
   public static final byte[] noSocketPort = new byte[]{(byte)254, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1};
   public static int activeCount;
   public static int progress;

   /**
    * Each request takes the next Logger.requestCounter value as its sequence, later passed to
    * Logger.dumpData; a non-null body is stored as a parameter under the session key.
    */
   public Request(String url, byte[] body, byte requestType) {
      this.operationName = "{Footprint.Transport.Operation}";
      this.readResponse = true;
      this.url = null;
      this.failure = null;
      this.params = new Hashtable();
      this.results = new Hashtable();
      this.dataOutput = null;
      this.dataInput = null;
      this.url = url;
      this.requestType = requestType;
      this.sequence = Logger.requestCounter++;
      if(body != null) {
         this.put(Logger.KEY_SESSION_KEY, body);
      }

   }

   /**
    * Parameters and results are separate tables, so get does not read back what put stored.
    */
   public void put(Byte key, Object value) {
      this.params.put(key, value);
   }

   public Object get(Byte key) {
      return this.results.get(key);
   }

   public int execute() {
      // Status codes: 40 no url, 42 a reply other than 200 or 503 or an I/O error, 203 a security
      // refusal, 404 either failure in mode 3, 503 a busy server, 41 a recorded failure, otherwise
      // the server's result code.
      this.status = 0;
      if(this.url == null) {
         this.status = 40;
         return 40;
      } else {
         ++activeCount;
         progress = 0;
         HttpConnection connection = null;
         OutputStream out = null;
         InputStream in = null;

         try {
            // Mode 3 returns from inside try, so finally still counts progress and decrements
            // activeCount, but the failure and result code checks after the try are skipped.
            if(this.mode == 3) {
               Connection plain = Connector.open(this.url);
               ConnectionHandler.dispatch(plain);
               plain.close();
               return 0;
            }

            connection = (HttpConnection)Connector.open(this.url);
            // A full successful POST leaves progress at 9: one after opening, four while sending,
            // one after the reply code, two around reading and one in finally.
            ++progress;
            // Other modes send no body and keep the connection's default request method.
            switch(this.mode) {
            case 0:
            case 6:
               byte[] body = Logger.dumpData(this.params, false, this.requestType, this.sequence);
               ++progress;
               connection.setRequestMethod("POST");
               connection.setRequestProperty("Content-Length", Integer.toString(body.length));
               if(Logger.keepAlive) {
                  connection.setRequestProperty("Connection", "Keep-Alive");
               }

               ++progress;
               out = connection.openOutputStream();
               ++progress;
               out.write(body);
               TransportSender.sentAt = System.currentTimeMillis();
               TransportSender.bytesTransferred += body.length;
               ++progress;
            }

            int responseCode = connection.getResponseCode();
            // The round trip is measured from TransportSender.sentAt, which only modes 0 and 6 set
            // here, and is truncated to a short.
            Logger.lastDuration = (short)(System.currentTimeMillis() - TransportSender.sentAt);
            ++progress;
            if(responseCode == HttpConnection.HTTP_OK) {
               if(!this.readResponse) {
                  this.status = 0;
                  return 0;
               }

               ++progress;
               int length = (int)connection.getLength();
               TransportSender.bytesTransferred += length;
               in = connection.openInputStream();
               switch(this.mode) {
               case 0:
               case 6:
                  Logger.loadData(in, this.results, true);
               }

               ++progress;
            } else if(responseCode == HttpConnection.HTTP_UNAVAILABLE) {
               this.status = 503;
               // This early return also skips the failure and result code checks.
               return 503;
            } else {
               this.status = 42;
            }
         } catch (SecurityException e) {
            // Mode 3 maps both kinds of failure to 404, while other modes tell a security refusal
            // (203) from an I/O error (42).
            if(this.mode == 3) {
               this.status = 404;
            } else {
               this.status = 203;
            }
         } catch (IOException e) {
            if(this.mode == 3) {
               this.status = 404;
            } else {
               this.status = 42;
            }
         } finally {
            ++progress;

            try {
               if(in != null) {
                  in.close();
               }

               if(out != null) {
                  out.close();
               }
            } catch (IOException e) {
               ;
            }

            try {
               if(connection != null) {
                  connection.close();
               }

               --activeCount;
            } catch (IOException e) {
               ;
            }

         }
      }

      if(this.failure != null) {
         this.status = 41;
      }

      // A successful exchange takes its status from the server's reply, which only modes 0 and 6 read
      if(this.status == 0 && (this.mode == 0 || this.mode == 6)) {
         // Their results hold an Integer under Logger.KEY_RESULT_CODE.
         this.status = ((Integer)this.results.get(Logger.KEY_RESULT_CODE)).intValue();
      }

      return this.status;
   }
}
