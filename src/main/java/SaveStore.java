import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {

    RecordStore store;

    byte[] savedData;

    byte[] loadedData;

    int[] defaults;

    private static SaveStore instance;

    public SaveStore() {
        this.store = null;
        // Must match the length of defaults, since load copies defaults index by index.
        this.savedData = new byte[35];
        this.loadedData = new byte[35];
        this.defaults = new int[] {
                0, 0, 1, 0, 0, 0, 0, 2, 1, 0, 1, 1, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 110,
                115, 120, 0, 0, 0,
        };
        // Assigned before load so getInstance already returns this object during loading.
        SaveStore.instance = this;
        try {
            this.load();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Reads the newest record; on first run the defaults are stored first.
    private void load()
            throws Exception {
        try {
            this.store = RecordStore.openRecordStore("sdfghghfh", true);
        }
        catch (RecordStoreNotFoundException e) {
        }
        catch (RecordStoreException e) {
        }
        try {
            // Saves rewrite the record with the highest ID, which is read as the newest. An empty
            // store has 0 records, which makes the ID invalid and leads to the defaults branch.
            this.store.getRecord(this.store.getNumRecords(), this.loadedData, 0);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
        }
        catch (InvalidRecordIDException ex) {
            for (int i = 0; i < this.savedData.length; ++i) {
                // Every default fits in a byte, including the largest, 120.
                this.savedData[i] = (byte)this.defaults[i];
            }
            this.store.addRecord(this.savedData, 0, this.savedData.length);
            this.store.getRecord(this.store.getNumRecords(), this.loadedData, 0);
        }
        catch (RecordStoreNotOpenException e) {
        }
        catch (RecordStoreException e) {}
        // If reading failed in any other way, loadedData stays all zeros and is copied as is.
        for (int i = 0; i < this.savedData.length; ++i) {
            this.savedData[i] = this.loadedData[i];
        }
    }

    public static SaveStore getInstance() {
        return SaveStore.instance;
    }

    final void save() {
        // Each save replaces the record that load reads, so the store does not grow.
        for (int i = 0; i < this.savedData.length; ++i) {
            this.loadedData[i] = this.savedData[i];
        }
        try {
            this.store.setRecord(this.store.getNumRecords(), this.loadedData, 0, this.loadedData.length);
        }
        catch (RecordStoreFullException ex) {}
        catch (RecordStoreNotOpenException ex) {}
        catch (RecordStoreException ex) {}
    }
}
