/*
 * Binds a list of Wallpaper items to grid cells that each show the image, its category name and a
 * like button. The cell layout comes from the orientation string, and the same string goes to
 * AppHelper.getImageUrl to build the URL that Picasso loads over a placeholder. Liking or unliking
 * a cell calls toggleFavorite with the holder's current position; that posts a favourite request
 * through StatusTask and, on success, updates the item, saves it and shows a snackbar. Image taps
 * go to the ItemClickListener, and AppConfig.isLogged is read at every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;

import app.remote.tasks.StatusTask;

import app.remote.interfaces.FavoriteCallback;
import app.wallpaper.interfaces.ItemClickListener;
import app.remote.items.Wallpaper;

import java.util.ArrayList;

/**
 * Grid view adapter for wallpaper items
 */
public class HomeAdapter extends RecyclerView.Adapter {

    /**
     * Receives the adapter position of a tapped image; it is called without a null check, so a
     * listener must be given.
     */
    private ItemClickListener clickListener;
    private ArrayList<Wallpaper> items;
    private Context context;
    private AppHelper utils;
    private String orientation;

    /**
     * @param items The wallpaper items list to show in gridview
     */
    public HomeAdapter(Context context, String orientation, ArrayList<Wallpaper> items, ItemClickListener listener) {
        // The caller's list is kept by reference, not copied, so getItemCount and the bind methods
        // see whatever that list holds now.
        this.items = items;
        this.context = context;
        // Must equal the portrait, landscape or square string resource for onCreateViewHolder to
        // inflate a layout.
        this.orientation = orientation;

        this.utils = new AppHelper(context);

        this.clickListener = listener;
    }

    /**
     * Sends a favourite request for the item at position. When the response result is "1", it sets
     * the item's favourite flag from fav ("1" is true, anything else false), saves the item with
     * AppInitializer and shows msg in a snackbar on view. Any other result leaves the item
     * unchanged. With no network it only shows a toast, and a logged-out user is sent to login
     * instead.
     */
    private void toggleFavorite(final int position, final RelativeLayout view) {
        final Wallpaper item = items.get(position);

        if (AppConfig.isLogged) {

            if (utils.isNetworkAvailable()) {

                StatusTask task = new StatusTask(new FavoriteCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(String result, String fav, String msg) {
                        if (result.equals("1")) {
                            if (fav.equals("1")) {
                                item.setFavourite(true);
                            } else {
                                item.setFavourite(false);
                            }
                            new AppInitializer(context).saveFavourite(item);

                            utils.showSnackBar(view, msg);
                        }
                    }
                }, utils.getApiRequest("favorite_post", 0, item.getId(), "", "",
                        "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "wallpaper"));
                // The callback updates the Wallpaper object captured above, even if its cell has
                // since been rebound to another position.
                task.execute();

            } else {
                Toast.makeText(context, context.getString(R.string.internet_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            utils.openLogin();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Return a new View for each item referenced by the Adapter
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = null;

        if (orientation.equals(context.getString(R.string.portrait))) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_image_home, parent, false);
        } else if (orientation.equals(context.getString(R.string.landscape))) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_image_home_l, parent, false);
        } else if (orientation.equals(context.getString(R.string.square))) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_image_home_s, parent, false);
        }

        // If orientation matches none of the three strings, convertView is still null here and the
        // holder gets no view.
        return new HomeAdapter.HomeViewHolder(convertView);
    }

    /**
     * Load images from the item list in each grid item
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final HomeAdapter.HomeViewHolder viewHolder = (HomeAdapter.HomeViewHolder) holder;
        viewHolder.likeButton.setLiked(items.get(position).isFavourite());
        viewHolder.category.setText(items.get(position).getCategoryName());

        String imageUrl = this.utils.getImageUrl(items.get(position).getImage(), orientation);
        // Picasso rejects an empty path, so an empty URL is swapped for the text "null" and the
        // request is made instead of throwing here.
        if (imageUrl.equals("")) {
            imageUrl = "null";
        }

        RequestCreator creator = Picasso.get().load(imageUrl);
        creator.placeholder(R.drawable.placeholder_wall);
        creator.into(viewHolder.image);

        // The handler is chosen at bind time, so a cell bound while logged out keeps the login
        // handler until it is bound again.
        if (AppConfig.isLogged) {
            viewHolder.likeButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {

                    try {
                        // The position is read at tap time so the right item is toggled after
                        // moves; an invalid position such as -1 makes items.get throw, and that is
                        // caught and printed.
                        toggleFavorite(viewHolder.getAdapterPosition(), viewHolder.rootLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void unLiked(LikeButton likeButton) {

                    try {
                        toggleFavorite(viewHolder.getAdapterPosition(), viewHolder.rootLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppConfig.isLogged) {
                        utils.openLogin();
                    }
                }
            });
        }

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the current adapter position, which is RecyclerView.NO_POSITION (-1) if
                // the cell is no longer in the adapter.
                clickListener.onItemClick(viewHolder.getAdapterPosition());

            }
        });

    }

    /**
     * The class to hold each grid view item
     */
    private class HomeViewHolder extends RecyclerView.ViewHolder {

        private TextView category;
        private RelativeLayout rootLayout;
        private LikeButton likeButton;
        private RoundedImageView image;

        private HomeViewHolder(View v) {
            super(v);

            this.rootLayout = (RelativeLayout) v.findViewById(R.id.rootlayout);
            this.image = (RoundedImageView) v.findViewById(R.id.iv_home_latest);
            this.likeButton = (LikeButton) v.findViewById(R.id.button_home_fav);
            this.category = (TextView) v.findViewById(R.id.tv_home_cat);
        }
    }

}
