/*
 * MIDlet entry point together with a set of shared static helpers. startApp sets the screen
 * metrics and fonts, creates the ScreenController and starts the BoxRenderer canvas on its own
 * thread, while stop releases audio and resets game state. Static helpers play MIDI tracks from a
 * fixed array of players, cache text rendered to images, draw soft-key labels and menus, validate
 * names, persist settings in a record store and produce random numbers. run is a thread body that
 * builds a Session on first use and then carries out the action chosen by pendingAction. Several
 * helpers read the static instance, so they depend on startApp having run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable
{

//forms
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    /**
     * Loaded in startApp; its line height sets fontHeight and, from that, textAreaHeight.
     */
    public static BitmapFont whiteFont;
    public static int fontHeight;

    public static Main instance;
    public ScreenController screenController;
    public BoxRenderer canvas = new BoxRenderer();

    
    // status variables
    public volatile Session session;
    /**
     * playSound maps 1, 2 and 3 to 35, 65 and 100 percent; any other value plays nothing.
     */
    public byte volumeLevel = 2;
    /**
     * A value of 0 silences track 0 only.
     */
    public byte musicEnabled = 1;
    public byte languageIndex = 0;
    public boolean active = true;
    /**
     * Saved as a byte; -1 stores empty strings for the name and password.
     */
    public byte selectedProfile = -2;
    public String savedName = "";
    public String savedPassword = "";
    /**
     * Settings loading raises any stored value below 6 to 6.
     */
    public byte characterCount = 6;

    /**
     * Selects what run does: 0 registers and connects, 1 connects, 2 logs out.
     */
    public byte pendingAction;
    
    private boolean started;
    /**
     * One slot per track number, so tracks 0 to 10, with track n loaded from "/n.mid".
     */
    private static Player[] midiPlayers = new Player[11];
    /**
     * Holds -1 when playSound has stopped all sound.
     */
    public static byte currentTrack = -2;
    private static byte volume = -1;
    public static Class mainClass;
    /**
     * When set, the next playSound closes every player before doing anything else; startApp sets
     * it.
     */
    public static boolean soundResetPending = true;
    // UI variables
    public static int screenWidth;
    public static int screenHeight;
    public static int menuRowHeight;
    public static int titleBarHeight;
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static final int[][][] hotspots=new int[][][]
    {
		{
			{33,48},
			{209,8},
			{243,4},
			{260,43},
			{274,57},
			{291,110},
			{66,202},
			{90,206},
			{45,234},
			{100,236},
			{166,240},
			{297,200},
			{300,210}
		},
		{
			{31,3},
			{61,15},
			{107,22},
			{83,33},
			{8,31},
			{3,110},
			{11,126},
			{280,130},
			{287,158},
			{105,214},
			{234,208},
			{10,282},
			{260,225},
			{294,10},
			{286,30}
		},
		{
			{62,39},
			{94,9},
			{17,206},
			{71,228},
			{194,220},
			{270,200},
			{30,225},
			{275,110},
			{230,224},
			{266,25},
			{297,50},
			{275,45}
		}
    };	
    /**
     * Screen height minus two font lines and 2 pixels.
     */
    public static int textAreaHeight;

    /**
     * These four vectors are parallel: the same index in each describes one cached text image.
     */
    public static Vector cachedTexts = new Vector();
    public static Vector cachedFonts = new Vector();
    public static Vector cachedColors = new Vector();
    public static Vector cachedImages = new Vector();

    private static final Random random = new Random();
    /**
     * While null, seededRandomInRange falls back to the shared generator.
     */
    public static Random seededRandom =null;

    public void startApp()
    {
        // The display is refreshed on every start, but the rest runs only once because startApp is
        // called again after each resume.
        FormLayout.display = Display.getDisplay(this);
        if (started)
        {
            return;
        }
        started = true;
        Main.instance = this;
    	
		whiteFont = BitmapFont.load("/fwhite.bmf");

    	loadResources();
        mainClass = getClass();
        soundResetPending = true;
    	
        // For example, a line height of 12 gives a bottom area of 26 and a text area of 208 - 26 =
        // 182.
        fontHeight = whiteFont.layout("A").getLineHeight();
        int bottomAreaHeight = fontHeight * 2 + 2 ;
        textAreaHeight = screenHeight - bottomAreaHeight;

        screenController = new ScreenController(Display.getDisplay(this));
        canvas.showState((byte) 1);
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas implements Runnable and runs on its own thread.
        new Thread(canvas).start();
    }

    public void destroyApp(boolean unconditional)
    {
        stop();
    }

    public void pauseApp() 
    {
    }

    public void stop()
    {
    	try
    	{
	        canvas.thread = null;
	        releasePlayers();
			if (screenController!=null)
			{
		        screenController.resetGameState(false);
			}
    	}
    	catch (Exception exception) {exception.printStackTrace();}
    }

    /** Creates the MIDI player for the specified track number. */
    private static void loadPlayer(byte trackNum) {
        try 
        {
        	
        	// For example, track 3 opens "/3.mid".
        	String fName="/"+trackNum+".mid";
        	String ftype = "audio/midi";
            InputStream is=mainClass.getResourceAsStream(fName);
            midiPlayers[trackNum]=Manager.createPlayer(is,ftype);
        } 
        catch (Exception ioe) {}
    }

    /** Plays the specified track number from the start; -1 stops all tracks. */
    public static synchronized void playSound(byte trackNum) 
    {
    	try 
    	{
    		int volumePercent = 0;
            // Maps the volume setting to a percentage; any other setting leaves 0, which mutes.
            switch (instance.volumeLevel)
            {
            	case 1:
            		volumePercent = 35;
            	break;
            	case 2:
            		volumePercent = 65;
            	break;
            	case 3:
            		volumePercent = 100;
            	break;
            }

            //mute if necessary
            if ((trackNum == 0 && instance.musicEnabled ==0) || volumePercent <=0)
            {
        		// Track 0 with music off, or any track at zero volume, becomes -1, which stops
        		// everything.
        		trackNum =-1;
            }        	
            
            //reset sound if necessary
            if (soundResetPending)
            {
            	releasePlayers();
            	soundResetPending = false;
            }
            
            boolean startTrack = true;
        	if (startTrack)
            {
	        	// The trackNum == 0 test comes first, so -1 never indexes the array. An already
	        	// loaded track 0 keeps playing untouched; any other request closes all players, so
	        	// only one plays at a time.
	        	if (trackNum == 0 && midiPlayers[trackNum]!=null)
	        	{
	        		//don't use multiple calls to the menu sound,
	        		startTrack = false;
	        	}
	        	else
	        	{
	    
		            for (byte idx = 0; idx < midiPlayers.length; idx++)
		            {
		                if (midiPlayers[idx] != null)
		                {
	                        midiPlayers[idx].close();
							midiPlayers[idx] = null;
		                }
		            }
	        	}
            }
            if (trackNum==-1)
            {
        		startTrack = false;
            }
            // Load the requested track if needed and play it
            if (startTrack)
            {
	            // Loaded lazily, then realized and prefetched so that start can begin at once.
	            if (midiPlayers[trackNum] == null)
	            {
	                loadPlayer(trackNum);
	                midiPlayers[trackNum].realize();
	                midiPlayers[trackNum].prefetch();
	            }
	            
	            try
	            {
	            	// The volume is set only when the player offers a VolumeControl; any failure
	            	// is ignored and playback continues.
	            	VolumeControl vc = (VolumeControl) midiPlayers[trackNum].getControl("VolumeControl");
					volume = (byte)volumePercent;
					vc.setLevel(volume);
	            }
	            catch (Exception volExcp)
	            {
	            	
	            }
	           	currentTrack = trackNum;
	            try
	            {
		            // Rewinds the player so a replayed track restarts from the beginning.
		            midiPlayers[currentTrack].setMediaTime(0L);
	            }
	            catch (Exception excp)
	            {
	            	excp.printStackTrace();
	            }
	            midiPlayers[currentTrack].start();
            }
            else
            {
            	currentTrack = trackNum;
            }
         } 
         catch (Exception mpe) {
        	 mpe.printStackTrace();
         }
    }

    public static void releasePlayers()
    {
	    if( midiPlayers != null)
	    {
	        // Each slot has its own try, so one failing close does not stop the others, and the
	        // slot is nulled either way.
	        for (byte idx = 0; idx < midiPlayers.length; idx++)
	        {
	            try
	            {
	                if( midiPlayers[idx] != null)
	                {
                        midiPlayers[idx].close();
						midiPlayers[idx] = null;
	                }
	            }
	            catch (Exception playerEx)
	            {
	            	midiPlayers[idx] = null;
	            }
	        }
	    }
    }
    
    public static void loadResources()
    {
		// The screen size is fixed at 208 by 208, parsed from constant strings.
		screenWidth  =  Integer.parseInt("208");
		screenHeight  =  Integer.parseInt("208");
		
        menuRowHeight = smallFont.getHeight()+4;
        // 70 pixels plus the height of the large font plus 4.
        titleBarHeight = 70+largeFont.getHeight()+4;
        rightSoftKey = Integer.parseInt("-7");
        leftSoftKey = Integer.parseInt("-6");
		
		try
		{
			// Loaded only if no earlier call already set it.
			if (ChatScreen.RollArrowL==null)
			{
	        	ChatScreen.RollArrowL = Image.createImage("/chat.png");
			}
		}
		catch (Exception excp)
		{
			excp.printStackTrace();
		}	
    }

    public static Image renderCachedText(String text, BitmapFont font, int color)
    {
        Image image = null;
        int idx = 0;
        Integer intColor = new Integer(color);
		// indexOf finds the next entry with equal text from idx onward, and it is a hit only if
		// the font and colour also match. For example, with the text at 2 and 7 and a match only
		// at 7, the search rejects 2, resumes at 3 and then finds 7. idx becomes -1 when there is
		// no further match or the end is passed.
		while (image == null && idx != -1)
		{
			idx = cachedTexts.indexOf(text, idx);
			if (idx >= 0)
			{
				if (cachedFonts.elementAt(idx).equals(font))
				{
					if (cachedColors.elementAt(idx).equals(intColor))
					{
						image = (Image) cachedImages.elementAt(idx);
					}
				}
				if (image == null)
				{
					idx++;
					if (idx >= cachedTexts.size())
					{
						idx = -1;
					}
				}
			}
		}

        // Need to render image?
        if (image == null)
        {
            // Yes, render image
            // Clear the cache once it holds more than 15 items
            if (cachedTexts.size() > 15)
            {
                cachedTexts.removeAllElements();
                cachedFonts.removeAllElements();
                cachedColors.removeAllElements();
                cachedImages.removeAllElements();
            }
            // Render image
            TextRun l = font.layout(text);
            // Two extra pixels of width give the 1-pixel left offset used when drawing.
            image = Image.createImage(l.getWidth() + 2, l.getHeight());
            Graphics g = image.getGraphics();
			// A colour of -1 skips the background fill.
			if (color !=-1)
			{
                g.setColor(color);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
			}
            l.draw(1, 0, g);
            // Appending to all four vectors in the same order keeps their indices aligned.
            cachedTexts.addElement(text);
            cachedFonts.addElement(font);
            cachedColors.addElement(intColor);
            cachedImages.addElement(image);
        }
        return image;
    }

    public static void drawSoftKeys(Graphics graphics, String leftKey, String rightKey, int bgColor)
    {
        graphics.setClip(0,0,screenWidth,screenHeight);
		graphics.setColor(bgColor);
    	graphics.setFont(smallFont);
        // The bar is one small-font line plus 2 pixels tall, flush with the bottom of the screen.
        graphics.fillRect(0, screenHeight-graphics.getFont().getHeight()-2, screenWidth, graphics.getFont().getHeight()+2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(ListEntry.format(leftKey), 2, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
        graphics.drawString(ListEntry.format(rightKey), screenWidth-2, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
    }
    
    public static void drawMenu(Graphics graphics,String[] menu,byte selectedPos)
    {
    	Font font = graphics.getFont();

    	for (byte idx=0;idx<menu.length;idx++)
    	{
    		//background
    		if (idx==selectedPos)
    		{
    			graphics.setColor(0x0000FF);
    		}
    		else
    		{
    			graphics.setColor(0x8000FF);
    		}
	    	// Rows stack upward from screenHeight - menuRowHeight, with row idx placed at that
	    	// line minus fontHeight * (length - idx). For example, with 208, 20 and 16 for three
	    	// items, the rows sit at 140, 156 and 172.
	    	graphics.fillRect(1,screenHeight-menuRowHeight-(font.getHeight()*(menu.length-idx)),font.stringWidth(menu[idx])+2,font.getHeight());
    		//text
    		graphics.setColor(0xFFFFFF);
	    	graphics.drawString(ListEntry.format(menu[idx]) ,2,screenHeight-menuRowHeight-(font.getHeight()*(menu.length-idx)),Graphics.LEFT|Graphics.TOP);
    	}
    }
    
	/**
	 * Saves the settings when save is true and loads them when it is false. Returns true only if
	 * the whole read or write succeeded.
	 */
	public static boolean syncSettings(boolean save)
	{
		// true saves the settings, false loads them
		boolean synced =false;
		Main game = instance;

		RecordStore recordStore = null;		
		try
		{
			// The store is created only when saving, so loading before any save throws and returns
			// false.
			recordStore  = RecordStore.openRecordStore("settings",save);
			if (save)
			{
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		final DataOutputStream dos = new DataOutputStream(baos);
	    		
	    		dos.writeByte(game.volumeLevel);
	    		//store the selected player
	    		dos.writeByte(game.selectedProfile);
	    		// A profile of -1 stores empty strings for the name and password.
	    		if (game.selectedProfile !=-1)
	    		{
	    			dos.writeUTF(game.savedName);
	    			dos.writeUTF(game.savedPassword);
	    		}
	    		else
	    		{
	    			dos.writeUTF("");
	    			dos.writeUTF("");
	    		}
	    		dos.writeByte(game.characterCount);
	    		dos.writeByte(game.musicEnabled);
	    		dos.writeByte(game.languageIndex);
	    		
	    		// The record layout is volume, profile, name, password, character count, music,
	    		// language, and loading reads it back in exactly this order.
	    		final byte[] aBuffer = baos.toByteArray();
				// Only record 1 is used: it is overwritten once it exists and added otherwise.
				if (recordStore.getNumRecords()>0)
				{
		            recordStore.setRecord(1,aBuffer, 0,aBuffer.length);
				}
				else
				{
		            recordStore.addRecord(aBuffer, 0, aBuffer.length);
				}
				
				synced =true;
			}
			else
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
	    		game.volumeLevel = dis.readByte();
	    		game.selectedProfile = dis.readByte();
	    		game.savedName = dis.readUTF();
	    		game.savedPassword = dis.readUTF();
	    		game.characterCount = dis.readByte();
	    		// A character count below 6 is raised to 6.
	    		if (game.characterCount <6)
	    		{
	    			game.characterCount =6;
	    		}
	    		game.musicEnabled=dis.readByte();
	    		game.languageIndex = dis.readByte();
				
				synced = true;
			}
		}
		catch (Exception exception){exception.printStackTrace();}
		finally
		{
			// The store is closed whether or not the read or write failed.
			if (recordStore!=null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception exception){exception.printStackTrace();}
			}				
		}
		
		return synced;
	}    

	public static String validateName(String name,int minLength)
	{
		String errorMessage =null;
		if (name!=null)
		{
	    	// Uppercasing lets lowercase letters pass the check below.
	    	name = name.toUpperCase();
	        
	    	int minlen = minLength;
	    	// A minLength of 0 is treated as 1, and -1 skips the length check. For example,
	    	// minLength 3 with "ab" yields the message that contains 3.
	    	if (minlen==0)
	    	{
	    		minlen=1;
	    	}
	    	if ((minlen!=-1) && ( name.length()<minlen))
	    	{
	    		if (minlen == 1)
	    		{
	    			errorMessage = Strings.get(155);
	    		}
	    		else
	    		{
		            errorMessage = Strings.get(130)+" "+minlen+" "+Strings.get(152);
	    		}
	    	}
	    	else
	    	{
	            // Only A to Z, 0 to 9 and underscore are allowed, and the loop stops at the first
	            // other character.
	            for (byte i = 0; i < name.length() && errorMessage == null ; i++)
	            {
	                switch (name.charAt(i))
	                {
	                    case 'A':
	                    case 'B':
	                    case 'C':
	                    case 'D':
	                    case 'E':

	                    case 'F':
	                    case 'G':
	                    case 'H':
	                    case 'I':
	                    case 'J':

	                    case 'K':
	                    case 'L':
	                    case 'M':
	                    case 'N':
	                    case 'O':

	                    case 'P':
	                    case 'Q':
	                    case 'R':
	                    case 'S':
	                    case 'T':

	                    case 'U':
	                    case 'V':
	                    case 'W':
	                    case 'X':
	                    case 'Y':

	                    case 'Z':
	                    case '0':
	                    case '1':
	                    case '2':
	                    case '3':

	                    case '4':
	                    case '5':
	                    case '6':
	                    case '7':
	                    case '8':

	                    case '9':
	                    case '_':
	                    break;
	                    default:
	                        {
	                            errorMessage = Strings.get(42);
	                        }
	                    break;
	                }
	            }
	    	}
		}
		else
		{
			errorMessage = Strings.get(155);
		}
        // Returns null when the name is acceptable.
        return errorMessage;
	}
    

    // Threads
    public void run()
    {
    	// The session is created only on the first run and reused on later runs.
    	if (session == null)
    	{
    		final GameRandom listener = new GameRandom(this.screenController);
            // Create neutron client session
            session = new Session(this, getAppProperty("wacko-neutron-cns"), "YOUR_APP_SECRET", listener);
			session.setServerUrl(getAppProperty("wacko-neutron-server"));
			// The listener is given the session after it is built, since the session needs the
			// listener first.
			listener.session=session;
    	}
		//get users language /locale
		final String languageCode =  ScreenController.languageCodes[Main.instance.languageIndex];

    	// Actions 0 and 1 both connect, and differ only in registering. Action 2 logs
    	// out, resets the game, clears the saved profile and returns to the main menu.
    	switch (pendingAction)
    	{
    		case 0:
    			this.screenController.registering = true;
    			// falls through
    		case 1:

    			// Case 0 falls through with registering set to true; only a real case 1 clears it.
    			// The language code is sent with "-" appended.
    			if (pendingAction==1)
    			{
    				this.screenController.registering =false;
    			}
            	//connect to the neutron server
                session.connect(Main.stripLeadingMarks(this.screenController.nameField.getText()), Main.stripLeadingMarks(this.screenController.passwordField.getText()), languageCode+"-");
				
    		break;
    		case 2:
	            session.sendLogout();
	            this.screenController.resetGameState(true);
	            
	            // Saving profile -1 with empty strings clears the stored login.
	            screenController.saveSettings((byte)-1,"","");
	            this.screenController.showMainMenu();
	    	break;
    	
    	}
    }
    

	
	public static final String stripLeadingMarks(String text)
    {
		if (text!=null)
		{
			if (text.length()>1 && text.startsWith("\u200F"))
			{
				text = text.substring(1,text.length());
			}
			if (text.length()>1 && text.startsWith(" "))
			{
				text = text.substring(1,text.length());
			}
		}
		return text;
	}

	public static final int randomInRange(int iLower,int iUpper)
    {
		// The unsigned shift makes the value non-negative, and the modulo covers both ends
		// inclusively, so 0 to 100 gives 101 possible values.
		return iLower + Math.abs(random.nextInt() >>> 1) % (iUpper - iLower + 1);

	}

	/**
	 * When seededRandom is set, a repeatable sequence is used. Otherwise this falls back to the
	 * shared generator.
	 */
	public static final int seededRandomInRange(int iLower,int iUpper)
	{
		
		if (seededRandom!=null)
		{
			// Same formula as randomInRange, so a given seed repeats the same sequence.
			return iLower + Math.abs(seededRandom.nextInt() >>> 1) % (iUpper - iLower + 1);
		}
		else
		{
			return randomInRange(iLower,iUpper);
		}
			

	}

    public static final void drawImageRegion(Graphics graphics,Image img, int x1, int y1, int width, int height, int flip, int x2, int y2, int anchor)
    {
    	// Thin wrapper that passes every argument straight to Graphics.drawRegion.
    	graphics.drawRegion(img, x1, y1, width, height, flip, x2,y2, anchor);
    }

	
}
