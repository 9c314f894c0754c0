/*
 * Lists the saved call history and opens the picture attached to an entry when it is tapped.
 * onActivityCreated loads the history into an array and an adapter. onListItemClick indexes that
 * same array by the tapped position. Each resume sets the LED to green.
 */
package de.jalrebex.contatto.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import de.jalrebex.contatto.CallHistory;
import de.jalrebex.contatto.LedControl;
import de.jalrebex.contatto.R;
import de.jalrebex.contatto.activities.ImageViewActivity;
import de.jalrebex.contatto.ui.MyListAdapter;

import java.io.File;

public class MyListFragment extends ListFragment {



    /**
     * Key shared with ImageViewActivity; the value stored under it is a file Uri, not a plain path
     * string.
     */
    public static final String EXTRA_IMAGE_PATH = "MY_IMAGE_PATH";
    /**
     * Same array that backs the adapter, so a click position indexes it directly.
     */
    private CallHistory.HistoryItem[] items;
    private MyListAdapter adapter;

    public MyListFragment() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            items = CallHistory.loadHistory(getActivity()).getHistory();
            adapter = new MyListAdapter(getActivity(), R.layout.my_history_list_item, items);
            setListAdapter(adapter);
        }catch (Exception ex){
            Toast.makeText(getActivity(), "Exception in History",  Toast.LENGTH_LONG).show();
        }

    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Entries without an image, or whose file no longer exists, are ignored on tap.
        if(items[position].image!=null){
            File f = new File(items[position].image);
            if (f.exists()){
                Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                intent.putExtra(EXTRA_IMAGE_PATH, Uri.fromFile(f));
                startActivity(intent);
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment comes back to the foreground, not only on first display.
        LedControl.getInstance().setLedState(LedControl.LedState.GREEN_ON);
    }
}
