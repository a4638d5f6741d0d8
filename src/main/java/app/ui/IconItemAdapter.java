/*
 * Renders IconItem rows, inflating button_list_item when no recycled view is given and filling in
 * its icon and its text.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonor.visited.R;

import java.util.ArrayList;

public class IconItemAdapter extends ArrayAdapter<IconItem> {
    Context context;
    public IconItemAdapter(Context context, ArrayList<IconItem> list) {
        // The text field id passed to the base class is not used by the getView below, which
        // writes to list_item_text; the base class uses it only for views it builds itself, such
        // as drop-down rows.
        super(context, R.layout.button_list_item, R.id.txColorName, list);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconItem item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.button_list_item, parent, false);
        }

        ImageView icon = convertView.findViewById(R.id.list_item_icon);
        icon.setImageResource(item.getIconRes());
        TextView text = convertView.findViewById(R.id.list_item_text);
        // The label comes from IconItem.toString.
        text.setText(item.toString());

        return convertView;
    }
}
