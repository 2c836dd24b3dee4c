/*
 * Shows each string of a list in its own text cell: ArrayAdapter inflates grid_item_emoji and
 * fills txt_emoji, then getView binds mEmoji to that cell.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

import java.util.List;

public class EmojiAdapter extends ArrayAdapter<String> {
    @Bind(R.id.txt_emoji) TextView mEmoji;

    public EmojiAdapter(Context context, List<String> objects) {
        super(context, R.layout.grid_item_emoji, R.id.txt_emoji, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = super.getView(position, convertView, parent);
        // mEmoji is shared by all rows, so it points only at the last row drawn.
        ButterKnife.bind(this, rootView);
        init();
        return rootView;
    }

    private void init() {

    }
}
