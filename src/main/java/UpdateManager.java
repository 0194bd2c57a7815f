/*
 * Checks for an update, or for a tournament, by sending an HTTP POST on a new background thread
 * for each request. The body is a binary record built in memory: a language code, the byte 1, an
 * app id, a carrier byte, a device model string and the MIDlet version. Each reply starts with a
 * success flag and a message. A type 0 reply then reads an update code, and a download URL when an
 * update exists, stores them in static fields and calls checkTournament, which can start a type 1
 * request. A type 1 reply adds a board name and shows a trophy message, and any HTTP or I/O
 * failure shows an error on the info screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class UpdateManager implements Runnable {
    // Codes
    public static byte NO_UPDATE = 0;
    public static byte UPDATE_AVAILABLE = 1;
    // Results
    public static byte resultCode = 0;
    public static String downloadUrl = null;
    // Instance
    private String url;
    private byte requestType;

    /**
     * Every call starts its own thread, with no check for a request already running.
     */
    public static void start(String url, byte requestType) {
        UpdateManager instance = new UpdateManager();
        instance.url = url;
        instance.requestType = requestType;
        new Thread(instance).start();
    }

    public static void checkTournament() {
        // resultCode 2 means the last type 0 reply was successful but not UPDATE_AVAILABLE. That
        // case starts a type 1 request and shows a prompt while it runs.
        if (resultCode == 2) {
            // The base URL comes from an application property, with gameId and carrierId added as
            // query parameters taken from two more properties.
            start(Main.instance.getAppProperty("wacko-tourn-url") + "?gameId=" + Main.instance.getAppProperty("wacko-app-id") + "&carrierId=" + Main.instance.getAppProperty("wacko-carrier"), (byte) 1);
            // The prompt appears at once, while the request runs. Its reply then calls
            // showTrophyMessage on success or startOrLogin on failure.
            ScreenController.instance.showSliderPrompt(Strings.get(47), 4);
        } else {
            // Reached when resultCode is 0 or 1.
            ScreenController.instance.showInfo(null);
        }
    }

    public void run() {
        request(url, requestType);
    }

    public void request(String url, byte requestType) {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        boolean success;
        String message;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Fields are written in the exact order the server reads them, and any reordering
            // changes the record.
            dos.writeUTF(ScreenController.languageCodes[Main.instance.languageIndex]);
            dos.writeByte(1);
            // A missing or non-numeric property makes parseShort or parseByte throw, and the catch
            // below reports it.
            dos.writeShort(Short.parseShort(Main.instance.getAppProperty("wacko-app-id")));
            dos.writeByte(Byte.parseByte(Main.instance.getAppProperty("wacko-carrier")));
            String screenSize = "UNK";
            String phoneModel = "Nokia/6230i";
            dos.writeUTF(phoneModel);
            dos.writeUTF(Main.instance.getAppProperty("MIDlet-Version"));
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] streamData = baos.toByteArray();
            // The body is fully buffered first so that its byte count can be sent as
            // Content-Length.
            conn.setRequestProperty("Content-Length", Integer.toString(streamData.length));
            OutputStream os = conn.openDataOutputStream();
            os.write(streamData);
            // The body is written before the status is asked for; getResponseCode then waits for
            // the server's reply.
            int statusCode = conn.getResponseCode();
            if (statusCode == HttpConnection.HTTP_OK) {
                dis = new DataInputStream(conn.openInputStream());
                success = dis.readBoolean();
                message = dis.readUTF();
                switch (requestType) {
                    case 0:
                        if (success) {
                            // An extra byte follows only in a successful type 0 reply, and a
                            // download URL is read only when that byte equals UPDATE_AVAILABLE.
                            if (dis.readByte() == UPDATE_AVAILABLE) {
                                resultCode = 1;
                                downloadUrl = dis.readUTF();
                            } else {
                                resultCode = 2;
                            }
                            checkTournament();
                        } else {
                            ScreenController.instance.showInfo(message);
                        }
                        break;
                    case 1:
                        if (success) {
                            ScreenController.instance.ready = true;
                            String colourUrl = dis.readUTF();
                            // The new array always has two slots: the existing names are copied
                            // in, and then the last slot is set to colourUrl. One old name gives
                            // [old, colourUrl], while more than two makes arraycopy throw into the
                            // catch below.
                            String[] newBoardNames = new String[2];
                            System.arraycopy(ScreenController.instance.boardNames, 0, newBoardNames, 0, ScreenController.instance.boardNames.length);
                            newBoardNames[newBoardNames.length - 1] = colourUrl;
                            ScreenController.instance.boardNames = newBoardNames;
                            ScreenController.instance.showTrophyMessage(message);
                        } else {
                            ScreenController.instance.startOrLogin();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Server error
                ScreenController.instance.showInfo("Error: " + statusCode + "\n" + conn.getResponseMessage() + " on " + url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ScreenController.instance.showInfo("Error: " + ex.toString() + " on " + url);
        } finally {
            // Errors while closing are ignored, so they cannot replace a screen already shown.
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
                conn = null;
            }
        }
    }
}
