/*
 * Shows a list of strings as tags, each row inflated from the same layout and filled with the tag
 * at its position.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.hdlivewallpaper.R;

import java.util.ArrayList;

public class TagAdapter extends RecyclerView.Adapter {

    private ArrayList<String> tags;

    /**
     * Adapter for a list of tags
     *
     * @param tags The tag texts to show
     */
    public TagAdapter(ArrayList<String> tags) {
        // The caller's list is kept by reference, not copied, so its current contents decide the
        // row count and texts.
        this.tags = tags;
    }

    @Override
    public int getItemCount() {
        return this.tags.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // onCreateViewHolder only ever creates TagViewHolder, so this cast always holds.
        TagViewHolder tagViewHolder = (TagViewHolder) holder;
        tagViewHolder.tagText.setText(tags.get(position));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = null;
        // Every row uses the same layout, whatever viewType is passed.
        convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_tags, parent, false);

        return new TagAdapter.TagViewHolder(convertView);
    }

    /**
     * The class to hold each tag item
     */
    private class TagViewHolder extends RecyclerView.ViewHolder {

        private TextView tagText;

        private TagViewHolder(View v) {
            super(v);

            this.tagText = (TextView) v.findViewById(R.id.tv_tags);
        }
    }

}
