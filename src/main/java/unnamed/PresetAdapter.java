/*
 * Uses the platform's one-line list row and sets its text to each preset's name.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the preset popup, one preset name each.
 */
public class PresetAdapter extends ArrayAdapter<Preset> {
    public PresetAdapter(Context context, List<Preset> presets) {
        super(context, android.R.layout.simple_list_item_1, presets);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent class creates or reuses a simple_list_item_1 row, whose root view is a
        // TextView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Shows the name instead of the object's toString text.
        row.setText(getItem(position).getName());
        return row;
    }
}
