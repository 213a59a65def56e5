/*
 * A full-screen MIDP game canvas runs the whole messaging client. start() launches a frame loop in
 * which logicTick polls key states, counts down timers, polls the HTTP server and delivers
 * simulated bot replies, and then render draws the current screen. The integer field screen
 * chooses both the input branch and the render method. pointerPressed maps taps onto the same
 * handle*Action methods that the keys use. Contacts and messages live in parallel Vectors of
 * Strings, and the profile is saved as one pipe-separated RecordStore record. Network work runs on
 * short-lived threads that write results straight back into shared fields, including screen, and
 * the loop picks them up on the next frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that start() can hand this object to a new Thread as the frame loop; all
 * screens share the fields below, and both the loop thread and the event thread change them.
 */
class IcqCanvas extends GameCanvas implements Runnable {
    /**
     * Owning MIDlet, used to read the Cloud-Host application property and to look up the Display
     * for the system theme colors.
     */
    private IcqJimmMIDlet midlet;
    private boolean running = false;
    /**
     * The width and height defaults are kept only while the canvas reports a size of zero; the
     * constructor and every frame of run() replace them with the real size.
     */
    private int width  = 240;
    private int height = 320;

    // Navigation
    private int screen  = 0;  // 0:Auth, 1:List, 2:Chat, 3:StatusSel, 4:Menu, 5:KB, 6:RegEmail, 7:VerifyCode, 8:Settings, 9:Support
    /**
     * Screen that Settings returns to; both entry paths set it, to 0 from the login screen and to
     * 1 from the menu, before switching to screen 8.
     */
    private int prevScreen = 0;

    // Cloud configuration
    private String serverHost = "chat-cloud.example";

    // User profile
    private String myUin    = "100500";
    /**
     * The nick is sent as the nick query parameter on verification and on every real outgoing
     * message, and it labels the user's own chat balloons.
     */
    private String myNick   = "Guest";
    /**
     * The email is set only after the server accepts a verification code, and it is persisted as
     * the sixth profile field.
     */
    private String myEmail  = "";
    /**
     * Typed in input mode 3 and used for both the send-code and verify-code requests; it is not
     * persisted.
     */
    private String regEmail = "";
    /**
     * Typed in input mode 4; it is cleared whenever the server confirms that a new code was sent.
     */
    private String regCode  = "";

    // Cloud sync state
    private String statusBanner   = "";
    /**
     * Frames left before the banner disappears; showBanner sets it to 85, which at 40 ms or more
     * per frame is at least about 3.4 seconds.
     */
    private int    statusBannerTimer = 0;
    /**
     * Guards the two email requests so that only one runs at a time; it is set on the calling
     * thread before the worker starts and cleared in the worker's finally block.
     */
    private boolean isBusy        = false;
    /**
     * Highest message id received so far, sent as after= so that the server returns only newer
     * messages; it starts at 0 on every launch because it is not saved.
     */
    private int     lastMsgId     = 0;
    /**
     * Frames until the next automatic sync; it only counts down on the list and chat screens, so
     * the first sync comes 40 frames after entering them and later ones every 110 frames.
     */
    private int     pollTimer     = 40;

    // Status and X-Status
    private int myStatus = 0;
    /**
     * X-Status index; it is stored and restored as the fourth profile field.
     */
    private int myXStatus = 1; 
    
    // Sound state
    private boolean soundOn = true;
    
    // Touchscreen state
    private boolean touchEnabled = true;
    
    // Theme state: 0 = Light, 1 = Dark, 2 = System
    private int themeMode = 0;
    
    // Timezone state
    private int tzIndex = 0;
    /**
     * Labels for the time-zone setting; the entry at each index pairs with the hour offset at the
     * same index in TZ_HOURS, and tzIndex selects both.
     */
    private final String[] TZ_NAMES = {
        "\u041c\u0421\u041a/\u0422\u0430\u043c\u0431\u043e\u0432(+3)",
        "\u0421\u0430\u043c\u0430\u0440\u0430 (+4)",
        "\u0427\u0435\u043b\u044f\u0431\u0438\u043d\u0441\u043a (+5)",
        "\u041e\u043c\u0441\u043a (+6)",
        "\u041a\u0440\u0430\u0441\u043d\u043e\u044f\u0440\u0441\u043a (+7)",
        "\u0418\u0440\u043a\u0443\u0442\u0441\u043a (+8)",
        "\u042f\u043a\u0443\u0442\u0441\u043a (+9)",
        "\u0412\u043b\u0430\u0434\u0438\u0432\u043e\u0441\u0442\u043e\u043a (+10)"
    };
    /**
     * Hour offsets that addMsg adds to UTC when it stamps a message; this array must keep the same
     * length and order as TZ_NAMES.
     */
    private final int[] TZ_HOURS = {3, 4, 5, 6, 7, 8, 9, 10};
    
    // Language state
    private int lang = 0;
    /**
     * Its length drives every language cycle and the load-time range; index n must match the lang
     * == n branches in tr and getStatusName, where any unmatched value falls back to the index-0
     * texts.
     */
    private final String[] LANG_NAMES = {
        "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
        "English",
        "\u049a\u0430\u0437\u0430\u049b\u0448\u0430",
        "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430",
        "\u0411\u0435\u043B\u0430\u0440\u0443\u0441\u043A\u0430\u044F",
        "\u0627\u0644\u0639\u0631\u0628\u064A\u0629 (Arabic)",
        "\u4e2d\u6587 (Chinese)"
    };
    
    // Screen selections
    private int loginIndex     = 0;
    /**
     * Selected button on the email registration screen; it is always 0 or 1 because the keys only
     * toggle it.
     */
    private int regIndex       = 0;
    /**
     * Selected row on the verify screen, 0 to 2, wrapped by the UP and DOWN handlers.
     */
    private int verifyIndex    = 0;
    /**
     * Index into the six contact Vectors for the highlighted contact, which is also the open chat
     * on screen 2.
     */
    private int contactIndex   = 0;
    /**
     * Index of the first contact row drawn; the list navigation code keeps contactIndex within the
     * visible window that starts here.
     */
    private int contactScroll  = 0;
    /**
     * Cursor on the status picker; it is preset to myStatus every time the picker opens.
     */
    private int statusIndex    = 0;
    /**
     * Highlighted main-menu row, 0 to 5, reset to 0 when the menu is opened from the list.
     */
    private int menuIndex      = 0;
    /**
     * Highlighted settings row, 0 to 6, reset to 0 on each entry to Settings.
     */
    private int settingsIndex  = 0;
    /**
     * Number of the newest messages of the current chat that renderChat skips; sending a message
     * resets it to 0 so that the new message is visible.
     */
    private int chatScroll     = 0;
    /**
     * Frames during which logicTick ignores keys after a handled press; moves set 4 or 5, actions
     * 6 to 8.
     */
    private int keyCooldown    = 0;
    /**
     * Frame counter used only for blinking: the input cursor every 6 ticks and unread envelopes
     * every 5.
     */
    private int tick           = 0;

    // Input buffer
    private String inputTitle   = "";
    /**
     * Text being edited on screen 5; finishInput trims it before use.
     */
    private String inputBuffer  = "";
    /**
     * Decides where finishInput sends the text: 0 UIN, 1 nick, 2 chat message, 3 email, 4 code, 5
     * new contact UIN.
     */
    private int    inputMode    = 0;
    /**
     * Keyboard cursor row and column into KB_ROWS; the column is clamped whenever the row changes
     * to a shorter one.
     */
    private int    kbRow        = 0;
    private int    kbCol        = 0;

    /**
     * Seven on-screen keyboard rows: four rows of ten characters (digits, Latin letters and a few
     * symbols), then three rows of eleven. Key width is computed per row. No row holds the '|'
     * profile separator, so typed values cannot add fields to the saved record.
     */
    private final String[] KB_ROWS = {
        "1234567890",
        "qwertyuiop",
        "asdfghjkl@",
        "zxcvbnm._-",
        "\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425",
        "\u0424\u042B\u0412\u0410\u041F\u0420\u041E\u041B\u0414\u0416\u042D",
        "\u042F\u0427\u0421\u041C\u0418\u0422\u042C\u0411\u042E?!"
    };

    // Status colors
    private final int[] STATUS_COLORS = {
        0x2ECC71, // 0: Online (Green)
        0xF1C40F, // 1: Away (Yellow)
        0xE74C3C, // 2: DND (Red)
        0x3498DB, // 3: Free for Chat (Blue)
        0x95A5A6, // 4: Invisible (Gray)
    };

    // X-Status texts
    private final String[] XSTATUS_NAMES = {
        "\u041d\u0435\u0442 X-\u0441\u0442\u0430\u0442\u0443\u0441\u0430",
        "\u041f\u044c\u044e \u043a\u043e\u0444\u0435",
        "\u0421\u043b\u0443\u0448\u0430\u044e \u043c\u0443\u0437\u044b\u043a\u0443",
        "\u0418\u0433\u0440\u0430\u044e \u0432 J2ME",
        "\u0417\u0430\u043d\u044f\u0442 \u0434\u0435\u043b\u0430\u043c\u0438"
    };

    // Contact and message lists
    private Vector cUin    = new Vector();
    /**
     * Parallel to cUin: a contact's nick, status digit, mood line, unread flag and real-server
     * flag sit at the same index in all six Vectors. addContact is the only method that appends,
     * and nothing removes entries, so the four default contacts keep the list non-empty.
     */
    private Vector cNick   = new Vector();
    private Vector cStatus = new Vector();
    private Vector cMood   = new Vector();
    private Vector cUnread = new Vector();
    private Vector cIsReal = new Vector();

    /**
     * Message log as four parallel Vectors that addMsg appends to together: author "1" means
     * outgoing, and msgChatUin ties each message to a contact UIN so that renderChat can filter by
     * the open chat.
     */
    private Vector msgAuthor  = new Vector();
    private Vector msgChatUin = new Vector();
    private Vector msgTime    = new Vector();
    private Vector msgText    = new Vector();

    // Text bots response simulation
    private int incomingTimer = 0;
    /**
     * At most one simulated reply waits at a time; sending another message to a local contact
     * overwrites both the target and the text.
     */
    private String pendingBotUin = null;
    private String pendingReply  = null;
    /**
     * Shared generator for bot reply delays, random jokes and quick phrases.
     */
    private Random rand = new Random();

    /**
     * Canned texts sent by the LEFT key or by tapping the chat header.
     */
    private final String[] QUICK_PHRASES = {
        "\u041f\u0440\u0438\u0432\u0435\u0442! \u041a\u0430\u043a \u0434\u0435\u043b\u0430? :-)",
        "\u041f\u0440\u0435\u0432\u0435\u0434 \u043c\u0435\u0434\u0432\u0435\u0434! :-D",
        "\u0420\u0430\u0441\u0441\u043a\u0430\u0436\u0438 \u0430\u043d\u0435\u043a\u0434\u043e\u0442!",
        "\u0421\u043a\u0438\u043d\u044c \u043f\u043e \u0418\u041a-\u043f\u043e\u0440\u0442\u0443 *THUMBS UP*",
        "\u042f \u043d\u0430 Nokia \u0441\u0438\u0436\u0443 ;-)"
    };

    /**
     * Pool that the 100002 contact draws a random reply from.
     */
    private final String[] ANEKDOTS = {
        "\u0411\u0430\u0448\u043e\u0440\u0433 #1: \u0421\u043a\u0438\u043d\u044c \u043f\u0440\u043e\u0433\u0443 \u043f\u043e \u0430\u0441\u044c\u043a\u0435! - \u041e\u043d\u0430 4 \u041c\u0411 \u0432\u0435\u0441\u0438\u0442, GPRS \u0441\u0434\u043e\u0445\u043d\u0435\u0442!",
        "\u0411\u0430\u0448\u043e\u0440\u0433 #2: \u041d\u0430\u0441\u0442\u043e\u044f\u0449\u0438\u0439 \u0434\u0440\u0443\u0433 \u043f\u043e\u043c\u043d\u0438\u0442 \u0442\u0432\u043e\u0439 9-\u0437\u043d\u0430\u0447\u043d\u044b\u0439 UIN \u043d\u0430\u0438\u0437\u0443\u0441\u0442\u044c.",
        "\u0411\u0430\u0448\u043e\u0440\u0433 #3: \u0422\u044b \u0433\u0434\u0435? - \u0412 \u0430\u0441\u044c\u043a\u0435. - \u042f \u0432\u0438\u0436\u0443 \u0447\u0442\u043e \u0432 \u0430\u0441\u044c\u043a\u0435, \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u0430\u043b\u044c\u043d\u043e \u0433\u0434\u0435?!",
        "\u0411\u0430\u0448\u043e\u0440\u0433 #4: \u0412 2007 \u0433\u043e\u0434\u0443 \u0443\u0448\u043b\u043e 50 \u0440\u0443\u0431 \u0437\u0430 5 \u043c\u0438\u043d\u0443\u0442 \u0432 \u0438\u043d\u0435\u0442\u0435 - \u044d\u0442\u043e \u043d\u043e\u0440\u043c\u0430.",
        "\u0411\u0430\u0448\u043e\u0440\u0433 #5: \u0422\u043e\u043b\u044c\u043a\u043e \u0432 Jimm \u0441\u0442\u0430\u0432\u0438\u0448\u044c \u0423\u0448\u0451\u043b \u0441\u043f\u0430\u0442\u044c \u0438 \u0441\u0438\u0434\u0438\u0448\u044c \u0434\u043e 4 \u0443\u0442\u0440\u0430."
    };

    /**
     * Setup order matters: contacts and the saved profile are loaded before the welcome messages,
     * so those messages show the restored UIN and are time-stamped with the restored time zone.
     */
    public IcqCanvas(IcqJimmMIDlet midlet) {
        // Passing true suppresses key events for game keys, so all key input comes from polling
        // getKeyStates in logicTick.
        super(true);
        this.midlet = midlet;
        // A Cloud-Host JAD or manifest attribute replaces the built-in server host; when it is
        // absent the default stays.
        String cloudHost = midlet.getAppProperty("Cloud-Host");
        if (cloudHost != null) serverHost = cloudHost;
        // Full-screen mode is requested before the size is read, so the stored width and height
        // describe the full-screen area.
        this.setFullScreenMode(true);
        
        // Dynamic resolution adaptation to native rendering dimensions
        if (this.getWidth() > 0) this.width = this.getWidth();
        if (this.getHeight() > 0) this.height = this.getHeight();

        initDefaultContacts();
        loadProfile();

        // Both welcome lines are recorded as incoming messages in the chats of contacts 100001 and
        // 100003.
        addMsg("100001", false, "\u0414\u043e\u0431\u0440\u043e \u043f\u043e\u0436\u0430\u043b\u043e\u0432\u0430\u0442\u044c \u0432 ICQ Jimm 2007! \u0422\u0432\u043e\u0439 UIN: " + myUin);
        addMsg("100003", false, "\u041f\u0440\u0435\u0432\u0435\u0434! \u041a\u0430\u043a \u0434\u0435\u043b\u0430? \u0421\u043a\u0438\u043d\u044c \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u043f\u043e \u0418\u041a-\u043f\u043e\u0440\u0442\u0443 :-D");
    }
    
    // ==========================================
    // THEME ENGINE
    // ==========================================
    private boolean isDarkTheme() {
        // Mode 1 always reports dark and mode 0 always light; only mode 2 looks at the device.
        if (themeMode == 1) return true; // Force Dark Mode
        if (themeMode == 2) {
            // Auto-detect system theme via background color lightness threshold
            try {
                // The background color comes back as 0xRRGGBB, so the shifts below pull out each 0
                // to 255 channel.
                int bg = Display.getDisplay(midlet).getColor(Display.COLOR_BACKGROUND);
                int r = (bg >> 16) & 0xFF;
                int g = (bg >> 8) & 0xFF;
                int b = bg & 0xFF;
                // The sum ranges from 0 to 765. For example a gray of 0x7E7E7E gives 378 and
                // counts as dark, while 0x808080 gives 384 and counts as light.
                int brightness = r + g + b;
                // Dark theme if the background is dark (sum of RGB channels below 380)
                return (brightness < 380); 
            } catch (Exception e) {
                // If the display lookup fails, System mode falls back to the light palette.
                return false;
            }
        }
        return false; // Light Mode
    }

    // ==========================================
    // LOCALIZATION & TRANSLATION ENGINE
    // ==========================================
    private String tr(String key) {
        // Lookup by key equality: each key block returns the text for lang 1 to 6 and otherwise
        // the lang-0 text, so an out-of-range lang still gets text. An unknown key is returned
        // unchanged, as the last line shows.
        if (key.equals("login_title")) {
            if (lang == 1) return "ICQ Login & Sign Up";
            if (lang == 2) return "ICQ \u041a\u0456\u0440\u0443 \u0436\u04D9\u043D\u0435 \u0442\u0456\u0440\u043A\u0435\u043B\u0443";
            if (lang == 3) return "\u0412\u0445\u0456\u0434 \u0442\u0430 \u0440\u0435\u0454\u0441\u0442\u0440\u0430\u0446\u0456\u044F ICQ";
            if (lang == 4) return "\u0423\u0432\u0430\u0445\u043E\u0434 \u0456 \u0440\u044D\u0433\u0456\u0441\u0442\u0440\u0430\u0446\u044B\u044F ICQ";
            if (lang == 5) return "\u062A\u0633\u062C\u064A\u0644 \u0627\u0644\u062F\u062E\u0648\u0644 ICQ";
            if (lang == 6) return "ICQ \u767B\u5F55\u4E0E\u6CE8\u518C";
            return "\u0412\u0445\u043E\u0434 \u0438 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F ICQ";
        }
        if (key.equals("nick")) {
            if (lang == 1) return "Nick";
            if (lang == 2) return "\u041B\u0430\u049B\u0430\u043F";
            if (lang == 3) return "\u041D\u0456\u043A";
            if (lang == 4) return "\u041D\u0456\u043A";
            if (lang == 5) return "\u0627\u0644\u0627\u0633\u0645";
            if (lang == 6) return "\u6635\u79F0";
            return "\u041D\u0438\u043A";
        }
        if (key.equals("status")) {
            if (lang == 1) return "Status";
            if (lang == 2) return "\u041A\u04AF\u0439\u0456";
            if (lang == 3) return "\u0421\u0442\u0430\u0442\u0443\u0441";
            if (lang == 4) return "\u0421\u0442\u0430\u0442\u0443\u0441";
            if (lang == 5) return "\u0627\u0644\u062D\u0627\u0644\u0629";
            if (lang == 6) return "\u72B6\u6001";
            return "\u0421\u0442\u0430\u0442\u0443\u0441";
        }
        if (key.equals("connect")) {
            if (lang == 1) return "CONNECT TO ICQ";
            if (lang == 2) return "\u0416\u0415\u041B\u0406\u0413\u0415 \u041A\u0406\u0420\u0423";
            if (lang == 3) return "\u0423\u0412\u0406\u0419\u0422\u0418 \u0412 \u041C\u0415\u0420\u0415\u0416\u0423";
            if (lang == 4) return "\u0423\u0412\u0410\u0419\u0421\u0426\u0406 \u040E \u0421\u0415\u0422\u041A\u0423";
            if (lang == 5) return "\u0627\u062A\u0635\u0627\u0644 \u0628\u0627\u0644\u0634\u0628\u0643\u0629";
            if (lang == 6) return "\u8FDE\u63A5\u7F51\u7EDC";
            return "\u0412\u041E\u0419\u0422\u0418 \u0412 \u0421\u0415\u0422\u042C";
        }
        if (key.equals("reg_email")) {
            if (lang == 1) return "SIGN UP BY EMAIL";
            if (lang == 2) return "EMAIL \u0422\u0406\u0420\u041A\u0415\u041B\u0423";
            if (lang == 3) return "\u0420\u0415\u0404\u0421\u0422\u0420\u0410\u0426\u0406\u042F EMAIL";
            if (lang == 4) return "\u0420\u042D\u0413\u0406\u0421\u0422\u0420\u0410\u0426\u042B\u042F EMAIL";
            if (lang == 5) return "\u0627\u0644\u062A\u0633\u062C\u064A\u0644 \u0628\u0627\u0644\u0628\u0631\u064A\u062F";
            if (lang == 6) return "\u90AE\u7BB1\u6CE8\u518C";
            return "\u0420\u0415\u0413\u0418\u0421\u0422\u0420\u0410\u0426\u0418\u042F EMAIL";
        }
        if (key.equals("settings")) {
            if (lang == 1) return "Settings";
            if (lang == 2) return "\u0411\u0430\u043F\u0442\u0430\u0443\u043B\u0430\u0440";
            if (lang == 3) return "\u041D\u0430\u043B\u0430\u0448\u0442\u0443\u0432\u0430\u043D\u043D\u044F";
            if (lang == 4) return "\u041D\u0430\u043B\u0430\u0434\u044B";
            if (lang == 5) return "\u0627\u0644\u0625\u0639\u062F\u0627\u062F\u0627\u062A";
            if (lang == 6) return "\u8BBE\u7F6E";
            return "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438";
        }
        if (key.equals("menu")) {
            if (lang == 1) return "Menu";
            if (lang == 2) return "\u041C\u04D9\u0437\u0456\u0440";
            if (lang == 3) return "\u041C\u0435\u043D\u044E";
            if (lang == 4) return "\u041C\u0435\u043D\u044E";
            if (lang == 5) return "\u0627\u0644\u0642\u0627\u0626\u0645\u0629";
            if (lang == 6) return "\u83DC\u5355";
            return "\u041C\u0435\u043D\u044E";
        }
        if (key.equals("back")) {
            if (lang == 1) return "Back";
            if (lang == 2) return "\u0410\u0440\u0442\u049B\u0430";
            if (lang == 3) return "\u041D\u0430\u0437\u0430\u0434";
            if (lang == 4) return "\u041D\u0430\u0437\u0430\u0434";
            if (lang == 5) return "\u0631\u062C\u0648\u0639";
            if (lang == 6) return "\u8FD4\u56DE";
            return "\u041D\u0430\u0437\u0430\u0434";
        }
        if (key.equals("select")) {
            if (lang == 1) return "5: Select";
            if (lang == 2) return "5: \u0422\u0430\u04A3\u0434\u0430\u0443";
            if (lang == 3) return "5: \u0412\u0438\u0431\u0440\u0430\u0442\u0438";
            if (lang == 4) return "5: \u0412\u044B\u0431\u0440\u0430\u0446\u044C";
            if (lang == 5) return "5: \u0627\u062E\u062A\u064A\u0627\u0631";
            if (lang == 6) return "5: \u9009\u62E9";
            return "5: \u0412\u044B\u0431\u0440\u0430\u0442\u044C";
        }
        if (key.equals("write")) {
            if (lang == 1) return "Write (5)";
            if (lang == 2) return "\u0416\u0430\u0437\u0443 (5)";
            if (lang == 3) return "\u041D\u0430\u043F\u0438\u0441\u0430\u0442\u0438 (5)";
            if (lang == 4) return "\u041D\u0430\u043F\u0456\u0441\u0430\u0446\u044C (5)";
            if (lang == 5) return "\u0643\u062A\u0627\u0628\u0629 (5)";
            if (lang == 6) return "\u53D1\u9001 (5)";
            return "\u041D\u0430\u043F\u0438\u0441\u0430\u0442\u044C (5)";
        }
        if (key.equals("touch_on")) {
            if (lang == 1) return "Touchscreen: ON";
            if (lang == 2) return "\u0421\u0435\u043D\u0441\u043E\u0440: \u049A\u041E\u0421\u0423\u041B\u042B";
            if (lang == 3) return "\u0421\u0435\u043D\u0441\u043E\u0440: \u0423\u0412\u0406\u041C\u041A";
            if (lang == 4) return "\u0421\u044D\u043D\u0441\u0430\u0440: \u0423\u041A\u041B";
            if (lang == 5) return "\u0627\u0644\u0644\u0645\u0633: \u0645\u0641\u0639\u0644";
            if (lang == 6) return "\u89e6\u6478\u5c4f: \u5f00\u542f";
            return "\u0421\u0435\u043D\u0441\u043E\u0440: \u0412\u041A\u041B";
        }
        if (key.equals("touch_off")) {
            if (lang == 1) return "Touchscreen: OFF";
            if (lang == 2) return "\u0421\u0435\u043D\u0441\u043E\u0440: \u04E8\u0428\u0406\u0420\u0423\u041B\u0406";
            if (lang == 3) return "\u0421\u0435\u043D\u0441\u043E\u0440: \u0412\u0418\u041C\u041A";
            if (lang == 4) return "\u0421\u044D\u043D\u0441\u0430\u0440: \u0412\u042B\u041A\u041B";
            if (lang == 5) return "\u0627\u0644\u0644\u0645\u0633: \u0645\u0639\u0637\u0644";
            if (lang == 6) return "\u89e6\u6478\u5c4f: \u5173\u95ed";
            return "\u0421\u0435\u043D\u0441\u043E\u0440: \u0412\u042B\u041A\u041B";
        }
        // The theme label is built from the current themeMode, so the settings row shows the new
        // mode on the very next frame after a change.
        if (key.equals("theme")) {
            String modeName;
            if (themeMode == 0) {
                if (lang == 1) modeName = "Light";
                else if (lang == 2) modeName = "\u0416\u0430\u0440\u044B\u049B";
                else if (lang == 3) modeName = "\u0421\u0432\u0456\u0442\u043B\u0430";
                else if (lang == 4) modeName = "\u0421\u0432\u0435\u0442\u043B\u0430\u044F";
                else if (lang == 5) modeName = "\u0641\u0627\u062A\u062D";
                else if (lang == 6) modeName = "\u6D45\u8272";
                else modeName = "\u0421\u0432\u0435\u0442\u043B\u0430\u044F";
            } else if (themeMode == 1) {
                if (lang == 1) modeName = "Dark";
                else if (lang == 2) modeName = "\u049A\u0430\u0440\u0430\u04A3\u0493\u044B";
                else if (lang == 3) modeName = "\u0422\u0435\u043C\u043D\u0430";
                else if (lang == 4) modeName = "\u0426\u0451\u043C\u043D\u0430\u044F";
                else if (lang == 5) modeName = "\u062F\u0627\u0643\u0646";
                else if (lang == 6) modeName = "\u6DF1\u8272";
                else modeName = "\u0422\u0451\u043C\u043D\u0430\u044F";
            } else {
                if (lang == 1) modeName = "System";
                else if (lang == 2) modeName = "\u0416\u04AF\u0439\u0435\u043B\u0456\u043A";
                else if (lang == 3) modeName = "\u0421\u0438\u0441\u0442\u0435\u043C\u043D\u0430";
                else if (lang == 4) modeName = "\u0421\u0456\u0441\u0442\u044D\u043C\u043D\u0430\u044F";
                else if (lang == 5) modeName = "\u0627\u0644\u0646\u0638\u0627\u0645";
                else if (lang == 6) modeName = "\u7CFB\u7EDF";
                else modeName = "\u0421\u0438\u0441\u0442\u0435\u043C\u043D\u0430\u044F";
            }
            if (lang == 1) return "Theme: " + modeName;
            if (lang == 2) return "\u0422\u0430\u049B\u044B\u0440\u044B\u043F: " + modeName;
            if (lang == 3) return "\u0422\u0435\u043C\u0430: " + modeName;
            if (lang == 4) return "\u0422\u044D\u043C\u0430: " + modeName;
            if (lang == 5) return "\u0627\u0644\u0645\u0638\u0647\u0631: " + modeName;
            if (lang == 6) return "\u4E3B\u9898: " + modeName;
            return "\u0422\u0435\u043C\u0430: " + modeName;
        }
        if (key.equals("support")) {
            if (lang == 1) return "Help & Support";
            if (lang == 2) return "\u041A\u04E9\u043C\u0435\u043A \u0436\u04D9\u043D\u0435 \u049A\u043E\u043B\u0434\u0430\u0443";
            if (lang == 3) return "\u0414\u043E\u043F\u043E\u043C\u043E\u0433\u0430 \u0456 \u043F\u0456\u0434\u0442\u0440\u0438\u043C\u043A\u0430";
            if (lang == 4) return "\u0414\u0430\u043F\u0430\u043C\u043E\u0433\u0430 \u0456 \u043F\u0430\u0434\u0442\u0440\u044B\u043C\u043A\u0430";
            if (lang == 5) return "\u0627\u0644\u0645\u0633\u0627\u0639\u062F\u0629 \u0648\u0627\u0644\u062F\u0639\u0645";
            if (lang == 6) return "\u5E2E\u52A9\u4E0E\u652F\u6301";
            return "\u041F\u043E\u043C\u043E\u0449\u044C \u0438 \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0430";
        }
        if (key.equals("support_mail")) {
            if (lang == 1) return "Support Email:";
            if (lang == 2) return "\u049A\u043E\u043B\u0434\u0430\u0443 \u043F\u043E\u0448\u0442\u0430\u0441\u044B:";
            if (lang == 3) return "\u0415\u043B.\u043F\u043E\u0448\u0442\u0430 \u043F\u0456\u0434\u0442\u0440\u0438\u043C\u043A\u0438:";
            if (lang == 4) return "\u042D\u043B.\u043F\u043E\u0448\u0442\u0430 \u043F\u0430\u0434\u0442\u0440\u044B\u043C\u043A\u0456:";
            if (lang == 5) return "\u0628\u0631\u064A\u062F \u0627\u0644\u062F\u0639\u0645:";
            if (lang == 6) return "\u652F\u6301\u90AE\u7BB1:";
            return "\u042D\u043B.\u043F\u043E\u0447\u0442\u0430 \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0438:";
        }
        if (key.equals("sound")) {
            if (lang == 1) return "Sound 'Uh-Oh!'";
            if (lang == 2) return "\u0414\u044B\u0431\u044B\u0441 '\u041E-\u043E\u0443!'";
            if (lang == 3) return "\u0417\u0432\u0443\u043A '\u041E-\u043E\u0443!'";
            if (lang == 4) return "\u0413\u0443\u043A '\u041E-\u043E\u0443!'";
            if (lang == 5) return "\u0627\u0644\u0635\u0648\u062A";
            if (lang == 6) return "\u63D0\u793A\u97F3";
            return "\u0417\u0432\u0443\u043A '\u041E-\u043E\u0443!'";
        }
        if (key.equals("on")) {
            if (lang == 1) return "ON";
            if (lang == 2) return "\u049A\u041E\u0421";
            if (lang == 3) return "\u0423\u0412\u0406\u041C\u041A";
            if (lang == 4) return "\u0423\u041A\u041B";
            if (lang == 5) return "\u0646\u0639\u0645"; // Yes
            if (lang == 6) return "\u5F00"; // Open
            return "\u0412\u041A\u041B";
        }
        if (key.equals("off")) {
            if (lang == 1) return "OFF";
            if (lang == 2) return "\u04E8\u0428\u0406\u0420";
            if (lang == 3) return "\u0412\u0418\u041C\u041A";
            if (lang == 4) return "\u0412\u042B\u041A\u041B";
            if (lang == 5) return "\u0644\u0627"; // No
            if (lang == 6) return "\u5173"; // Off
            return "\u0412\u042B\u041A\u041B";
        }
        if (key.equals("add_uin")) {
            if (lang == 1) return "+ Add Friend UIN";
            if (lang == 2) return "+ UIN \u049B\u043E\u0441\u0443";
            if (lang == 3) return "+ \u0414\u043E\u0434\u0430\u0442\u0438 \u043F\u043E UIN";
            if (lang == 4) return "+ \u0414\u0430\u0434\u0430\u0446\u044C \u043F\u0430 UIN";
            if (lang == 5) return "+ \u0625\u0636\u0627\u0641\u0629 UIN";
            if (lang == 6) return "+ \u6DFB\u52A0\u597D\u53CB UIN";
            return "+ \u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u043F\u043E UIN";
        }
        if (key.equals("refresh")) {
            if (lang == 1) return "Refresh Online";
            if (lang == 2) return "\u041E\u043D\u043B\u0430\u0439\u043D \u0436\u0430\u04A3\u0430\u0440\u0442\u0443";
            if (lang == 3) return "\u041E\u043D\u043E\u0432\u0438\u0442\u0438 \u043E\u043D\u043B\u0430\u0439\u043D";
            if (lang == 4) return "\u0410\u0431\u043D\u0430\u0432\u0456\u0446\u044C \u0430\u043D\u043B\u0430\u0439\u043D";
            if (lang == 5) return "\u062A\u062D\u062F\u064A\u062B \u0627\u0644\u0642\u0627\u0626\u0645\u0629"; // Update List
            if (lang == 6) return "\u5237\u65B0\u5728\u7EBF\u5217\u8868";
            return "\u041E\u0431\u043D\u043E\u0432\u0438\u0442\u044C \u043E\u043D\u043B\u0430\u0439\u043D";
        }
        if (key.equals("change_status")) {
            if (lang == 1) return "Change Status";
            if (lang == 2) return "\u041A\u04AF\u0439\u0434\u0456 \u0430\u0443\u044B\u0441\u0442\u044B\u0440\u0443";
            if (lang == 3) return "\u0417\u043C\u0456\u043D\u0438\u0442\u0438 \u0441\u0442\u0430\u0442\u0443\u0441";
            if (lang == 4) return "\u0417\u043C\u044F\u043D\u0456\u0446\u044C \u0441\u0442\u0430\u0442\u0443\u0441";
            if (lang == 5) return "\u062A\u063A\u064A\u064A\u0631 \u0627\u0644\u062D\u0627\u0644\u0629";
            if (lang == 6) return "\u66F4\u6539\u72B6\u6001";
            return "\u0421\u043C\u0435\u043D\u0438\u0442\u044C \u0441\u0442\u0430\u0442\u0443\u0441";
        }
        if (key.equals("auth_screen")) {
            if (lang == 1) return "Login / Register";
            if (lang == 2) return "\u041A\u0456\u0440\u0443 / \u0422\u0456\u0440\u043A\u0435\u043B\u0443";
            if (lang == 3) return "\u0412\u0445\u0456\u0434 / \u0420\u0435\u0454\u0441\u0442\u0440\u0430\u0446\u0456\u044F";
            if (lang == 4) return "\u0423\u0432\u0430\u0445\u043E\u0434 / \u0420\u044D\u0433\u0456\u0441\u0442\u0440\u0430\u0446\u044B\u044F";
            if (lang == 5) return "\u062A\u0633\u062C\u064A\u0644 \u0627\u0644\u062F\u062E\u0648\u0644";
            if (lang == 6) return "\u767B\u5F55 / \u6CE8\u518C";
            return "\u0412\u0445\u043E\u0434 / \u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F";
        }
        if (key.equals("send_code")) {
            if (lang == 1) return "SEND CODE";
            if (lang == 2) return "\u041A\u041E\u0414 \u0416\u0406\u0411\u0415\u0420\u0423";
            if (lang == 3) return "\u041D\u0410\u0414\u0406\u0421\u041B\u0410\u0422\u0418 \u041A\u041E\u0414";
            if (lang == 4) return "\u0410\u0414\u041F\u0420\u0410\u0412\u0406\u0426\u042C \u041A\u041E\u0414";
            if (lang == 5) return "\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0631\u0645\u0632";
            if (lang == 6) return "\u53D1\u9001\u9A8C\u8BC1\u7801";
            return "\u041E\u0422\u041F\u0420\u0410\u0412\u0418\u0422\u042C \u041A\u041E\u0414";
        }
        if (key.equals("verify_code")) {
            if (lang == 1) return "VERIFY CODE";
            if (lang == 2) return "\u041A\u041E\u0414\u0422\u042B \u0420\u0410\u0421\u0422\u0410\u0423";
            if (lang == 3) return "\u041F\u0406\u0414\u0422\u0412\u0415\u0420\u0414\u0418\u0422\u0418 \u041A\u041E\u0414";
            if (lang == 4) return "\u041F\u0410\u0426\u0412\u0415\u0420\u0414\u0417\u0406\u0426\u042C \u041A\u041E\u0414";
            if (lang == 5) return "\u062A\u0623\u0643\u064A\u062F \u0627\u0644\u0631\u0645\u0632";
            if (lang == 6) return "\u786E\u8BA4\u9A8C\u8BC1\u7801";
            return "\u041F\u041E\u0414\u0422\u0412\u0415\u0420\u0414\u0418\u0422\u042C \u041A\u041E\u0414";
        }
        // Unknown keys come back verbatim, so a misspelled key shows up on screen as its raw name
        // instead of failing.
        return key;
    }

    /**
     * Builds the five names for the current language on each call and indexes them directly.
     * Callers pass myStatus or a loop index from 0 to 4, which matches STATUS_COLORS.
     */
    private String getStatusName(int index) {
        if (lang == 1) {
            String[] names = {"Online", "Away", "Do Not Disturb", "Free for Chat", "Invisible"};
            return names[index];
        }
        if (lang == 2) {
            String[] names = {"\u0416\u0435\u043B\u0456\u0434\u0435 (Online)", "\u0428\u044B\u0493\u044B\u043F \u043A\u0435\u0442\u0442\u0456", "\u041C\u0430\u0437\u0430\u043B\u0430\u043C\u0430\u04A3\u044B\u0437", "\u0421\u04E9\u0439\u043B\u0435\u0441\u0443\u0433\u0435 \u0434\u0430\u0439\u044B\u043D", "\u041A\u04E9\u0440\u0456\u043D\u0431\u0435\u0439\u0442\u0456\u043D"};
            return names[index];
        }
        if (lang == 3) {
            String[] names = {"\u0412 \u043C\u0435\u0440\u0435\u0436\u0456 (Online)", "\u0412\u0456\u0434\u0456\u0439\u0448\u043E\u0432 (Away)", "\u041D\u0435 \u0442\u0443\u0440\u0431\u0443\u0432\u0430\u0442\u0438", "\u0413\u043E\u0442\u043E\u0432\u0438\u0439 \u0431\u0430\u043B\u0430\u043A\u0430\u0442\u0438", "\u041D\u0435\u0432\u0438\u0434\u0438\u043C\u0438\u0439"};
            return names[index];
        }
        if (lang == 4) {
            String[] names = {"\u0423 \u0441\u0435\u0442\u0446\u044B (Online)", "\u0410\u0434\u044B\u0448\u043E\u045E (Away)", "\u041D\u0435 \u0442\u0443\u0440\u0431\u0430\u0432\u0430\u0446\u044C", "\u0413\u0430\u0442\u043E\u0432\u044B \u043F\u0430\u0433\u0430\u0432\u0430\u0440\u044B\u0446\u044C", "\u041D\u044F\u0431\u0430\u0447\u043D\u044B"};
            return names[index];
        }
        if (lang == 5) {
            String[] names = {"\u0645\u062A\u0635\u0644", "\u0628\u0627\u0644\u062E\u0627\u0631\u062C", "\u0645\u0645\u0646\u0648\u0639 \u0627\u0644\u0625\u0632\u0639\u0627\u062C", "\u062C\u0627\u0647\u0632 \u0644\u0644\u062F\u0631\u062F\u0634\u0629", "\u0645\u062E\u0641\u064A"};
            return names[index];
        }
        if (lang == 6) {
            String[] names = {"\u5728\u7EBF", "\u79BB\u5F00", "\u8BF7\u52FF\u6253\u6270", "\u6B22\u8FCE\u804A\u5929", "\u9690\u8EAB"};
            return names[index];
        }
        String[] names = {"\u0412 \u0441\u0435\u0442\u0438 (Online)", "\u041E\u0442\u043E\u0448\u0451\u043B (Away)", "\u041D\u0435 \u0431\u0435\u0441\u043F\u043E\u043A\u043E\u0438\u0442\u044C", "\u0413\u043E\u0442\u043E\u0432 \u043F\u043E\u0431\u043E\u043B\u0442\u0430\u0442\u044C", "\u041D\u0435\u0432\u0438\u0434\u0438\u043C\u044B\u0439"};
        return names[index];
    }

    /**
     * Seeds four local contacts with isReal false, so messages to them go to generateBotReply
     * instead of the server. Contacts 100001 and 100003 start marked unread.
     */
    private void initDefaultContacts() {
        addContact("100001", "Admin_ICQ",     0, "\u0421\u0435\u0440\u0432\u0435\u0440 ICQ 2007 \u0440\u0430\u0431\u043E\u0442\u0430\u0435\u0442 24/7!", true, false);
        addContact("100002", "Anekdot_Bot",    0, "\u041D\u0430\u043F\u0438\u0448\u0438 \u043C\u043D\u0435 \u043F\u0440\u043E \u0430\u043D\u0435\u043A\u0434\u043E\u0442 :)",     false, false);
        addContact("100003", "Masyanya_2007",  3, "\u041F\u0440\u0435\u0432\u0435\u0434! \u0421\u0442\u0443\u0447\u0438\u0442\u0435\u0441\u044C \u0432 \u0430\u0441\u044C\u043A\u0443!",         true, false);
        addContact("100004", "Dima_NokiaN73",  1, "\u0421\u0438\u0436\u0443 \u0441 Nokia N73 \u0447\u0435\u0440\u0435\u0437 GPRS",         false, false);
    }

    /**
     * Synchronized with renderContacts, so a sync thread cannot append while the list is drawn. A
     * UIN already present updates only its nick and status and can set, but never clear, the
     * unread flag. Its mood and real flag stay as first added, so a server message from 100001
     * still leaves that contact local.
     */
    private synchronized void addContact(String uin, String nick, int status, String mood, boolean unread, boolean isReal) {
        for (int i = 0; i < cUin.size(); i++) {
            if (((String) cUin.elementAt(i)).equals(uin)) {
                cNick.setElementAt(nick, i);
                cStatus.setElementAt("" + status, i);
                if (unread) cUnread.setElementAt("1", i);
                return;
            }
        }
        cUin.addElement(uin);
        cNick.addElement(nick);
        cStatus.addElement("" + status);
        cMood.addElement(mood);
        cUnread.addElement(unread ? "1" : "0");
        cIsReal.addElement(isReal ? "1" : "0");
    }

    /**
     * Writes all ten profile fields in a fixed order (uin, nick, status, x-status, sound, email,
     * touch, lang, theme, tz) because loadProfile parses them by position.
     */
    public void saveProfile() {
        try {
            RecordStore store = RecordStore.openRecordStore("IcqJimmCloudV5", true);
            String data = myUin + "|" + myNick + "|" + myStatus + "|" + myXStatus + "|" + (soundOn ? "1" : "0") + "|" + myEmail + "|" + (touchEnabled ? "1" : "0") + "|" + lang + "|" + themeMode + "|" + tzIndex;
            byte[] saved = data.getBytes("UTF-8");
            // The first addRecord in a new store returns id 1, so later saves overwrite that same
            // record with setRecord(1, ...).
            if (store.getNumRecords() == 0) {
                store.addRecord(saved, 0, saved.length);
            } else {
                store.setRecord(1, saved, 0, saved.length);
            }
            // Any failure is swallowed, so a failed save leaves the earlier record and the
            // in-memory values unchanged.
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Opening with create=false throws when no profile was ever saved; the catch then keeps all
     * the field defaults.
     */
    private void loadProfile() {
        try {
            RecordStore store = RecordStore.openRecordStore("IcqJimmCloudV5", false);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                String data = new String(saved, "UTF-8");
                // p1 to p9 are the positions of the nine separators in order; each search starts
                // after the previous hit, and a missing one yields -1.
                int p1 = data.indexOf('|');
                int p2 = data.indexOf('|', p1 + 1);
                int p3 = data.indexOf('|', p2 + 1);
                int p4 = data.indexOf('|', p3 + 1);
                int p5 = data.indexOf('|', p4 + 1);
                int p6 = data.indexOf('|', p5 + 1);
                int p7 = data.indexOf('|', p6 + 1);
                int p8 = data.indexOf('|', p7 + 1); // Optional separator before the theme mode
                int p9 = p8 > 0 ? data.indexOf('|', p8 + 1) : -1; // Optional separator before the timezone
                
                // Parsing starts only if the record does not begin with a separator and the fourth
                // separator lies after the third.
                if (p1 > 0 && p4 > p3) {
                    myUin = data.substring(0, p1);
                    myNick = data.substring(p1 + 1, p2);
                    myStatus = Integer.parseInt(data.substring(p2 + 1, p3));
                    myXStatus = Integer.parseInt(data.substring(p3 + 1, p4));
                    soundOn = data.substring(p4 + 1, p5).equals("1");
                    myEmail = data.substring(p5 + 1, p6);
                    touchEnabled = data.substring(p6 + 1, p7).equals("1");
                    
                    // A record with only eight fields has no eighth separator, so lang runs to the
                    // end and themeMode and tzIndex keep their defaults.
                    int langEnd = p8 > 0 ? p8 : data.length();
                    lang = Integer.parseInt(data.substring(p7 + 1, langEnd));
                    
                    if (p8 > 0) {
                        // The modulo keeps a stored theme within 0 to 2; for example a stored 4
                        // becomes mode 1.
                        themeMode = Integer.parseInt(data.substring(p8 + 1, p9 > 0 ? p9 : data.length())) % 3;
                    }
                    // The time zone is wrapped into the table the same way; with eight zones a
                    // stored 9 becomes index 1.
                    if (p9 > 0) tzIndex = Integer.parseInt(data.substring(p9 + 1)) % TZ_NAMES.length;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Replaces any banner still showing and restarts its countdown; drawBanner hides it when the
     * timer reaches zero.
     */
    private void showBanner(String msg) {
        statusBanner = msg;
        statusBannerTimer = 85;
    }

    /**
     * Tones play on a new thread so that the blocking playTone call never stalls the 40 ms frame
     * loop; it plays nothing when sound is off.
     */
    private void playSfx(final int note, final int duration) {
        if (!soundOn) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Manager.playTone(note, duration, 100);
                } catch (Exception e) {}
            }
        }).start();
    }

    /**
     * Two tones in sequence; the 125 ms sleep is longer than the first tone's 110 ms, so the
     * second starts after the first ends.
     */
    private void playUhOh() {
        if (!soundOn) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Manager.playTone(76, 110, 100);
                    Thread.sleep(125);
                    Manager.playTone(69, 190, 100);
                } catch (Exception e) {}
            }
        }).start();
    }

    /**
     * Tries each URL scheme in turn; the list holds one entry. A null result or a 3xx, 4xx or 5xx
     * status string moves on to the next. With none left it rethrows the last IOException, or
     * returns CONN_FAIL if none was thrown. For example, a 404 gives HTTP_404, which is skipped,
     * so the caller gets CONN_FAIL and treats it as a rejection.
     */
    private String cloudGet(String endpoint) throws IOException {
        String[] urlSchemes = {"https://"};
        IOException lastErr  = null;
        for (int i = 0; i < urlSchemes.length; i++) {
            String fullUrl = urlSchemes[i] + serverHost + endpoint;
            try {
                String res = singleHttpGet(fullUrl);
                if (res == null) continue;
                if (res.startsWith("HTTP_30") || res.startsWith("HTTP_40") || res.startsWith("HTTP_50")) continue;
                return res;
            } catch (IOException e) {
                lastErr = e;
            }
        }
        if (lastErr != null) throw lastErr;
        return "CONN_FAIL";
    }

    /**
     * Follows up to three redirects by reopening the Location URL. A redirect without a Location
     * header falls through and returns HTTP_3xx. A fourth hop is never made, and the method
     * returns REDIRECT_LOOP.
     */
    private String singleHttpGet(String u) throws IOException {
        String currentUrl   = u;
        for (int redirects = 0; redirects < 3; redirects++) {
            HttpConnection conn = null;
            InputStream is      = null;
            try {
                conn = (HttpConnection) Connector.open(currentUrl);
                conn.setRequestMethod(HttpConnection.GET);
                conn.setRequestProperty("User-Agent", "JimmJ2ME/2007");
                // getResponseCode sends the request, so the method and User-Agent must be set
                // before this line.
                int status = conn.getResponseCode();
                
                if (status == 301 || status == 302 || status == 307 || status == 308) {
                    String loc = conn.getHeaderField("Location");
                    if (loc != null && loc.length() > 0) {
                        currentUrl = loc;
                        continue;
                    }
                }
                
                // Any non-200 status comes back as a marker string rather than an exception, so
                // cloudGet can tell server replies from connection failures.
                if (status != HttpConnection.HTTP_OK) return "HTTP_" + status;
                is = conn.openInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch;
                while ((ch = is.read()) != -1) {
                    bos.write(ch);
                }
                // The body is read one byte at a time, decoded as UTF-8 and trimmed, so a trailing
                // newline does not break the prefix checks or the UIN parsing.
                String reply = new String(bos.toByteArray(), "UTF-8").trim();
                bos.close();
                return reply;
            } finally {
                // The finally block runs on every exit, including the redirect continue, so each
                // hop's stream and connection are closed before the next opens.
                try { if (is != null) is.close(); } catch (Exception e){}
                try { if (conn != null) conn.close(); } catch (Exception e){}
            }
        }
        return "REDIRECT_LOOP";
    }

    private void requestEmailCode(final String email) {
        if (isBusy) return;
        if (email.indexOf('@') < 1 || email.indexOf('.', email.indexOf('@') + 2) < 0) {
            showBanner("Email!");
            return;
        }
        // The flag is set before the worker starts, so a second press in the same frame is
        // ignored.
        isBusy = true;
        showBanner("Sending...");
        new Thread(new Runnable() {
            public void run() {
                try {
                    String reply = cloudGet("/send_code?email=" + urlEncode(email));
                    // On an OK reply the worker thread itself moves the UI to the verify screen
                    // and clears any old code.
                    if (reply.startsWith("OK")) {
                        playUhOh();
                        showBanner("Code sent!");
                        regCode = "";
                        screen  = 7;
                    } else {
                        showBanner("Err: " + reply);
                    }
                } catch (Exception ex) {
                    showBanner("Network error!");
                } finally {
                    // The finally block clears the busy flag on success, rejection or exception
                    // alike, so the buttons work again.
                    isBusy = false;
                }
            }
        }).start();
    }

    /**
     * Codes shorter than four characters are rejected locally without a request; the nick is sent
     * along so the server can register it.
     */
    private void verifyEmailCode(final String email, final String code) {
        if (isBusy) return;
        if (code.length() < 4) {
            showBanner("Code!");
            return;
        }
        isBusy = true;
        showBanner("Checking...");
        new Thread(new Runnable() {
            public void run() {
                try {
                    String reply = cloudGet("/verify_code?email=" + urlEncode(email) + "&code=" + urlEncode(code) + "&nick=" + urlEncode(myNick));
                    // A reply of the form OK|<uin> carries the new UIN after the three-character
                    // prefix; any other reply counts as a bad code.
                    if (reply.startsWith("OK|")) {
                        myUin   = reply.substring(3).trim();
                        myEmail = email;
                        // The new UIN and email are saved before the UI moves to the contact list
                        // and starts an immediate sync with that UIN.
                        saveProfile();
                        playUhOh();
                        addMsg("100001", false, "Email " + email + " OK! UIN: " + myUin);
                        showBanner("UIN: " + myUin + "!");
                        screen = 1;
                        syncOnlineUsersAndMessages();
                    } else {
                        showBanner("Bad code!");
                    }
                } catch (Exception ex) {
                    showBanner("Network error!");
                } finally {
                    isBusy = false;
                }
            }
        }).start();
    }

    /**
     * One worker does two requests in sequence: new messages first, then the online list. A
     * message line is id|uin|nick|text, and the text may itself contain '|' because it takes the
     * rest of the line.
     */
    private void syncOnlineUsersAndMessages() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String mReply = cloudGet("/get_msgs?uin=" + urlEncode(myUin) + "&after=" + lastMsgId);
                    // The reply must contain a separator after index 0; the literal EMPTY and
                    // markers such as CONN_FAIL are skipped.
                    if (mReply != null && !mReply.equals("EMPTY") && mReply.indexOf('|') > 0) {
                        Vector lines = splitLines(mReply);
                        boolean hasNew = false;
                        for (int i = 0; i < lines.size(); i++) {
                            String line = (String) lines.elementAt(i);
                            int p1 = line.indexOf('|');
                            int p2 = line.indexOf('|', p1 + 1);
                            int p3 = line.indexOf('|', p2 + 1);
                            // Lines with fewer than three separators are ignored.
                            if (p1 > 0 && p3 > p2) {
                                int msgId = Integer.parseInt(line.substring(0, p1));
                                String fromUin = line.substring(p1 + 1, p2);
                                String fromNick = line.substring(p2 + 1, p3);
                                String text = line.substring(p3 + 1);
                                // lastMsgId only grows, so the next poll asks only for messages
                                // after the highest id seen.
                                if (msgId > lastMsgId) lastMsgId = msgId;
                                
                                // A sender whose chat is open right now is not flagged unread.
                                boolean active = (screen == 2 && ((String) cUin.elementAt(contactIndex)).equals(fromUin));
                                // Senders unknown locally are added as real server contacts shown
                                // as online, with their UIN as the mood line.
                                addContact(fromUin, fromNick, 0, "UIN: " + fromUin, !active, true);
                                addMsg(fromUin, false, text);
                                hasNew = true;
                            }
                        }
                        if (hasNew) playUhOh();
                    }
                    
                    String oReply = cloudGet("/who_online");
                    // Online lines are uin|nick|flag; a flag of 1 maps to status 0 (online) and
                    // anything else to 4 (invisible).
                    if (oReply != null && !oReply.equals("EMPTY") && oReply.indexOf('|') > 0) {
                        Vector lines = splitLines(oReply);
                        for (int i = 0; i < lines.size(); i++) {
                            String line = (String) lines.elementAt(i);
                            int p1 = line.indexOf('|');
                            int p2 = line.indexOf('|', p1 + 1);
                            if (p1 > 0 && p2 > p1) {
                                String uin = line.substring(0, p1);
                                String nick = line.substring(p1 + 1, p2);
                                String online = line.substring(p2 + 1);
                                // The user's own UIN is left out so they never appear in their own
                                // list.
                                if (!uin.equals(myUin)) {
                                    addContact(uin, nick, online.equals("1") ? 0 : 4, "UIN " + uin, false, true);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {}
            }
        }).start();
    }

    /**
     * Splits on '\n' and trims each piece, which also strips '\r', and drops blank lines. For
     * example "1|a\r\n\n2|b" gives two entries.
     */
    private Vector splitLines(String text) {
        Vector res = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                if (line.length() > 0) res.addElement(line);
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (last.length() > 0) res.addElement(last);
        return res;
    }

    /**
     * Letters, digits and "-_." pass through; '@' and space have fixed escapes, and every other
     * character becomes one %XX per UTF-8 byte. For example '+' becomes %2B, and a two-byte
     * character becomes two escapes.
     */
    private String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else if (c == '@') {
                sb.append("%40");
            } else if (c == ' ') {
                sb.append("%20");
            } else {
                try {
                    byte[] bs = ("" + c).getBytes("UTF-8");
                    for (int j = 0; j < bs.length; j++) {
                        int b = bs[j] & 0xFF;
                        sb.append('%');
                        String hex = Integer.toHexString(b).toUpperCase();
                        // Pads bytes below 0x10 so that every escape has exactly two hex digits;
                        // for example byte 0x0A becomes %0A.
                        if (hex.length() == 1) sb.append('0');
                        sb.append(hex);
                    }
                } catch (Exception ex) {
                    sb.append('_');
                }
            }
        }
        return sb.toString();
    }

    /**
     * The time of day is UTC seconds plus the zone offset, modulo one day. For example UTC 22:30
     * with offset +3 gives 91800 mod 86400 = 5400 seconds, shown as 01:30.
     */
    private void addMsg(String chatUin, boolean outgoing, String text) {
        long raw = (System.currentTimeMillis() / 1000L + TZ_HOURS[tzIndex] * 3600L) % 86400L;
        // The remainder of a negative long is negative in Java, so this guard keeps raw within 0
        // to 86399.
        if (raw < 0) raw += 86400L;
        int h = (int) (raw / 3600L);
        int m = (int) ((raw % 3600L) / 60L);
        String sH = h < 10 ? "0" + h : "" + h;
        String sM = m < 10 ? "0" + m : "" + m;
        String timeStr = sH + ":" + sM;

        // All four message Vectors are appended in the same call, which keeps their indexes
        // aligned for renderChat.
        msgChatUin.addElement(chatUin);
        msgAuthor.addElement(outgoing ? "1" : "0");
        msgTime.addElement(timeStr);
        msgText.addElement(text);
    }

    /**
     * Opens the keyboard with the start row chosen by mode: row 0 (digits) for UIN, code and new
     * contact, row 1 for email, and row 4 for nick and chat text.
     */
    private void startInput(String t, String def, int m) {
        inputTitle  = t;
        inputBuffer = def;
        inputMode   = m;
        if (m == 0 || m == 4 || m == 5) {
            kbRow = 0;
        } else if (m == 3) {
            kbRow = 1;
        } else {
            kbRow = 4;
        }
        kbCol  = 0;
        screen = 5;
    }

    /**
     * Routes the trimmed text by inputMode and picks the return screen. Empty input keeps the old
     * UIN or nick and sends no chat message. Email and code are stored even when empty. A new
     * contact needs at least four characters and is added as a real contact.
     */
    private void finishInput() {
        String r = inputBuffer.trim();
        if (inputMode == 0) {
            if (r.length() > 0) {
                myUin = r;
                saveProfile();
            }
            screen = 0;
        } else if (inputMode == 1) {
            if (r.length() > 0) {
                myNick = r;
                saveProfile();
            }
            screen = 0;
        } else if (inputMode == 2) {
            if (r.length() > 0) {
                sendUserMessage(contactIndex, r);
            }
            screen = 2;
        } else if (inputMode == 3) {
            regEmail = r;
            screen   = 6;
        } else if (inputMode == 4) {
            regCode = r;
            screen  = 7;
        } else if (inputMode == 5) {
            if (r.length() >= 4) {
                addContact(r, "UIN_" + r, 0, "Added UIN", false, true);
                showBanner("UIN " + r + " +");
            }
            screen = 1;
        }
    }

    /**
     * The message is echoed locally first. Real contacts get a background send_msg request whose
     * reply is ignored; only an exception shows a banner. Local contacts get a generated reply
     * scheduled 25 to 49 frames later, since nextInt(25) returns 0 to 24.
     */
    private void sendUserMessage(int index, String text) {
        String targetUin  = (String) cUin.elementAt(index);
        boolean isReal     = ((String) cIsReal.elementAt(index)).equals("1");
        
        addMsg(targetUin, true, text);
        chatScroll = 0;
        playSfx(84, 45);

        if (isReal) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        cloudGet("/send_msg?from=" + urlEncode(myUin) + "&to=" + urlEncode(targetUin) + "&nick=" + urlEncode(myNick) + "&text=" + urlEncode(text));
                    } catch (Exception ex) {
                        showBanner("Send error");
                    }
                }
            }).start();
        } else {
            pendingBotUin = targetUin;
            pendingReply  = generateBotReply(targetUin, text);
            incomingTimer = 25 + rand.nextInt(25);
        }
    }

    /**
     * The reply is chosen only by the contact UIN; any UIN other than the first three gets the
     * final fixed line.
     */
    private String generateBotReply(String u, String t) {
        if (u.equals("100001")) return "\u041F\u0440\u0438\u043D\u044F\u0442\u043E, " + myNick + "! \u0422\u0432\u043E\u0439 UIN " + myUin + " \u0432 \u043E\u0431\u043B\u0430\u043A\u0435 Amvera 24/7.";
        if (u.equals("100002")) return ANEKDOTS[rand.nextInt(ANEKDOTS.length)];
        if (u.equals("100003")) return "\u0410\u0444\u0444\u0442\u0430\u0440 \u0436\u0436\u043E\u0442! \u041F\u0438\u0448\u0438 \u0438\u0441\u0447\u043E :-D";
        return "Nokia N73 \u0438 Symbian S60 - \u043A\u043B\u0430\u0441\u0441\u0438\u043A\u0430 \u043D\u0430 \u0432\u0435\u043A\u0430!";
    }

    /**
     * running is set before the thread starts, so the loop's first check passes.
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * The loop reads this flag once per frame, so it stops after the current frame finishes.
     */
    public void stop() {
        running = false;
    }

    /**
     * Fixed-rate loop: logic every frame, drawing whenever a Graphics is available, then a sleep
     * for what remains of 40 ms.
     */
    public void run() {
        Graphics g = getGraphics();
        while (running) {
            long loopStart = System.currentTimeMillis();
            
            // Check for live resolution changes
            int currentW = this.getWidth();
            // The size is picked up again each frame, so rotation or a later layout reflows every
            // screen on the next render.
            if (currentW > 0 && currentW != this.width) this.width = currentW;
            int currentH = this.getHeight();
            if (currentH > 0 && currentH != this.height) this.height = currentH;

            logicTick();
            // If the off-screen Graphics is not ready yet, drawing is skipped and retried next
            // frame while the logic keeps running.
            if (g == null) {
                g = getGraphics();
            } else {
                render(g);
                flushGraphics();
            }
            long elapsed    = System.currentTimeMillis() - loopStart;
            // A frame that took 40 ms or more starts the next one at once without sleeping.
            long sleepTime  = 40 - elapsed;
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {}
            }
        }
    }

    // ==========================================
    // TOUCHSCREEN LISTENER
    // ==========================================
    protected void pointerPressed(int currX, int currY) {
        // Every hit box below mirrors the coordinates used by the matching render method, so a
        // layout change there needs the same change here. Taps are ignored entirely while touch
        // input is turned off.
        if (!touchEnabled) return; 

        if (screen == 0) {
            // The right half of the bottom 22 pixels acts as the right soft key, which opens
            // Settings here.
            if (currY >= height - 22 && currX >= width / 2) {
                prevScreen = 0;
                settingsIndex = 0;
                screen = 8;
                return;
            }
            for (int i = 0; i < 5; i++) {
                // Buttons start at y 78 every 29 pixels, and each hit box extends 2 pixels above
                // the drawn box. For example y 110 falls in 105 to 131, the nick row.
                int btnY = 78 + i * 29;
                if (currY >= btnY - 2 && currY <= btnY + 24) {
                    loginIndex = i;
                    handleLoginAction(i);
                    return;
                }
            }
        } else if (screen == 8) {
            if (currY >= height - 22 && currX >= width / 2) {
                screen = prevScreen;
                return;
            }
            for (int i = 0; i < 7; i++) {
                // Rows start at y 26 every 23 pixels and are 21 high; for example y 50 hits row 1
                // (49 to 70), and the 2-pixel gaps hit nothing.
                int btnY = 26 + i * 23;
                if (currY >= btnY && currY <= btnY + 21) {
                    settingsIndex = i;
                    handleSettingsAction(i);
                    return;
                }
            }
        } else if (screen == 9) {
            // Any tap on the support screen returns to Settings.
            screen = 8;
            return;
        } else if (screen == 6) {
            if (currY >= height - 22 && currX >= width / 2) {
                screen = 0;
                return;
            }
            for (int i = 0; i < 2; i++) {
                // Two 28-pixel buttons at y 96 and 132, matching renderRegisterEmail.
                int btnY = 96 + i * 36;
                if (currY >= btnY && currY <= btnY + 28) {
                    regIndex = i;
                    handleRegAction(i);
                    return;
                }
            }
        } else if (screen == 7) {
            if (currY >= height - 22 && currX >= width / 2) {
                screen = 6;
                return;
            }
            for (int i = 0; i < 3; i++) {
                // Three 26-pixel rows at y 90, 122 and 154, matching renderVerifyCode.
                int btnY = 90 + i * 32;
                if (currY >= btnY && currY <= btnY + 26) {
                    verifyIndex = i;
                    handleVerifyAction(i);
                    return;
                }
            }
        } else if (screen == 1) {
            // Bottom bar: the left half opens the menu; the right half opens the status picker
            // preset to the current status.
            if (currY >= height - 22) {
                if (currX < width / 2) { menuIndex = 0; screen = 4; }
                else              { statusIndex = myStatus; screen = 3; }
                return;
            }
            // This must equal renderContacts' row formula; height - 68 is the same as its height -
            // 26 - 42. For example a 16-pixel font gives 36-pixel rows, and a height of 320 gives
            // 7 visible rows.
            int rowH    = Math.max(30, fontHeight() * 2 + 4);
            int visible = Math.max(1, (height - 68) / rowH);
            for (int i = 0; i < visible; i++) {
                if (contactScroll + i >= cNick.size()) break;
                int idx = contactScroll + i;
                int rY  = 26 + i * rowH;
                if (currY >= rY && currY <= rY + rowH - 2) {
                    contactIndex = idx;
                    // Opening a chat clears its unread flag and shows the newest messages.
                    cUnread.setElementAt("0", idx);
                    chatScroll   = 0;
                    screen       = 2;
                    return;
                }
            }
        } else if (screen == 2) {
            if (currY >= height - 22) {
                if (currX < width / 2) {
                    startInput((String) cNick.elementAt(contactIndex), "", 2);
                } else {
                    screen = 1;
                }
                return;
            }
            // Tapping the header area sends a random quick phrase to the open chat.
            if (currY <= 24) {
                sendUserMessage(contactIndex, QUICK_PHRASES[rand.nextInt(QUICK_PHRASES.length)]);
            }
        } else if (screen == 5) {
            if (currY >= height - 24) {
                // The bottom 24 pixels split into thirds for Space, Delete and OK, matching
                // renderInput's control bar.
                if (currX < width / 3)            inputBuffer += " ";
                else if (currX < (2 * width) / 3) {
                    if (inputBuffer.length() > 0) inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                }
                else                              finishInput();
                return;
            }
            // Key rows start at y 66 and are 22 pixels tall. Columns start at x 6 with the per-row
            // key width; for example width 240 and a ten-key row give 22-pixel keys, so x 50 maps
            // to (50-6)/22 = column 2.
            int ty = currY < 66 ? -1 : (currY - 66) / 22;
            if (ty >= 0 && ty < KB_ROWS.length) {
                String rowStr = KB_ROWS[ty];
                int keyW      = Math.max(1, (width - 12) / rowStr.length());
                int tx        = currX < 6 ? -1 : (currX - 6) / keyW;
                if (tx >= 0 && tx < rowStr.length()) {
                    kbRow = ty;
                    kbCol = tx;
                    inputBuffer += rowStr.charAt(tx);
                }
            }
        } else if (screen == 3) {
            // Five rows from y 32 every 28 pixels; a tap picks the status, saves it and returns to
            // the list.
            for (int i = 0; i < 5; i++) {
                int btnY = 32 + i * 28;
                if (currY >= btnY && currY <= btnY + 25) {
                    myStatus = i;
                    saveProfile();
                    screen = 1;
                    return;
                }
            }
        } else if (screen == 4) {
            // Six rows from y 28 every 26 pixels, passed to the same handler as the FIRE key.
            for (int i = 0; i < 6; i++) {
                int btnY = 28 + i * 26;
                if (currY >= btnY && currY <= btnY + 24) {
                    menuIndex = i;
                    handleMenuAction(i);
                    return;
                }
            }
        }
    }

    /**
     * Lets key and touch handlers, which have no Graphics, compute the same row height as the
     * contact list renderer.
     */
    private int fontHeight() { return Font.getDefaultFont().getHeight(); }

    // ==========================================
    // SHARED ACTIONS LOGIC
    // ==========================================
    private void handleLoginAction(int i) {
        // The index matches the item order in renderLogin. The status button only cycles myStatus,
        // and connect persists it along with the rest of the profile before the list opens and the
        // first sync starts.
        if (i == 0) {
            startInput("UIN", myUin, 0);
        } else if (i == 1) {
            startInput(tr("nick"), myNick, 1);
        } else if (i == 2) {
            myStatus = (myStatus + 1) % 5;
        } else if (i == 3) {
            saveProfile();
            playUhOh();
            screen = 1;
            syncOnlineUsersAndMessages();
        } else if (i == 4) {
            regIndex = 0;
            screen   = 6;
        }
    }

    /**
     * The index matches the items array in renderSettings; every change is saved at once, and
     * index 6 returns to the remembered screen.
     */
    private void handleSettingsAction(int i) {
        if (i == 0) {
            touchEnabled = !touchEnabled;
            saveProfile();
            showBanner(touchEnabled ? tr("touch_on") : tr("touch_off"));
        } else if (i == 1) {
            lang = (lang + 1) % LANG_NAMES.length;
            saveProfile();
        } else if (i == 2) {
            themeMode = (themeMode + 1) % 3; // Cycle 0 -> 1 -> 2
            saveProfile();
        } else if (i == 3) {
            tzIndex = (tzIndex + 1) % TZ_NAMES.length;
            saveProfile();
        } else if (i == 4) {
            soundOn = !soundOn;
            saveProfile();
            if (soundOn) playUhOh();
        } else if (i == 5) {
            screen = 9;
        } else if (i == 6) {
            screen = prevScreen;
        }
    }

    /**
     * Index 0 edits the email; index 1 requests a code, which validates the address first.
     */
    private void handleRegAction(int i) {
        if (i == 0) {
            startInput("Email", regEmail, 3);
        } else if (i == 1) {
            requestEmailCode(regEmail);
        }
    }

    /**
     * Index 2 asks for a fresh code with the same email, without leaving the screen.
     */
    private void handleVerifyAction(int i) {
        if (i == 0) {
            startInput("Code", regCode, 4);
        } else if (i == 1) {
            verifyEmailCode(regEmail, regCode);
        } else if (i == 2) {
            requestEmailCode(regEmail);
        }
    }

    /**
     * The index matches the option order in renderMenu; refresh starts a sync at once instead of
     * waiting for pollTimer.
     */
    private void handleMenuAction(int idx) {
        if (idx == 0) {
            startInput("UIN", "", 5);
        } else if (idx == 1) {
            showBanner("Sync...");
            syncOnlineUsersAndMessages();
            screen = 1;
        } else if (idx == 2) {
            statusIndex = myStatus;
            screen      = 3;
        } else if (idx == 3) {
            prevScreen = 1; // Remember where settings was opened
            settingsIndex = 0;
            screen = 8; // Redirect to Settings!
        } else if (idx == 4) {
            screen = 0;
        } else if (idx == 5) {
            screen = 1;
        }
    }

    /**
     * Runs once per frame. Counters, polling and bot delivery come before the cooldown return, so
     * they keep running while keys are locked out.
     */
    private void logicTick() {
        tick++;
        if (keyCooldown > 0) keyCooldown--;
        if (statusBannerTimer > 0) statusBannerTimer--;

        // Polling runs only while the list or a chat is shown; other screens freeze pollTimer at
        // its current value.
        if (screen == 1 || screen == 2) {
            pollTimer--;
            if (pollTimer <= 0) {
                pollTimer = 110;
                syncOnlineUsersAndMessages();
            }
        }

        // When the delay runs out, the reply is logged, and the contact is flagged unread unless
        // its chat is the one open.
        if (pendingBotUin != null && pendingReply != null) {
            incomingTimer--;
            if (incomingTimer <= 0) {
                addMsg(pendingBotUin, false, pendingReply);
                for (int i = 0; i < cUin.size(); i++) {
                    if (((String) cUin.elementAt(i)).equals(pendingBotUin)) {
                        if (screen != 2 || contactIndex != i) cUnread.setElementAt("1", i);
                        break;
                    }
                }
                playUhOh();
                pendingBotUin = null;
                pendingReply  = null;
            }
        }

        // The states are read even during cooldown; reading clears presses latched since the last
        // call, so presses during cooldown are dropped rather than queued.
        int keys = getKeyStates();
        if (keyCooldown > 0) return;

        // Keyboard controls
        if (screen == 0) {
            // Adding count minus one, modulo count, moves up with wraparound; for example from row
            // 0 this gives (0+4)%5 = 4, the last row.
            if ((keys & UP_PRESSED)   != 0) { loginIndex = (loginIndex + 4) % 5; keyCooldown = 5; }
            else if ((keys & DOWN_PRESSED)  != 0) { loginIndex = (loginIndex + 1) % 5; keyCooldown = 5; }
            else if ((keys & FIRE_PRESSED)  != 0) { keyCooldown = 7; handleLoginAction(loginIndex); }
            else if ((keys & RIGHT_PRESSED) != 0 || (keys & GAME_B_PRESSED) != 0) { // Right or B opens Settings
                keyCooldown = 7;
                prevScreen = 0;
                settingsIndex = 0;
                screen = 8;
            }
        } else if (screen == 8) {
            // Same wraparound over the seven settings rows; UP from 0 goes to 6.
            if ((keys & UP_PRESSED)   != 0) { settingsIndex = (settingsIndex + 6) % 7; keyCooldown = 5; }
            else if ((keys & DOWN_PRESSED)  != 0) { settingsIndex = (settingsIndex + 1) % 7; keyCooldown = 5; }
            else if ((keys & LEFT_PRESSED)  != 0) {
                // LEFT and RIGHT change the value in place for rows 0 to 3 only; on the other rows
                // they do nothing.
                if (settingsIndex == 1) { // Lang toggle left
                    lang = (lang + LANG_NAMES.length - 1) % LANG_NAMES.length;
                    saveProfile(); keyCooldown = 5;
                } else if (settingsIndex == 2) { // Theme toggle left
                    themeMode = (themeMode + 2) % 3; // Roll back 0 -> 2 -> 1
                    saveProfile(); keyCooldown = 5;
                } else if (settingsIndex == 3) { // Timezone toggle left
                    tzIndex = (tzIndex + TZ_NAMES.length - 1) % TZ_NAMES.length;
                    saveProfile(); keyCooldown = 5;
                } else if (settingsIndex == 0) { // Touch toggle left
                    touchEnabled = !touchEnabled;
                    saveProfile(); keyCooldown = 5;
                }
            }
            else if ((keys & RIGHT_PRESSED) != 0) { // Right direction toggles setups
                if (settingsIndex == 1) { // Lang toggle right
                    lang = (lang + 1) % LANG_NAMES.length;
                    saveProfile(); keyCooldown = 5;
                } else if (settingsIndex == 2) { // Theme toggle right
                    themeMode = (themeMode + 1) % 3; // Roll across 0 -> 1 -> 2
                    saveProfile(); keyCooldown = 5;
                } else if (settingsIndex == 3) { // Timezone toggle right
                    tzIndex = (tzIndex + 1) % TZ_NAMES.length;
                    saveProfile(); keyCooldown = 5;
                } else if (settingsIndex == 0) { // Touch toggle right
                    touchEnabled = !touchEnabled;
                    saveProfile(); keyCooldown = 5;
                }
            }
            else if ((keys & FIRE_PRESSED)  != 0) { keyCooldown = 7; handleSettingsAction(settingsIndex); }
            else if ((keys & GAME_B_PRESSED) != 0) { keyCooldown = 7; screen = prevScreen; }
        } else if (screen == 9) {
            // FIRE, RIGHT or B all leave the support screen.
            if ((keys & FIRE_PRESSED) != 0 || (keys & RIGHT_PRESSED) != 0 || (keys & GAME_B_PRESSED) != 0) {
                keyCooldown = 7; screen = 8;
            }
        } else if (screen == 6) {
            if ((keys & UP_PRESSED) != 0 || (keys & DOWN_PRESSED) != 0) {
                // With only two buttons, UP and DOWN both toggle between 0 and 1.
                regIndex = 1 - regIndex;
                keyCooldown = 5;
            } else if ((keys & FIRE_PRESSED) != 0) { keyCooldown = 7; handleRegAction(regIndex); }
            else if ((keys & RIGHT_PRESSED) != 0 || (keys & GAME_B_PRESSED) != 0) { keyCooldown = 7; screen = 0; }
        } else if (screen == 7) {
            if ((keys & UP_PRESSED)   != 0) { verifyIndex = (verifyIndex + 2) % 3; keyCooldown = 5; }
            else if ((keys & DOWN_PRESSED)  != 0) { verifyIndex = (verifyIndex + 1) % 3; keyCooldown = 5; }
            else if ((keys & FIRE_PRESSED)  != 0) { keyCooldown = 7; handleVerifyAction(verifyIndex); }
            else if ((keys & RIGHT_PRESSED) != 0 || (keys & GAME_B_PRESSED) != 0) { keyCooldown = 7; screen = 6; }
        } else if (screen == 1) {
            // Both directions wrap and keep the selection inside the visible window. For example
            // with 10 contacts and 7 visible rows, UP from 0 selects 9 and scrolls to max(0,
            // 9-7+1) = 3, and DOWN from 9 selects 0 and scrolls back to 0.
            int rowHeight = Math.max(30, (fontHeight() * 2) + 4);
            int visible   = Math.max(1, (height - 68) / rowHeight);
            if ((keys & UP_PRESSED)   != 0) {
                contactIndex = (contactIndex + cNick.size() - 1) % cNick.size();
                if (contactIndex < contactScroll) contactScroll = contactIndex;
                if (contactIndex >= contactScroll + visible) contactScroll = Math.max(0, contactIndex - visible + 1);
                keyCooldown = 5;
            } else if ((keys & DOWN_PRESSED)  != 0) {
                contactIndex = (contactIndex + 1) % cNick.size();
                if (contactIndex >= contactScroll + visible) contactScroll = contactIndex - visible + 1;
                if (contactIndex < contactScroll) contactScroll = contactIndex;
                keyCooldown = 5;
            } else if ((keys & FIRE_PRESSED)  != 0) {
                keyCooldown  = 7;
                cUnread.setElementAt("0", contactIndex);
                chatScroll   = 0;
                screen       = 2;
            } else if ((keys & LEFT_PRESSED) != 0) {
                keyCooldown  = 7;
                menuIndex    = 0;
                screen       = 4;
            } else if ((keys & RIGHT_PRESSED) != 0) {
                keyCooldown = 7;
                statusIndex = myStatus;
                screen      = 3;
            }
        } else if (screen == 2) {
            if ((keys & FIRE_PRESSED)  != 0) {
                keyCooldown = 7;
                startInput((String) cNick.elementAt(contactIndex), "", 2);
            } else if ((keys & UP_PRESSED)   != 0) {
                // UP shows older messages by skipping one more of the newest; DOWN stops at 0, the
                // newest.
                chatScroll++;
                keyCooldown = 4;
            } else if ((keys & DOWN_PRESSED)  != 0) {
                if (chatScroll > 0) chatScroll--;
                keyCooldown = 4;
            } else if ((keys & RIGHT_PRESSED) != 0 || (keys & GAME_B_PRESSED) != 0) {
                keyCooldown = 7;
                screen = 1;
            } else if ((keys & LEFT_PRESSED) != 0) {
                keyCooldown = 7;
                sendUserMessage(contactIndex, QUICK_PHRASES[rand.nextInt(QUICK_PHRASES.length)]);
            }
        } else if (screen == 5) {
            if ((keys & UP_PRESSED)   != 0) {
                kbRow = (kbRow + KB_ROWS.length - 1) % KB_ROWS.length;
                // A move to a shorter row clamps the column; for example column 10 on an
                // eleven-key row moving up to a ten-key row becomes column 9.
                if (kbCol >= KB_ROWS[kbRow].length()) kbCol = KB_ROWS[kbRow].length() - 1;
                keyCooldown = 5;
            } else if ((keys & DOWN_PRESSED)  != 0) {
                kbRow = (kbRow + 1) % KB_ROWS.length;
                if (kbCol >= KB_ROWS[kbRow].length()) kbCol = KB_ROWS[kbRow].length() - 1;
                keyCooldown = 5;
            } else if ((keys & LEFT_PRESSED)  != 0) {
                // Horizontal moves wrap within the current row's own length.
                kbCol = (kbCol + KB_ROWS[kbRow].length() - 1) % KB_ROWS[kbRow].length();
                keyCooldown = 4;
            } else if ((keys & RIGHT_PRESSED) != 0) {
                kbCol = (kbCol + 1) % KB_ROWS[kbRow].length();
                keyCooldown = 4;
            } else if ((keys & FIRE_PRESSED)  != 0) {
                // FIRE types the selected key, A deletes the last character, and B finishes with
                // the same routing as the OK button.
                inputBuffer += KB_ROWS[kbRow].charAt(kbCol);
                keyCooldown = 6;
            } else if ((keys & GAME_A_PRESSED) != 0) {
                if (inputBuffer.length() > 0) inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                keyCooldown = 6;
            } else if ((keys & GAME_B_PRESSED) != 0) {
                finishInput();
                keyCooldown = 8;
            }
        } else if (screen == 3) {
            if ((keys & UP_PRESSED)   != 0) { statusIndex = (statusIndex + 4) % 5; keyCooldown = 5; }
            else if ((keys & DOWN_PRESSED)  != 0) { statusIndex = (statusIndex + 1) % 5; keyCooldown = 5; }
            else if ((keys & FIRE_PRESSED)  != 0) {
                keyCooldown = 7;
                // The status changes only on FIRE; leaving with UP and DOWN alone keeps the old
                // status.
                myStatus = statusIndex;
                saveProfile();
                screen   = 1;
            }
        } else if (screen == 4) {
            if ((keys & UP_PRESSED)   != 0) { menuIndex = (menuIndex + 5) % 6; keyCooldown = 5; }
            else if ((keys & DOWN_PRESSED)  != 0) { menuIndex = (menuIndex + 1) % 6; keyCooldown = 5; }
            else if ((keys & FIRE_PRESSED)  != 0) { keyCooldown = 7; handleMenuAction(menuIndex); }
            else if ((keys & GAME_B_PRESSED)  != 0) {
                keyCooldown = 7;
                screen = 1;
            }
        }
    }

    /**
     * Draws eight dots at 45-degree steps around the center, plus an orange center dot. Each dot
     * has radius max(2, r/2) on a ring of radius r - dotR + 1; for example r 7 gives 3-pixel dots
     * on a ring of radius 5.
     */
    private void drawIcqFlower(Graphics g, int cX, int cY, int r, int color) {
        g.setColor(color);
        int dotR = Math.max(2, r / 2);
        for (int k = 0; k < 8; k++) {
            double angle = (k * Math.PI) / 4.0;
            int px = cX + (int)(Math.cos(angle) * (r - dotR + 1)) - dotR;
            int py = cY + (int)(Math.sin(angle) * (r - dotR + 1)) - dotR;
            g.fillArc(px, py, dotR * 2, dotR * 2, 0, 360);
        }
        g.setColor(0xF39C12); 
        g.fillArc(cX - dotR, cY - dotR, dotR * 2, dotR * 2, 0, 360);
    }

    /**
     * A 24-pixel title strip with a lighter top half and a separator line, plus a flower colored
     * by the given status index, which must be 0 to 4.
     */
    private void drawHeader(Graphics g, String title, int selStatus) {
        boolean dark = isDarkTheme();
        // Header strip with dynamic classic ICQ blue / slate theme
        g.setColor(dark ? 0x0F171E : 0x1B4F72);
        g.fillRect(0, 0, width, 24);
        g.setColor(dark ? 0x1B2631 : 0x2874A6);
        g.fillRect(0, 0, width, 12);
        
        // Outline for highlighted separation
        g.setColor(dark ? 0x2E86C1 : 0x5DADE2);
        g.drawLine(0, 23, width, 23);
        
        drawIcqFlower(g, 13, 12, 7, STATUS_COLORS[selStatus]);
        g.setColor(0xFFFFFF);
        g.drawString(title, 26, 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A 20-pixel bottom bar whose labels sit in the left and right corners; touch handling treats
     * the bottom 22 pixels as this bar.
     */
    private void drawSoftBar(Graphics g, String leftStr, String rightStr) {
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x0F171E : 0x1B4F72);
        g.fillRect(0, height - 20, width, 20);
        g.setColor(dark ? 0x2E86C1 : 0x5DADE2);
        g.drawLine(0, height - 20, width, height - 20);
        g.setColor(0xFFFFFF);
        g.drawString(leftStr, 6, height - 17, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightStr, width - 6, height - 17, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Drawn in the band just above the soft bar and only while the timer runs; long text is
     * clipped to fit the box.
     */
    private void drawBanner(Graphics g) {
        if (statusBannerTimer > 0 && statusBanner.length() > 0) {
            g.setColor(0x145A32);
            g.fillRect(6, height - 42, width - 12, 18);
            g.setColor(0x2ECC71);
            g.drawRect(6, height - 42, width - 12, 18);
            g.setColor(0xFFFFFF);
            g.drawString(clipToWidth(statusBanner, g.getFont(), width - 20), width / 2, height - 39, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Removes one character at a time until the text plus ".." fits. At one character it returns
     * that character with ".." even if it still does not fit, so a result is always returned.
     */
    private String clipToWidth(String s, Font f, int maxW) {
        if (f.stringWidth(s) <= maxW) return s;
        String res = s;
        while (res.length() > 1) {
            if (f.stringWidth(res + "..") <= maxW) return res + "..";
            res = res.substring(0, res.length() - 1);
        }
        return res + "..";
    }

    /**
     * The banner is drawn after the screen so that it overlays whichever screen is active.
     */
    private void render(Graphics g) {
        if (screen == 0)      renderLogin(g);
        else if (screen == 1) renderContacts(g);
        else if (screen == 2) renderChat(g);
        else if (screen == 3) renderStatusSelect(g);
        else if (screen == 4) renderMenu(g);
        else if (screen == 5) renderInput(g);
        else if (screen == 6) renderRegisterEmail(g);
        else if (screen == 7) renderVerifyCode(g);
        else if (screen == 8) renderSettings(g);
        else if (screen == 9) renderSupport(g);
        drawBanner(g);
    }

    // ==========================================
    // RENDER: SETTINGS LAYOUT, DYNAMICALLY THEMED
    // ==========================================
    private void renderSettings(Graphics g) {
        // The item order below defines the indexes used by handleSettingsAction, the LEFT/RIGHT
        // handlers and the touch rows.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, tr("settings"), myStatus);

        String[] items = {
            touchEnabled ? tr("touch_on") : tr("touch_off"),
            "\u042F\u0437\u044B\u043A / Lang: " + LANG_NAMES[lang],
            tr("theme"),
            "\u0412\u0440\u0435\u043C\u044F: " + TZ_NAMES[tzIndex],
            tr("sound") + ": " + (soundOn ? tr("on") : tr("off")),
            tr("support"),
            tr("back")
        };

        for (int i = 0; i < items.length; i++) {
            int boxY = 26 + i * 23;
            boolean selected = (i == settingsIndex);
            
            // Item background; the touch toggle is colored by its state
            if (i == 0) {
                // The touch row is colored by state, green when on and red when off, in darker
                // shades when selected, regardless of theme.
                g.setColor(touchEnabled ? (selected ? 0x27AE60 : 0x2ECC71) : (selected ? 0xC0392B : 0xE74C3C));
                g.fillRect(12, boxY, width - 24, 21);
                g.setColor(dark ? 0x5DADE2 : 0x1B4F72);
                g.drawRect(12, boxY, width - 24, 21);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(selected ? 0x2874A6 : (dark ? 0x212F3D : 0xFFFFFF));
                g.fillRect(12, boxY, width - 24, 21);
                g.setColor(dark ? 0x5DADE2 : 0x1B4F72);
                g.drawRect(12, boxY, width - 24, 21);
                g.setColor(selected ? 0xFFFFFF : (dark ? 0xEAECEE : 0x1B4F72));
            }
            
            g.drawString(clipToWidth(items[i], g.getFont(), width - 32), width / 2, boxY + 4, Graphics.TOP | Graphics.HCENTER);
        }

        // With touch off, a hint line about key use appears above the soft bar.
        if (!touchEnabled) {
            g.setColor(dark ? 0xABB2B9 : 0x7F8C8D);
            g.drawString("\u041a\u043d\u043e\u043f\u043a\u0438: 2/8, 5-\u041e\u041a, 4/6", width / 2, height - 38, Graphics.TOP | Graphics.HCENTER);
        }

        drawSoftBar(g, tr("select"), tr("back"));
    }

    // ==========================================
    // RENDER: SUPPORT LAYOUT, DYNAMICALLY THEMED
    // ==========================================
    private void renderSupport(Graphics g) {
        // Shows fixed version and contact text. The drawn back button has no hit box of its own,
        // since any tap on this screen returns to Settings.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, tr("support"), myStatus);

        g.setColor(dark ? 0xFFFFFF : 0x1B4F72);
        g.drawString("ICQ Jimm 2007 v2.3", width / 2, 34, Graphics.TOP | Graphics.HCENTER);
        
        g.setColor(dark ? 0x58D68D : 0x1E8449);
        g.drawString("Cloud Server 24/7", width / 2, 52, Graphics.TOP | Graphics.HCENTER);

        g.setColor(dark ? 0x212F3D : 0xFFFFFF);
        g.fillRect(12, 78, width - 24, 66);
        g.setColor(dark ? 0x5DADE2 : 0x2874A6);
        g.drawRect(12, 78, width - 24, 66);

        g.setColor(dark ? 0xF4D03F : 0x1B4F72);
        g.drawString(tr("support_mail"), width / 2, 84, Graphics.TOP | Graphics.HCENTER);
        
        // The current font is saved and restored around the contact lines, so later drawing keeps
        // its font.
        Font smallF = Font.getDefaultFont();
        Font origF  = g.getFont();
        g.setFont(smallF);
        g.setColor(dark ? 0xFFFFFF : 0x17202A);
        g.drawString("helpdesk.team", width / 2, 104, Graphics.TOP | Graphics.HCENTER);
        g.drawString("contact@support.example", width / 2, 120, Graphics.TOP | Graphics.HCENTER);
        g.setFont(origF);

        g.setColor(0x2E8B57);
        g.fillRect(36, height - 52, width - 72, 24);
        g.setColor(dark ? 0x5DADE2 : 0x145A32);
        g.drawRect(36, height - 52, width - 72, 24);
        g.setColor(0xFFFFFF);
        g.drawString(tr("back"), width / 2, height - 48, Graphics.TOP | Graphics.HCENTER);

        drawSoftBar(g, tr("back"), "");
    }

    // ==========================================
    // RENDER: WELCOME / LOGIN LAYOUT, DYNAMIC THEME
    // ==========================================
    private void renderLogin(Graphics g) {
        // The five item rows at y 78 + 29i define the indexes used by loginIndex,
        // handleLoginAction and the touch hit boxes.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, "Jimm ICQ 2007", myStatus);
        
        drawIcqFlower(g, width / 2, 44, 14, STATUS_COLORS[myStatus]);
        g.setColor(dark ? 0xEAECEE : 0x1B4F72);
        g.drawString(tr("login_title"), width / 2, 61, Graphics.TOP | Graphics.HCENTER);

        String[] items = {
            "UIN: " + myUin,
            tr("nick") + ": " + myNick,
            tr("status") + ": " + getStatusName(myStatus),
            tr("connect"),
            tr("reg_email")
        };

        for (int i = 0; i < items.length; i++) {
            int rY = 78 + i * 29;
            boolean selected = (i == loginIndex);
            // Row 3 (connect) is drawn green and row 4 (email sign-up) blue, independent of theme;
            // the other rows follow the theme.
            if (i == 3) {
                g.setColor(selected ? 0x27AE60 : 0x2ECC71);
                g.fillRect(16, rY, width - 32, 24);
                g.setColor(0x145A32);
                g.drawRect(16, rY, width - 32, 24);
                g.setColor(0xFFFFFF);
            } else if (i == 4) {
                g.setColor(selected ? 0x2874A6 : 0x3498DB);
                g.fillRect(16, rY, width - 32, 24);
                g.setColor(0x1B4F72);
                g.drawRect(16, rY, width - 32, 24);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(selected ? (dark ? 0x2E4053 : 0xD6EAF8) : (dark ? 0x212F3D : 0xFFFFFF));
                g.fillRect(16, rY, width - 32, 24);
                g.setColor(selected ? 0x5DADE2 : (dark ? 0x566573 : 0xAED6F1));
                g.drawRect(16, rY, width - 32, 24);
                g.setColor(dark ? 0xEAECEE : 0x1B4F72);
            }
            g.drawString(clipToWidth(items[i], g.getFont(), width - 40), width / 2, rY + 4, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftBar(g, tr("select"), tr("settings"));
    }

    // ==========================================
    // RENDER: REGISTER EMAIL, DYNAMIC THEME
    // ==========================================
    private void renderRegisterEmail(Graphics g) {
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, tr("reg_email"), myStatus);

        g.setColor(dark ? 0xEAECEE : 0x1B4F72);
        g.drawString("Email:", width / 2, 44, Graphics.TOP | Graphics.HCENTER);

        // An empty email shows a gray placeholder instead of the typed value.
        String eml = regEmail.length() > 0 ? clipToWidth(regEmail, g.getFont(), width - 36) : "user@mail.ru";
        g.setColor(regIndex == 0 ? (dark ? 0x2E4053 : 0xD6EAF8) : (dark ? 0x212F3D : 0xFFFFFF));
        g.fillRect(12, 96, width - 24, 28);
        g.setColor(regIndex == 0 ? 0x5DADE2 : (dark ? 0x566573 : 0xAED6F1));
        g.drawRect(12, 96, width - 24, 28);
        g.setColor(regEmail.length() > 0 ? (dark ? 0xFFFFFF : 0x1B4F72) : 0x85929E);
        g.drawString(eml, width / 2, 102, Graphics.TOP | Graphics.HCENTER);

        g.setColor(regIndex == 1 ? 0x27AE60 : 0x2ECC71);
        g.fillRect(18, 132, width - 36, 28);
        g.setColor(0x145A32);
        g.drawRect(18, 132, width - 36, 28);
        g.setColor(0xFFFFFF);
        g.drawString(tr("send_code"), width / 2, 138, Graphics.TOP | Graphics.HCENTER);

        drawSoftBar(g, tr("select"), tr("back"));
    }

    // ==========================================
    // RENDER: CODE VERIFY, DYNAMIC THEME
    // ==========================================
    private void renderVerifyCode(Graphics g) {
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, "Email Code", myStatus);

        g.setColor(dark ? 0x5DADE2 : 0x2874A6);
        g.drawString(clipToWidth(regEmail, g.getFont(), width - 20), width / 2, 44, Graphics.TOP | Graphics.HCENTER);

        // Row order 0 to 2 matches handleVerifyAction; an empty code shows underscores.
        String[] items = {
            "Code: " + (regCode.length() > 0 ? regCode : "____"),
            tr("verify_code"),
            tr("send_code")
        };

        for (int i = 0; i < items.length; i++) {
            int rY = 90 + i * 32;
            boolean selected = (i == verifyIndex);
            if (i == 1) {
                g.setColor(selected ? 0x27AE60 : 0x2ECC71);
                g.fillRect(12, rY, width - 24, 26);
                g.setColor(0x145A32);
                g.drawRect(12, rY, width - 24, 26);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(selected ? (dark ? 0x2E4053 : 0xD6EAF8) : (dark ? 0x212F3D : 0xFFFFFF));
                g.fillRect(12, rY, width - 24, 26);
                g.setColor(selected ? 0x5DADE2 : (dark ? 0x566573 : 0xAED6F1));
                g.drawRect(12, rY, width - 24, 26);
                g.setColor(dark ? 0xEAECEE : 0x1B4F72);
            }
            g.drawString(items[i], width / 2, rY + 5, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftBar(g, tr("select"), tr("back"));
    }

    // ==========================================
    // RENDER: INPUT KEYBOARD, DYNAMIC THEME
    // ==========================================
    private void renderInput(Graphics g) {
        // The input screen: the text field at the top, the keyboard grid, and a control bar split
        // into thirds that matches the touch zones.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, inputTitle, myStatus);

        g.setColor(dark ? 0x212F3D : 0xFFFFFF);
        g.fillRect(8, 30, width - 16, 26);
        g.setColor(dark ? 0x5DADE2 : 0x2874A6);
        g.drawRect(8, 30, width - 16, 26);

        g.setColor(dark ? 0xFFFFFF : 0x17202A);
        // The cursor underscore blinks by turning on and off every 6 ticks.
        String cur = inputBuffer + ((tick / 6) % 2 == 0 ? "_" : "");
        int txtX   = 12;
        // Only the last 28 characters are shown. This counts characters, not pixels, so the newest
        // typing stays visible.
        if (cur.length() > 28) cur = cur.substring(cur.length() - 28);
        g.drawString(cur, txtX, 36, Graphics.TOP | Graphics.LEFT);

        for (int y = 0; y < KB_ROWS.length; y++) {
            String row  = KB_ROWS[y];
            // Key width is integer division, so some pixels may remain unused on the right; for
            // example width 240 with eleven keys gives 228/11 = 20 pixels per key, using 220.
            int keyW    = (width - 12) / row.length();
            for (int x = 0; x < row.length(); x++) {
                int drawX = 6 + x * keyW;
                int rY    = 66 + y * 22;
                boolean selected = (y == kbRow && x == kbCol);
                g.setColor(selected ? 0x2874A6 : (dark ? 0x212F3D : 0xFFFFFF));
                g.fillRect(drawX, rY, keyW - 1, 20);
                g.setColor(dark ? 0x566573 : 0xAED6F1);
                g.drawRect(drawX, rY, keyW - 1, 20);
                g.setColor(selected ? 0xFFFFFF : (dark ? 0xEAECEE : 0x1B4F72));
                g.drawString("" + row.charAt(x), drawX + keyW / 2, rY + 3, Graphics.TOP | Graphics.HCENTER);
            }
        }

        int ctrlY   = height - 24;
        int thirdW  = width / 3;
        g.setColor(0x2874A6);
        g.fillRect(2, ctrlY, thirdW - 4, 22);
        g.setColor(0xE74C3C);
        g.fillRect(thirdW + 2, ctrlY, thirdW - 4, 22);
        g.setColor(0x2ECC71);
        g.fillRect(thirdW * 2 + 2, ctrlY, thirdW - 4, 22);

        g.setColor(0xFFFFFF);
        g.drawString("Space", thirdW / 2, ctrlY + 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Del", thirdW + thirdW / 2, ctrlY + 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString("OK", thirdW * 2 + thirdW / 2, ctrlY + 4, Graphics.TOP | Graphics.HCENTER);
    }

    // ==========================================
    // RENDER: CONTACT LIST, DYNAMIC THEME
    // ==========================================
    private synchronized void renderContacts(Graphics g) {
        // Synchronized with addContact, so the six Vectors cannot change size while rows are
        // drawn.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        drawHeader(g, myNick + " (" + myUin + ")", myStatus);

        int y         = 26;
        Font f        = g.getFont();
        int fH        = f.getHeight();
        // These formulas must match the row height and visible count used by the key and touch
        // handlers, or selection and scrolling drift from the drawn rows.
        int rowH      = Math.max(30, fH * 2 + 4);
        int maxRows   = Math.max(1, (height - y - 42) / rowH);

        for (int i = 0; i < maxRows; i++) {
            if (contactScroll + i >= cNick.size()) break;
            int idx  = contactScroll + i;
            int rY   = y + i * rowH;
            int stat = Integer.parseInt((String) cStatus.elementAt(idx));
            boolean unread = ((String) cUnread.elementAt(idx)).equals("1");
            String uin = (String) cUin.elementAt(idx);

            if (idx == contactIndex) {
                g.setColor(dark ? 0x2E4053 : 0xD6EAF8);
                g.fillRect(2, rY, width - 4, rowH - 2);
                g.setColor(0x5DADE2);
                g.drawRect(2, rY, width - 4, rowH - 2);
            }

            // Unread contacts alternate every 5 ticks between an envelope and their status flower.
            if (unread && (tick / 5) % 2 == 0) {
                g.setColor(0xF39C12);
                g.fillRect(6, rY + 6, 14, 10);
                g.setColor(0xFFFFFF);
                g.drawLine(6, rY + 6, 13, rY + 11);
                g.drawLine(20, rY + 6, 13, rY + 11);
            } else {
                drawIcqFlower(g, 13, rY + 12, 6, STATUS_COLORS[stat]);
            }

            // Invisible contacts have their nick grayed out.
            g.setColor(stat == 4 ? 0x85929E : (dark ? 0xFFFFFF : 0x1B4F72));
            g.drawString((String) cNick.elementAt(idx), 26, rY + 2, Graphics.TOP | Graphics.LEFT);

            g.setColor(dark ? 0xABB2B9 : 0x5D6D7E);
            // While a bot reply is pending for this contact, "..." replaces its mood line.
            String moodStr = (pendingBotUin != null && pendingBotUin.equals(uin)) ? "..." : (String) cMood.elementAt(idx);
            moodStr = clipToWidth(moodStr, f, width - 32);
            g.drawString(moodStr, 26, rY + 2 + fH, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(dark ? 0x212F3D : 0xEBF5FB);
        g.fillRect(0, height - 38, width, 18);
        g.setColor(dark ? 0x5DADE2 : 0x2874A6);
        String modeSt = LANG_NAMES[lang]; // Show active language on the status strip
        if (!touchEnabled) modeSt += " [KEY]";
        g.drawString(modeSt, 6, height - 36, Graphics.TOP | Graphics.LEFT);

        drawSoftBar(g, tr("menu"), tr("status"));
    }

    // ==========================================
    // RENDER: CHAT BALLOONS, DYNAMIC THEME
    // ==========================================
    private void renderChat(Graphics g) {
        // Stacks message balloons upward from above the soft bar, newest first, for the open
        // contact only, and stops once the next balloon would reach the header.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x141D26 : 0xF8F9F9);
        g.fillRect(0, 0, width, height);

        String targetUin = (String) cUin.elementAt(contactIndex);
        String recName   = (String) cNick.elementAt(contactIndex);
        int stat         = Integer.parseInt((String) cStatus.elementAt(contactIndex));
        drawHeader(g, recName + (pendingBotUin != null && pendingBotUin.equals(targetUin) ? " [..]" : ""), stat);

        Font f     = g.getFont();
        int fH     = f.getHeight() + 2;
        int cursor = height - 26;
        // The first chatScroll matching messages are skipped, so UP in the chat reveals older
        // history.
        int skipped = chatScroll;

        // Walk messages from newest to oldest, stacking balloons upwards
        for (int idx = msgText.size() - 1; idx >= 0 && cursor > 26; idx--) {
            if (!((String) msgChatUin.elementAt(idx)).equals(targetUin)) continue;
            if (skipped > 0) {
                skipped--;
                continue;
            }

            boolean myMessage = ((String) msgAuthor.elementAt(idx)).equals("1");
            String sentAt     = (String) msgTime.elementAt(idx);
            String text       = (String) msgText.elementAt(idx);

            Vector parts = wrapTextByWidth(text, f, width - 24);
            // The height is the name line plus the wrapped lines, plus padding. For example with a
            // 16-pixel font (fH 18) and two lines: 18 + 4 + 36 + 4 = 62.
            int totalH   = fH + 4 + parts.size() * fH + 4;

            cursor -= totalH;
            // A balloon that would overlap the header is not drawn, and the loop ends there.
            if (cursor < 25) break;

            if (dark) {
                g.setColor(myMessage ? 0x1E3A2F : 0x1F2D3D);
                g.fillRect(6, cursor, width - 12, totalH - 3);
                g.setColor(myMessage ? 0x2ECC71 : 0x5DADE2);
                g.drawRect(6, cursor, width - 12, totalH - 3);
                g.setColor(myMessage ? 0x58D68D : 0x85C1E9);
            } else {
                g.setColor(myMessage ? 0xEAFAF1 : 0xEBF5FB);
                g.fillRect(6, cursor, width - 12, totalH - 3);
                g.setColor(myMessage ? 0x82E0AA : 0x85C1E9);
                g.drawRect(6, cursor, width - 12, totalH - 3);
                g.setColor(myMessage ? 0x1E8449 : 0x1B4F72);
            }

            String aName = myMessage ? myNick : (String) cNick.elementAt(contactIndex);
            g.drawString(aName + " (" + sentAt + "):", 10, cursor + 3, Graphics.TOP | Graphics.LEFT);

            g.setColor(dark ? 0xF2F3F4 : 0x17202A);
            for (int i = 0; i < parts.size(); i++) {
                g.drawString((String) parts.elementAt(i), 10, cursor + 3 + fH + i * fH, Graphics.TOP | Graphics.LEFT);
            }
        }

        drawSoftBar(g, tr("write"), tr("back"));
    }

    /**
     * Grows each line until it is too wide and remembers the last space. A line that is not the
     * final one breaks right after that space, and each line is trimmed.
     */
    private Vector wrapTextByWidth(String text, Font f, int maxW) {
        Vector lines = new Vector();
        int start    = 0;
        while (start < text.length()) {
            int p = start + 1;
            int spaceP = -1;
            // Measures every prefix, so wrapping costs a number of stringWidth calls that grows
            // with the square of the line length.
            while (p <= text.length()) {
                String sub = text.substring(start, p);
                if (f.stringWidth(sub) > maxW) break;
                if (text.charAt(p - 1) == ' ') spaceP = p - 1;
                p++;
            }
            int end = p - 1;
            if (end > text.length()) end = text.length();
            // Forcing at least one character means a single glyph wider than maxW still advances
            // start and the loop ends.
            if (end <= start) end = start + 1;
            // Only lines that are not the final one break at a space; the last piece keeps
            // everything up to the end of the text.
            if (end < text.length() && spaceP > start) end = spaceP + 1;
            lines.addElement(text.substring(start, end).trim());
            start = end;
        }
        return lines;
    }

    // ==========================================
    // RENDER: STATUS GALLERY, DYNAMIC THEME
    // ==========================================
    private void renderStatusSelect(Graphics g) {
        // Rows at y 32 + 28i with flowers in each status color; the layout matches the touch hit
        // boxes and the five status indexes.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, tr("status"), myStatus);

        for (int i = 0; i < 5; i++) {
            int rY = 32 + i * 28;
            boolean selected = (i == statusIndex);
            g.setColor(selected ? (dark ? 0x2E4053 : 0xD6EAF8) : (dark ? 0x212F3D : 0xFFFFFF));
            g.fillRect(10, rY, width - 20, 24);
            g.setColor(selected ? 0x5DADE2 : (dark ? 0x566573 : 0xAED6F1));
            g.drawRect(10, rY, width - 20, 24);
            drawIcqFlower(g, 24, rY + 12, 6, STATUS_COLORS[i]);
            g.setColor(dark ? 0xEAECEE : 0x1B4F72);
            g.drawString(getStatusName(i), 38, rY + 5, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftBar(g, tr("select"), "");
    }

    // ==========================================
    // RENDER: MAIN MENU, DYNAMIC THEME
    // ==========================================
    private void renderMenu(Graphics g) {
        // The option order defines the indexes passed to handleMenuAction from both keys and taps.
        boolean dark = isDarkTheme();
        g.setColor(dark ? 0x17202A : 0xEBF5FB);
        g.fillRect(0, 0, width, height);
        drawHeader(g, tr("menu"), myStatus);

        String[] opts = {
            tr("add_uin"),
            tr("refresh"),
            tr("change_status"),
            tr("settings"),
            tr("auth_screen"),
            tr("back")
        };

        for (int i = 0; i < opts.length; i++) {
            int rY = 28 + i * 26;
            boolean selected = (i == menuIndex);
            g.setColor(selected ? 0x2874A6 : (dark ? 0x212F3D : 0xFFFFFF));
            g.fillRect(10, rY, width - 20, 23);
            g.setColor(dark ? 0x5DADE2 : 0x1B4F72);
            g.drawRect(10, rY, width - 20, 23);
            g.setColor(selected ? 0xFFFFFF : (dark ? 0xEAECEE : 0x1B4F72));
            g.drawString(opts[i], 16, rY + 4, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftBar(g, tr("select"), tr("back"));
    }
}
