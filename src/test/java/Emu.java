/*
 * Runs the MIDlet under a headless MicroEmulator and drives it like a user, while a local HTTPS
 * cloud server runs as a child process. startServer launches that server once per JVM, feeds its
 * console lines into serverLines for mailedCode, and writes a temporary descriptor whose
 * Cloud-Host names the server's port. start then boots an emulator from a descriptor, and attach
 * waits until the IcqCanvas is current and ticking. Instance helpers read the canvas's private
 * fields by reflection and inject key and pointer events through DisplayAccess. After each event
 * they wait for the tick counter, so a following read sees the result.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: the stand-in server as the README starts it, and the MIDlet run headless in MicroEmulator. */
class Emu {
    /**
     * Shared by all tests in the JVM; it stays null until the first startServer call, and its
     * non-null value keeps later calls from starting another process.
     */
    static Process server;
    /**
     * Filled by the reader thread with each line the server prints; mailedCode takes lines off its
     * head and drops those it does not want.
     */
    static final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();
    static File jad;

    IcqCanvas canvas;
    MIDletAccess access;

    /** Starts stubs/CloudServer.java on a free port and writes a descriptor pointing Cloud-Host at it. */
    static synchronized void startServer() throws Exception {
        // The method is synchronized, so this check lets only the first caller start a process.
        if (server != null) return;
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes at the end of the try so
        // the child can bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server through the JDK's single-file source launcher, using a path relative to
        // the working directory, which must therefore be the project root; stderr is merged so one
        // reader drains both streams.
        server = new ProcessBuilder(java, "stubs/CloudServer.java", "" + port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Without a reader on the pipe, the child's output could fill the pipe buffer and block
        // the child; the loop ends when the stream closes, and read errors are ignored.
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) serverLines.add(l);
            } catch (Exception e) {}
        });
        // Daemon, so the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        jad = descriptor("localhost:" + port);
        // The deadline is longer than await's because the child must compile its source and, on a
        // first run, create its keystore with keytool before it listens.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // A plain TCP connect only proves the port is open, which is enough here; once the
            // deadline passes, the last connect failure is rethrown.
            try (Socket s = new Socket("localhost", port)) { return; } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Copies stubs/local.jad to a temp file that is deleted at JVM exit, replacing the rest of any
     * line after "Cloud-Host: " with the given host; the regex dot stops at a line break, so other
     * lines stay as they were.
     */
    static File descriptor(String cloudHost) throws Exception {
        String text = new String(Files.readAllBytes(new File("stubs/local.jad").toPath()), StandardCharsets.UTF_8);
        File f = File.createTempFile("icq", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), text.replaceAll("Cloud-Host: .*", "Cloud-Host: " + cloudHost).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A new emulator with its own record store in memory, running the MIDlet from the given descriptor. */
    static Emu start(File descriptor) throws Exception {
        // Clearing the current MIDlet first makes attach wait for the new one instead of finding
        // the previous test's.
        MIDletBridge.setCurrentMIDlet(null);
        // Loading the app with the system class loader lets attach cast the current screen to the
        // test's own IcqCanvas class; under a different loader that cast would fail.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", descriptor.getPath(), "IcqJimmMIDlet"});
        return attach();
    }

    /** Destroys the MIDlet and starts it again in the same emulator, on the same record store. */
    Emu restart() throws Exception {
        // The MIDlet is destroyed unconditionally, then the emulator re-initialises it on the same
        // in-memory store, which is how persistence tests see what was saved.
        access.destroyApp(true);
        MIDletBridge.setCurrentMIDlet(null);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static Emu attach() throws Exception {
        Emu emu = new Emu();
        // Both parts must hold: a MIDlet exists, and its Display shows an IcqCanvas rather than
        // some earlier screen.
        await(() -> MIDletBridge.getCurrentMIDlet() != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof IcqCanvas);
        emu.access = MIDletBridge.getMIDletAccess();
        emu.canvas = (IcqCanvas) Display.getDisplay(emu.access.midlet).getCurrent();
        // Waiting for a few ticks makes sure the canvas's tick loop is running before any input is
        // sent or any field is read.
        await(() -> emu.i("tick") > 2);
        return emu;
    }

    /**
     * Re-checks every 20 ms and fails with "timed out" after 15 seconds; reflection errors inside
     * the condition propagate at once.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The code the server "mailed" to this address: it prints it on its console. */
    static String mailedCode(String email) throws Exception {
        String prefix = "Code for " + email + ": ";
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String l = serverLines.poll(200, TimeUnit.MILLISECONDS);
            if (l != null && l.startsWith(prefix)) return l.substring(prefix.length()).trim();
        }
        throw new AssertionError("no code printed for " + email);
    }

    /**
     * Reads any declared field of IcqCanvas, private ones included; for a static field such as
     * KB_ROWS the instance is ignored. A wrong name surfaces as a RuntimeException wrapping
     * NoSuchFieldException.
     */
    Object get(String name) {
        try {
            Field f = IcqCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An int field comes back boxed as Integer; a field of any other type fails on the cast.
     */
    int i(String name) { return (Integer) get(name); }

    Vector v(String name) { return (Vector) get(name); }

    private DisplayAccess display() {
        return access.getDisplayAccess();
    }

    /** Presses and releases a game key once the canvas takes keys again, and waits until a tick has read it. */
    void key(int gameAction) throws Exception {
        // A press made while keyCooldown is non-zero could be lost, so it waits for zero first.
        // The tick is sampled before pressing, so the final wait needs three new ticks after the
        // press.
        await(() -> i("keyCooldown") == 0);
        int code = canvas.getKeyCode(gameAction);
        int t = i("tick");
        display().keyPressed(code);
        display().keyReleased(code);
        await(() -> i("tick") > t + 2);
    }

    /**
     * Unlike key, there is no cooldown wait; the same three-tick wait follows.
     */
    void tap(int x, int y) throws Exception {
        int t = i("tick");
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        await(() -> i("tick") > t + 2);
    }

    /** Taps the text into the on-screen keyboard, then OK. */
    void type(String text) throws Exception {
        // Uses the first keyboard row that contains each character. Rows span the width minus 6 px
        // margins and are 22 px high from y 66. Example: width 240 and a ten-key row give keyW 22,
        // so index 2 of row 1 is tapped at x 6+44+11=61, y 66+22+11=99. A character found in no
        // row runs past the array and throws.
        String[] rows = (String[]) get("KB_ROWS");
        int w = i("width");
        for (char c : text.toCharArray()) {
            int row = 0;
            while (rows[row].indexOf(c) < 0) row++;
            int keyW = (w - 12) / rows[row].length();
            tap(6 + rows[row].indexOf(c) * keyW + keyW / 2, 66 + row * 22 + 11);
        }
        // The OK key sits in the bottom-right corner.
        tap(w - 5, i("height") - 5);
    }

    void screen(int expected) throws Exception {
        await(() -> i("screen") == expected);
    }

    void banner(String expected) throws Exception {
        await(() -> expected.equals(get("statusBanner")));
    }

    /**
     * Returns -1 when the UIN is absent; the index also addresses the parallel cNick and cUnread
     * vectors.
     */
    int contact(String uin) {
        return v("cUin").indexOf(uin);
    }

    /** Opens the contact's chat from the contact list by tapping its row. */
    void openChat(String uin) throws Exception {
        // Row height is at least 30 px, or two default-font lines plus 4. Rows start at y 26, and
        // height-68 pixels of them are visible. Example: height 320 and rowH 30 give 8 visible
        // rows; for index 10, DOWN is pressed until contactScroll reaches 3, then the tap lands at
        // y 26+7*30+15=251.
        int rowH = Math.max(30, Font.getDefaultFont().getHeight() * 2 + 4);
        await(() -> contact(uin) >= 0);
        int idx = contact(uin);
        int visible = Math.max(1, (i("height") - 68) / rowH);
        while (idx >= i("contactScroll") + visible) key(Canvas.DOWN);
        tap(10, 26 + (idx - i("contactScroll")) * rowH + rowH / 2);
        screen(2);
    }
}
