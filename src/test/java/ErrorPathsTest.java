/*
 * Covers failure paths against the shared local server: a malformed email, a too-short and a wrong
 * registration code, a UIN of under four characters, an unreachable host, and a listener that does
 * not speak TLS. Each test boots its own emulator. atEmailScreen walks from login to the email
 * screen, types an address and submits it without waiting for the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The error paths that registration, adding a contact and every network job rest on. */
public class ErrorPathsTest {
    @BeforeClass
    public static void server() throws Exception {
        Emu.startServer();
    }

    /**
     * Login items are 29 px apart from y 78, so index 4 opens screen 6; on that screen the email
     * field is at y 96 and the submit item 36 px below it.
     */
    static Emu atEmailScreen(Emu emu, String email) throws Exception {
        emu.tap(20, 78 + 4 * 29 + 10);
        emu.screen(6);
        emu.tap(20, 96 + 10);
        emu.type(email);
        emu.screen(6);
        emu.tap(20, 96 + 36 + 10);
        return emu;
    }

    @Test
    public void registrationRefusesABadEmailAShortCodeAndAWrongCode() throws Exception {
        Emu emu = atEmailScreen(Emu.start(Emu.jad), "a@b");
        emu.banner("Email!");
        assertEquals(6, emu.i("screen"));
        emu.tap(20, 96 + 10);
        emu.type(".ru");
        emu.tap(20, 96 + 36 + 10);
        emu.screen(7);
        String code = Emu.mailedCode("a@b.ru");
        emu.tap(20, 90 + 10);
        emu.type("12");
        emu.tap(20, 90 + 32 + 10);
        // A two-digit code gets "Code!", a different banner from the "Bad code!" that the server's
        // BAD_CODE answer brings later.
        emu.banner("Code!");
        // Changing only the first digit keeps six digits but makes the code differ: 912345 becomes
        // 112345, and 412345 becomes 912345.
        String wrong = (code.charAt(0) == '9' ? "1" : "9") + code.substring(1);
        emu.tap(20, 90 + 10);
        emu.tap(emu.i("width") / 2, emu.i("height") - 5);
        emu.tap(emu.i("width") / 2, emu.i("height") - 5);
        emu.tap(3, 70);
        emu.tap(20, 55);
        emu.type(wrong);
        emu.tap(20, 90 + 32 + 10);
        emu.banner("Bad code!");
        assertEquals(wrong, emu.get("regCode"));
        assertEquals(7, emu.i("screen"));
        // myUin is still the initial 100500, so no failed step assigned a UIN.
        assertEquals("100500", emu.get("myUin"));
    }

    @Test
    public void aUinShorterThanFourCharactersIsNotAdded() throws Exception {
        Emu emu = Emu.start(Emu.jad);
        // Connect is login item 3; the list size is taken before trying to add.
        emu.tap(20, 78 + 3 * 29 + 10);
        emu.screen(1);
        int contacts = emu.v("cUin").size();
        emu.key(Canvas.LEFT);
        emu.screen(4);
        // "123" has three characters, so the list must come back with the same number of contacts.
        emu.key(Canvas.FIRE);
        emu.type("123");
        emu.screen(1);
        assertEquals(contacts, emu.v("cUin").size());
    }

    @Test
    public void anUnreachableServerShowsNetworkErrorAndAPlainHttpServerGetsNothing() throws Exception {
        int port;
        // The port is freed at once, so nothing listens there and the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Emu emu = atEmailScreen(Emu.start(Emu.descriptor("localhost:" + port)), "net@mail.ru");
        emu.banner("Network error!");
        assertEquals(6, emu.i("screen"));

        // A listener that keeps the first bytes of each connection and hangs up: the client must open with TLS.
        List<String> starts = new CopyOnWriteArrayList<>();
        try (ServerSocket listener = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket c = listener.accept()) {
                            // At most 4 bytes are kept; a connection closed before sending gives n
                            // = -1, and so an empty string.
                            byte[] b = new byte[4];
                            int n = c.getInputStream().read(b);
                            starts.add(new String(b, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
                        }
                    }
                } catch (Exception e) {}
            });
            t.setDaemon(true);
            t.start();
            emu = atEmailScreen(Emu.start(Emu.descriptor("localhost:" + listener.getLocalPort())), "net@mail.ru");
            emu.banner("Network error!");
            assertTrue(starts.toString(), !starts.isEmpty());
            // 0x16 is the TLS handshake record type that opens a ClientHello; a plain HTTP request
            // would start with a method letter instead.
            for (String start : starts) assertTrue(start, start.charAt(0) == 0x16);
        }
    }
}
