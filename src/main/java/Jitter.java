/*
 * Implements a mobile Twitter client as a single MIDlet that builds every screen lazily, sends and
 * reads messages, and persists credentials between sessions. User commands arrive in
 * commandAction, which switches screens and calls a send or load method. Each of those checks the
 * stored credentials, writes a status line through internetResult and hands a request id,
 * credentials, URL and body to the shared request queue. List replies come back through
 * internetResult with raw bytes. The text and screen-name tags are cut out with extractTag,
 * entities are decoded, the timeline text is rebuilt, and the recent-sender list behind the
 * direct-message recipient choice is refreshed. Settings are loaded once in startApp and saved
 * once in destroyApp, guarded by the started flag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as both the application lifecycle object and the single CommandListener for every form, so
 * all UI state lives in its fields and is touched only from the event callbacks and
 * internetResult.
 */
public class Jitter
    extends MIDlet
    implements CommandListener {

    /**
     * Request ids are passed to the queue and echoed back to internetResult, which uses them to
     * decide whether reply data is a list to parse. POST_UPDATE doubles as the id for plain local
     * status messages.
     */
    private static final int GET_FRIENDS_TIMELINE   = 1;
    private static final int GET_PUBLIC_TIMELINE    = 2;
    private static final int GET_USER_TIMELINE      = 3;
    private static final int POST_UPDATE            = 0;
    private static final int POST_DIRECT            = 4;
    private static final int GET_DIRECT_MESSAGES    = 5;
    private static final int GET_FRIENDS            = 6;
    private static final int GET_FOLLOWERS          = 7;
    private static final int GET_FEATURED           = 8;

    /**
     * Caps how many distinct senders are remembered per parsed reply, and therefore how many extra
     * entries the direct-message recipient choice can show.
     */
    private static final int MAX_RECENT_USERS       = 50;

    /**
     * One row of the named-entity lookup table used by decodeEntities: the entity name without '&'
     * and ';', and the character code it decodes to.
     */
    private static class HtmlEntity {
        String name;
        int code;
    }

    /**
     * Assigned in the constructor and started or stopped only in startApp and destroyApp; every
     * load and send method enqueues on it.
     */
    private HttpRequestQueue twitterService = null;
    /**
     * Used only by sendRecommendation to send the recommendation text to a phone number.
     */
    private SmsSender shareSender = null;

    private Form formMain;
    private Form formSetup;
    private Command cmdExit;
    private Command cmdSetup;
    private Command cmdSetupSave;
    private Command cmdSetupCancel;
    private Command cmdUpdate;
    private Command cmdHelp;
    private Command cmdAbout;
    private Command cmdDirectMessages;
    private Command cmdPublicTimeline;
    private Command cmdFriends;
    private Command cmdFollowers;
    private Command cmdFeatured;
    private Command cmdSendDirect;
    private Command cmdUserTimeline;
    private Command cmdClear;
    private TextField textMessage;
    private TextField textSetupUserName;
    private Form formHelp;
    private Form formAbout;
    private StringItem stringHelp;
    private StringItem stringAbout;
    private Command cmdAboutClose;
    private Command cmdHelpClose;
    private TextField textSetupPassword;
    private Image imageSplash;
    private Command cmdFriendsTimeline;
    private Command cmdTimelineClose;
    private Command cmdTestClose;
    private Command cmdTest;
    private StringItem stringStatus;
    private StringItem stringTimeline;
    private ChoiceGroup choiceTimeline;
    private ImageItem imageSplashItem;
    private StringItem stringVisit;
    private StringItem stringRegister;
    private Command cmdRecommend;
    /**
     * Set in the first startApp and cleared in destroyApp, so queue start, settings load, settings
     * save and queue stop each happen once per run even if the platform repeats lifecycle calls.
     */
    private boolean started = false;
    private StringItem stringPrompt;
    private Form formDirect;
    private TextField textDirectUsername;
    private ChoiceGroup choiceDirect;
    private Command cmdDirectSend;
    private Command cmdDirectCancel;
    private Form formRecommend;
    private StringItem stringRecommendPrompt;
    private TextField textRecommend;
    private Command cmdRecommendSend;
    private Command cmdRecommendCancel;

    /**
     * Distinct senders seen in the last parsed list reply, in order of first appearance. Choice
     * index i+1 in choiceDirect maps to recentUsers[i], because index 0 is the manual-entry row.
     */
    private String[] recentUsers = new String[MAX_RECENT_USERS];
    /**
     * Number of valid slots in recentUsers. It is reset to zero at the start of each list parse,
     * so older names are overwritten rather than merged.
     */
    private int recentUserCount = 0;
    /**
     * Side result of extractTag: the index just past the closing tag of the last successful match.
     * internetResult reads it right after each call to know where to resume scanning.
     */
    private int tagEnd = 0;

    /**
     * Lookup table scanned linearly by decodeEntities. Names are matched case-sensitively, so the
     * "Agrave" and "agrave" rows are distinct, and a name missing from the table decodes to
     * nothing.
     */
    private final HtmlEntity[] htmlEntities = {
	new HtmlEntity() {{ name = "quot";   code = 34; }},
	new HtmlEntity() {{ name = "amp";    code = 38; }},
	new HtmlEntity() {{ name = "lt";     code = 60; }},
	new HtmlEntity() {{ name = "gt";     code = 62; }},
	new HtmlEntity() {{ name = "nbsp";   code = 160; }},
	new HtmlEntity() {{ name = "iexcl";  code = 161; }},
	new HtmlEntity() {{ name = "cent";   code = 162; }},
	new HtmlEntity() {{ name = "pound";  code = 163; }},
	new HtmlEntity() {{ name = "curren"; code = 164; }},
	new HtmlEntity() {{ name = "yen";    code = 165; }},
	new HtmlEntity() {{ name = "brvbar"; code = 166; }},
	new HtmlEntity() {{ name = "sect";   code = 167; }},
	new HtmlEntity() {{ name = "uml";    code = 168; }},
	new HtmlEntity() {{ name = "copy";   code = 169; }},
	new HtmlEntity() {{ name = "ordf";   code = 170; }},
	new HtmlEntity() {{ name = "not";    code = 172; }},
	new HtmlEntity() {{ name = "shy";    code = 173; }},
	new HtmlEntity() {{ name = "reg";    code = 174; }},
	new HtmlEntity() {{ name = "macr";   code = 175; }},
	new HtmlEntity() {{ name = "deg";    code = 176; }},
	new HtmlEntity() {{ name = "plusmn"; code = 177; }},
	new HtmlEntity() {{ name = "sup2";   code = 178; }},
	new HtmlEntity() {{ name = "sup3";   code = 179; }},
	new HtmlEntity() {{ name = "acute";  code = 180; }},
	new HtmlEntity() {{ name = "micro";  code = 181; }},
	new HtmlEntity() {{ name = "para";   code = 182; }},
	new HtmlEntity() {{ name = "middot"; code = 183; }},
	new HtmlEntity() {{ name = "cedil";  code = 184; }},
	new HtmlEntity() {{ name = "sup1";   code = 185; }},
	new HtmlEntity() {{ name = "ordm";   code = 186; }},
	new HtmlEntity() {{ name = "raquo";  code = 187; }},
	new HtmlEntity() {{ name = "frac14"; code = 188; }},
	new HtmlEntity() {{ name = "frac12"; code = 189; }},
	new HtmlEntity() {{ name = "frac34"; code = 190; }},
	new HtmlEntity() {{ name = "iquest"; code = 191; }},
	new HtmlEntity() {{ name = "Agrave"; code = 192; }},
	new HtmlEntity() {{ name = "Aacute"; code = 193; }},
	new HtmlEntity() {{ name = "Acirc";  code = 194; }},
	new HtmlEntity() {{ name = "Atilde"; code = 195; }},
	new HtmlEntity() {{ name = "Auml";   code = 196; }},
	new HtmlEntity() {{ name = "Aring";  code = 197; }},
	new HtmlEntity() {{ name = "AElig";  code = 198; }},
	new HtmlEntity() {{ name = "Ccedil"; code = 199; }},
	new HtmlEntity() {{ name = "Egrave"; code = 200; }},
	new HtmlEntity() {{ name = "Eacute"; code = 201; }},
	new HtmlEntity() {{ name = "Ecirc";  code = 202; }},
	new HtmlEntity() {{ name = "Euml";   code = 203; }},
	new HtmlEntity() {{ name = "Igrave"; code = 204; }},
	new HtmlEntity() {{ name = "Iacute"; code = 205; }},
	new HtmlEntity() {{ name = "Icirc";  code = 206; }},
	new HtmlEntity() {{ name = "Iuml";   code = 207; }},
	new HtmlEntity() {{ name = "ETH";    code = 208; }},
	new HtmlEntity() {{ name = "Ntilde"; code = 209; }},
	new HtmlEntity() {{ name = "Ograve"; code = 210; }},
	new HtmlEntity() {{ name = "Oacute"; code = 211; }},
	new HtmlEntity() {{ name = "Ocirc";  code = 212; }},
	new HtmlEntity() {{ name = "Otilde"; code = 213; }},
	new HtmlEntity() {{ name = "Ouml";   code = 214; }},
	new HtmlEntity() {{ name = "times";  code = 215; }},
	new HtmlEntity() {{ name = "Oslash"; code = 216; }},
	new HtmlEntity() {{ name = "Ugrave"; code = 217; }},
	new HtmlEntity() {{ name = "Uacute"; code = 218; }},
	new HtmlEntity() {{ name = "Ucirc";  code = 219; }},
	new HtmlEntity() {{ name = "Uuml";   code = 220; }},
	new HtmlEntity() {{ name = "Yacute"; code = 221; }},
	new HtmlEntity() {{ name = "THORN";  code = 222; }},
	new HtmlEntity() {{ name = "szlig";  code = 223; }},
	new HtmlEntity() {{ name = "agrave"; code = 224; }},
	new HtmlEntity() {{ name = "aacute"; code = 225; }},
	new HtmlEntity() {{ name = "acirc";  code = 226; }},
	new HtmlEntity() {{ name = "atilde"; code = 227; }},
	new HtmlEntity() {{ name = "auml";   code = 228; }},
	new HtmlEntity() {{ name = "aring";  code = 229; }},
	new HtmlEntity() {{ name = "aelig";  code = 230; }},
	new HtmlEntity() {{ name = "ccedil"; code = 231; }},
	new HtmlEntity() {{ name = "egrave"; code = 232; }},
	new HtmlEntity() {{ name = "eacute"; code = 233; }},
	new HtmlEntity() {{ name = "ecirc";  code = 234; }},
	new HtmlEntity() {{ name = "euml";   code = 235; }},
	new HtmlEntity() {{ name = "igrave"; code = 236; }},
	new HtmlEntity() {{ name = "iacute"; code = 237; }},
	new HtmlEntity() {{ name = "icirc";  code = 238; }},
	new HtmlEntity() {{ name = "iuml";   code = 239; }},
	new HtmlEntity() {{ name = "eth";    code = 240; }},
	new HtmlEntity() {{ name = "ntilde"; code = 241; }},
	new HtmlEntity() {{ name = "ograve"; code = 242; }},
	new HtmlEntity() {{ name = "oacute"; code = 243; }},
	new HtmlEntity() {{ name = "ocirc";  code = 244; }},
	new HtmlEntity() {{ name = "otilde"; code = 245; }},
	new HtmlEntity() {{ name = "ouml";   code = 246; }},
	new HtmlEntity() {{ name = "divide"; code = 247; }},
	new HtmlEntity() {{ name = "oslash"; code = 248; }},
	new HtmlEntity() {{ name = "ugrave"; code = 249; }},
	new HtmlEntity() {{ name = "uacute"; code = 250; }},
	new HtmlEntity() {{ name = "ucirc";  code = 251; }},
	new HtmlEntity() {{ name = "uuml";   code = 252; }},
	new HtmlEntity() {{ name = "yacute"; code = 253; }},
	new HtmlEntity() {{ name = "thorn";  code = 254; }},
	new HtmlEntity() {{ name = "euro";   code = 8364; }},
    };

    /**
     * Created on first use by loadSettings or saveSettings under the fixed store name
     * "preferences". Both methods share this instance.
     */
    private RecordSettings settingsStore;
    /**
     * The credentials and the show-own flag are copied from the store at start, edited only
     * through readSetupForm, and written back on destroy. A failed store load leaves them at their
     * prior values, which is null at first start.
     */
    private String username;
    private String password;
    private boolean showOwn;

    /**
     * Builds the main form immediately so textMessage, stringStatus and stringTimeline exist
     * before any command or queue callback can use them. The queue is created with a reference to
     * this object.
     */
    public Jitter() {
	twitterService = HttpRequestQueue.withJitter(this);
	shareSender = SmsSender.getInstance();
	showMainForm();
    }

    /**
     * Dispatches first on which form is showing and then on which command fired. Each screen
     * switch happens before the action, so status messages written by the action land on the main
     * form the user returns to.
     */
    public void commandAction(Command c, Displayable d) {
	if (d == formMain) {
	    if (c == cmdHelp) {
		this.getDisplay().setCurrent(get_formHelp());
		return;
	    } else if (c == cmdSetup) {
		this.getDisplay().setCurrent(get_formSetup());
		fillSetupForm();
		return;
	    } else if (c == cmdAbout) {
		this.getDisplay().setCurrent(get_formAbout());
		return;
	    } else if (c == cmdUpdate) {
		// Main form is re-shown before sending so the status line set by sendUpdate is visible.
		this.getDisplay().setCurrent(get_formMain());
		sendUpdate();
		return;
	    } else if (c == cmdExit) {
	    	exitMIDlet();
	    	return;
	    } else if (c == cmdFriendsTimeline) {
		this.getDisplay().setCurrent(get_formMain());
		loadFriendsTimeline();
		return;
	    } else if (c == cmdDirectMessages) {
		// The display is not changed here, since the command only fires while the main form is
		// already showing.
		loadDirectMessages();
		return;
	    } else if (c == cmdPublicTimeline) {
		this.getDisplay().setCurrent(get_formMain());
		loadPublicTimeline();
		return;
	    } else if (c == cmdSendDirect) {
		// The recipient choice reflects whatever the last parsed list reply or status update left
		// in recentUsers.
		this.getDisplay().setCurrent(get_formDirect());
		return;
	    } else if (c == cmdUserTimeline) {
		this.getDisplay().setCurrent(get_formMain());
		loadUserTimeline();
		return;
	    } else if (c == cmdFriends) {
		this.getDisplay().setCurrent(get_formMain());
		loadFriends();
		return;
	    } else if (c == cmdFollowers) {
		this.getDisplay().setCurrent(get_formMain());
		loadFollowers();
		return;
	    } else if (c == cmdFeatured) {
		this.getDisplay().setCurrent(get_formMain());
		loadFeatured();
		return;
	    } else if (c == cmdRecommend) {
		// get_formRecommend must come first, because it creates textRecommend, which
		// clearRecommendMessage resets.
		this.getDisplay().setCurrent(get_formRecommend());
		clearRecommendMessage();
		return;
	    } else if (c == cmdClear) {
		this.getDisplay().setCurrent(get_formMain());
		this.textMessage.setString("");
		this.stringStatus.setText("");
		this.stringTimeline.setText("");
		return;
	    }
	} else if (d == formSetup) {
	    if (c == cmdSetupCancel) {
		this.getDisplay().setCurrent(get_formMain());
		return;
	    } else if (c == cmdSetupSave) {
		// Only updates the in-memory fields; nothing reaches the record store until saveSettings
		// runs from destroyApp.
		readSetupForm();
		this.getDisplay().setCurrent(get_formMain());
        	return;
	    }
	} else if (d == formAbout) {
	    if (c == cmdAboutClose) {
		this.getDisplay().setCurrent(get_formMain());
		return;
	    }
	} else if (d == formHelp) {
	    if (c == cmdHelpClose) {
		this.getDisplay().setCurrent(get_formMain());
		return;
	    }
	} else if (d == formDirect) {
	    if (c == cmdDirectSend) {
		this.getDisplay().setCurrent(get_formMain());
		// The message text comes from the main form's textMessage, so the user types the message
		// there before choosing Send Direct.
		sendDirectMessage();
	    } else if (c == cmdDirectCancel) {
		this.getDisplay().setCurrent(get_formMain());
		return;
	    }
	} else if (d == formRecommend) {
	    if (c == cmdRecommendSend) {
		this.getDisplay().setCurrent(get_formMain());
		sendRecommendation();
	    } else if (c == cmdRecommendCancel) {
		this.getDisplay().setCurrent(get_formMain());
	    }
	}
    }

    private void showMainForm() {
	this.getDisplay().setCurrent(get_formMain());
    }
    public Display getDisplay() {
	return Display.getDisplay(this);
    }
    /**
     * Clears the display, saves and stops through destroyApp, then tells the platform the MIDlet
     * is finished. The started flag keeps a later destroyApp call from the platform from repeating
     * the save.
     */
    public void exitMIDlet() {
	this.getDisplay().setCurrent(null);
	destroyApp(true);
	notifyDestroyed();
    }
    /**
     * Items are laid out prompt, message field, status line, then timeline text. Every main-screen
     * command is attached here, with this object as listener.
     */
    public Form get_formMain() {
	if (formMain == null) {
	    formMain = new Form("Examplesoft Jitter", new Item[] { get_stringPrompt(), get_textMessage(), get_stringStatus(), get_stringTimeline(), });
	    formMain.addCommand(get_cmdExit());
	    formMain.addCommand(get_cmdSetup());
	    formMain.addCommand(get_cmdUpdate());
	    formMain.addCommand(get_cmdHelp());
	    formMain.addCommand(get_cmdAbout());
	    formMain.addCommand(get_cmdFriendsTimeline());
	    formMain.addCommand(get_cmdPublicTimeline());
	    formMain.addCommand(get_cmdSendDirect());
	    formMain.addCommand(get_cmdDirectMessages());
	    formMain.addCommand(get_cmdUserTimeline());
	    formMain.addCommand(get_cmdFriends());
	    formMain.addCommand(get_cmdFollowers());
	    formMain.addCommand(get_cmdFeatured());
	    formMain.addCommand(get_cmdRecommend());
	    formMain.addCommand(get_cmdClear());
	    formMain.setCommandListener(this);
	    
	}
	return formMain;
    }
    /**
     * Holds the username and password fields, the single show-own checkbox and a registration
     * hint.
     */
    public Form get_formSetup() {
	if (formSetup == null) {
	    formSetup = new Form("Setup", new Item[] { get_textSetupUserName(), get_textSetupPassword(), get_choiceTimeline(), get_stringRegister(), });
	    formSetup.addCommand(get_cmdSetupSave());
	    formSetup.addCommand(get_cmdSetupCancel());
	    formSetup.setCommandListener(this);
	}
	return formSetup;
    }
    /**
     * MIDP sorts commands of the same type by priority, lower values first, so Exit at 1000 lands
     * at the end of the menu and Friends Timeline at 20 near the top.
     */
    public Command get_cmdExit() {
	if (cmdExit == null) {
	    cmdExit = new Command("Exit", Command.SCREEN, 1000);
	}
	return cmdExit;
    }
    public Command get_cmdSetup() {
	if (cmdSetup == null) {
	    cmdSetup = new Command("Setup", Command.SCREEN, 100);
	}
	return cmdSetup;
    }
    public Command get_cmdSetupSave() {
	if (cmdSetupSave == null) {
	    cmdSetupSave = new Command("Save", Command.OK, 10);
	}
	return cmdSetupSave;
    }
    public Command get_cmdSetupCancel() {
	if (cmdSetupCancel == null) {
	    cmdSetupCancel = new Command("Cancel", Command.BACK, 100);
	}
	return cmdSetupCancel;
    }
    public Command get_cmdUpdate() {
	if (cmdUpdate == null) {
	    cmdUpdate = new Command("Update", Command.OK, 10);
	}
	return cmdUpdate;
    }
    public Command get_cmdHelp() {
	if (cmdHelp == null) {
	    cmdHelp = new Command("Help", Command.SCREEN, 110);
	}
	return cmdHelp;
    }
    public Command get_cmdAbout() {
	if (cmdAbout == null) {
	    cmdAbout = new Command("About", Command.SCREEN, 120);
	}
	return cmdAbout;
    }
    /**
     * The 160-character limit caps both status updates and direct messages typed on the main form.
     */
    public TextField get_textMessage() {
	if (textMessage == null) {
	    textMessage = new TextField(null, "", 160, TextField.ANY);
	}
	return textMessage;
    }
    public TextField get_textSetupUserName() {
	if (textSetupUserName == null) {
	    textSetupUserName = new TextField("Username", "", 120, TextField.ANY);
	}
	return textSetupUserName;
    }
    public Form get_formHelp() {
        if (formHelp == null) {
            formHelp = new Form("Help", new Item[] { get_stringHelp(),});
            formHelp.addCommand(get_cmdHelpClose());
            formHelp.setCommandListener(this);
	}
        return formHelp;
    }
    public Form get_formAbout() {
	if (formAbout == null) {
	    formAbout = new Form("About", new Item[] { get_imageSplashItem(), get_stringAbout(), get_stringVisit(), });
	    formAbout.addCommand(get_cmdAboutClose());
	    formAbout.setCommandListener(this);
	    // The about text is filled only when the form is first built, from the MIDlet-Vendor,
	    // MIDlet-Name and MIDlet-Version application properties.
	    stringAbout.setText(getAppProperty("MIDlet-Vendor") + " " + getAppProperty("MIDlet-Name") + "\nVersion " + getAppProperty("MIDlet-Version") + "\n(c) 2007, Examplesoft\nAll rights reserved.\n");
        }
	return formAbout;
    }
    public StringItem get_stringHelp() {
        if (stringHelp == null) {
            stringHelp = new StringItem("", 
				"Examplesoft Jitter (Java Twitter) is an easy-to-use Twitter client for mobile phones with Java support.\r\n\r\n" +
				"Configure: Enter Setup for username and password, and whether you want to see your own messages in timelines. Perform Save.\r\n\r\n" +
				"Send an update: Enter a message and perform Update.\r\n\r\n" +
				"List messages or users: Perform Friends/Public/User Timeline, Direct Messages, Friends, Followers or Featured.\r\n\r\n" +
				"Send a direct message: Enter a message and select Send Direct. Then enter a username and select Send.\r\n\r\n" +
				"That's all there's to it. Have fun!\r\n\r\n" +
				"Notes regarding username and password:\r\n" +
				"* Please register at twitter.com if you don't already have a Twitter account.\r\n" +
				"* Both are case sensitive.\r\n" +
				"* They are saved between sessions, so you don't need to enter them again.\r\n\r\n" +
				"Note regarding symbol sets:\r\n" +
				"* Jitter supports all languages, but your phone needs to support fonts that include local characters and symbols.");

        }
	return stringHelp;
    }
    public StringItem get_stringAbout() {
	if (stringAbout == null) {
	    stringAbout = new StringItem("", "");
	}
	return stringAbout;
    }
    public Command get_cmdAboutClose() {
	if(cmdAboutClose == null) {
	    cmdAboutClose = new Command("Close", Command.OK, 1);
	}
	return cmdAboutClose;
    }
    public Command get_cmdHelpClose() {
	if(cmdHelpClose == null) {
	    cmdHelpClose = new Command("Close", Command.OK, 1);
	}
	return cmdHelpClose;
    }
    public TextField get_textSetupPassword() {
	if (textSetupPassword == null) {
	    textSetupPassword = new TextField("Password", "", 120, TextField.PASSWORD);
	}
	return textSetupPassword;
    }
    /**
     * If the splash resource cannot be read, the stack trace is printed and null is returned. The
     * next call then tries loading again.
     */
    public Image get_imageSplash() {
	if (imageSplash == null) {
	    try {
		imageSplash = Image.createImage("/icons/JitterSplash.png");
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	return imageSplash;
    }
    public Command get_cmdFriendsTimeline() {
	if (cmdFriendsTimeline == null) {
	    cmdFriendsTimeline = new Command("Friends Timeline", Command.SCREEN, 20);
	}
	return cmdFriendsTimeline;
    }
    public Command get_cmdTimelineClose() {
	if (cmdTimelineClose == null) {
	    cmdTimelineClose = new Command("Close", Command.OK, 1);
	}
	return cmdTimelineClose;
    }
    public StringItem get_stringStatus() {
	if (stringStatus == null) {
	    stringStatus = new StringItem(null, "");
	}
	return stringStatus;
    }
    public StringItem get_stringTimeline() {
	if (stringTimeline == null) {
	    stringTimeline = new StringItem(null, "");
	}
	return stringTimeline;
    }
    /**
     * A MULTIPLE choice with one entry acts as a checkbox. Index 0 is the show-own flag read by
     * readSetupForm and set by fillSetupForm.
     */
    public ChoiceGroup get_choiceTimeline() {
	if (choiceTimeline == null) {
	    choiceTimeline = new ChoiceGroup("Timeline", Choice.MULTIPLE, new String[] { "Show own" }, new Image[] { null });
	    choiceTimeline.setSelectedFlags(new boolean[] { false });
	}
	return choiceTimeline;
    }
    public ImageItem get_imageSplashItem() {
	if (imageSplashItem == null) {
	    imageSplashItem = new ImageItem(null, get_imageSplash(), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null);
	}
	return imageSplashItem;
    }
    public StringItem get_stringVisit() {
	if (stringVisit == null) {
	    stringVisit = new StringItem(null, "\r\nPlease visit www.examplesoft.example or wap.examplesoft.example for more about MIDlets and mobile news.");
	}
	return stringVisit;
    }
    public StringItem get_stringRegister() {
	if (stringRegister == null) {
	    stringRegister = new StringItem(null, "Please register at twitter.com if you don't already have a Twitter account.");
	}
	return stringRegister;
    }
    public Command get_cmdPublicTimeline() {
	if (cmdPublicTimeline == null) {
	    cmdPublicTimeline = new Command("Public Timeline", Command.SCREEN, 30);
	}
	return cmdPublicTimeline;
    }
    public Command get_cmdSendDirect() {
	if (cmdSendDirect == null) {
	    cmdSendDirect = new Command("Send Direct", Command.SCREEN, 50);
	}
	return cmdSendDirect;
    }
    public Command get_cmdDirectMessages() {
	if (cmdDirectMessages == null) {
	    cmdDirectMessages = new Command("Direct Messages", Command.SCREEN, 60);
	}
	return cmdDirectMessages;
    }
    public Command get_cmdUserTimeline() {
	if (cmdUserTimeline == null) {
	    cmdUserTimeline = new Command("User Timeline", Command.SCREEN, 40);
	}
	return cmdUserTimeline;
    }
    public Command get_cmdFriends() {
	if (cmdFriends == null) {
	    cmdFriends = new Command("Friends", Command.SCREEN, 70);
	}
	return cmdFriends;
    }
    public Command get_cmdFollowers() {
	if (cmdFollowers == null) {
	    cmdFollowers = new Command("Followers", Command.SCREEN, 80);
	}
	return cmdFollowers;
    }
    public Command get_cmdFeatured() {
	if (cmdFeatured == null) {
	    cmdFeatured = new Command("Featured", Command.SCREEN, 90);
	}
	return cmdFeatured;
    }
    public Command get_cmdTestClose() {
	if(cmdTestClose == null) {
	    cmdTestClose = new Command("Close", Command.OK, 1);
	}
	return cmdTestClose;
    }
    public Command get_cmdTest() {
	if(cmdTest == null) {
	    cmdTest = new Command("Test", Command.SCREEN, 1000);
	}
	return cmdTest;
    }
    public StringItem get_stringPrompt() {
	if (stringPrompt == null) {
	    stringPrompt = new StringItem(null, "What are you doing?");
	}
	return stringPrompt;
    }
    public Form get_formDirect() {
	if (formDirect == null) {
	    formDirect = new Form("Direct Message", new Item[] { get_textDirectUsername(), get_choiceDirect(), });
	    formDirect.addCommand(get_cmdDirectSend());
	    formDirect.addCommand(get_cmdDirectCancel());
	    formDirect.setCommandListener(this);
	    
	}
	return formDirect;
    }
    public TextField get_textDirectUsername() {
	if (textDirectUsername == null) {
	    // Starts with null text. It is read only when the manual-entry row, index 0, of
	    // choiceDirect is selected.
	    textDirectUsername = new TextField("Username", null, 120, TextField.ANY);
	}
	return textDirectUsername;
    }
    /**
     * EXCLUSIVE list whose entry 0 is always "manual entry". refreshRecipients rebuilds the
     * remaining entries from recentUsers.
     */
    public ChoiceGroup get_choiceDirect() {
	if (choiceDirect == null) {
	    choiceDirect = new ChoiceGroup("To", Choice.EXCLUSIVE, new String[] { "manual entry" }, new Image[] { null });
	    choiceDirect.setSelectedFlags(new boolean[] { false });
	}
	return choiceDirect;
    }
    public Command get_cmdDirectSend() {
	if (cmdDirectSend == null) {
	    cmdDirectSend = new Command("Send", Command.OK, 10);
	}
	return cmdDirectSend;
    }
    public Command get_cmdDirectCancel() {
	if (cmdDirectCancel == null) {
	    cmdDirectCancel = new Command("Cancel", Command.BACK, 100);
	}
	return cmdDirectCancel;
    }
    public Form get_formRecommend() {
	if (formRecommend == null) {
	    formRecommend = new Form("Recommend", new Item[] { get_stringRecommendPrompt(), get_textRecommend(), });
	    formRecommend.addCommand(get_cmdRecommendSend());
	    formRecommend.addCommand(get_cmdRecommendCancel());
	    formRecommend.setCommandListener(this);
	    
	}
	return formRecommend;
    }
    public StringItem get_stringRecommendPrompt() {
	if (stringRecommendPrompt == null) {
	    stringRecommendPrompt = new StringItem(null, "Enter the mobile phone number of your friend:");
	}
	return stringRecommendPrompt;
    }
    /**
     * PHONENUMBER constraint limits input to dialable characters. The value is passed unchecked to
     * the SMS sender.
     */
    public TextField get_textRecommend() {
	if (textRecommend == null) {
	    textRecommend = new TextField(null, "", 120, TextField.PHONENUMBER);
	}
	return textRecommend;
    }
    public Command get_cmdRecommendSend() {
	if (cmdRecommendSend == null) {
	    cmdRecommendSend = new Command("Send", Command.OK, 1);
	}
	return cmdRecommendSend;
    }
    public Command get_cmdRecommendCancel() {
	if (cmdRecommendCancel == null) {
	    cmdRecommendCancel = new Command("Cancel", Command.CANCEL, 10);
	}
	return cmdRecommendCancel;
    }
    public Command get_cmdRecommend() {
	if (cmdRecommend == null) {
	    cmdRecommend = new Command("Recommend", Command.SCREEN, 95);
	}
	return cmdRecommend;
    }
    public Command get_cmdClear() {
	if (cmdClear == null) {
	    cmdClear = new Command("Clear", Command.SCREEN, 93);
	}
	return cmdClear;
    }
    
    /**
     * Runs the one-time setup only on the first activation. If the loaded username or password is
     * empty, the setup form is opened and pre-filled instead of leaving the user on the main form.
     */
    public void startApp() {
	if (!started) {
	    started = true;
	    twitterService.start();
	    loadSettings();
	    if (!checkCredentials(false)) {
		this.getDisplay().setCurrent(get_formSetup());
		fillSetupForm();
	    }
	}
    }

    public void pauseApp() {
    }

    /**
     * Saving happens before the queue is stopped, and only if startApp actually ran, so the store
     * is never written with settings that were not loaded.
     */
    public void destroyApp(boolean unconditional) {
	if (started) {
	    saveSettings();
	    twitterService.stop();
	    started = false;
	}
    }

    /**
     * An empty draft produces a prompt rather than a request. The draft is cleared only after the
     * update has been enqueued, so failed credential checks keep the user's text.
     */
    private void sendUpdate() {
	String status;
	if (StringUtils.isEmpty(status = textMessage.getString())) {
	    internetResult(POST_UPDATE, "Please enter a message.", null);
	} else if (checkCredentials(true)) {
	    internetResult(POST_UPDATE, "Sending update...", null);
	    // The status text is form-encoded into the request body. The boolean argument is true for
	    // both sending requests and false for every load.
	    twitterService.enqueue(POST_UPDATE, username, password, true,
		"http://twitter.com/statuses/update.json", "status=" + UrlEncoder.encode(status));
	    textMessage.setString("");
	}
    }

    /**
     * get_choiceDirect guarantees the choice exists, because internetResult can run before the
     * direct-message form was ever opened. Rebuilding keeps the index mapping: entry k, for k of 1
     * or more, shows recentUsers[k-1] in brackets.
     */
    private void refreshRecipients() {
	get_choiceDirect();
	StringUtils.clear(choiceDirect);
	choiceDirect.append("manual entry", null);
	for (int i = 0; i < recentUserCount; i++) {
	    choiceDirect.append("[" + recentUsers[i] + "]",  null);
	}
    }

    /**
     * Picks the recipient from the typed username when entry 0 is selected, otherwise from
     * recentUsers. It validates recipient before message, so with both empty only the username
     * prompt is shown.
     */
    private void sendDirectMessage() {
	String status = textMessage.getString();
	String recipient;
	int refRecipient;
	if ((refRecipient = choiceDirect.getSelectedIndex()) == 0) {
	    recipient = textDirectUsername.getString();
	} else {
	    // Relies on refreshRecipients having built the choice from the current recentUsers. For
	    // example, selected index 3 reads recentUsers[2].
	    recipient = recentUsers[refRecipient - 1];
	}
	if (StringUtils.isEmpty(recipient)) {
	    internetResult(POST_DIRECT, "Please enter a username.", null);
	} else if (StringUtils.isEmpty(status)) {
	    internetResult(POST_DIRECT, "Please enter a message.", null);
	} else if (checkCredentials(true)) {
	    internetResult(POST_DIRECT, "Sending direct message...", null);
	    // Both recipient and text are URL-encoded and joined as user=...&text=... in the body. The
	    // draft is cleared after enqueueing.
	    twitterService.enqueue(POST_DIRECT, username, password, true,
		"http://twitter.com/direct_messages/new.xml", "user=" + UrlEncoder.encode(recipient) + "&text=" + UrlEncoder.encode(status));
	    textMessage.setString("");
	}
    }

    /**
     * All list loaders follow one pattern: require credentials, show a loading message under the
     * same request id, then enqueue a GET-style request with an empty body.
     */
    private void loadFriendsTimeline() {
	if (checkCredentials(true)) {
	    internetResult(GET_FRIENDS_TIMELINE, "Loading friends timeline...", null);
	    twitterService.enqueue(GET_FRIENDS_TIMELINE, username, password, false,
		"http://twitter.com/statuses/friends_timeline.xml", "");
	}
    }

    private void loadPublicTimeline() {
	if (checkCredentials(true)) {
	    internetResult(GET_PUBLIC_TIMELINE, "Loading public timeline...", null);
	    twitterService.enqueue(GET_PUBLIC_TIMELINE, username, password, false,
		"http://twitter.com/statuses/public_timeline.xml", "");
	}
    }

    private void loadUserTimeline() {
	if (checkCredentials(true)) {
	    internetResult(GET_USER_TIMELINE, "Loading user timeline...", null);
	    twitterService.enqueue(GET_USER_TIMELINE, username, password, false,
		"http://twitter.com/statuses/user_timeline.xml", "");
	}
    }

    private void loadDirectMessages() {
	if (checkCredentials(true)) {
	    internetResult(GET_DIRECT_MESSAGES, "Loading direct messages...", null);
	    twitterService.enqueue(GET_DIRECT_MESSAGES, username, password, false,
		"http://twitter.com/direct_messages.xml", "");
	}
    }

    private void loadFriends() {
	if (checkCredentials(true)) {
	    internetResult(GET_FRIENDS, "Loading friends...", null);
	    twitterService.enqueue(GET_FRIENDS, username, password, false,
		"http://twitter.com/statuses/friends.xml", "");
	}
    }

    private void loadFollowers() {
	if (checkCredentials(true)) {
	    internetResult(GET_FOLLOWERS, "Loading followers...", null);
	    twitterService.enqueue(GET_FOLLOWERS, username, password, false,
		"http://twitter.com/statuses/followers.xml", "");
	}
    }

    private void loadFeatured() {
	if (checkCredentials(true)) {
	    internetResult(GET_FOLLOWERS, "Loading featured...", null);
	    twitterService.enqueue(GET_FEATURED, username, password, false,
		"http://twitter.com/statuses/featured.xml", "");
	}
    }

    /**
     * Serves two callers: local code passing only a status message with null data, and the request
     * queue passing a reply. Only the seven list ids with non-null data trigger parsing; every
     * call ends by rebuilding the recipient choice.
     */
    public void internetResult(int refRequest, String message, byte[] data) {
	stringStatus.setText(message + "\n");
	if ((refRequest == GET_FRIENDS_TIMELINE || refRequest == GET_PUBLIC_TIMELINE || refRequest == GET_DIRECT_MESSAGES ||
	     refRequest == GET_FRIENDS || refRequest == GET_FOLLOWERS || refRequest == GET_FEATURED
	     || refRequest == GET_USER_TIMELINE) && data != null) {
	    // Recent senders are collected fresh from this reply only.
	    recentUserCount = 0;
	    StringBuffer b = new StringBuffer("");
	    String s;
	    String text;
	    int start, next1, next2;
	    start = 0;
	    // Decodes the reply as UTF-8. If that encoding name is rejected, it falls back to the
	    // platform default charset.
	    try {
	        s = new String(data, "utf-8");
	    } catch (Exception ex) {
		s = new String(data);
	    }
	    // Each loop pass pairs the next text tag with the next screen-name tag at or after the
	    // same start offset. For "<text>Hi</text><screen_name>bob</screen_name>" this yields text
	    // "Hi" and sender "bob", and the timeline gets "bob: Hi" followed by a blank line.
	    while ((text = extractTag(s, "text", start)) != null) {
		next1 = tagEnd;
		// Direct-message replies carry the author under sender_screen_name, so the tag name is
		// prefixed only for that request id. tagEnd is captured right after each extractTag call
		// because the next call overwrites it.
		String sender = extractTag(s, (refRequest == GET_DIRECT_MESSAGES ? "sender_" : "") + "screen_name", start);
		next2 = tagEnd;
		// A text with no matching sender ends parsing, which prevents the loop from spinning on a
		// reply that has texts but no names.
		if (sender == null) {
		    break;
		}
		// The user's own entries are shown only when show-own is set, or always in the user
		// timeline, which otherwise would be mostly empty.
		if (showOwn || refRequest == GET_USER_TIMELINE || !StringUtils.equals(sender, username)) {
		    b.append(sender);
		    b.append(": ");
		    b.append(text);
		    b.append("\n\n");
		}
		// Collects distinct senders other than the user, in first-seen order, until
		// MAX_RECENT_USERS is reached. Later new names in the same reply are then dropped. The
		// linear scan is at most 50 comparisons.
		if (!StringUtils.equals(sender, username) && recentUserCount < recentUsers.length) {
		    boolean found = false;
		    for (int i = 0; i < recentUserCount; i++) {
		        if (StringUtils.equals(sender, recentUsers[i])) {
			    found = true;
			    break;
			}
		    }
		    if (!found) {
			recentUsers[recentUserCount++] = sender;
		    }
		}
		// Resumes after whichever of the two matched tags ended later, so the next pass starts
		// past both and the loop always advances.
		start = Math.max(next1, next2);
	    }
	    // A reply that parses to nothing, or whose entries were all filtered out as the user's
	    // own, shows "No entries" instead of an empty timeline.
	    if (b.length() > 0) {
	        stringTimeline.setText(b.toString());
	    } else {
		stringTimeline.setText("No entries");
	    }
	}
	refreshRecipients();
    }

    /**
     * Credentials count as present only when both username and password are non-empty. With
     * errorMessage set, the reason is written to the status line under POST_UPDATE, which
     * internetResult never parses.
     */
    private boolean checkCredentials(boolean errorMessage) {
	if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
	    return true;
	}
	if (errorMessage) {
	    internetResult(POST_UPDATE, "Please configure username and password in Setup.", null);
	}
	return false;
    }

    private void clearRecommendMessage() {
	textRecommend.setString("");
    }

    /**
     * The message embeds the current username and is passed to the SMS sender with the number
     * exactly as typed.
     */
    private void sendRecommendation() {
	String recipient = textRecommend.getString();
	shareSender.send(null, recipient, null, username + " recommends Jitter, a mobile Twitter client: http://wireless.getjar.com/mobile/products/9943/ExamplesoftJitterTwitterclient/filter/Java/All !");
    }

    /**
     * Finds the first opening and the first closing tag at or after from, trying the all-lowercase
     * spelling and then the all-uppercase one. It returns the entity-decoded content between them
     * and records the end position in tagEnd.
     */
    private String extractTag(String s, String tag, int from) {
	int first, next;
	if ((first = s.indexOf("<" + tag.toLowerCase() + ">", from)) == -1) {
	    if ((first = s.indexOf("<" + tag.toUpperCase() + ">", from)) == -1) {
		return null;
	    }
	}
	if ((next = s.indexOf("</" + tag.toLowerCase() + ">", from)) == -1) {
	    if ((next = s.indexOf("</" + tag.toUpperCase() + ">", from)) == -1) {
		return null;
	    }
	}
	// Offsets come from the tag length: for "text" (4), "<text>" is 4+2 characters long and
	// "</text>" is 4+3. So tagEnd lands on the first character after the closing tag and the
	// substring starts right after the opening tag.
	tagEnd = next + tag.length() + 3;
	return decodeEntities(s.substring(first + tag.length() + 2, next));
    }

    /**
     * Single-pass state machine. State 0 copies plain text, 1 follows '&', 2 accumulates a decimal
     * character reference, and 3 collects a named entity until ';'. Anything left unterminated at
     * the end of the string is dropped.
     */
    private String decodeEntities(String s) {
        StringBuffer result = new StringBuffer("");
	StringBuffer tmp = null;
	int length = s.length();
	// entityState holds the running value of a numeric reference; state selects which of the four
	// cases handles the next character.
	int state = 0;
	int entityState = 0;
	for (int i = 0; i < length; i++) {
	    char c = s.charAt(i);
	    switch (state) {
	        case 0:
		    // normal text
		    if (c == '&') {
			state = 1;
		    } else {
			result.append(c);
		    }
		    break;
		case 1:
		    // entity beginning
		    if (c == '#') {
			entityState = 0;
			state = 2;
		    } else if (c == ';') {
			state = 0;
		    } else {
			// The first name character starts a new buffer, which later characters extend until
			// ';'.
			tmp = new StringBuffer("");
			tmp.append(c);
			state = 3;
		    }
		    break;
		case 2:
		    // numeric entity
		    if (c == ';' && (c < '0' || c > '9')) {
			result.append((char) entityState);
			state = 0;
		    } else {
			// Each digit shifts the running value one decimal place: the value times ten, plus the
			// digit.
			entityState = entityState * 10 + c - '0';
		    }
		    break;
		case 3:
		    // named entity
		    if (c == ';') {
			state = 0;
			String entity = tmp.toString();
			for (int j = 0, m = htmlEntities.length; j < m; j++) {
			    if (StringUtils.equals(entity, htmlEntities[j].name)) {
				result.append((char) htmlEntities[j].code);
				break;
			    }
			}
		    } else {
			tmp.append(c);
		    }
		    break;
	    }
	}
	return result.toString();
    }

    /**
     * Opens the store lazily and reads each setting with a default. A RecordStoreException is
     * swallowed, so the fields keep whatever values they had and startApp then routes the user to
     * setup if they are empty.
     */
    private void loadSettings() {
	try {
	    if (settingsStore == null) {
		settingsStore = new RecordSettings("preferences");
	    }
	    username = settingsStore.getString("username", "");
	    password = settingsStore.getString("password", "");
	    showOwn = settingsStore.getBoolean("showown", false);
	} catch (RecordStoreException ex) {
	}
    }

    /**
     * Writes all three settings and then calls save. A store failure is swallowed, so changes made
     * in Setup can be lost without notice.
     */
    private void saveSettings() {
	try {
	    if (settingsStore == null) {
		settingsStore = new RecordSettings("preferences");
	    }
	    settingsStore.putString("username", username);
	    settingsStore.putString("password", password);
	    settingsStore.putBoolean("showown", showOwn);
	    settingsStore.save();
	} catch (RecordStoreException ex) {
	}
    }

    /**
     * Copies the in-memory settings into the setup widgets. It needs get_formSetup to have run
     * first, because the widgets do not exist before then.
     */
    private void fillSetupForm() {
	textSetupUserName.setString(username);
	textSetupPassword.setString(password);
	choiceTimeline.setSelectedIndex(0, showOwn);
    }

    /**
     * Reverse of fillSetupForm. Values are taken as typed, with no trimming or validation, and
     * checkCredentials later decides whether they are usable.
     */
    private void readSetupForm() {
	username = textSetupUserName.getString();
	password = textSetupPassword.getString();
	showOwn = choiceTimeline.isSelected(0);
    }
}
