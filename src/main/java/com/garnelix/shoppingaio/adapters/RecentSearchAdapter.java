/*
 * Holds recent search strings in memory and shows each as a one-line row. addItem appends to the
 * end and insertItem puts a string at the front, and both first drop an equal earlier copy.
 */
package com.garnelix.shoppingaio.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnelix.shoppingaio.R;

import java.util.ArrayList;

public class RecentSearchAdapter extends BaseAdapter {

    private Activity ctx;
    
    private ArrayList<String> data = new ArrayList<String>();
    
    public RecentSearchAdapter(Activity context) {
        ctx = context;
    }
    
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the first equal string before appending, so ["a","b"] plus "a" becomes ["b","a"];
     * passing refresh false lets a caller add many items and notify once.
     */
    public void addItem(String s, boolean refresh) {
        data.remove(s);
        data.add(s);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return (position >= 0 && position < data.size()) ? data.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = View.inflate(ctx, R.layout.listitem_recent_search , null);
        }
        
        TextView title = (TextView)vi.findViewById(R.id.item_title);
        title.setText(data.get(position));
        return vi;
    }

    /**
     * Moves the string to the front, so ["a","b"] with "b" becomes ["b","a"].
     */
    public void insertItem(String s) {
        data.remove(s);
        data.add(0, s);
        notifyDataSetChanged();
        
    }

}
