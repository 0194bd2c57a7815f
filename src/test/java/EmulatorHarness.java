/*
 * Test harness: runs the MIDlet of pom.xml's MIDlet-1 (Main) in MicroEmulator 2.0.4's headless
 * device in the test JVM: system class loader (tests read the MIDlet's statics), RMS in memory,
 * app properties = pom.xml's manifestEntries with ${...} resolved.
 *   EmulatorHarness h = new EmulatorHarness();  // fresh RMS; the same instance keeps its RMS
 *   h.set("wacko-loginonly", "x").serverPort(p); // optional overrides, before start()
 *   h.start();                                   // startApp; returns once a Displayable is shown
 *   h.press(EmulatorHarness.DOWN, EmulatorHarness.FIRE, '5'); // key codes through the emulator
 *   h.waitFor(() -> h.current() instanceof X, 5000);  // false on timeout
 *   h.command("Exit");  // a Command added with addCommand to current(), via its listener
 *   h.run(r);           // r on the MIDlet's event thread (e.g. Poller.callCommandListener)
 *   h.stop();           // destroyApp(true); fails if threads it started (but PollThread) run on
 *   h.start();          // second start with the same RMS
 * exited(): the MIDlet called notifyDestroyed. Soft keys reach a Canvas as -6 / -7.
 */
import java.io.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.*;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EmulatorHarness {
    /** Key codes of MicroEmulator's default device; digits are '0'..'9'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
        SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';

    private static Context context; // one per JVM: its input method keeps a timer thread
    /**
     * Insertion order keeps the JAD lines in pom.xml's order.
     */
    private final Map<String, String> entries = new LinkedHashMap<String, String>();
    /**
     * Values for ${name} placeholders: the project version and every <properties> entry.
     */
    private final Map<String, String> vars = new LinkedHashMap<String, String>();
    private RecordStoreManager rms;
    private Common emulator;
    private MIDlet midlet;
    /**
     * Threads alive before startApp; stop only checks threads that are not in this set.
     */
    private Set<Thread> before;

    /** Reads the app properties from pom.xml (in ${basedir} or the working directory). */
    public EmulatorHarness() {
        try {
            Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(System.getProperty("basedir", "."), "pom.xml")).getDocumentElement();
            // Only direct children of <project> are read, so a <version> nested in a parent block
            // is ignored.
            for (Node n = project.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("version".equals(n.getNodeName())) {
                    vars.put("project.version", n.getTextContent().trim());
                } else if ("properties".equals(n.getNodeName())) {
                    children(n, vars);
                }
            }
            // Only the first manifestEntries counts. Without one, item(0) is null and the failure
            // surfaces as "cannot read pom.xml".
            children(project.getElementsByTagName("manifestEntries").item(0), entries);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read pom.xml", e);
        }
    }

    private static void children(Node parent, Map<String, String> into) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Text is trimmed, and a repeated element name keeps its last value.
                into.put(n.getNodeName(), n.getTextContent().trim());
            }
        }
    }

    /** Overrides (null: removes) an app property for the next start(). */
    public EmulatorHarness set(String key, String value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
        return this;
    }

    /** Sets ${server.port} of the app properties' URLs. */
    public EmulatorHarness serverPort(int port) {
        vars.put("server.port", String.valueOf(port));
        return this;
    }

    /** The app property as the MIDlet reads it. */
    public String property(String key) {
        String v = entries.get(key);
        for (Map.Entry<String, String> e : vars.entrySet()) {
            v = v == null ? null : v.replace("${" + e.getKey() + "}", e.getValue());
        }
        return v;
    }

    /** Starts the MIDlet (stopping a running one) and waits until it shows a Displayable. */
    public MIDlet start() throws Exception {
        // One MIDlet at a time. The RMS survives, which is what a restart test relies on.
        stop();
        File jad = File.createTempFile("harness", ".jad");
        jad.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        for (String key : entries.keySet()) {
            w.write(key + ": " + property(key) + "\n");
        }
        w.close();
        // A MIDlet-1 value is "name, icon, class". "Game, /g.png, Main" gives "Main". Without
        // MIDlet-1 this throws.
        String cls = property("MIDlet-1").split(",")[2].trim();
        if (context == null) {
            context = new Context();
        }
        emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        // Copied into an ArrayList because initParams removes what it consumes, and a fixed-size
        // list would reject that.
        for (String s : new String[] {"--rms", "memory", "--appclassloader", "system", cls,
                "--propertiesjad", jad.getAbsolutePath()}) {
            args.add(s); // initParams consumes the list
        }
        emulator.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The first start adopts the emulator's memory RMS. Later starts hand the same store back,
        // so saved data persists across restarts.
        if (rms == null) {
            rms = emulator.getRecordStoreManager();
        } else {
            emulator.setRecordStoreManager(rms);
        }
        before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // A leftover MIDlet from a previous start must not count as started, so the wait asks for
        // a new instance of cls.
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        final Class<?> type = Class.forName(cls);
        if (!waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
                && type.isInstance(MIDletBridge.getCurrentMIDlet()), 10000)) {
            throw new IllegalStateException(cls + " did not start");
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!waitFor(() -> current() != null, 10000)) {
            throw new IllegalStateException(cls + " showed no Displayable");
        }
        return midlet;
    }

    public MIDlet midlet() {
        return midlet;
    }

    private static MIDletAccess access(MIDlet m) {
        MIDletContext c = m == null ? null : MIDletBridge.getMIDletContext(m);
        return c == null ? null : c.getMIDletAccess();
    }

    private DisplayAccess display() {
        MIDletAccess a = access(midlet);
        return a == null ? null : a.getDisplayAccess();
    }

    /** The MIDlet's current Displayable (null once it ended). */
    public Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** True once the MIDlet ended itself with notifyDestroyed. */
    public boolean exited() {
        // After notifyDestroyed the bridge's current MIDlet is another one, not ours.
        return midlet != null && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Presses and releases each key through the emulator; returns once each is dispatched. */
    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            DisplayAccess d0 = display();
            d0.keyPressed(k);
            d0.keyReleased(k);
            // display() is null once the MIDlet ended, so the remaining keys are dropped.
            if (exited()) {
                return;
            }
            // Lets the key events run on the event thread before current() is read.
            sync();
            final Displayable d = current(); // BoxRenderer keeps one key until its next frame
            if (d instanceof BoxRenderer) {
                waitFor(() -> ((BoxRenderer) d).pendingKey == null, 8000);
            }
        }
    }

    /** Runs r on the MIDlet's event thread after the events queued before; waits, rethrows. */
    public void run(final Runnable r) {
        // The latch and holder carry completion and any RuntimeException back to the calling
        // thread.
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] thrown = new RuntimeException[1];
        display().getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            } finally {
                done.countDown();
            }
        });
        // Gives up after 5 s without throwing, and stops waiting once the MIDlet exited.
        waitFor(() -> done.getCount() == 0 || exited(), 5000);
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Waits until the events queued so far have been dispatched. */
    public void sync() {
        // callSerially runs after the events queued before it, so an empty runnable marks the
        // queue as drained.
        run(() -> { });
    }

    /** Polls every 20 ms: true once the condition holds (exceptions count as false). */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // do-while checks at least once, even with a timeout of 0. An interrupt ends the wait with
        // false.
        do {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // not ready yet
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The Commands the emulator holds for current() (those added with addCommand). */
    public List<Command> commands() {
        List<Command> list = new ArrayList<Command>();
        // Throws NullPointerException when no MIDlet is running.
        DisplayableUI ui = display().getCurrentUI();
        for (Object o : ui.getCommandsUI()) {
            list.add(((CommandUI) o).getCommand());
        }
        return list;
    }

    /** Calls current()'s CommandListener with its Command of that label, on the event thread. */
    public void command(String label) {
        // Captured before the search so the listener gets the Displayable the command belongs to.
        final Displayable shown = current();
        for (final Command c : commands()) {
            // The first Command with that label wins.
            if (c.getLabel().equals(label)) {
                final DisplayAccess d = display();
                run(() -> d.commandAction(c, shown));
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + shown);
    }

    /** destroyApp(true) (of the launcher if exited); waits 5 s for the MIDlet's threads to end. */
    public void stop() throws Exception {
        if (midlet == null) {
            return;
        }
        // After an exit the current MIDlet is the launcher, so that one is destroyed.
        MIDletAccess a = access(exited() ? MIDletBridge.getCurrentMIDlet() : midlet);
        final BoxRenderer canvas = Main.instance == null ? null : Main.instance.canvas;
        if (canvas != null && canvas.thread != null) { // end its frame loop while the display still paints
            // Clearing thread stops the frame loop. The result of the wait is ignored, and
            // destroyApp runs either way.
            canvas.thread = null;
            waitFor(() -> canvas.finished, 8000);
        }
        if (a != null) {
            a.destroyApp(true);
        }
        // Cleared before the thread check so a stop after a failed check returns at once.
        midlet = null;
        final List<Thread> left = new ArrayList<Thread>();
        if (!waitFor(() -> {
            left.clear();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only new, live, non-daemon threads count as the MIDlet's.
                if (!before.contains(t) && t.isAlive() && !t.isDaemon()
                        && !(t instanceof PollThread) // polls forever by design, one per JVM
                        && !t.getName().startsWith("Timer-")) { // the emulator's; the MIDlet has none
                    left.add(t);
                }
            }
            return left.isEmpty();
        }, 5000)) {
            throw new IllegalStateException("MIDlet threads still running: " + left);
        }
    }

    /** The headless device's context, as MicroEmulator's Headless runner builds it. */
    private static class Context implements EmulatorContext {
        private final DisplayComponent component = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return component;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public java.io.InputStream getResourceAsStream(String name) {
            // Resolved through the current MIDlet's class, so this throws when no MIDlet is
            // current.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Always false: a platform request is never handled.
            return false;
        }
    }
}
