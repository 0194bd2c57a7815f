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
    /// Name of the channel sent with the leaderboard requests.
    /// </summary>
    public String channel = "";

    /// <summary>
    /// Logging flag.
    /// </summary>
    public static boolean logEnabled = true;

    /// <summary>
    /// The room the user is in, or null.
    /// </summary>
    public MenuModel currentRoom;

    /// <summary>
    /// Set while no device id has been stored.
    /// </summary>
    public boolean isAnonymous;

    /// <summary>
    /// The session key from the login reply, passed to requests; null while logged out.
    /// </summary>
    public byte[] sessionKey;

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
        // Logger.session and Logger.packetHandler are static, so Logger sees the most recently
        // built Session.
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
        Logger.requestCounter = (short) new Random ().nextInt ();

        // Object to retry failing requests
        Logger.pendingRequest = new Request (serverUrl, sessionKey, (byte) 22);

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
        // Only the pending request is updated; it was built with the constructor's serverUrl.
        // Requests already built keep the URL they were given.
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
        // A null token is sent as "-". sessionToken is static, so all Session instances share it.
        Session.sessionToken = (token != null) ? token : "-";
        // The old result is dropped and the code reset to -1 before this connect is queued;
        // connectAnonymously leaves them as they are.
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
        // Same as connect but with type 62, and Logger's last result is not reset.
        sendAuthRequest ((byte) 62);
    }

    /// <summary>Send either a connect or connect anonymous request.</summary>
    public void sendAuthRequest (byte type)
    {
        // Starting authentication leaves any current room.
        this.currentRoom = null;
        String platform = System.getProperty ("microedition.platform");

        // Auth requests carry no session key. The other requests here pass sessionKey as it stands
        // when they are built.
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
        // System.getProperty gives null when the property is not defined, and then the platform
        // key is left out.
        if (platform != null)
            request.put (Logger.KEY_PLATFORM, platform);
        if (buildVersion != null)
            request.put (Logger.KEY_BUILD_VERSION, buildVersion);
        // The request is only queued here; nothing is sent until the queue is processed.
        Logger.queue.addElement (request);
    }

    /// <summary>On a successful response, obtain deviceId and store it for future use if it has changed.</summary>
    public void handleAuthResponse (Request response)
    {
        Integer code = (Integer) response.get (Logger.KEY_RESULT_CODE);
        // Only result code 0 counts as success; a missing code is ignored.
        if (code != null && code.intValue () == 0)
        {
            String s = (String) response.get (Logger.KEY_DEVICE_ID);
            // The record store is written only when the returned id differs from the one held, and
            // the session then stops being anonymous.
            if (!deviceId.equals (s))
            {
                deviceId = s;
                Logger.storeDeviceId (deviceId);
                isAnonymous = false;
            }
        }
    }

    /// <summary>Log out.</summary>
    public void sendLogout ()
    {
        // sessionKey is sent as it stands; this method does not clear it.
        Request request = new Request (serverUrl, sessionKey, (byte) 20);
        Logger.queue.addElement (request);
    }

    /// <summary>Ask for the players online.</summary>
    public void requestOnlineList ()
    {
        Request request = new Request (serverUrl, sessionKey, (byte) 44);
        Logger.queue.addElement (request);
    }

    /// <summary>Subscribe/unsubscribe to/from a room/channel.</summary>
    public void sendSubscription (String room, Byte flag)
    {
        Request wrapper = new Request (serverUrl, sessionKey, (byte) 45);
        wrapper.put (Logger.KEY_USER_NAME, room);
        wrapper.put (Logger.KEY_SUBSCRIPTION_FLAG, flag);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Ask for the user's open games.</summary>
    public void requestGameList (String text)
    {
        sendTextRequest ((byte) 16, text);
    }

    private void sendTextRequest(byte code, String text)
    {
        // A null or empty text falls back to the default template.
        if (text == null || text.length() == 0)
            text = "{a}$${n}$${d}$${p}";
        Request wrapper = new Request (serverUrl, sessionKey, code);
        wrapper.put (Logger.KEY_MESSAGE, text);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Decline the invitation to a room, or leave the current room.</summary>
    public void declineInvite (String room)
    {
        Request wrapper = new Request (serverUrl, sessionKey, (byte) 31);
        wrapper.put (Logger.KEY_ROOM, room);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Join a room as a player.</summary>
    public void sendJoinRoom (String room)
    {
        Request wrapper = new Request (serverUrl, sessionKey, (byte) 18);
        wrapper.put (Logger.KEY_ROOM, room);
        wrapper.put (Logger.KEY_MESSAGE, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Ask for a room: the invitees, the room's capacity, its minimum of players and its type.</summary>
    public void sendMatch (String[] invitees, int capacity, int minPlayers, String roomType, int millis, byte flag)
    {
        Request request = new Request (serverUrl, sessionKey, (byte) 65);
        // Null invitees leave the names key out, as sendRandomMatch does.
        if (invitees != null)
            request.put (Logger.KEY_NAMES, invitees);
        // Capacity and minimum players travel under the score and rank keys.
        request.put (Logger.KEY_SCORE, new Integer (capacity));
        request.put (Logger.KEY_RANK, new Integer (minPlayers));
        request.put (Logger.KEY_TEXT, roomType);
        request.put (Logger.KEY_TIME, new Integer (millis));
        request.put (Logger.KEY_FLAGS, new Byte (flag));
        request.put (Logger.KEY_MESSAGE, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        Logger.queue.addElement (request);
    }

    /// <summary>Save the user's own attributes.</summary>
    public void sendAttributes (String[] values)
    {
        Request request = new Request (serverUrl, sessionKey, (byte) 41);
        request.put (Logger.KEY_TARGETS, values);
        Logger.queue.addElement (request);
    }

    /// <summary>Open a private room and invite these users.</summary>
    public void sendPrivateMatch (String[] invitees, int capacity, int minPlayers, String roomType)
    {
        // The private form uses flag 0 and time 0; sendRandomMatch uses flag 2.
        sendMatch (invitees, capacity, minPlayers, roomType, 0, (byte) 0);
    }

    /// <summary>Join or open a room with random players.</summary>
    public void sendRandomMatch (int capacity, int minPlayers, String roomType)
    {
        sendMatch (null, capacity, minPlayers, roomType, 0, (byte) 2);
    }

    /// <summary>Sets the channel sent with the leaderboard requests.</summary>
    public void setChannel (String channel)
    {
        this.channel = channel;
    }

    /// <summary>Send a message to the given channels and targets.</summary>
    public void sendMessage (String[] channels, long id, byte type, String[] targets, String text)
    {
        Request request = new Request (serverUrl, sessionKey, (byte) 53);
        request.put (Logger.KEY_ID, new Long (id));
        request.put (Logger.KEY_CHANNEL, channels);
        request.put (Logger.KEY_TYPE, new Byte (type));
        request.put (Logger.KEY_TARGETS, targets);
        request.put (Logger.KEY_MESSAGE, text);
        Logger.queue.addElement (request);
    }

    /// <summary>Request count leaderboard rows from the start row.</summary>
    public void requestLeaderboard (int start, int count, String template, String text1, String text2)
    {
        Request wrapper = new Request (serverUrl, sessionKey, (byte) 8);
        // The start row travels under the complexity key.
        wrapper.put (Logger.KEY_COMPLEXITY, new Integer (start));
        wrapper.put (Logger.KEY_CHANNEL, this.channel);
        // addRequestFields queues the request, so every field must be put before this call.
        addRequestFields (wrapper, count, template, text1, text2);
    }

    /// <summary>Request count leaderboard rows from offset rows around the user's own.</summary>
    public void requestLeaderboardAround (String userName, int offset, int count, String template, String text1, String text2)
    {
        Request wrapper = new Request (serverUrl, sessionKey, (byte) 10);
        wrapper.put (Logger.KEY_USER_NAME, userName);
        wrapper.put (Logger.KEY_CHANNEL, this.channel);
        wrapper.put (Logger.KEY_ACTION_POSITION, new Integer (offset));
        addRequestFields (wrapper, count, template, text1, text2);
    }

    private void addRequestFields (Request wrapper, int count, String template, String text1, String text2)
    {
        String text = template;
        if (text == null || text.length() == 0)
            text = "{i}$${p,2}. {un} ({s})$${ui}";
        // text2 is sent as empty when null; text1 is sent as given.
        if (text2 == null)
            text2 = "";
        wrapper.put (Logger.KEY_POSITION, new Integer (count));
        wrapper.put (Logger.KEY_MESSAGE, text);
        wrapper.put (Logger.KEY_TEXT1, text1);
        wrapper.put (Logger.KEY_TEXT2, text2);
        Logger.queue.addElement (wrapper);
    }

    /// <summary>Sets the nick name.</summary>
    public void setNickName (String str)
    {
        this.nickName = str;
    }

    /// <summary>Ask for a user's attributes.</summary>
    public void requestAttributes (String userName, String template)
    {
		Request request = new Request(serverUrl, sessionKey, (byte) 58);
        request.put (Logger.KEY_MESSAGE, template);
        request.put (Logger.KEY_USER_NAME, userName);
        Logger.queue.addElement(request);
    }

}
