/*
 * Keeps string and boolean settings in an in-memory Hashtable and persists them to a record store,
 * one record per entry. The constructor loads every record from the named store, creating the
 * store if it is absent. Getters and putters work only on the table, so nothing reaches storage
 * until save is called. save deletes every existing record, then writes each entry as a
 * "key|value" string, with booleans stored as "T" or "F".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordSettings {
    private String storeName;
    /**
     * Maps each key to its string value, booleans included.
     */
    private Hashtable values;

    public RecordSettings(String recordStoreName) throws RecordStoreException {
        storeName = recordStoreName;
        values = new Hashtable();
        load();
    }

    public final String getString(String key, String defaultValue) {
        String value = (String) values.get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        String value = (String) values.get(key);
        if (value != null) {
            // Any stored value other than "T" reads as false, including strings written by
            // putString.
            return StringUtils.equals(value, "T");
        }
        return defaultValue;
    }

    public final void putString(String key, String value) {
        if (value == null) {
            // Null becomes the empty string because a Hashtable cannot hold null values, so
            // getString then returns "" rather than its default.
            value = "";
        }
        values.put(key, value);
    }

    public final void putBoolean(String key, boolean value) {
        values.put(key, value ? "T" : "F");
    }

    private void load() throws RecordStoreException {
        RecordStore store = null;
        RecordEnumeration iterator = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            iterator = store.enumerateRecords(null, null, false);
            while (iterator.hasNextElement()) {
                try {
                    byte[] data = iterator.nextRecord();
                    ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                    DataInputStream stream = new DataInputStream(buffer);
                    // Each record holds "key|value"; malformed records are skipped
                    String record = stream.readUTF();
                    // Splits at the first '|', so a value may contain '|' but a key cannot. For
                    // example, "a|b|c" gives key "a" and value "b|c". A record with no '|' makes
                    // substring throw.
                    int separator = record.indexOf('|');
                    String key = record.substring(0, separator);
                    String value = record.substring(separator + 1);
                    // A later record with the same key overwrites an earlier one.
                    putString(key, value);
                } catch (Exception ex) {
                }
            }
        } finally {
            if (iterator != null) {
                // The enumeration is released before the store is closed.
                iterator.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        }
    }

    public final void save() throws RecordStoreException {
        RecordStore store = null;
        RecordEnumeration iterator = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            iterator = store.enumerateRecords(null, null, false);
            while (iterator.hasNextElement()) {
                // Every old record is removed first, so the store ends up holding only the current
                // table.
                int id = iterator.nextRecordId();
                store.deleteRecord(id);
            }
            // Holds the most recent write failure, replacing any earlier one.
            RecordStoreException failure = null;
            Enumeration keys = values.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = getString(key, "");
                String record = key + "|" + value;
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream stream = new DataOutputStream(buffer);
                    // writeUTF throws if the encoded record exceeds 65535 bytes. That exception,
                    // or any failure in addRecord, leaves that entry missing after the next load;
                    // the other entries are still written, and save then throws.
                    stream.writeUTF(record);
                    byte[] data = buffer.toByteArray();
                    store.addRecord(data, 0, data.length);
                } catch (Exception ex) {
                    failure = new RecordStoreException(ex.toString());
                }
            }
            if (failure != null) {
                throw failure;
            }
        } finally {
            if (iterator != null) {
                iterator.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        }
    }
}
