/*
 * Binds call-history entries to list rows that show the contact, the date and an optional
 * thumbnail. Rows are recycled through a ViewHolderItem kept in the view tag. Each thumbnail is
 * decoded from its file path on the thread pool by a ThumbnailTask. A recycled row can be rebound
 * before its decode finishes, so the holder records the position it now shows, and a task applies
 * its bitmap only if that position still matches.
 */
package de.jalrebex.contatto.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalrebex.contatto.CallHistory;
import de.jalrebex.contatto.R;

public class MyListAdapter extends ArrayAdapter<CallHistory.HistoryItem> {

    private LayoutInflater inflater;
    private final Context context;
    private final int layoutResourceId;
    private final CallHistory.HistoryItem[] values;

    public MyListAdapter(Context context, int layoutResourceId, CallHistory.HistoryItem[] values) {
        super(context, layoutResourceId, values);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.values = values;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;

        // convert view = design
        View rowView = convertView;
        // Only new rows are inflated and have their child views looked up; recycled rows reuse the
        // holder stored in their tag.
        if (rowView == null) {

            rowView = inflater.inflate(layoutResourceId, parent, false);

            // cache view fields into the holder
            viewHolder = new ViewHolderItem();
            viewHolder.textView1 = rowView.findViewById(R.id.myTwoLineListItemText1);
            viewHolder.textView2 = rowView.findViewById(R.id.myTwoLineListItemText2);
            viewHolder.image = rowView.findViewById(R.id.imageView1);

            // associate the holder with the view for later lookup
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) rowView.getTag();
        }

        // keep track of list position
        viewHolder.position = position;

        viewHolder.textView2.setText(values[position].contact);
        viewHolder.textView1.setText(values[position].date);
        // A recycled row drops the thumbnail of the entry it showed before.
        viewHolder.image.setImageDrawable(null);
        if (values[position].image != null) {

            ThumbnailTask imageTask = new ThumbnailTask(position, viewHolder);
            // THREAD_POOL_EXECUTOR lets several thumbnails decode in parallel instead of queuing
            // on AsyncTask's default serial executor.
            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values[position].image);
        }

        return rowView;
    }

    static class ViewHolderItem {
        TextView textView1;
        TextView textView2;
        ImageView image;
        int position;
    }

    /**
     * Static, so it keeps no reference to the adapter, only to the row's holder.
     */
    private static class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private int mPosition;
        private ViewHolderItem mViewHolder;

        public ThumbnailTask(int position, ViewHolderItem viewHolder) {
            mPosition = position;
            mViewHolder = viewHolder;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Decodes the whole file at full size; if decodeFile returns null, setImageBitmap
            // later leaves the image empty.
            return BitmapFactory.decodeFile(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mViewHolder.position == mPosition) {
                mViewHolder.image.setImageBitmap(bitmap);
            }
        }
    }
}
