/*
 * Binds each GenreItem in the given list to a row layout and writes the item's name into the row's
 * main text view. Rows come back through convertView, so a row is inflated only when none is
 * passed in.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.renbezo.jml.R;

/**
 * ジャンルリストAdapter
 */
class GenreListAdapter extends ArrayAdapter<GenreItem> {
    private LayoutInflater inflater;
    private List<GenreItem> items;

    public GenreListAdapter(Context context, int textViewResourceId, List<GenreItem> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.simpletic_next_raw, null);
        }
        // The background is set on every call, not only after inflating, so recycled rows also get
        // the stateful list background.
        convertView.setBackgroundResource(R.drawable.list_stateful);

        String item = items.get(position).getName();
        TextView genreView = (TextView) convertView.findViewById(R.id.textView_main);
        genreView.setText(item);

        return convertView;
    }
}
