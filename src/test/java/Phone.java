/*
 * Drives the MIDlet as a user would, calling commandAction with its commands and filling fields
 * through its getters, and polls where the MIDlet works on other threads. The first start in a JVM
 * boots the headless emulator; later starts only start the MIDlet again, so record stores carry
 * over from one start to the next unless startNew deletes them first.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real Jitter MIDlet in MicroEmulator's headless emulator, record stores in memory, the
 * way the host constructs and starts it.
 */
final class Phone {

    static Jitter start() {
        // No emulator yet means this is the JVM's first start, so the headless emulator is booted
        // with the suite's JAD; otherwise the running emulator starts the MIDlet again.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] { "--quiet", "--appclassloader", "system", "--propertiesjad", "src/main/jad/Jitter.jad", "Jitter" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return (Jitter) MIDletBridge.getCurrentMIDlet();
    }

    /** A start with no saved settings. */
    static Jitter startNew() {
        try {
            if (MIDletBridge.getMicroEmulator() != null) {
                // Before the first start there is no emulator and no store to delete; a missing
                // store's RecordStoreException is ignored.
                RecordStore.deleteRecordStore("preferences");
            }
        } catch (RecordStoreException ex) {
        }
        return start();
    }

    static void exit(Jitter jitter) throws InterruptedException {
        jitter.commandAction(jitter.get_cmdExit(), jitter.get_formMain());
        // The request queue's worker ends within one 100 ms poll.
        Thread.sleep(300);
    }

    static void setup(Jitter jitter, String username, String password, boolean showOwn) {
        jitter.commandAction(jitter.get_cmdSetup(), jitter.get_formMain());
        jitter.get_textSetupUserName().setString(username);
        jitter.get_textSetupPassword().setString(password);
        jitter.get_choiceTimeline().setSelectedIndex(0, showOwn);
        jitter.commandAction(jitter.get_cmdSetupSave(), jitter.get_formSetup());
    }

    /** The screen shown once the display has come to the expected one, or after two seconds. */
    static Displayable shown(Jitter jitter, Displayable expected) throws InterruptedException {
        for (int i = 0; i < 50 && jitter.getDisplay().getCurrent() != expected; i++) {
            Thread.sleep(40);
        }
        return jitter.getDisplay().getCurrent();
    }

    static String status(Jitter jitter) {
        return jitter.get_stringStatus().getText();
    }
}
