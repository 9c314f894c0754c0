/*
 * Keeps the latest calls, at most 20, each with an optional image file path. The whole object,
 * items included, is stored with Java serialization in a private app file. Instances come only
 * from loadHistory, which returns an empty history when the file is missing and null when it
 * exists but cannot be read. Callers add items and then call saveHistory to persist them. When the
 * history is full, the oldest item is dropped and its image file is deleted.
 */
package de.jalrebex.contatto;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class CallHistory implements Serializable{
    private static final long serialVersionUID = 204840751871779079L;

    /**
     * Inner, non-static class, so items are serialized together with their enclosing history;
     * image may be null.
     */
    public class HistoryItem implements Serializable {
        private static final long serialVersionUID = 6193358362384323533L;
        public String date;
        public String contact;
        public String image;
        public boolean isIncoming;

        public HistoryItem(String date, String contact, boolean isIncoming, String image) {
            // Throws before any field is set, so a half-filled item never reaches the list.
            if(date == null || contact == null) {
                throw new NullPointerException();
            }

            this.date = date;
            this.contact = contact;
            this.image = image;
            this.isIncoming = isIncoming;
        }
    }

    private List<HistoryItem> items = new LinkedList<HistoryItem>();

    /**
     * Private, so loadHistory is the only source of instances.
     */
    private CallHistory() {
    }

    public void add(String date, String contact, boolean isIncoming, String image) {
        // New items go to the tail, so index 0 is always the oldest. With 20 items, adding one
        // removes index 0 first, and the size stays 20.
        if(items.size() >= 20) {
            //Remove image first
            if(items.get(0).image != null) {
                File imageToDelete = new File(items.get(0).image);
                if(imageToDelete.exists()) {
                    imageToDelete.delete();
                }
            }
            items.remove(0);
        }
        items.add(new HistoryItem(date, contact, isIncoming, image));
    }

    public HistoryItem[] getHistory() {
        // The array is separate from the list, so reversing it leaves the stored order untouched.
        // For example, [A,B,C] becomes [C,B,A]: indexes 0 and 2 are swapped, then the loop stops
        // at i == j == 1.
        HistoryItem[] itemArray = items.toArray(new HistoryItem[items.size()]);
        int i = 0;
        int j = itemArray.length-1;
        HistoryItem tempItem;
        //Reverse so the newest item comes first
        while (i < j) {
            tempItem = itemArray[j];
            itemArray[j] = itemArray[i];
            itemArray[i] = tempItem;
            j--;
            i++;
        }
        return itemArray;
    }

    private static final String FILENAME = "historyData";

    public void saveHistory(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // An IOException is ignored, so a failed save gives the caller no sign.
            os.writeObject(this);
            os.close();
        } catch (IOException e) {
        }
    }

    public static CallHistory loadHistory(Context context) {
        CallHistory historyData = null;
        ObjectInputStream is;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(FILENAME);
            is = new ObjectInputStream(fis);
            historyData = (CallHistory) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
            // Only a missing file yields a fresh history; every other failure leaves historyData
            // null, and null is returned.
            historyData = new CallHistory();
        }
        catch ( ClassNotFoundException cnfe) {
            Log.d("CONTATTO", "CallHistoryLoad: " + "Class not found");
        }
        catch (IOException ioe) {
            Log.d("CONTATTO", "CallHistoryLoad: " + "IOException");
        }
        catch (Exception ex) {
            Log.d("CONTATTO", "CallHistoryLoad: " + ex.getMessage());
        }
        finally {
            // Also closes a file that could not be read.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return historyData;
    }
}
