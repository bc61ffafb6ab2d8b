/*
 * Starts a fresh local Twitter server before each test and routes the MIDlet's requests to it
 * through the proxy settings. Each test then drives commands and reads back the status line, the
 * timeline text, the direct-message choice and the server's recorded posts. Requests run on the
 * MIDlet's queue thread, so checks wait through awaitResult for the in-progress status to clear.
 * Two tests skip the network and hand answer bytes straight to internetResult to pin how the XML
 * is read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that talk to twitter.com, run against the stand-in from stubs/ through the JVM's HTTP
 * proxy, and the reading of its answers.
 */
public class NetworkJobsTest {
    private TwitterStandIn twitter;
    private Jitter jitter;

    @Before
    public void startTwitter() throws Exception {
        twitter = TwitterStandIn.start();
    }

    @After
    public void exit() throws InterruptedException {
        // Exit comes first, so the queue's worker has stopped before the server it sends to goes
        // away; stop(0) then closes without waiting for open exchanges.
        Phone.exit(jitter);
        twitter.server.stop(0);
    }

    private void signIn(String username, String password, boolean showOwn) {
        jitter = Phone.startNew();
        Phone.setup(jitter, username, password, showOwn);
    }

    /** Runs a command of the main form and waits for its request's result; gives the timeline. */
    private String run(Command command) throws InterruptedException {
        jitter.commandAction(command, jitter.get_formMain());
        return awaitResult();
    }

    private String awaitResult() throws InterruptedException {
        // A status line ending in three dots and a newline marks a request still running; this
        // waits up to 100 × 50 ms, then returns the timeline whatever its state, so a stuck
        // request fails an assertion instead of hanging.
        for (int i = 0; i < 100 && Phone.status(jitter).endsWith("...\n"); i++) {
            Thread.sleep(50);
        }
        return jitter.get_stringTimeline().getText();
    }

    @Test
    public void updatePostsTheMessageAsANewStatus() throws Exception {
        signIn("alice", "wonderland", false);
        // The &, = and ü must survive form encoding: the server URL-decodes the body and must
        // store exactly this text.
        jitter.get_textMessage().setString("Tea & cake = Gl\u00fcck");
        run(jitter.get_cmdUpdate());
        assertEquals("Transfer succeeded\n", Phone.status(jitter));
        assertEquals("", jitter.get_textMessage().getString());
        assertArrayEquals(new String[] { "alice", "Tea & cake = Gl\u00fcck" }, twitter.statuses.get(twitter.statuses.size() - 1));
    }

    @Test
    public void timelinesShowOwnStatusesOnlyWhenAskedOrOnTheUserTimeline() throws Exception {
        signIn("alice", "wonderland", false);
        // With own statuses off, alice's entries are dropped from the friends timeline, newest
        // first; each entry reads name, colon, text and a blank line.
        assertEquals("bob: Roof fixed, tea time\n\nbob: Fixing the roof\n\n", run(jitter.get_cmdFriendsTimeline()));
        assertEquals("bob: Roof fixed, tea time\n\nbob: Fixing the roof\n\ncarol: Z\u00fcrich & back, \"tired\" <home>\n\n",
            run(jitter.get_cmdPublicTimeline()));
        // The user timeline shows alice's own statuses even with the setting off.
        assertEquals("alice: Reading in the garden\n\n", run(jitter.get_cmdUserTimeline()));

        Phone.setup(jitter, "alice", "wonderland", true);
        assertEquals("bob: Roof fixed, tea time\n\nalice: Reading in the garden\n\nbob: Fixing the roof\n\n",
            run(jitter.get_cmdFriendsTimeline()));
    }

    @Test
    public void directMessagesListsTheMessagesReceived() throws Exception {
        signIn("alice", "wonderland", false);
        assertEquals("carol: Tea at five?\n\nbob: Can we fix it?\n\n", run(jitter.get_cmdDirectMessages()));
    }

    @Test
    public void sendDirectGoesToATypedOrAPickedUser() throws Exception {
        signIn("alice", "wonderland", false);
        jitter.get_textMessage().setString("Tea?");
        jitter.commandAction(jitter.get_cmdSendDirect(), jitter.get_formMain());
        // With no name typed and manual entry chosen, the send stops at a prompt.
        jitter.commandAction(jitter.get_cmdDirectSend(), jitter.get_formDirect());
        assertEquals("Please enter a username.\n", Phone.status(jitter));

        jitter.get_textMessage().setString("Tea?");
        jitter.get_textDirectUsername().setString("carol");
        jitter.commandAction(jitter.get_cmdDirectSend(), jitter.get_formDirect());
        awaitResult();
        assertArrayEquals(new String[] { "alice", "carol", "Tea?" }, twitter.directs.get(twitter.directs.size() - 1));

        run(jitter.get_cmdFriends());
        jitter.get_textMessage().setString("Roof?");
        // Index 1 is filled by the friends list above; the recipient must be bob, without the
        // brackets shown in the list.
        jitter.get_choiceDirect().setSelectedIndex(1, true);
        assertEquals("[bob]", jitter.get_choiceDirect().getString(1));
        jitter.commandAction(jitter.get_cmdDirectSend(), jitter.get_formDirect());
        awaitResult();
        assertEquals("Transfer succeeded\n", Phone.status(jitter));
        assertArrayEquals(new String[] { "alice", "bob", "Roof?" }, twitter.directs.get(twitter.directs.size() - 1));
    }

    @Test
    public void userListsShowEachUserWithItsLatestStatus() throws Exception {
        signIn("alice", "wonderland", false);
        assertEquals("bob: Roof fixed, tea time\n\n", run(jitter.get_cmdFriends()));
        assertEquals("carol: Z\u00fcrich & back, \"tired\" <home>\n\n", run(jitter.get_cmdFollowers()));
        assertEquals("bob: Roof fixed, tea time\n\ncarol: Z\u00fcrich & back, \"tired\" <home>\n\n", run(jitter.get_cmdFeatured()));
    }

    @Test
    public void aWrongPasswordFailsOnTheStatusLineAndKeepsTheTimeline() throws Exception {
        signIn("alice", "wonderland", false);
        String timeline = run(jitter.get_cmdUserTimeline());
        Phone.setup(jitter, "alice", "wrong", false);
        // The 401 answer leaves the earlier timeline text in place and is reported only on the
        // status line.
        assertEquals(timeline, run(jitter.get_cmdFriendsTimeline()));
        assertTrue(Phone.status(jitter), Phone.status(jitter).startsWith("Transfer failed: "));
    }

    @Test
    public void aRequestThatCannotBeMadeFailsAndTheNextIsStillServed() throws Exception {
        signIn("alice", "wonderland", false);
        // Queued directly with a null last argument, this request cannot be made; the worker must
        // report it and still serve the next command.
        HttpRequestQueue.withJitter(jitter).enqueue(0, "alice", "wonderland", true, "http://twitter.com/statuses/update.json", null);
        Thread.sleep(300);
        assertTrue(Phone.status(jitter), Phone.status(jitter).startsWith("Transfer failed: "));
        assertEquals("alice: Reading in the garden\n\n", run(jitter.get_cmdUserTimeline()));
    }

    @Test
    public void answersAreReadWithEntitiesAndUpperCaseTags() {
        signIn("alice", "wonderland", false);
        // Upper-case tags are matched, &amp;, &#233; and &quot; decode to &, é and a quote, and
        // the unknown &bogus; is dropped.
        jitter.internetResult(2, "Transfer succeeded",
            "<STATUS><TEXT>a &amp; b &#233;&quot;&bogus;</TEXT><USER><SCREEN_NAME>bob</SCREEN_NAME></USER></STATUS>".getBytes());
        assertEquals("bob: a & b \u00e9\"\n\n", jitter.get_stringTimeline().getText());
    }

    @Test
    public void recentUsersAreListedOnceWithoutTheUsersOwnName() {
        signIn("alice", "wonderland", true);
        String status = "<status><text>hi</text><user><screen_name>%s</screen_name></user></status>";
        // Statuses from bob, alice, carol and bob give manual entry, [bob], [carol]: a repeat and
        // the user's own name are skipped, in first-seen order.
        jitter.internetResult(2, "Transfer succeeded",
            String.format(status + status + status + status, "bob", "alice", "carol", "bob").getBytes());
        ChoiceGroup to = jitter.get_choiceDirect();
        assertEquals(3, to.size());
        assertEquals("manual entry", to.getString(0));
        assertEquals("[bob]", to.getString(1));
        assertEquals("[carol]", to.getString(2));
    }
}
