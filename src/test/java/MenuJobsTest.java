/*
 * Drives the real MIDlet through EmulatorHarness with key presses, then checks
 * ScreenController.instance.currentScreen, the shown Displayable and the statics of Main and
 * Strings. JUnit builds a new test instance per method, so each test gets a fresh harness and
 * record store. tearDown stops the MIDlet and checks that its threads ended. The settings test
 * restarts the same harness, which keeps its store, to see what was saved.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The main-menu jobs that need no server: settings, languages, help, about, high scores, sound, exit. */
public class MenuJobsTest {
    private final EmulatorHarness emulator = new EmulatorHarness();

    @After
    public void tearDown() throws Exception {
        emulator.stop();
    }

    /** Starts with saved settings (or picks English first) and returns at the main menu. */
    private SelectionList mainMenu() throws Exception {
        // The first FIRE leaves the opening display. Screen 23, the language list, appears only
        // without saved settings, and FIRE takes its first row before screen 22 is awaited.
        emulator.start();
        emulator.press(EmulatorHarness.FIRE);
        assertTrue(emulator.waitFor(() -> ScreenController.instance.currentScreen >= 22, 8000));
        if (ScreenController.instance.currentScreen == 23) {
            StartJobTest.waitScreen(emulator, 23, SelectionList.class);
            emulator.press(EmulatorHarness.FIRE);
        }
        StartJobTest.waitScreen(emulator, 22, FormScreen.class);
        return StartJobTest.toMainMenu(emulator);
    }

    /** Chooses a row of the list shown now and waits for the screen it opens. */
    private FormScreen open(int row, int screen) {
        // Presses DOWN row times, then FIRE.
        for (int i = 0; i < row; i++) {
            emulator.press(EmulatorHarness.DOWN);
        }
        emulator.press(EmulatorHarness.FIRE);
        StartJobTest.waitScreen(emulator, screen, FormScreen.class);
        return (FormScreen) emulator.current();
    }

    private static String text(FormScreen form, int item) {
        return ((TextLabel) form.get(item)).getText();
    }

    @Test
    public void settingsAreSavedAppliedAndKeptAfterARestart() throws Exception {
        mainMenu();
        assertEquals(0, Main.currentTrack); // the menu music plays
        // Three RIGHT presses on successive rows of the settings form, then SOFT_RIGHT to leave.
        // The result must apply at once: Spanish labels, music off, volume 3.
        open(3, 6);
        emulator.press(EmulatorHarness.RIGHT, EmulatorHarness.DOWN, EmulatorHarness.RIGHT,
            EmulatorHarness.DOWN, EmulatorHarness.RIGHT, EmulatorHarness.SOFT_RIGHT);
        assertTrue(emulator.waitFor(() -> emulator.current() == ScreenController.instance.mainMenu, 8000));
        assertEquals("Nueva partida", ScreenController.instance.mainMenu.getItemLabel(0));
        assertEquals(-1, Main.currentTrack); // music off
        assertEquals(3, Main.instance.volumeLevel);

        // Same harness, same record store: the restart skips the language list and must load the
        // saved values.
        emulator.stop();
        emulator.start();
        StartJobTest.reach(emulator, 22, FormScreen.class);
        assertEquals(3, Main.instance.volumeLevel);
        assertEquals(0, Main.instance.musicEnabled);
        assertEquals(1, Main.instance.languageIndex);
        assertEquals("Nueva partida", Strings.get(30));
    }

    @Test
    public void noOnTheSoundQuestionTurnsSoundOff() throws Exception {
        emulator.start();
        StartJobTest.reach(emulator, 23, SelectionList.class);
        // Two DOWN presses pick the third language, which the German label confirms; SOFT_RIGHT on
        // screen 22 must then show the canvas with sound off.
        emulator.press(EmulatorHarness.DOWN, EmulatorHarness.DOWN, EmulatorHarness.FIRE);
        StartJobTest.waitScreen(emulator, 22, FormScreen.class);
        assertEquals("Neues Spiel", Strings.get(30));
        emulator.press(EmulatorHarness.SOFT_RIGHT);
        assertTrue(emulator.waitFor(() -> emulator.current() == Main.instance.canvas, 8000));
        assertEquals(0, Main.instance.volumeLevel);
        assertEquals(-1, Main.currentTrack);
    }

    @Test
    public void helpPagesOpenAndOnlineHelpNamesTheSignUpAddress() throws Exception {
        // Set before start so it reaches the app properties the online help page reads.
        emulator.set("wacko-loginonly", "www.example.org");
        mainMenu();
        int[] screens = {9, 11, 8};
        // Strings ids expected as item 0 of the three help pages, in row order.
        int[] firstTexts = {67, 1, 37};
        for (int row = 0; row < 3; row++) {
            // Each pass reopens the help list from the main menu, then opens help row number row.
            emulator.press(EmulatorHarness.DOWN, EmulatorHarness.DOWN, EmulatorHarness.DOWN, EmulatorHarness.DOWN,
                EmulatorHarness.FIRE);
            StartJobTest.waitScreen(emulator, 7, SelectionList.class);
            FormScreen page = open(row, screens[row]);
            assertEquals(Strings.get(firstTexts[row]), text(page, 0));
            if (screens[row] == 11) {
                assertTrue(text(page, 1).indexOf("www.example.org") >= 0);
            }
            emulator.press(EmulatorHarness.SOFT_RIGHT); // back to the help menu
            StartJobTest.waitScreen(emulator, 7, SelectionList.class);
            emulator.press(EmulatorHarness.SOFT_RIGHT); // back to the main menu
            assertTrue(emulator.waitFor(() -> emulator.current() == ScreenController.instance.mainMenu, 8000));
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        mainMenu();
        // Row 5 opens screen 4, whose item 4 must show the version.
        FormScreen about = open(5, 4);
        assertEquals("V. 4.0.1", text(about, 4));
    }

    @Test
    public void highScoresComeFromTheStoreOrTheBuiltInList() throws Exception {
        mainMenu();
        // With nothing saved, item 1 shows the built-in list's first entry.
        FormScreen board = open(2, 17);
        assertEquals("1 - NATASHA 55", text(board, 1));
        emulator.press(EmulatorHarness.SOFT_RIGHT);
        assertTrue(emulator.waitFor(() -> emulator.current() == ScreenController.instance.mainMenu, 8000));

        // The array holds one entry as rank, name, score; updateHighScores runs on the event
        // thread like any MIDlet call.
        ScreenController.instance.highScores = new String[] {"1", "ANNA", "80"};
        emulator.run(() -> ScreenController.instance.updateHighScores((byte) 11, true));
        // After the update, SOFT_RIGHT must lead back to the main menu.
        emulator.press(EmulatorHarness.SOFT_RIGHT);
        assertTrue(emulator.waitFor(() -> emulator.current() == ScreenController.instance.mainMenu, 8000));
        board = open(2, 17);
        assertEquals("1 - ANNA 80", text(board, 1));
        // Two items: item 0 and the single stored entry, with no built-in entries left.
        assertEquals(2, board.content.itemsList.size());
    }

    @Test
    public void exitEndsTheMidletFromTheLanguageList() throws Exception {
        emulator.start();
        StartJobTest.reach(emulator, 23, SelectionList.class);
        // SOFT_RIGHT on the language list must end the MIDlet; exited turns true once it calls
        // notifyDestroyed.
        emulator.press(EmulatorHarness.SOFT_RIGHT);
        assertTrue(emulator.waitFor(emulator::exited, 8000));
    }
}
