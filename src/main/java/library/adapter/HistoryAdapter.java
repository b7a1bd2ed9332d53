/*
 * Feeds a PinnedSectionListView from one list in which header rows and ride rows share positions:
 * separatorPositions marks which indices are headers, and getItemViewType picks the layout for
 * each. Header rows use only the item's date and stay pinned while scrolling; ride rows show the
 * two addresses and the currency with the total.
 */
package library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.TreeSet;

import library.model.HistoryItem;

/**
 * Rows of the ride history: at each separator position a pinned header showing its day, otherwise
 * a ride with its addresses and total.
 */
public class HistoryAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private static final int TYPE_RIDE = 0;
    private static final int TYPE_HEADER = 1;

    private ArrayList<HistoryItem> rows;
    /**
     * Holds indices into rows, not a separate list. Every position in the set must also exist in
     * rows, since getView calls rows.get(position) for headers too.
     */
    private TreeSet<Integer> separatorPositions;
    private LayoutInflater inflater;

    public HistoryAdapter(Context context, ArrayList<HistoryItem> rows, TreeSet<Integer> separatorPositions) {
        this.rows = rows;
        this.separatorPositions = separatorPositions;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView recycle a header view only for another header and a ride
        // view only for another ride, so getView can reuse convertView without checking its
        // layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return separatorPositions.contains(position) ? TYPE_HEADER : TYPE_RIDE;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryItem item = rows.get(position);
        if (getItemViewType(position) == TYPE_HEADER) {
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getDate());
            return convertView;
        }
        // Missing values print as "null" through String.format; e.g. currency "USD" and total
        // "12.50" give "USD 12.50".
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(
                String.format("%s - %s", item.getPickupAddress(), item.getDestinationAddress()));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                String.format("%s %s", item.getCurrency(), item.getTotal()));
        return convertView;
    }
}
