/*
 * Runs the MIDlet through Phone and checks the jobs that stay on the phone, mostly by reading the
 * shown screen, the status line or the preferences record store afterwards. Each test starts the
 * MIDlet itself, and the @After step sends Exit, so a test that exits must start it again. The
 * last test writes the preferences store by hand to pin the record format that RecordSettings
 * reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs that need no answer from twitter.com, and the settings rules they rest on.
 */
public class JitterTest {
    private Jitter jitter;

    @After
    public void exit() throws InterruptedException {
        Phone.exit(jitter);
    }

    @Test
    public void startOpensSetupWithoutSavedCredentials() throws Exception {
        jitter = Phone.startNew();
        assertSame(jitter.get_formSetup(), Phone.shown(jitter, jitter.get_formSetup()));
        assertEquals("Examplesoft Jitter", jitter.get_formMain().getTitle());
    }

    @Test
    public void setupIsSavedAtExitAndRestoredAtNextStart() throws Exception {
        jitter = Phone.startNew();
        Phone.setup(jitter, "alice", "wonderland", true);
        assertSame(jitter.get_formMain(), Phone.shown(jitter, jitter.get_formMain()));
        Phone.exit(jitter);

        // start, not startNew, keeps the preferences store that the exit above wrote, so the main
        // form comes up instead of Setup.
        jitter = Phone.start();
        assertSame(jitter.get_formMain(), Phone.shown(jitter, jitter.get_formMain()));
        jitter.commandAction(jitter.get_cmdSetup(), jitter.get_formMain());
        jitter.get_textSetupUserName().setString("bob");
        jitter.get_choiceTimeline().setSelectedIndex(0, false);
        // Cancel drops the edits above; reopening Setup must fill the fields again from the saved
        // values, not from what was typed.
        jitter.commandAction(jitter.get_cmdSetupCancel(), jitter.get_formSetup());
        jitter.commandAction(jitter.get_cmdSetup(), jitter.get_formMain());
        assertEquals("alice", jitter.get_textSetupUserName().getString());
        assertEquals("wonderland", jitter.get_textSetupPassword().getString());
        assertTrue(jitter.get_choiceTimeline().isSelected(0));
    }

    @Test
    public void updateIsCheckedBeforeItIsSent() {
        jitter = Phone.startNew();
        jitter.get_textMessage().setString("Hello");
        jitter.commandAction(jitter.get_cmdUpdate(), jitter.get_formMain());
        // With no credentials the update stops at this message.
        assertEquals("Please configure username and password in Setup.\n", Phone.status(jitter));

        Phone.setup(jitter, "alice", "wonderland", false);
        jitter.get_textMessage().setString("");
        jitter.commandAction(jitter.get_cmdUpdate(), jitter.get_formMain());
        assertEquals("Please enter a message.\n", Phone.status(jitter));
    }

    @Test
    public void recommendSendsAnSmsToTheNumberEntered() throws Exception {
        jitter = Phone.startNew();
        Phone.setup(jitter, "alice", "wonderland", false);
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true, "UTF-8"));
        try {
            for (String number : new String[] { "+15550100", "+15550101" }) {
                jitter.commandAction(jitter.get_cmdRecommend(), jitter.get_formMain());
                jitter.get_textRecommend().setString(number);
                jitter.commandAction(jitter.get_cmdRecommendSend(), jitter.get_formRecommend());
            }
            SmsSender.getInstance().send((MessageConnection) Connector.open("sms://:5000"), "+15550102", "5000", "Hi");
            // Waits up to 50 × 40 ms for three lines: an empty buffer splits into one element and
            // two printed lines into two, so the count reaches 3 only once the third line is in.
            for (int i = 0; i < 50 && sent.toString("UTF-8").split("\n").length < 3; i++) {
                Thread.sleep(40);
            }
        } finally {
            System.setOut(out);
        }
        String lines = sent.toString("UTF-8");
        assertTrue(lines, lines.contains("SMS to +15550100: alice recommends Jitter, "));
        assertTrue(lines, lines.contains("SMS to +15550101: alice recommends Jitter, "));
        assertTrue(lines, lines.contains("SMS to +15550102:5000: Hi"));
    }

    @Test
    public void clearEmptiesMessageStatusAndTimeline() {
        jitter = Phone.startNew();
        jitter.get_textMessage().setString("Hello");
        // Feeds an answer straight in as if a request had finished, so the timeline holds text for
        // Clear to remove.
        jitter.internetResult(2, "Transfer succeeded", "<text>Hi</text><screen_name>bob</screen_name>".getBytes());
        jitter.commandAction(jitter.get_cmdClear(), jitter.get_formMain());
        assertEquals("", jitter.get_textMessage().getString());
        assertEquals("", Phone.status(jitter));
        assertEquals("", jitter.get_stringTimeline().getText());
    }

    @Test
    public void helpAndAboutOpenAndClose() throws Exception {
        jitter = Phone.startNew();
        jitter.commandAction(jitter.get_cmdHelp(), jitter.get_formMain());
        assertSame(jitter.get_formHelp(), Phone.shown(jitter, jitter.get_formHelp()));
        jitter.commandAction(jitter.get_cmdHelpClose(), jitter.get_formHelp());
        jitter.commandAction(jitter.get_cmdAbout(), jitter.get_formMain());
        assertSame(jitter.get_formAbout(), Phone.shown(jitter, jitter.get_formAbout()));
        assertTrue(jitter.get_stringAbout().getText().startsWith("Examplesoft Jitter\nVersion 1.0\n"));
        assertNotNull(jitter.get_imageSplashItem().getImage());
        jitter.commandAction(jitter.get_cmdAboutClose(), jitter.get_formAbout());
        assertSame(jitter.get_formMain(), Phone.shown(jitter, jitter.get_formMain()));
    }

    @Test
    public void exitSavesSettingsAndStopsTheRequestQueue() throws Exception {
        jitter = Phone.startNew();
        Phone.setup(jitter, "alice", "wonderland", false);
        // Before exit, a thread with HttpRequestQueue on its stack should show up within the
        // two-second wait.
        assertTrue(requestWorkerRuns(true));
        Phone.exit(jitter);
        assertEquals("alice", new RecordSettings("preferences").getString("username", null));
        assertFalse(requestWorkerRuns(false));
        // Started again so that the @After exit has a MIDlet to send Exit to.
        jitter = Phone.start();
    }

    /** Whether a thread runs HttpRequestQueue, once that is as expected or after two seconds. */
    private static boolean requestWorkerRuns(boolean expected) throws InterruptedException {
        // runs starts opposite to expected so the loop scans at least once; each scan searches the
        // stack of every live thread for an HttpRequestQueue frame, and the loop stops at the
        // first scan matching expected or after 50 × 40 ms.
        boolean runs = !expected;
        for (int i = 0; i < 50 && runs != expected; i++) {
            Thread.sleep(40);
            runs = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    runs |= frame.getClassName().equals("HttpRequestQueue");
                }
            }
        }
        return runs;
    }

    @Test
    public void settingsAreKeyValueRecords() throws Exception {
        jitter = Phone.startNew();
        RecordStore store = RecordStore.openRecordStore("preferences", true);
        // Each record is one writeUTF string split at its first '|': url|a|b gives key url and
        // value a|b, T and F read as true and false, and a record with no '|' gives no key, so its
        // lookup falls back to the default.
        for (String record : new String[] { "url|a|b", "on|T", "off|F", "no separator" }) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            new DataOutputStream(buffer).writeUTF(record);
            store.addRecord(buffer.toByteArray(), 0, buffer.size());
        }
        store.closeRecordStore();
        RecordSettings settings = new RecordSettings("preferences");
        assertEquals("a|b", settings.getString("url", null));
        assertTrue(settings.getBoolean("on", false));
        assertFalse(settings.getBoolean("off", true));
        assertEquals("default", settings.getString("no separator", "default"));

        // A null value is stored as an empty string, which a fresh RecordSettings reads back
        // instead of the default.
        settings.putString("empty", null);
        settings.save();
        assertEquals("", new RecordSettings("preferences").getString("empty", "default"));
        assertEquals("a|b", new RecordSettings("preferences").getString("url", null));

        // 70000 chars are more than the 65535 bytes writeUTF can hold, so save must fail with
        // RecordStoreException; the check after it shows the store still holds what the last good
        // save wrote.
        settings.putString("long", new String(new char[70000]).replace('\0', 'x'));
        try {
            settings.save();
            fail("an entry too long to store is reported");
        } catch (RecordStoreException ex) {
        }
        assertEquals("a|b", new RecordSettings("preferences").getString("url", null));
    }
}
