/*
 * Shows an array of two-line items as list rows, inflating a new row on every getView call without
 * reuse, and replaces the second line of one chosen row with asterisks.
 */
package de.jalrebex.contatto.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.jalrebex.contatto.R;

public class MySimpleArrayAdapter extends ArrayAdapter<MyTwoLineItemData> {
    private final Context context;
    private final int layoutResourceId;
    private final MyTwoLineItemData[] values;
    /**
     * A negative value turns masking off. Otherwise only the row at this index shows "****"
     * instead of its text2; with 2, for example, row 2 keeps its first line and masks its second.
     */
    private final int passwordMarkerIndex;

    public MySimpleArrayAdapter(Context context, int resource, MyTwoLineItemData[] objects, int passwordMarker) {
        super(context, resource, objects);
        this.context = context;
        layoutResourceId = resource;
        values = objects;
        passwordMarkerIndex = passwordMarker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutResourceId, parent, false);
        TextView textView1 = rowView.findViewById(R.id.myTwoLineListItemText1);
        TextView textView2 = rowView.findViewById(R.id.myTwoLineListItemText2);

        textView1.setText(values[position].text1);
        textView2.setText(values[position].text2);

        // hide password
        if (passwordMarkerIndex>=0) {
            if (position == passwordMarkerIndex) {
                textView2.setText("****");
            }
        }
        return rowView;
    }
}
