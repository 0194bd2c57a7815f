import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The start job: splash, language list on the first run, sound question, title, main menu. */
public class StartJobTest {
    private final EmulatorHarness emulator = new EmulatorHarness();

    @After
    public void tearDown() throws Exception {
        emulator.stop();
    }

    /** Skips the splash and waits for the given ScreenController screen. */
    static void reach(EmulatorHarness emulator, int screen, Class<?> kind) {
        // FIRE skips the splash.
        emulator.press(EmulatorHarness.FIRE);
        waitScreen(emulator, screen, kind);
    }

    /** Waits until the given screen number is set and a Displayable of that kind is shown. */
    static void waitScreen(EmulatorHarness emulator, int screen, Class<?> kind) {
        // The screen number, the Displayable's kind and isShown must all hold before the wait
        // ends.
        assertTrue(emulator.waitFor(() -> ScreenController.instance.currentScreen == screen
            && kind.isInstance(emulator.current()) && emulator.current().isShown(), 8000));
    }

    /** From the sound question: "Yes", then a key on the title scene; returns the main menu. */
    static SelectionList toMainMenu(EmulatorHarness emulator) {
        // SOFT_LEFT answers "Yes", which leaves volumeLevel at 2.
        emulator.press(EmulatorHarness.SOFT_LEFT);
        assertTrue(emulator.waitFor(() -> emulator.current() == Main.instance.canvas, 8000));
        emulator.press(EmulatorHarness.FIRE);
        assertTrue(emulator.waitFor(() -> emulator.current() == ScreenController.instance.mainMenu, 8000));
        return ScreenController.instance.mainMenu;
    }

    @Test
    public void firstRunAsksLanguageThenSoundAndSecondRunSkipsTheLanguageList() throws Exception {
        emulator.start();
        // The canvas with the splash comes first.
        assertSame(Main.instance.canvas, emulator.current());
        reach(emulator, 23, SelectionList.class);
        assertEquals("English", ((SelectionList) emulator.current()).getItemLabel(0));
        assertEquals("Deutsch", ((SelectionList) emulator.current()).getItemLabel(2));
        emulator.press(EmulatorHarness.FIRE);
        waitScreen(emulator, 22, FormScreen.class);

        SelectionList menu = toMainMenu(emulator);
        String[] rows = {"New game", "Play online", "High scores", "Settings", "Help", "About"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], menu.getItemLabel(i));
        }
        assertEquals(2, Main.instance.volumeLevel);

        emulator.stop();
        // The second start in the same JVM skips the language list, so the choice made above
        // persisted.
        emulator.start();
        reach(emulator, 22, FormScreen.class);
        toMainMenu(emulator);
        emulator.press(EmulatorHarness.SOFT_RIGHT); // Exit
        assertTrue(emulator.waitFor(emulator::exited, 8000));
    }
}
