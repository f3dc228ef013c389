/*
 * Keeps one byte array as record 1 of a named MIDP record store and reads it back. Each save or
 * load opens the store, works on record 1 and closes it again. Neither method reads the token
 * argument.
 */
package jdev;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    private String storeName;
    private RecordStore store;

    public RecordStorage(String storeName) {
        super();
        this.storeName = storeName;
    }

    public final boolean save(int token, byte[] data) {
        boolean saved = false;
        try {
            // Opening with create set to true makes the store on the first save; if opening still
            // fails, save returns false.
            this.store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch(RecordStoreException e) {
            this.store = null;
        }

        if(this.store == null) {
            return false;
        }

        // Only the first record is used
        try {
            // An existing store has record 1 overwritten in place, while an empty store gets the
            // data appended as a new record.
            if(1 <= this.store.getNumRecords()) {
                int i = 1;
                while(i <= this.store.getNumRecords()) {
                    if(i == 1) {
                        this.store.setRecord(i, data, 0, data.length);
                    }

                    ++i;
                }
            }
            else {
                this.store.addRecord(data, 0, data.length);
            }
            saved = true;
        }
        catch(RecordStoreException e) {
        }

        try {
            if(this.store != null) {
                this.store.closeRecordStore();
            }
        }
        catch(RecordStoreException e) {
            e.printStackTrace();
        }

        return saved;
    }

    public final byte[] load(int token) {
        boolean found = false;
        try {
            // create is false here, so a store that was never saved makes openRecordStore throw,
            // and load returns null.
            this.store = RecordStore.openRecordStore(this.storeName, false);
        }
        catch(RecordStoreException e) {
            this.store = null;
        }

        if(this.store == null) {
            return null;
        }

        byte[] data = null;
        try {
            int i = 1;
            while(i <= this.store.getNumRecords()) {
                if(i == 1) {
                    data = this.store.getRecord(i);
                    found = true;
                }

                ++i;
            }
        }
        catch(RecordStoreException e) {
        }

        try {
            if(this.store != null) {
                this.store.closeRecordStore();
            }
        }
        catch(RecordStoreException e) {
            e.printStackTrace();
        }

        // Null means no store, an empty store, or a read error before record 1 was fetched.
        if(found) {
            return data;
        }

        return null;
    }
}
