package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.hdlivewallpaper.R;
import com.squareup.picasso.Picasso;

import app.remote.items.Category;

import java.util.ArrayList;

/**
 * Categories with name, thumb and wallpaper count: a grid in the categories screen and a
 * horizontal row on the home screen. Clicks are handled by the callers.
 */
public class CategoryAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;
    private ArrayList<Category> allItems;
    private ArrayList<Category> items;

    public CategoryAdapter(Context context, ArrayList<Category> items) {
        this.context = context;
        this.allItems = items;
        this.items = items;
    }

    /**
     * The id of the category shown at this position of the (possibly filtered) list.
     */
    public String getCategoryId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_category, parent, false);
        // In a horizontal row a full-width item would fill the screen, so it gets a third of it.
        if (((RecyclerView) parent).getLayoutManager().canScrollHorizontally())
            view.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels / 3;
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryHolder categoryHolder = (CategoryHolder) holder;
        Category category = items.get(position);
        categoryHolder.name.setText(category.getName());
        categoryHolder.count.setText(context.getString(R.string.cat_wall_count, category.getTotalWallpapers()));
        // Picasso rejects an empty path, a null one just shows the placeholder.
        String thumb = category.getThumb();
        Picasso.get().load(thumb == null || thumb.isEmpty() ? null : thumb)
                .placeholder(R.drawable.placeholder_wall)
                .into(categoryHolder.image);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                // An empty query shows the caller's list itself, so later changes to it still show.
                ArrayList<Category> found = allItems;
                if (!query.isEmpty()) {
                    found = new ArrayList<>();
                    for (Category category : allItems) {
                        if (category.getName().toLowerCase().contains(query))
                            found.add(category);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items = (ArrayList<Category>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private class CategoryHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name;
        private TextView count;

        private CategoryHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.iv_cat);
            this.name = view.findViewById(R.id.tv_cat_name);
            this.count = view.findViewById(R.id.tv_cat_count);
        }
    }
}
