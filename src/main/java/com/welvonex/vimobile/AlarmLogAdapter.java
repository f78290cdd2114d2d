/*
 * Feeds a list view with alarm log entries, one log_row per item, showing start time, duration and
 * frame count. Row views are recycled through a view holder kept in each view's tag, so
 * findViewById runs only when a row is inflated. The adapter keeps the caller's list reference and
 * indexes it directly by position.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvonex.vimobile.data.AlarmLogItem;

import java.util.ArrayList;

public class AlarmLogAdapter extends BaseAdapter {
    private final ArrayList<AlarmLogItem> mAlarmLogItems;
    private Context mContext;

    public AlarmLogAdapter(Context mContext, ArrayList<AlarmLogItem> mAlarmLogItems) {
        this.mContext = mContext;
        this.mAlarmLogItems = mAlarmLogItems;
    }

    @Override
    public int getCount() {
        return mAlarmLogItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlarmLogItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the log item's own ID, so IDs follow the items rather than their positions.
        return mAlarmLogItems.get(position).getID();
    }

    /**
     * Caches a row's child views so a recycled row needs no further findViewById lookups.
     */
    static class AlarmLogViewHolder {
        TextView Title;
        TextView Subtitle;
        ImageView Thumbnail;
    }

    /**
     * Called when Android wants a view from the adapter.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            AlarmLogViewHolder holder;
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Returned when inflation fails, so the list still gets a view for this position.
                View emptyView = new View(mContext);
                try {
                    view = inflater.inflate(R.layout.log_row, null);
                }
                catch(Exception ex) {
                    return emptyView;
                }
                holder = new AlarmLogViewHolder();
                holder.Title = (TextView)view.findViewById(R.id.log_item_title);
                holder.Subtitle = (TextView)view.findViewById(R.id.log_item_subtitle);
                holder.Thumbnail = (ImageView)view.findViewById(R.id.log_item_icon);
                view.setTag(holder);
            }
            else {
                // A recycled view always carries the holder set when it was first inflated.
                holder = (AlarmLogViewHolder)view.getTag();
            }

            AlarmLogItem item = mAlarmLogItems.get(position);
            holder.Title.setText(item.getStartTime());
            // For example, a duration of 12 and 300 frames reads "12 seconds, 300 frames".
            holder.Subtitle.setText(String.valueOf(item.getDuration()) + " seconds, " + String.valueOf(item.getFrameCount()) + " frames");
            holder.Thumbnail.setTag(position);
        }
        catch(Exception ex) {
            // do nothing
        }
        // After a failure while binding, the view is returned in whatever state it reached.
        return view;
    }
}
