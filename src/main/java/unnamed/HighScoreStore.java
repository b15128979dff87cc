/*
 * Keeps one high score as a four-byte int in record 1 of the "HighScore" MIDP record store, with
 * the store handle, the cached score and a loaded flag held in static fields. loadScore opens or
 * creates the store, writes a zero record into an empty store, and otherwise reads the int,
 * leaving the store open. getScore loads once and then closes the store. saveScore writes through
 * an already open store, or opens one, writes and closes it, and then caches the new value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreStore {

    private static int score;
    private static RecordStore recordStore;
    private static boolean loaded;

    public static final void loadScore()
    {
        try {
	    recordStore = RecordStore.openRecordStore("HighScore", true);

            // A new store gets a zero record first, so that record id 1, the first id the record
            // store hands out, exists for later setRecord calls.
            if (recordStore.getNumRecords() == 0) {
                createEmptyRecord();
            } else {

                byte[] bytes = HighScoreStore.recordStore.getRecord(1);

                if (bytes != null) {
                    try {
                        DataInputStream dataInputStream = 
                            new DataInputStream(new ByteArrayInputStream(bytes));
                        HighScoreStore.score = dataInputStream.readInt();
                        dataInputStream.close();
                    } catch (IOException error) {
                    }
                }

            }
        } catch (RecordStoreException error) {
        }

	// Set even after a caught failure, so getScore does not retry the load and returns the score
	// cached so far.
	HighScoreStore.loaded = true;
    }

    private static final void createEmptyRecord()
    {
        byte[] bytes;
        ByteArrayOutputStream byteArrayOutputStream
	    = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    
        try {        
            dataOutputStream.writeInt(0);
            bytes = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
        } catch (IOException error) {
            // On failure the store is closed and its handle set to null, so a later saveScore
            // reopens it through loadScore.
            closeStore();
            return;
        }

        try {            
            HighScoreStore.recordStore.addRecord(bytes, 0, bytes.length);
        } catch (RecordStoreException error) {
            closeStore();
            return;
        }

    }

    public static final void closeStore()
    {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException error) {
            }

            recordStore = null;
        }
    }

    public static final void saveScore(int score)
    {

        byte[] bytes;
        ByteArrayOutputStream byteArrayOutputStream
	    = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            dataOutputStream.writeInt(score);
            bytes = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
        } catch (IOException error) {
            return;
        }

        try {
            // With no open store, loadScore opens it and adds record 1 if needed, and the finally
            // block closes it after the write; an open store is left open.
            if (recordStore == null) {
                loadScore();
                try {
                    if (recordStore != null) {
                        recordStore.setRecord(1, bytes, 0, bytes.length);
                    }
                } finally {
                    closeStore();
                }
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
	} catch(RecordStoreException error) {
        }

        // Runs even when the write threw, so getScore reports this value for the rest of the
        // session.
        HighScoreStore.score = score;
    }
 
    public static final int getScore()
    {
        // Only the first call reads the store; later calls return the cached value.
        if (!loaded) {
            loadScore();
            closeStore();
        }

	return score;
    }


}
