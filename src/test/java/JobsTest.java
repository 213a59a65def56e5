/*
 * Runs each user-facing job end to end against the local server, with a fresh emulator per test.
 * Results are checked through the canvas's private fields and, once, through the record store. The
 * tests rely on these screen numbers: 0 is login, 1 the contact list, 2 a chat, 5 the keyboard, 6
 * and 7 the email and code steps, and 8 settings. write and hasMessage let chat tests send text
 * and then look it up in the message vectors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job, driving the MIDlet as a user does: game keys and taps at the drawn hit boxes. */
public class JobsTest {
    @BeforeClass
    public static void server() throws Exception {
        Emu.startServer();
    }

    /** From the login screen: Connect is its fourth item. */
    static Emu connected(Emu emu) throws Exception {
        // Item rows are 29 px apart from y 78, so y 175 is Connect.
        emu.tap(20, 78 + 3 * 29 + 10);
        emu.screen(1);
        return emu;
    }

    /** Writes the text in the open chat through the soft key and the on-screen keyboard. */
    static void write(Emu emu, String text) throws Exception {
        // The bottom-left soft key opens the keyboard (screen 5), and OK returns to the chat
        // (screen 2) with the text sent.
        emu.tap(5, emu.i("height") - 5);
        emu.screen(5);
        emu.type(text);
        emu.screen(2);
    }

    /**
     * msgText, msgChatUin and msgAuthor are parallel vectors read by index. Author "1" marks an
     * outgoing message and "0" an incoming one; a null text matches any message.
     */
    static boolean hasMessage(Emu emu, String chatUin, boolean outgoing, String text) {
        for (int k = 0; k < emu.v("msgText").size(); k++) {
            if (chatUin.equals(emu.v("msgChatUin").elementAt(k)) && (outgoing ? "1" : "0").equals(emu.v("msgAuthor").elementAt(k))
                && (text == null || text.equals(emu.v("msgText").elementAt(k)))) return true;
        }
        return false;
    }

    @Test
    public void loginEditsUinAndNickCyclesStatusAndConnects() throws Exception {
        Emu emu = Emu.start(Emu.jad);
        // Typing "7" appends to the initial UIN 100500, giving 1005007.
        emu.key(Canvas.FIRE);
        emu.screen(5);
        emu.type("7");
        emu.screen(0);
        emu.key(Canvas.DOWN);
        emu.key(Canvas.FIRE);
        emu.screen(5);
        // GAME_A in the keyboard takes off the last character, so "Guest" becomes "Gues" and then
        // "Guess".
        emu.key(Canvas.GAME_A);
        emu.type("s");
        emu.screen(0);
        // FIRE on the third item cycles the status, which the saved record shows as 1; FIRE on the
        // fourth item connects.
        emu.key(Canvas.DOWN);
        emu.key(Canvas.FIRE);
        emu.key(Canvas.DOWN);
        emu.key(Canvas.FIRE);
        emu.screen(1);
        assertEquals("1005007", emu.get("myUin"));
        assertEquals("Guess", emu.get("myNick"));
        // The store is opened without creating it, so the test fails if the MIDlet has not saved;
        // record 1 starts with uin|nick|status|.
        RecordStore store = RecordStore.openRecordStore("IcqJimmCloudV5", false);
        assertTrue(new String(store.getRecord(1), "UTF-8").startsWith("1005007|Guess|1|"));
        store.closeRecordStore();
    }

    @Test
    public void profileAndSettingsPersistOnANewStart() throws Exception {
        Emu emu = Emu.start(Emu.jad);
        // The first three login items are tapped: "3" goes after the UIN, "x" after the nick, and
        // one tap on the status moves it to 1.
        emu.tap(20, 78 + 10);
        emu.type("3");
        emu.tap(20, 78 + 29 + 10);
        emu.type("x");
        emu.tap(20, 78 + 2 * 29 + 10);
        // RIGHT leaves login for settings (screen 8); the keys that follow change language, theme
        // and touch before the restart.
        emu.key(Canvas.RIGHT);
        emu.screen(8);
        emu.key(Canvas.DOWN);
        emu.key(Canvas.RIGHT);
        emu.key(Canvas.DOWN);
        emu.key(Canvas.FIRE);
        emu.key(Canvas.UP);
        emu.key(Canvas.UP);
        emu.key(Canvas.FIRE);
        // restart reuses the same in-memory store, so these values must come from what the MIDlet
        // saved.
        emu = emu.restart();
        assertEquals("1005003", emu.get("myUin"));
        assertEquals("Guestx", emu.get("myNick"));
        assertEquals(1, emu.i("myStatus"));
        assertEquals(1, emu.i("lang"));
        assertEquals(1, emu.i("themeMode"));
        assertFalse((Boolean) emu.get("touchEnabled"));
    }

    @Test
    public void registrationByEmailGivesAUinAndShowsTheList() throws Exception {
        Emu emu = Emu.start(Emu.jad);
        emu.tap(20, 78 + 4 * 29 + 10);
        emu.screen(6);
        // Same registration flow as a tap-driven one, but with FIRE and DOWN on the focused items.
        emu.key(Canvas.FIRE);
        emu.type("r.eg@mail.ru");
        emu.screen(6);
        emu.key(Canvas.DOWN);
        emu.key(Canvas.FIRE);
        emu.screen(7);
        // The code is read from the server's console, where /send_code prints it.
        String code = Emu.mailedCode("r.eg@mail.ru");
        emu.key(Canvas.FIRE);
        emu.type(code);
        emu.screen(7);
        emu.key(Canvas.DOWN);
        emu.key(Canvas.FIRE);
        emu.screen(1);
        String uin = (String) emu.get("myUin");
        // A registered UIN replaces the initial 100500; the server numbers new UINs from 500001.
        assertTrue(uin, !uin.equals("100500") && uin.matches("\\d+"));
        emu.banner("UIN: " + uin + "!");
        assertEquals("r.eg@mail.ru", emu.get("myEmail"));
    }

    @Test
    public void botRepliesLaterAndMarksTheChatUnreadWhenItIsNotOpen() throws Exception {
        // Contact 100002 answers with a delay: no incoming message exists right after sending. The
        // reply arrives after RIGHT has left the chat for the list, so that contact's unread flag
        // is "1".
        Emu emu = connected(Emu.start(Emu.jad));
        emu.openChat("100002");
        write(emu, "hi");
        assertTrue(hasMessage(emu, "100002", true, "hi"));
        assertFalse(hasMessage(emu, "100002", false, null));
        emu.key(Canvas.RIGHT);
        emu.screen(1);
        Emu.await(() -> hasMessage(emu, "100002", false, null));
        assertEquals("1", emu.v("cUnread").elementAt(emu.contact("100002")));
    }

    @Test
    public void cloudMessageReachesTheOtherClientAndOnlineUsersBecomeContacts() throws Exception {
        // Two emulators share the server: bob appends "9" to become 1005009, while ann keeps
        // 100500 and writes to him. Bob's client gets ann's nick from the server, adds her as a
        // contact, and marks her chat unread.
        Emu bob = Emu.start(Emu.jad);
        bob.tap(20, 78 + 10);
        bob.type("9");
        connected(bob);
        Emu ann = connected(Emu.start(Emu.jad));
        ann.openChat("1005009");
        write(ann, "privet");
        Emu.await(() -> hasMessage(bob, "100500", false, "privet"));
        assertEquals("Guest", bob.v("cNick").elementAt(bob.contact("100500")));
        assertEquals("1", bob.v("cUnread").elementAt(bob.contact("100500")));
    }

    @Test
    public void quickPhraseIsSentFromTheChatHeader() throws Exception {
        Emu emu = connected(Emu.start(Emu.jad));
        emu.openChat("100003");
        int before = emu.v("msgText").size();
        // The chat header at (40, 10) sends one of QUICK_PHRASES; tap's tick wait is enough for
        // the message to be stored.
        emu.tap(40, 10);
        String last = (String) emu.v("msgText").lastElement();
        assertTrue(Arrays.asList((String[]) emu.get("QUICK_PHRASES")).contains(last));
        assertEquals(before + 1, emu.v("msgText").size());
    }

    @Test
    public void menuAddsAUinRefreshesSetsStatusAndReturnsToLogin() throws Exception {
        Emu emu = connected(Emu.start(Emu.jad));
        // The menu opens from the bottom-left soft key. Its items are 26 px apart from y 28: add
        // contact, refresh, status, and at index 4 the way back to login.
        int bottom = emu.i("height") - 5;
        emu.tap(5, bottom);
        emu.screen(4);
        emu.tap(20, 28 + 10);
        emu.type("4242");
        emu.screen(1);
        // A contact added by UIN is named "UIN_" plus the number.
        assertEquals("UIN_4242", emu.v("cNick").elementAt(emu.contact("4242")));
        emu.tap(5, bottom);
        emu.tap(20, 28 + 26 + 10);
        emu.banner("Sync...");
        emu.screen(1);
        emu.tap(5, bottom);
        emu.tap(20, 28 + 2 * 26 + 10);
        emu.screen(3);
        // Status items are 28 px apart from y 32; the third sets myStatus to 2.
        emu.tap(20, 32 + 2 * 28 + 10);
        emu.screen(1);
        assertEquals(2, emu.i("myStatus"));
        emu.tap(5, bottom);
        emu.tap(20, 28 + 4 * 26 + 10);
        emu.screen(0);
    }

    @Test
    public void settingsToggleTouchLanguageThemeTimezoneAndSound() throws Exception {
        Emu emu = Emu.start(Emu.jad);
        // Settings open from the bottom-right soft key. Items are 23 px apart from y 26, and items
        // 1 to 4 are each tapped once, which moves every asserted value to its other state.
        emu.tap(emu.i("width") - 5, emu.i("height") - 5);
        emu.screen(8);
        for (int item = 1; item < 5; item++) emu.tap(20, 26 + item * 23 + 10);
        assertEquals(1, emu.i("lang"));
        assertEquals(1, emu.i("themeMode"));
        assertEquals(1, emu.i("tzIndex"));
        assertFalse((Boolean) emu.get("soundOn"));
        // Item 0 turns touch off, so the next soft-key tap is ignored and the screen stays 8. FIRE
        // turns touch back on, and GAME_B returns to login.
        emu.tap(20, 26 + 10);
        assertFalse((Boolean) emu.get("touchEnabled"));
        emu.tap(emu.i("width") - 5, emu.i("height") - 5);
        assertEquals(8, emu.i("screen"));
        emu.key(Canvas.FIRE);
        assertTrue((Boolean) emu.get("touchEnabled"));
        emu.key(Canvas.GAME_B);
        emu.screen(0);
    }
}
