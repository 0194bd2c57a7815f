/*
 * Drives the MIDlet's menus, forms and prompts outside the game canvas. One listener instance
 * builds each screen, shows it through setScreen and receives its commands in commandAction, which
 * chooses a branch by the currentScreen code or, when that code is -1, by which cached menu raised
 * the command. Most builders set currentScreen before showing their screen, so the code always
 * describes the screen the next command comes from. createMenus must run once strings are loaded,
 * because it creates the shared commands, text fields and progressForm that nearly every builder
 * uses. Network and login work goes through Main.instance.session or a new Thread on Main.instance
 * while showSliderPrompt shows progress; local scores live in the "hof" record store, and game
 * start-up passes seed, start player and player count to a BoardGame run on its own thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class ScreenController implements CommandListener {
	/**
	 * hofMode picks the score board: 9 is the local board, 10 loads it without showing it, 11 and
	 * 12 save first, and any other value indexes boardNames; currentScreen is the code
	 * commandAction dispatches on, and -1 marks the cached menus, which are matched by identity
	 * instead.
	 */
	public byte hofMode, character, currentScreen = 0;
	/**
	 * playerFields index 1 holds the e-mail shown and saved on screen 18; boardNames holds the
	 * channel names for online boards and starts with a single entry read from the app property.
	 */
	public String[] playerFields, boardNames;
	public String playerName = "";
	private int selectedIndex = 0;
	public FormScreen currentForm;
	public int roundIndex = 0;
	public boolean registering, updateRequested = false, ready = false;
	public int selectedRecord = -1;
	/**
	 * highScores is a flat list of rank, name and score triples, read three at a time by
	 * appendLines; extraScores is printed after a "..." row and is empty for local boards.
	 */
	public String[] highScores, extraScores;
	/**
	 * Shared by every instance and loaded once; slot 0 is for players with flag 2, slot 1 for
	 * other players with flag 16, and slot 2 for players without flag 16.
	 */
	private static Image[] statusIcons;
	public Display display;
	public SelectionList mainMenu, onlineMenu, gameModeMenu, loginMenu;
	public FormScreen infoForm, trophyForm;
	private ChoiceModel activeGame;
	/**
	 * Passed to showErrorForm as the screen to rebuild after a failed login; showScreen sets it to
	 * 2 and the auto-login path copies the saved profile into it.
	 */
	public byte menuMode = 2;
	/**
	 * Set to 1 only while the registration form is up, so the register command is acted on only
	 * from that form.
	 */
	private int registerFlag = 0;
	/**
	 * Screen code to go back to from the error form (12) or the invitation form (16); -1 tells the
	 * error branch to show returnScreen instead of rebuilding a form.
	 */
	private byte returnMode;
	/**
	 * Cleared after the first automatic login, so later calls to startOrLogin show the login menu
	 * instead of logging in again.
	 */
	public boolean firstLogin = true;
	/**
	 * Kept in the same order as languageCodes: the index chosen from this list is stored in
	 * languageIndex and then used to pick the code.
	 */
	private static String[] languageNames = new String[] {
			"English",
			"Espanõl",
			"Deutsch",
			"Français",
			"Dutch",
			"Italiano",
			"Português"
	};
	/**
	 * Each code names a resource "/<code>.loc" that Strings.load reads, so the index "de" sits at
	 * loads "/de.loc".
	 */
	public static String[] languageCodes = new String[] {
		"en",
		"es",
		"de",
		"fr",
		"nl",
		"it",
		"pt"
	};
	public boolean loggedIn = false;
	/**
	 * Nick from the latest invitation, used when that invitation is accepted or declined.
	 */
	private String pendingTarget = null;
	public Displayable returnScreen = null;
	public Command backCommand, playCommand, registerCommand, cancelCommand, saveCommand, confirmCommand, exitCommand;
	/**
	 * Shared by the login, registration and account forms, so text typed on one form is still
	 * there on the next; they are created by createMenus.
	 */
	public TextInput nameField, passwordField, emailField;
	public ChoiceGroup optionsGroup = null;
	/**
	 * The one progress screen, holding sliderField; showSliderPrompt only relabels it and shows it
	 * again.
	 */
	public FormScreen progressForm = null;
	public SliderField sliderField = null;
	/**
	 * Set by the constructor to the most recently built controller, which other classes reach
	 * through this field.
	 */
	public static ScreenController instance;
	
	// Social
	public String[] onlinePlayers, playerNames, pendingNames;
	/**
	 * Bit 16 marks a player who can be invited, and bit 2 selects the first status icon.
	 */
	public byte[] playerStatusFlags;
	public String[] friendNames;
	/**
	 * Five rank, name and score triples shown when the "hof" record store cannot be read.
	 */
	private static final String[] defaultScores = new String[] { "1", "NATASHA", "55", "2", "MERLIN", "50", "3", "HOLMES", "45", "4", "HARRY", "40", "5", "TED", "35" };
	
	public ScreenController(Display display) {
		this.display = display;
		instance = this;
		
		// The check is on a static array, so later controllers reuse the images; a failed load
		// stops the loop and leaves the remaining slots null.
		if (statusIcons == null) {
			statusIcons = new Image[3];
			try {
				for (byte i = 0; i < 3; i++) {
					statusIcons[i] = Image.createImage("/bst" + i + ".png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Holds one board name, so the online score screen always asks for mode 0 and the
		// next-board command is not offered.
		boardNames = new String[] {
				Main.instance.getAppProperty("wacko-ht") };
	}

	/**
	 * The list object is built once, but its rows are rebuilt on every call so that the continue
	 * row appears only while the canvas holds a game; the back command carries the exit label that
	 * handleMainCommand compares against.
	 */
	public Displayable showMainMenu() {
		currentScreen = -1;
		if (mainMenu == null) {
			mainMenu = new SelectionList("", Choice.IMPLICIT);
			mainMenu.setCommandListener(this);
			mainMenu.addCommand(new Command(Strings.get(100), Command.BACK, 3));
		}

		// Clearing first is needed because every row is appended again below; without it the rows
		// would pile up on each visit.
		mainMenu.deleteAll();

		if (Main.instance.canvas.boardGame != null) {
			mainMenu.append(Strings.get(56), null);
		}

		// Six fixed rows; with the continue row present they move down one place, and
		// handleMainCommand subtracts one to undo that.
		String[] items = new String[] {
				Strings.get(30),
				Strings.get(54), Strings.get(127),
				Strings.get(29), Strings.get(117),
				Strings.get(40) };

		for (int i = 0; i < items.length; i++) {
			mainMenu.append(items[i], null);
		}

		mainMenu.setSelected(0, true);
		setScreen(mainMenu);
		return mainMenu;
	}

	/**
	 * Rows are appended only when the list is first built; on later calls only the title, set
	 * while logged in, and the selection change.
	 */
	public void showOnlineMenu() {
		currentScreen = -1;

		if (onlineMenu == null) {
			onlineMenu = new SelectionList("", Choice.IMPLICIT, FormLayout.listWithTitleStyle);
			onlineMenu.setCommandListener(this);
			onlineMenu.addCommand(backCommand);

			String[] items = new String[] {
					Strings.get(73),
					Strings.get(116),
					Strings.get(127),
					Strings.get(151),
					Strings.get(113),
					Strings.get(39)
			};
			
			for (int i = 0; i < items.length; i++) {
				onlineMenu.append(items[i], null);
			}
		}

		// When logged out the title keeps whatever it last held.
		if (loggedIn) {
			onlineMenu.setTitle(Main.instance.session.userName + Strings.get(21));
		}

		onlineMenu.setSelected(0, true);

		setScreen(onlineMenu);
	}

	/**
	 * Any row of this list starts the same local game, because handleGameModeCommand does not read
	 * the selected index.
	 */
	public Displayable showGameModeMenu(boolean switchScreen) {
		if (gameModeMenu == null) {
			gameModeMenu = new SelectionList("", Choice.IMPLICIT);
			gameModeMenu.setCommandListener(this);
			gameModeMenu.addCommand(backCommand);

			String[] items = new String[] {
					Strings.get(110),
					Strings.get(136),
					Strings.get(2)
			};

			for (int i = 0; i < items.length; i++) {
				gameModeMenu.append(items[i], null);
			}
		}

		gameModeMenu.setSelected(0, true);

		// A false argument lets a caller get the list without switching to it.
		if (switchScreen) {
			setScreen(gameModeMenu);
		}

		return gameModeMenu;
	}

	/**
	 * With the "wacko-loginonly" property set to "off", either logs in once with the saved profile
	 * or shows the login and register menu; with any other value it goes straight to the login
	 * form, code 2.
	 */
	public void startOrLogin() {
		if (Main.instance.getAppProperty("wacko-loginonly").equals("off")) {
			if (Main.instance.selectedProfile >= 0 && firstLogin) {
				menuMode = Main.instance.selectedProfile;

				if (Main.instance.savedName.length() > 0) {
					nameField.setText(Main.instance.savedName);
				}
				
				// The saved password is copied even when the saved name is empty, in which case
				// the name field keeps its current text.
				passwordField.setText(Main.instance.savedPassword);
				optionsGroup.setSelected(0, true);
				firstLogin = false;
				// The same action value the play command sets before a login thread; registration
				// uses 0 and the online menu's last row uses 2.
				Main.instance.pendingAction = 1;
				showSliderPrompt(Strings.get(47), 4);
				new Thread(Main.instance).start();
			} else {
				if (loginMenu == null) {
					loginMenu = new SelectionList("", Choice.IMPLICIT);
					loginMenu.setCommandListener(this);
					loginMenu.addCommand(backCommand);

					String[] items = new String[] {
							Strings.get(20),
							Strings.get(112) };

					for (int i = 0; i < items.length; i++) {
						loginMenu.append(items[i], null);
					}
				}

				loginMenu.setSelected(0, true);
				setScreen(loginMenu);
			}
		} else {
			showScreen((byte) 2);
		}
	}

	private void handleMainCommand(Command command) {
		// The label is compared rather than the object, because showMainMenu attaches its own new
		// Command instead of a shared field.
		if (command.getLabel().equals(Strings.get(100))) {
			Main.instance.stop();
			Main.instance.notifyDestroyed();
		} else {
			// The case numbers below are positions in the list as built by showMainMenu.
			byte selected = (byte) mainMenu.getSelectedIndex();

			// The "continue" entry shifts all other entries down by one
			if (Main.instance.canvas.boardGame != null) {
				// Example: with a game running, row 0 becomes -1 (continue) and row 1 becomes 0
				// (game mode menu).
				selected--;
			}

			switch (selected) {
			// Reached only when the extra row exists, so the canvas holds a game here.
			case -1:
				Main.instance.canvas.boardGame.paused = false;
				Main.instance.canvas.showState((byte) 4);
				instance.setScreen(Main.instance.canvas);

				break;
			case 0:
				showGameModeMenu(true);

				break;
			case 2:
				// Mode 9 reads the local board from the record store and shows it.
				updateHighScores((byte) 9, true);
				break;
			case 3:
				showScreen((byte) 6);

				break;
			case 4:
				showScreen((byte) 7);

				break;
			case 5:
				showScreen((byte) 4);

				break;
			// Row 1 lands here, since there is no case 1; it goes to the online menu when logged in
			// and otherwise starts or resumes the update and login flow.
			default:
				if (loggedIn) {
					showOnlineMenu();
				} else if (UpdateManager.resultCode == 0) {
					if (!updateRequested) {
						updateRequested = true;
						UpdateManager.start(
								Main.instance.getAppProperty("wacko-update-url"),
								(byte) 0);
						showSliderPrompt(Strings.get(47), 4);
					} else {
						startOrLogin();
					}
				} else {
					UpdateManager.checkTournament();
				}
				break;
			}
		}
	}

	private void handleOnlineCommand(Command command) {
		if (command == backCommand) {
			showMainMenu();
		} else {
			// Each case number matches the order of the items built in showOnlineMenu.
			byte selected = (byte) onlineMenu.getSelectedIndex();
			// The game is dropped before the switch, so any row chosen here, even the score board,
			// ends a running game.
			Main.instance.canvas.boardGame = null;

			switch (selected) {
			case 0:
				showSliderPrompt(Strings.get(133), 6);
				Main.instance.session.sendRandomMatch(6, 2, "RANDOM");
				
				break;
			case 1:
				onlinePlayers = null;
				showScreen((byte) 14);

				break;
			case 2:
				// Two board names would select board 1; with one name, board 0 is used.
				updateHighScores((byte) ((boardNames.length == 2) ? 1 : 0), true);

				break;
			case 3:
				Main.instance.canvas.newGameSettings = new NewGameSettings(true);
				Main.instance.canvas.newGameSettings.selected = character;
				// The target is set from the character byte as well, so both fields carry the same
				// value.
				Main.instance.canvas.newGameSettings.target = character;
				Main.instance.canvas.showState((byte) 5);
				setScreen(Main.instance.canvas);

				break;
			case 4:
				showScreen((byte) 18);

				break;
			case 5:
				showSliderPrompt(Strings.get(124), 9);
				// Action 2 is handed to the Main thread, which is started right after the progress
				// screen is shown.
				Main.instance.pendingAction = 2;
				new Thread(Main.instance).start();

				break;
			}
		}
	}

	private void handleGameModeCommand(Command command) {
		if (command == backCommand) {
			showMainMenu();
		} else {
			Main.instance.canvas.boardGame = null;
			// The false argument and the zero selected and target values contrast with the online
			// case, which passes true and the character byte.
			Main.instance.canvas.newGameSettings = new NewGameSettings(false);
			Main.instance.canvas.newGameSettings.selected = 0;
			Main.instance.canvas.newGameSettings.target = 0;
			Main.instance.canvas.showState((byte) 5);
			setScreen(Main.instance.canvas);
		}
	}

	private void handleLoginMenuCommand(Command command) {
		if (command == backCommand) {
			showMainMenu();
		} else {
			// Row 0 opens the login form and row 1 opens an empty registration form.
			switch (loginMenu.getSelectedIndex()) {
			case 0:
				showScreen((byte) 2);

				break;
			case 1:
				nameField.setText("");
				passwordField.setText("");
				showScreen((byte) 3);

				break;
			}
		}
	}

	public void setScreen(Displayable screen) {
		// Showing the canvas resumes any game and starts sound -1 when the current track is 0; any
		// other screen plays sound 0 unless the current code is one of the two start-up prompts.
		if (screen instanceof GameCanvas) {
			if (Main.instance.canvas.boardGame != null) {
				Main.instance.canvas.boardGame.paused = false;

				if (Main.currentTrack == 0) {
					Main.playSound((byte) -1);
				}
			}
		} else if (currentScreen != 23 && currentScreen != 22) {
			// Callers set currentScreen before calling here, so the check sees the code of the
			// screen about to be shown.
			Main.playSound((byte) 0);
		}
		
		display.setCurrent(screen);
	}
	
	public void resetGameState(boolean clearMatchData) {
		// The game is dropped only when clearMatchData is false; when it is true, the canvas keeps it.
		if (!clearMatchData && Main.instance.canvas.boardGame != null) {
			Main.instance.canvas.boardGame = null;
		}

		// loggedIn is cleared whatever the argument.
		loggedIn = false;
	}

	public void saveSettings(byte profile, String name, String password) {
		Main.instance.selectedProfile = profile;
		// The stored values come from the text fields, each passed through Main.stripLeadingMarks,
		// and syncSettings(true) then persists them with the profile.
		Main.instance.savedName = Main.stripLeadingMarks(nameField.getText());
		Main.instance.savedPassword = Main.stripLeadingMarks(passwordField.getText());
		Main.syncSettings(true);
	}

	/**
	 * Fills the login fields from the saved account when the profile matches, and returns true and
	 * ticks the remember option only when both the saved name and password are non-empty; for
	 * example a saved name with an empty password fills the name, clears the password and returns
	 * false.
	 */
	private boolean restoreSettings(byte profile) {
		boolean matched = false;
		String name = "";
		String password = "";

		if (profile == Main.instance.selectedProfile) {
			name = Main.instance.savedName;
			password = Main.instance.savedPassword;
			
			if (name.length() > 0 && password.length() > 0) {
				matched = true;
			}
		}

		// The name field is changed only for a non-empty name, but the password field is always
		// overwritten, so a different profile clears it to "".
		if (name.length() > 0) nameField.setText(name);
		passwordField.setText(password);

		if (matched) {
			optionsGroup.setSelected(0, true);
			matched = true;
		}
		
		return matched;
	}

	public void clearActiveGame() {
		if (Main.instance.canvas.boardGame != null) {
			Main.instance.canvas.boardGame = null;
		}
	}
	
	/**
	 * Reuses the single progressForm as a progress screen; showInvitation waits while this form
	 * is the current screen.
	 */
	public void showSliderPrompt(String message, int value) {
		// With the code -1, the cancel command on progressForm falls into the branch of
		// commandAction that ignores cancel.
		currentScreen = -1;
		sliderField.setLabel(message);
		sliderField.setValue(value);
		setScreen(progressForm);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Screen 23 is the language list shown at start: the exit label ends the MIDlet, and any
		// other command stores the chosen row, loads that language and moves on to the sound
		// prompt.
		if (currentScreen == 23) {
			if (command.getLabel().equals(Strings.get(100))) {
				Main.instance.stop();
				Main.instance.notifyDestroyed();
			} else {
				try {
					Main.instance.languageIndex = (byte) ((SelectionList) displayable).getSelectedIndex();
					Main.syncSettings(true);
					// If loading fails the stack trace is printed and the menus below are still
					// rebuilt with whatever strings are loaded.
					Strings.load(new DataInputStream((getClass().getResourceAsStream(
							"/" + languageCodes[Main.instance.languageIndex] + ".loc"))));
				} catch (Exception e) {
					e.printStackTrace();
				}

				SelectionList.SELECT_COMMAND = new Command(Strings.get(121),
						Command.ITEM, 10);
				createMenus();
				// Setting loadedMode to -1 means no BoardGame mode is marked as loaded after the
				// language change.
				BoardGame.loadedMode = -1;
				showScreen((byte) 22);
			}
		} else if (currentScreen == 22) {
			// Exit turns sound off by clearing active and setting volume 0; any other command
			// raises a zero volume to 2, so a volume of 3 stays 3.
			if (command.equals(exitCommand)) {
				Main.instance.active = false;
				Main.instance.volumeLevel = 0;
			} else if (Main.instance.volumeLevel == 0) {
				Main.instance.volumeLevel = 2;
			}

			Main.instance.canvas.showState((byte) 2);
			setScreen(Main.instance.canvas);
			Main.playSound((byte) 0);
		} else if (currentScreen == 16) {
			// The label of the accept command from showInvitation joins the pending room; any
			// other command declines and restores the screen saved when the invitation arrived.
			if (command.getLabel().equals(Strings.get(50))) {
				Main.instance.session.sendJoinRoom(pendingTarget);
				showSliderPrompt(Strings.get(47), 4);
			} else {
				Main.instance.session.declineInvite(pendingTarget);
				currentScreen = returnMode;
				setScreen(returnScreen);
			}

			// The game list is requested after either choice.
			Main.instance.session.requestGameList("{a}$${gs}$${d}$${p}");
		} else if (currentScreen == 18) {
			if (command.equals(saveCommand)) {
				instance.showSliderPrompt(Strings.get(47), 4);
				// Only index 1 of playerFields is replaced before all the fields are sent.
				playerFields[1] = Main.stripLeadingMarks(emailField.getText());
				Main.instance.session.sendAttributes(playerFields);
			} else {
				showOnlineMenu();
			}
		} else if (currentScreen == 19) {
			if (command.equals(confirmCommand)) {
				showSliderPrompt(Strings.get(47), 4);

				// Each friend name is sent with '@' appended, the same form used for an invite
				// typed on screen 15.
				for (int i = 0; i < friendNames.length; i++) {
					Main.instance.session.sendSubscription(friendNames[i] + '@', Logger.INVITE);
				}
			} else {
				showOnlineMenu();
			}

			// The names are dropped after either choice, so the next showScreen(19) needs a fresh
			// list.
			friendNames = null;
		} else if (currentScreen == 14) {
			// The PlayerList is the first item appended to the form built for screen 14, so index
			// 0 finds it.
			int index = 0;
			if (command.equals(backCommand)) {
				if (Main.instance.canvas.chatScreen != null) {
					setScreen(Main.instance.canvas);
				} else {
					showOnlineMenu();
				}
			} else if (command.getLabel().equals(Strings.get(140))) {
				showScreen((byte) 15);
			} else if (command.getLabel().equals(Strings.get(97))) {
				showSliderPrompt(Strings.get(47), 6);
				PlayerList list = (PlayerList) ((FormScreen) displayable).get(index);
				Main.instance.session.sendSubscription(playerNames[list.getIndex()], Logger.ADD);
			} else if (command.getLabel().equals(Strings.get(98))) {
				PlayerList list = (PlayerList) ((FormScreen) displayable).get(index);
				String[] selectedNames = new String[] {
						playerNames[list.getIndex()]
				};
				
				String errorMessage = null;

				// Checks run in order: no flag 16 gives error 0, the user's own name compared
				// ignoring case gives 147, and a name already in the current room gives 128.
				if ((playerStatusFlags[list.getIndex()] & 16) != 16) {
					errorMessage = Strings.get(0);
				} else if (selectedNames[0].toLowerCase().equals(
						Main.instance.session.userName.toLowerCase())) {
					errorMessage = Strings.get(147);
				} else if (Main.instance.session.currentRoom != null) {
					int lastNameIndex = 0;
					MenuModel model = Main.instance.session.currentRoom;
					int totalNames = model.getCount();
					// Walks getCount entries through nextIndex, starting from 0, comparing each
					// entry with the chosen name; the loop does not stop at a match.
					for (byte i = 0; i < totalNames; i++) {
						lastNameIndex = model.nextIndex(lastNameIndex);

						if (model.itemAt(lastNameIndex).equals(selectedNames[0])) {
							errorMessage = Strings.get(128);
						}
					}
				}

				if (errorMessage == null) {
					showSliderPrompt(Strings.get(47), 6);

					System.out.println("convidando " + Main.instance.session.currentRoom);
					// Inside a room the player is invited into it; otherwise a new private match
					// is requested with that one name.
					if (Main.instance.session.currentRoom != null) {
						Main.instance.session.currentRoom.invite(selectedNames, true);
					} else {
						Main.instance.session.sendPrivateMatch(selectedNames,
								6, 2, "PRIVATE");
					}
				} else {
					showErrorForm(errorMessage, (byte) 14);
				}
			}
		} else if (currentScreen == 15) {
			if (command.equals(cancelCommand)) {
				showScreen((byte) 14);
			} else {
				String jid = null;
				// The typed text is sent below with '@' appended.
				jid = Main.stripLeadingMarks(((TextBox) displayable).getString());
				showSliderPrompt(Strings.get(47), 4);
				Main.instance.session.sendSubscription(jid + '@', Logger.INVITE);
			}
		} else if (command.equals(cancelCommand)) {
			// Cancel is ignored on the remaining screens
		} else if (currentScreen == 13) {
			if (returnScreen != null) {
				currentScreen = returnMode;
				setScreen(returnScreen);
			} else {
				showMainMenu();
			}
		} else if (currentScreen == 12) {
			// A returnMode of -1 means there is no form to rebuild, so the saved Displayable, or
			// the online menu if there is none, is shown again.
			if (returnMode == -1) {
				if (returnScreen != null) {
					setScreen(returnScreen);
				} else {
					showOnlineMenu();
				}
			} else {
				showScreen(returnMode);
			}
		} else if (!(currentScreen == 9 || currentScreen == 11 || currentScreen == 8)) {
			if (currentScreen == 7) {
				if (command.equals(backCommand)) {
					showMainMenu();
				} else {
					// The selected row maps to the help pages 9, 11 and 8.
					switch (((SelectionList) displayable).getSelectedIndex()) {
					case 0:
						showScreen((byte) 9);
						break;
					case 1:
						showScreen((byte) 11);
						break;
					case 2:
						showScreen((byte) 8);
						break;
					}
				}
			} else if (currentScreen == 17) {
				if (command.equals(backCommand)) {
					if (hofMode == 9) {
						showMainMenu();
					} else {
						showOnlineMenu();
					}
				} else {
					// Cycles to the next board and wraps to 0; with two board names the mode goes
					// 0, 1, 0.
					instance.hofMode++;
					
					if (instance.hofMode >= instance.boardNames.length) {
						instance.hofMode = 0;
					}
						
					instance.updateHighScores(instance.hofMode, true);
				}
			} else if (displayable == mainMenu) {
				handleMainCommand(command);
			} else if (displayable == onlineMenu) {
				handleOnlineCommand(command);
			} else if (displayable == gameModeMenu) {
				handleGameModeCommand(command);
			} else if (displayable == loginMenu) {
				handleLoginMenuCommand(command);
			} else if (displayable == infoForm) {
				handleDownloadCommand(command);
			} else if (displayable == trophyForm) {
				// Any command closes the trophy message and continues to login.
				trophyForm = null;
				startOrLogin();
			} else if (command == backCommand) {
				if (currentScreen == 6) {
					try {
						int index = 0;
						// The three ChoiceItems are read in the order showScreen(6) appended them:
						// volume, music, then language.
						Main.instance.volumeLevel = (byte) ((ChoiceItem) ((FormScreen) displayable)
								.get(index++)).value;
						Main.instance.musicEnabled = (byte) ((ChoiceItem) ((FormScreen) displayable)
								.get(index++)).value;
						Main.instance.languageIndex = (byte) ((ChoiceItem) ((FormScreen) displayable)
								.get(index++)).value;
						Main.syncSettings(true);
						Strings.load(new DataInputStream((getClass()
								.getResourceAsStream(
										"/" + languageCodes[Main.instance.languageIndex]
												+ ".loc"))));
						SelectionList.SELECT_COMMAND = new Command(
								Strings.get(121), Command.ITEM, 10);
						// The menus are rebuilt so that the main menu shown next uses the newly
						// loaded language.
						createMenus();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					showMainMenu();
				} else if (currentScreen == 4) {
					showMainMenu();
				} else {
					// Back from the login or register form returns to the login menu when profiles
					// are allowed, and to the main menu otherwise.
					if (Main.instance.getAppProperty("wacko-loginonly")
							.equals("off")) {
						startOrLogin();
					} else {
						showMainMenu();
					}
				}
			} else if (command.getCommandType() == Command.SCREEN) {
				if (command == playCommand) {
					String name = Main.stripLeadingMarks(nameField.getText()),
							password = Main.stripLeadingMarks(passwordField
									.getText()), message = null;
					
					// validateName returns null when the value passes, and its non-null text is
					// added to the field label to form the error.
					if (Main.validateName(name, 1) != null) {
						message = Strings.get(114) + ' '
								+ Main.validateName(name, 1);
					} else if (Main.validateName(password, 1) != null) {
						message = Strings.get(5) + ' '
								+ Main.validateName(password, 1);
					}

					if (message != null) {
						// A failed login returns to the form code kept in menuMode.
						showErrorForm(message, menuMode);
					} else {
						Main.instance.pendingAction = 1;
						showSliderPrompt(Strings.get(47), 4);
						new Thread(Main.instance).start();
					}
				} else if (command.equals(registerCommand) && registerFlag == 1) {
					// Registration rules: the name must pass validateName and be 6 to 14
					// characters long; the password must pass and be 4 to 10 characters long and
					// differ from the name, so "player"/"player" gives error 134.
					String name = Main.stripLeadingMarks(nameField.getText()),
							password = Main.stripLeadingMarks(passwordField
									.getText()), error = null;

					if ((error = Main.validateName(name, 1)) != null) {
						error = Strings.get(114) + ' '
								+ error;
					} else if (!(6 <= name.length() && name.length() <= 14)) {
						error = Strings.get(80);
					} else {
						if ((error = Main.validateName(password, 1)) != null) {
							error = Strings.get(5) + ' '
									+ error;
						} else if (!(4 <= password.length() && password.length() <= 10)
								|| password.equals(name)) {
							error = Strings.get(134);
						}
					}

					if (error != null) {
						showErrorForm(error, (byte) 3);
					} else {
						Main.instance.pendingAction = 0;
						showSliderPrompt(Strings.get(47), 4);
						new Thread(Main.instance).start();
					}
				}
			}
		} else {
			showScreen((byte) 7);
		}
	}
	
	/**
	 * Rebuilds everything that carries translated text: the cached menus are dropped so their next
	 * show rebuilds them, and the shared commands, fields and progress form are created again;
	 * callers here show a freshly built screen right after, so no old screen keeps the earlier
	 * objects.
	 */
	public void createMenus() {
		mainMenu = null;
		onlineMenu = null;
		gameModeMenu = null;
		loginMenu = null;
		infoForm = null;
		trophyForm = null;
		activeGame = null;
		
		backCommand = new Command(Strings.get(48), Command.BACK, 1);
		playCommand = new Command(Strings.get(111), Command.SCREEN, 1);
		registerCommand = new Command(Strings.get(57), Command.SCREEN, 1);
		cancelCommand = new Command(Strings.get(15), Command.BACK, 3);
		saveCommand = new Command(Strings.get(85), Command.SCREEN, 1);
		confirmCommand = new Command(Strings.get(76), Command.ITEM, 1);
		exitCommand = new Command(Strings.get(153), Command.BACK,
				1);
		
		nameField = new TextInput(Strings.get(114), "", 30, TextField.ANY,
				FormLayout.formItemStyle);
		passwordField = new TextInput(Strings.get(5), "",
				30, TextField.ANY, FormLayout.formItemStyle);
		emailField = new TextInput(Strings.get(68), "", 30, TextField.ANY,
				FormLayout.formItemStyle);
		optionsGroup = new ChoiceGroup(null, Choice.MULTIPLE,
				FormLayout.choiceGroupStyle);
		optionsGroup.append(Strings.get(36), null,
				FormLayout.formItemStyle);
		// The progress screen owns this slider, and showSliderPrompt changes only its label and
		// value.
		sliderField = new SliderField(Strings.get(89), false,
				10, 5);
		progressForm = new FormScreen(Strings.get(89),
				FormLayout.formWithTitleStyle);
		progressForm.setCommandListener(this);
		progressForm.append(sliderField);
		progressForm.addCommand(cancelCommand);
	}

	/**
	 * Builds the score form for the current hofMode; commands go to this controller when
	 * returnToMain is set or no game exists, and to the running BoardGame otherwise.
	 */
	public void showResultScreen(String headerMessage, boolean returnToMain) {
		FormScreen form;

		if (hofMode == 9) {
			form = new FormScreen(Strings.get(127),
					FormLayout.formWithTitleStyle);
		} else {
			form = new FormScreen(Strings.get(127),
					FormLayout.formWithoutHeaderStyle);
		}

		if(returnToMain || Main.instance.canvas.boardGame == null) {
			form.setCommandListener(this);
		} else {
			form.setCommandListener(Main.instance.canvas.boardGame);
		}

		// The command for the next board appears only on online boards, and only when there is
		// more than one board name.
		if (hofMode != 9 && boardNames.length > 1) {
			form.addCommand(new Command(Strings.get(8),
					Command.SCREEN, 1));
		}

		form.addCommand(backCommand);

		if (hofMode == 1) {
			try {
				form.append(Image.createImage("/trophy.png"));
			} catch (Exception e) {
			}
		}

		String title = null;

		// Modes other than 0, 1 and 9 leave the title null.
		switch (hofMode) {
		case 0:
			title = Strings.get(63);
			break;
		case 1:
			title = Strings.get(58);
			break;
		case 9:
			title = Strings.get(32);
			break;
		}

		if (headerMessage != null) {
			form.append(headerMessage, FormLayout.formItemHighlightStyle);

			try {
				form.append(Image.createImage("/h6.png"), FormLayout.imageCenterStyle);
			} catch (Exception e) {
			}
		}

		form.append(title, FormLayout.formItemHighlightStyle);

		// An empty array shows a single no-scores line; highScores must not be null here.
		if (highScores.length == 0) {
			form.append(Strings.get(23), FormLayout.formItemStyle);
		} else {
			appendLines(form, highScores);

			if (extraScores.length > 0) {
				form.append("...", FormLayout.formItemStyle);
				appendLines(form, extraScores);
			}
		}

		currentScreen = 17;
		setScreen(form);
	}

	/**
	 * Expects a length that is a multiple of 3; for example {"1","NATASHA","55"} becomes the row
	 * "1 - NATASHA 55".
	 */
	private void appendLines(FormScreen form, String[] values) {
		for (int i = 0; i < values.length; i += 3) {
			form.append(values[i] + " - "
					+ values[i + 1] + " "
					+ values[i + 2], FormLayout.formItemStyle);
		}
	}

	public void showInfo(String infoText) {
		infoForm = new FormScreen("");
		infoForm.setCommandListener(this);
		infoForm.addCommand(backCommand);

		// A null text shows the update message with an extra command; handleDownloadCommand treats
		// any command other than back as a download request.
		if (infoText != null) {
			infoForm.append(infoText);
		} else {
			infoForm.append(Strings.get(64));
			infoForm.addCommand(new Command(Strings.get(70), Command.ITEM, 1));
		}

		setScreen(infoForm);
	}

	private void handleDownloadCommand(Command command) {
		if (command == backCommand) {
			showMainMenu();
		} else {
			showSliderPrompt(Strings.get(47), 4);

			try {
				// The MIDlet is destroyed right after the platform request; an exception returns
				// to the main menu instead.
				Main.instance.platformRequest(UpdateManager.downloadUrl);
				Main.instance.notifyDestroyed();
			} catch (Exception e) {
				// Voltar pq n conseguiu
				showMainMenu();
			}
		}
	}

	public void showErrorForm(String errorMessage, byte returnMode) {
		FormScreen form = new FormScreen("");
		form.setCommandListener(this);
		form.addCommand(backCommand);
		form.append(errorMessage, FormLayout.formItemStyle);
		// The returnScreen field is cleared, so the error branch rebuilds the form from this code
		// unless the code is -1.
		this.returnMode = returnMode;
		returnScreen = null;
		currentScreen = 12;
		setScreen(form);
	}

	public void showTrophyMessage(String message) {
		trophyForm = new FormScreen("");

		trophyForm.setCommandListener(this);
		// A BACK-type command, but any command from this form is handled the same way by the
		// trophyForm branch of commandAction.
		trophyForm.addCommand(new Command(Strings.get(49), Command.BACK, 3));
		try {
			trophyForm.append(Image.createImage("/trophy.png"),
					FormLayout.formItemCenterStyle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		trophyForm.append(message);
		setScreen(trophyForm);
	}

	public void showInvitation(String targetNick, String fromName) {
		// Saved for the accept and decline calls in commandAction's screen 16 branch.
		pendingTarget = targetNick;
		FormScreen form = new FormScreen(Strings.get(34),
				FormLayout.formWithTitleStyle);
		form.setCommandListener(this);
		form.addCommand(new Command(Strings.get(50),
				Command.ITEM, 1));
		form.addCommand(new Command(Strings.get(115), Command.BACK, 1));
		form
				.append(fromName + Strings.get(44), FormLayout.formItemStyle);

		Displayable formScreen = null;

		// Wait until the progress screen is no longer shown
		for (formScreen = Display.getDisplay(Main.instance).getCurrent(); formScreen == progressForm;) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}

			formScreen = Display.getDisplay(Main.instance).getCurrent();
		}

		returnMode = currentScreen;
		returnScreen = formScreen;
		currentScreen = 16;
		setScreen(form);
	}

	/**
	 * Builds and shows the screen for the given code; codes with no case do nothing, and most
	 * cases store the code in currentScreen so commandAction can route the next command.
	 */
	public void showScreen(byte screenId) {
		switch (screenId) {
		case 2:
		case 3:
			if (screenId == 3) {
				// Both forms leave menuMode at 2 and set currentScreen to 2, so a failed login
				// returns to the login form; the two are told apart by registerFlag and the
				// command they carry.
				menuMode = 2;
			} else {
				menuMode = screenId;
			}

			currentScreen = 2;
			String title = Strings.get(20);

			if (screenId == 3) {
				title = Strings.get(11);
			}

			currentForm = new FormScreen(title, FormLayout.formWithTitleStyle);
			currentForm.setCommandListener(this);

			currentForm.append(nameField, FormLayout.formItemStyle);
			currentForm.append(passwordField, FormLayout.formItemStyle);
			optionsGroup.set(0, Strings.get(36), null);
			// The remember option is ticked whenever any profile has been saved, and
			// restoreSettings may tick it again.
			optionsGroup.setSelected(0, (Main.instance.selectedProfile != -1));
			currentForm.append(optionsGroup);

			if (screenId == 3) {
				emailField.setText("");
				// The registration form starts with an empty e-mail field.
				currentForm.append(emailField, FormLayout.formItemStyle);
				currentForm.append(Strings.get(104),
						FormLayout.formItemSmallStyle);
			}

			if (screenId != 3) {
				restoreSettings(screenId);
			}

			currentForm.addCommand(backCommand);

			if (screenId == 3) {
				currentForm.addCommand(registerCommand);
				registerFlag = 1;
			} else {
				currentForm.addCommand(playCommand);
				registerFlag = 0;
			}

			setScreen(currentForm);

			break;
		case 4:
			currentForm = new FormScreen(Strings.get(40),
					FormLayout.formWithTitleStyle);
			currentForm.setCommandListener(this);
			currentForm
					.append(Strings.get(141));
			currentForm.append(Strings.get(9));
			currentForm.append("");
			currentForm.append(Strings.get(150));
			currentForm.append("V. "
					+ Main.instance.getAppProperty("MIDlet-Version"));
			currentForm.addCommand(backCommand);
			currentScreen = screenId;
			setScreen(currentForm);

			break;
		case 6:
			currentForm = new FormScreen(Strings.get(29),
					FormLayout.formWithTitleStyle);
			currentForm.setCommandListener(this);

			String[] items = new String[] {
					Strings.get(107),
					Strings.get(82),
					Strings.get(126),
					Strings.get(139)
			};

			ChoiceItem item = new ChoiceItem(Strings.get(99),
					items, 0xFFFFFF, 0xFF00);
			// These three items are read back by position in commandAction's settings branch, so
			// their order must stay volume, music, language.
			item.value = Main.instance.volumeLevel;
			currentForm.append(item);

			items = new String[] {
					Strings.get(107),
					Strings.get(142)
			};

			item = new ChoiceItem(Strings.get(91), items,
					0xFFFFFF, 0xFF00);
			item.value = Main.instance.musicEnabled;
			currentForm.append(item);

			item = new ChoiceItem(Strings.get(92),
					languageNames, 0xFFFFFF, 0xFF00);
			item.value = Main.instance.languageIndex;
			currentForm.append(item);
			currentForm.addCommand(backCommand);
			currentScreen = 6;
			setScreen(currentForm);

			break;
		case 7:
			SelectionList menu = new SelectionList("", Choice.IMPLICIT);
			menu.setCommandListener(this);
			menu.append(Strings.get(35), null);
			menu.append(Strings.get(138), null);
			menu.append(Strings.get(135), null);
			menu.addCommand(backCommand);
			currentScreen = screenId;
			setScreen(menu);

			break;
		case 8:
			currentForm = new FormScreen(Strings.get(135),
					FormLayout.formWithoutHeaderStyle);
			currentForm.setCommandListener(this);
			currentForm.append(Strings.get(37),
					FormLayout.formItemStyle);
			currentForm.append(Strings.get(14),
					FormLayout.formItemStyle);
			currentForm.append(Strings.get(125),
					FormLayout.formItemStyle);
			currentForm.addCommand(backCommand);
			currentScreen = screenId;
			setScreen(currentForm);

			break;
		case 9:
			currentForm = new FormScreen(Strings.get(35),
					FormLayout.formWithoutHeaderStyle);
			currentForm.setCommandListener(this);
			currentForm.append(Strings.get(67),
					FormLayout.formItemStyle);
			currentForm.append(Strings.get(12), FormLayout.formItemStyle);
			currentForm.append(Strings.get(3), FormLayout.formItemStyle);
			currentForm.append(Strings.get(28), FormLayout.formItemStyle);
			currentForm.addCommand(backCommand);
			currentScreen = screenId;
			setScreen(currentForm);

			break;
		case 11:
			currentForm = new FormScreen(Strings.get(138),
					FormLayout.formWithoutHeaderStyle);
			currentForm.setCommandListener(this);
			currentForm.append(Strings.get(1), FormLayout.formItemStyle);

			String loginOnly = Main.instance.getAppProperty("wacko-loginonly");

			// With profiles allowed, one help text is shown; otherwise a template is filled in
			// with the property value.
			if (loginOnly.equals("off")) {
				currentForm.append(Strings.get(22), FormLayout.formItemStyle);
			} else {
				// Replace the '%' placeholder with the property value
				String template = Strings.get(16);
				int percentIndex = template.indexOf('%');
				// Strings 16 must contain '%'; for "Play at %." and the value "x" the result is
				// "Play at x.".
				template = template.substring(0, percentIndex) + loginOnly + template.substring(percentIndex + 1, template.length());
				currentForm.append(template, FormLayout.formItemStyle);
			}

			currentForm.append(Strings.get(53), FormLayout.formItemStyle);
			currentForm.append(Strings.get(72), FormLayout.formItemStyle);
			currentForm.addCommand(backCommand);
			currentScreen = screenId;
			setScreen(currentForm);

			break;
		case 14:
			// Without a list it shows progress and asks the session for one; onlinePlayers and
			// playerStatusFlags must have the same length.
			if (onlinePlayers != null) {
				FormScreen form = new FormScreen(Strings.get(116),
						FormLayout.formWithTitleStyle);
				Vector playerList = new Vector();
				Image iconImage;

				for (int i = 0; i < onlinePlayers.length; i++) {
					if ((playerStatusFlags[i] & 16) != 16) {
						iconImage = statusIcons[2];
					} else if ((playerStatusFlags[i] & 2) == 2) {
						iconImage = statusIcons[0];
					} else {
						iconImage = statusIcons[1];
					}

					playerList.addElement(new ListEntry(-1,
							onlinePlayers[i], iconImage));
				}

				ListEntry[] players = new ListEntry[onlinePlayers.length];
				playerList.copyInto(players);
				PlayerList list = new PlayerList("", players, this, -1, -1,
						new Command(Strings.get(95),
								Command.ITEM, 1), FormLayout.formItemStyle);
				form.append(list);
				form.setCommandListener(this);

				// The invite and add commands are offered only when there is at least one player
				// to pick.
				if (players.length > 0) {
					form.addCommand(new Command(Strings.get(98),
							Command.ITEM, 1));
				}

				form.addCommand(new Command(Strings.get(140), Command.ITEM, 2));

				if (players.length > 0) {
					form.addCommand(new Command(Strings.get(97),
							Command.ITEM, 3));
				}

				form.addCommand(backCommand);
				currentScreen = screenId;
				setScreen(form);

				break;
			}

			showSliderPrompt(Strings.get(133), 6);
			Main.instance.session.requestOnlineList();

			break;
		case 15:
			TextBox tf = new TextBox(Strings.get(140), "", 30, TextField.ANY);

			tf.addCommand(new Command(Strings.get(140),
					Command.ITEM, 1));
			tf.addCommand(cancelCommand);

			tf.setCommandListener(this);
			currentScreen = screenId;
			setScreen(tf);

			break;
		case 18:
			currentForm = new FormScreen(Strings.get(113),
					FormLayout.formWithTitleStyle);
			currentForm.setCommandListener(this);
			// The field is filled from playerFields, so that array must be loaded before this
			// screen opens.
			emailField.setText(playerFields[1]);
			currentForm.append(emailField, FormLayout.formItemStyle);
			currentForm.append(Strings.get(104), FormLayout.formItemSmallStyle);
			currentForm.addCommand(saveCommand);
			currentForm.addCommand(cancelCommand);
			currentScreen = screenId;
			setScreen(currentForm);

			break;
		case 19:
			currentForm = new FormScreen(Strings.get(94),
					FormLayout.formWithTitleStyle);
			currentForm.setCommandListener(this);
			currentForm.append(Strings.get(83));

			// friendNames must be set before this screen is built, since the confirm branch clears
			// it.
			for (int i = 0; i < friendNames.length; i++) {
				currentForm.append(friendNames[i]);
			}

			currentForm.addCommand(confirmCommand);
			currentForm.addCommand(exitCommand);
			currentScreen = screenId;
			setScreen(currentForm);

			break;
		// The sound prompt: exitCommand turns sound off, and the confirm command keeps it on or
		// sets a level.
		case 22:
			currentForm = new FormScreen("", FormLayout.formWithTitleStyle);
			currentForm.setCommandListener(this);
			currentForm
					.append(Strings.get(75));
			currentForm.addCommand(confirmCommand);
			currentForm.addCommand(exitCommand);
			currentScreen = screenId;
			setScreen(currentForm);

			break;
		// Its BACK command carries the exit label that the screen 23 branch compares.
		case 23:
			SelectionList languageMenu = new SelectionList("", Choice.IMPLICIT);
			languageMenu.setCommandListener(this);

			for (int i = 0; i < languageNames.length; i++) {
				languageMenu.append(languageNames[i], null);
			}

			languageMenu.addCommand(new Command(Strings.get(100), Command.BACK, 3));
			currentScreen = screenId;
			setScreen(languageMenu);
			
			break;
		}
	}

	/**
	 * Modes 11 and 12 save highScores as record 1 of "hof", then fall through as mode 9; modes 9
	 * and 10 load that record; any other mode asks the session for that board.
	 */
	public void updateHighScores(byte mode, boolean returnToMain) {
		hofMode = mode;
		String headerMessage = null;
		// Mode 12 differs from 11 only by this header, which showResultScreen puts above the list.
		if (hofMode == 12) {
			headerMessage = Strings.get(26);
		}

		if (hofMode == 11 || hofMode == 12) {
			RecordStore db = null;

			try {
				db = RecordStore.openRecordStore("hof", true);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(stream);
				// The record layout is an int count followed by one UTF string per entry, the same
				// layout read back below.
				dataOutputStream.writeInt(highScores.length);

				for (int i = 0; i < highScores.length; i++) {
					dataOutputStream.writeUTF(highScores[i]);
				}

				byte[] scores = stream.toByteArray();
				// Record ids in a record store start at 1, so the first addRecord creates the
				// record that setRecord(1, ...) later overwrites.
				if (db.getNumRecords() > 0) {
					db.setRecord(1, scores, 0, scores.length);
				} else {
					db.addRecord(scores, 0, scores.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					try {
						db.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Switching to 9 makes the saved list be read back and shown; for example mode 12
			// writes, reads and shows the list with its header.
			hofMode = 9;
		}

		// Both arrays are cleared here, so saving must be done above before they are reset.
		highScores = null;
		extraScores = null;

		if (hofMode == 9 || hofMode == 10) {
			extraScores = new String[0];
			RecordStore db = null;

			try {
				db = RecordStore.openRecordStore("hof", false);
				DataInputStream dataInputStream = new DataInputStream(
						new ByteArrayInputStream(db.getRecord(1)));
				highScores = new String[dataInputStream.readInt()];

				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = dataInputStream.readUTF();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a store that does not exist yet, shows the built-in five
				// entries.
				highScores = defaultScores;
			} finally {
				if (db != null) {
					try {
						db.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (hofMode != 10) {
				showResultScreen(headerMessage, returnToMain);
			}
		} else {
			// Any other mode is taken as an index into boardNames, and the board is fetched from
			// the session.
			Main.instance.session.setChannel(boardNames[hofMode]);
			// Requests five entries starting at 0 on the selected channel and shows progress.
			Main.instance.session.requestLeaderboard(0,
					5, "{p}$${un}$${s}", "o", "");
			showSliderPrompt(Strings.get(47), 4);
		}
	}
	
	/**
	 * Replaces any running game, first moving the canvas to state 6, then shows the canvas with a
	 * new unpaused BoardGame in state 4.
	 */
	public void createGameSession() {
		if (Main.instance.canvas.boardGame != null) {
			Main.instance.canvas.showState((byte) 6);
			Main.instance.canvas.boardGame = null;
		}
		
		Main.instance.canvas.boardGame = new BoardGame();
		Main.instance.canvas.boardGame.paused = false;
		
		Main.instance.canvas.showState((byte) 4);
		instance.setScreen(Main.instance.canvas);
	}
	
	/**
	 * Game start settings, copied into the BoardGame by launchGameThread.
	 */
	public byte playerCount;
	public long seed;
	public byte startPlayer;
	public boolean remoteGame;

	/**
	 * A local game gets seed -1 and a start player drawn from 0 to numPlayers - 1 through
	 * Main.randomInRange, then runs at once; a remote game continues only when ChatScreen.isPlayer
	 * is true for the session.
	 */
	public void startGame(byte numPlayers, boolean remoteGame) {
		createGameSession();
		
		playerCount = numPlayers;
		this.remoteGame = remoteGame;

		if (remoteGame) {
			if (ChatScreen.isPlayer(Main.instance.session)) {
				startOnlineGame();
			}
		} else {
			seed = -1;
			startPlayer = (byte) Main.randomInRange(0, numPlayers - 1);
			launchGameThread();
		}
	}

	/**
	 * Builds a fresh game, then sends the room a message such as "PREGAME,4821,1" carrying the
	 * random seed from 1 to 9999999 and the start player, so the other devices can use the same
	 * values.
	 */
	private void startOnlineGame() {
		createGameSession();
		
		Main.instance.canvas.boardGame.playerNames = GameRandom
				.collectPlayers();
		seed = Main.randomInRange(1, 9999999);
		startPlayer = (byte) Main.randomInRange(0, playerCount - 1);
		String pregameString = "PREGAME," + seed + ',' + startPlayer;
		Main.instance.session.currentRoom.sendData(pregameString);
		// One character byte per collected player name, so this array must be sized after
		// playerNames is set.
		Main.instance.canvas.boardGame.playerCharacters = new byte[Main.instance.canvas.boardGame.playerNames.length];

		GameRandom.instance.selectPiece(0);
	}

	/**
	 * Copies the stored start settings into the canvas's current BoardGame and runs it on a new
	 * thread; createGameSession must have set boardGame first.
	 */
	public void launchGameThread() {
		byte humanPlayer = (byte) GameRandom.findLocalPlayerIndex(Main.instance.canvas.boardGame.playerNames);

		// Falls back to player 0 when findLocalPlayerIndex returns -1.
		if (humanPlayer == -1) humanPlayer = 0;

		BoardGame game = Main.instance.canvas.boardGame;
		game.seed = seed;
		game.startPlayer = startPlayer;
		game.remoteGame = remoteGame;
		game.playerCount = playerCount;
		game.humanPlayer = humanPlayer;
		new Thread(game).start();
	}
}
