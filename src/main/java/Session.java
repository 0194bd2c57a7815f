import java.util.Random;

import javax.microedition.midlet.MIDlet;

/// <summary>Provides a mechanism for managing communications with a Nind instance and encapsulates session data and provides
/// a simple API for making requests and handling responses from the server.</summary>
public class Session
{

    //
    // Fields
    //

    /// <summary>Footprinting.</summary>
    private final String footprint = "{Footprint.Client.Session}";

    /// <summary>
    /// The application id.
    /// </summary>
    public static String appId;

    /// <summary>
    /// The serial numnber of the handset.
    /// </summary>
    public String serial = "";

    /// <summary>
    /// The service provider's user name.
    /// </summary>
    public String userName;

    /// <summary>
    /// The service provider's user password.
    /// </summary>
    public String userPassword;

    /// <summary>
    /// Custom data sent with the login request if set.
    /// </summary>
    public String customData;

    /// <summary>
    /// The subscription id from the UPSUBID app property if applicable.
    /// </summary>
    public String upSubId;

    /// <summary>
    /// The custom parameter sent with the login request if set.
    /// </summary>
    public String customParam;

    /// <summary>
    /// The session token sent with the login request ("-" if none).
    /// </summary>
    public static String sessionToken;

    /// <summary>
    /// Name of the channel sent with ranked entry and player action requests.
    /// </summary>
    public String channel = "";

    /// <summary>
    /// Logging flag.
    /// </summary>
    public static boolean logEnabled = true;

    /// <summary>
    /// Response correlation (only for one response at a time atm).
    /// </summary>
    public MenuModel responseHandler;

    /// <summary>
    /// Set while no device id has been stored.
    /// </summary>
    public boolean isAnonymous;

    /// <summary>
    /// The data buffer passed to requests.
    /// </summary>
    public byte[] buffer;

    /// <summary>
    /// Empty byte array.
    /// </summary>
    public static byte[] emptyBytes = new byte [0];

    /// <summary>The url of the Nind server.</summary>
    public String serverUrl = "http://neutron.us.exitgames.com/router/";

    /// <summary>
    /// The MIDlet version.
    /// </summary>
    public String buildVersion;

    /// <summary>
    /// Nick name set by setNickName.
    /// </summary>
    public String nickName;

    /// <summary>Client application's key.</summary>
    public String appKey;

    /// <summary>Unique identifier associated with the handset.</summary>
    public String deviceId = "";

    /// <summary>The region id to map to the correct server.</summary>
    private String region;


    //
    // Constructors
    //

    /// Initialises a new instance of the Session class.</summary>
    /// <param name='midlet'>The MIDlet whose app properties are read.</param>
    /// <param name='appKey'>The client application's key.</param>
    /// <param name='region'>The region id.</param>
    /// <param name='packetHandler'>The packet handler.</param>
    public Session (MIDlet midlet, String appKey, String region, PacketHandler packetHandler)
    {
        // Get the installation code stored as an app property from this MIDlet, if available
        Logger.session = this;
        Logger.packetHandler = packetHandler;
        if (midlet.getAppProperty ("Serial") != null)
            serial = midlet.getAppProperty ("Serial");

        if (midlet.getAppProperty ("MIDlet-Version") != null)
            buildVersion = midlet.getAppProperty ("MIDlet-Version");

        if (upSubId == null)
            upSubId = midlet.getAppProperty ("UPSUBID");

        // Read it from record store
        this.deviceId = Logger.readDeviceId();
        this.isAnonymous = (this.deviceId == "");

        // Set the default 'request id' to some random number (hopefully!)
        Random h = new Random ();
        Logger.requestCounter = (short) h.nextInt ();

        // Object to retry failing requests
        Logger.pendingRequest = new Request (serverUrl, buffer, (byte) 22);

        // Save the region for use in authentication requests
        this.region = region;
        this.appKey = appKey;
    }


    //
    // Methods
    //

    /// <summary>Sets the server url, also on the pending request if there is one.</summary>
    public void setServerUrl (String url)
    {
        serverUrl = url;

        // Update control command with real target URL after connecting
        if (Logger.pendingRequest != null)
            Logger.pendingRequest.url = url;
    }

    /// <summary>Store the username, password and session id on this session then submit a Connect request to Nind.
    /// Session id may be null, which indicates that the player is not registered. If the player is registered then the
    /// caller should pass its operator assigned session id as <em>token</em>.</summary>
    public final void connect (String userName, String userPassword, String token)
    {
        this.userName = userName;
        this.userPassword = userPassword;
        Session.sessionToken = (token != null) ? token : "-";
        Logger.lastResult = null;
        Logger.resultCode = -1;
        sendAuthRequest ((byte) 47);
    }

    /// <summary>Store the username, password and session id on this session then submit a anonymous connect request to
    /// Nind.</summary>
    public void connectAnonymously (String userName, String userPassword, String token)
    {
        this.userName = userName;
        this.userPassword = userPassword;
        Session.sessionToken = (token != null) ? token : "-";
        sendAuthRequest ((byte) 62);
    }

    /// <summary>Send either a connect or connect anonymous request.</summary>
    public void sendAuthRequest (byte type)
    {
        this.responseHandler = null;
        String platform = System.getProperty ("microedition.platform");

        Request request = new Request (serverUrl, null, type);
        request.put (Logger.KEY_APP_KEY, this.appKey);
        request.put (Logger.KEY_DEVICE_ID, this.deviceId);
        request.put (Logger.KEY_REGION, this.region);
        request.put (Logger.KEY_SERIAL, this.serial);
        request.put (Logger.KEY_VERSION, "4.0.1.J2ME");

        request.put (Logger.KEY_SESSION_TOKEN, Session.sessionToken);
        request.put (Logger.KEY_USER_NAME, this.userName);
        request.put (Logger.KEY_USER_PASSWORD, this.userPassword);
        if (customData != null)
            request.put (Logger.KEY_CUSTOM_DATA, customData);
        if (upSubId != null)
            request.put (Logger.KEY_UP_SUB_ID, upSubId);
        if (customParam != null)
            request.put (Logger.KEY_CUSTOM_PARAM, customParam);
        if (platform != null)
            request.put (Logger.KEY_PLATFORM, platform);
        if (buildVersion != null)
            request.put (Logger.KEY_BUILD_VERSION, buildVersion);
        Logger.queue.addElement (request);
    }

    /// <summary>On a successful response, obtain deviceId and store it for future use if it has changed.</summary>
    public void handleAuthResponse (Request response)
    {
        Integer code = (Integer) response.get (Logger.KEY_RESULT_CODE);
        if (code != null && code.intValue () == 0)
        {
            String s = (String) response.get (Logger.KEY_DEVICE_ID);
            if (!deviceId.equals (s))
            {
                deviceId = s;
                Logger.storeDeviceId (deviceId);
                isAnonymous = false;
            }
        }
    }

    /// <summary>Send a heartbeat.</summary>
    public void sendHeartbeat ()
    {
        Request request = new Request (serverUrl, buffer, (byte) 20);
        Logger.queue.addElement (request);
    }

    /// <summary>Send a disconnect.</summary>
    public void sendDisconnect ()
    {
        Request request = new Request (serverUrl, buffer, (byte) 44);
        Logger.queue.addElement (request);
    }

    /// <summary>Subscribe/unsubscribe to/from a room/channel.</summary>
    public void sendSubscription (String room, Byte flag)
    {
        Request wrapper = new Request (serverUrl, buffer, (byte) 45);
        wrapper.put (Logger.KEY_USER_NAME, room);
        wrapper.put (Logger.KEY_SUBSCRIPTION_FLAG, flag);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Send public chat to lobby.</summary>
    public void sendChat (String text)
    {
        sendTextRequest ((byte) 16, text);
    }

    private void sendTextRequest(byte code, String text)
    {
        if (text == null || text.length() == 0)
            text = "{a}$${n}$${d}$${p}";
        Request wrapper = new Request (serverUrl, buffer, code);
        wrapper.put (Logger.KEY_MESSAGE, text);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Decline the invitation to a room, or leave the current room.</summary>
    public void declineInvite (String room)
    {
        Request wrapper = new Request (serverUrl, buffer, (byte) 31);
        wrapper.put (Logger.KEY_ROOM, room);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Join a room as a player.</summary>
    public void sendJoinRoom (String room)
    {
        Request wrapper = new Request (serverUrl, buffer, (byte) 18);
        wrapper.put (Logger.KEY_ROOM, room);
        wrapper.put (Logger.KEY_MESSAGE, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Send a result request.</summary>
    public void sendResult (String[] target, int position, int score, String text, int millis, byte flag)
    {
        Request request = new Request (serverUrl, buffer, (byte) 65);
        if (target != null)
            request.put (Logger.KEY_NAMES, target);
        request.put (Logger.KEY_SCORE, new Integer (position));
        request.put (Logger.KEY_RANK, new Integer (score));
        request.put (Logger.KEY_TEXT, text);
        request.put (Logger.KEY_TIME, new Integer (millis));
        request.put (Logger.KEY_FLAGS, new Byte (flag));
        request.put (Logger.KEY_MESSAGE, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        Logger.queue.addElement (request);
    }

    /// <summary>Send a request carrying the given list of targets.</summary>
    public void sendTeamList (String[] target)
    {
        Request request = new Request (serverUrl, buffer, (byte) 41);
        request.put (Logger.KEY_TARGETS, target);
        Logger.queue.addElement (request);
    }

    /// <summary>Send a move.</summary>
    public void sendPlayerActionSimple (String[] target, int row, int col, String me)
    {
        sendResult (target, row, col, me, 0, (byte) 0);
    }

    /// <summary>Request a puzzle.</summary>
    public void sendPosition (int level, int complexity, String type)
    {
        sendResult (null, level, complexity, type, 0, (byte) 2);
    }

    /// <summary>Sets the channel sent with ranked entry and player action requests.</summary>
    public void setChannel (String channel)
    {
        this.channel = channel;
    }

    /// <summary>Send a message to the given channels and targets.</summary>
    public void sendMessage (String[] channels, long id, byte type, String[] targets, String text)
    {
        Request request = new Request (serverUrl, buffer, (byte) 53);
        request.put (Logger.KEY_ID, new Long (id));
        request.put (Logger.KEY_CHANNEL, channels);
        request.put (Logger.KEY_TYPE, new Byte (type));
        request.put (Logger.KEY_TARGETS, targets);
        request.put (Logger.KEY_MESSAGE, text);
        Logger.queue.addElement (request);
    }

    /// <summary>Request a complexity leaderboard.</summary>
    public void sendRankedEntry (int complexity, int level, String me, String toMe, String toOpponent)
    {
        Request wrapper = new Request (serverUrl, buffer, (byte) 8);
        wrapper.put (Logger.KEY_COMPLEXITY, new Integer (complexity));
        wrapper.put (Logger.KEY_CHANNEL, this.channel);
        addRequestFields (wrapper, level, me, toMe, toOpponent);
    }

    /// <summary>Send information about myself to the leaderboard.</summary>
    public void sendPlayerAction (String phrase, int position, int result, String me, String toMe, String toOpponent)
    {
        Request wrapper = new Request (serverUrl, buffer, (byte) 10);
        wrapper.put (Logger.KEY_USER_NAME, phrase);
        wrapper.put (Logger.KEY_CHANNEL, this.channel);
        wrapper.put (Logger.KEY_ACTION_POSITION, new Integer (position));
        addRequestFields (wrapper, result, me, toMe, toOpponent);
    }

    private void addRequestFields (Request wrapper, int level, String me, String toMe, String toOpponent)
    {
        String text = me;
        if (text == null || text.length() == 0)
            text = "{i}$${p,2}. {un} ({s})$${ui}";
        String text2 = toOpponent;
        if (text2 == null)
            text2 = "";
        wrapper.put (Logger.KEY_POSITION, new Integer (level));
        wrapper.put (Logger.KEY_MESSAGE, text);
        wrapper.put (Logger.KEY_TEXT1, toMe);
        wrapper.put (Logger.KEY_TEXT2, text2);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Sets the nick name.</summary>
    public void setNickName (String str)
    {
        this.nickName = str;
    }

    /// <summary>Sends a notice.</summary>
    public void sendNotice (String text, String response)
    {
		Request request = new Request(serverUrl, buffer, (byte) 58);
        request.put (Logger.KEY_MESSAGE, response);
        request.put (Logger.KEY_USER_NAME, text);
        Logger.queue.addElement(request);
    }

}
