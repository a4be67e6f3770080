/*
 * Shows the caller's own wallpaper list, kept by reference, so the fragments append pages to it
 * and then call notifyDataSetChanged. Each position is one of three kinds, told apart by
 * getItemViewType: a wallpaper, a null entry rendered as a native ad, or one extra footer spinner
 * past the end. Ads are requested once, when the adapter is built, and arrive asynchronously; an
 * ad slot stays hidden until a bind finds a loaded ad. A like tap asks the server to toggle the
 * favourite and applies the state it returns, while an image tap passes the live adapter position
 * to the click listener.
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

import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.squareup.picasso.Picasso;

import app.remote.interfaces.FavoriteCallback;
import app.remote.items.Wallpaper;
import app.remote.tasks.StatusTask;
import app.wallpaper.interfaces.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wallpaper grid with a load-more footer. Null items are native ad slots; the item layout follows
 * the wall type.
 */
public class WallpaperAdapter2 extends RecyclerView.Adapter {

    private Context context;
    private AppHelper utils;
    private AppInitializer cache;
    private String wallType;
    private ArrayList<Wallpaper> items;
    private ItemClickListener clickListener;
    /**
     * Column width in pixels, computed once in the constructor; onCreateViewHolder scales
     * fixed-size images to it.
     */
    private int itemWidth;
    /**
     * Remembered so that a footer bound after showEndOfList also starts hidden.
     */
    private boolean endOfList = false;
    /**
     * The spinner of the most recently bound footer; null until a footer has been bound.
     */
    private View footerProgress;
    /**
     * Filled one ad at a time by the loader callback and read by bindAd.
     */
    private ArrayList<UnifiedNativeAd> admobAds = new ArrayList<>();
    private NativeAdsManager fbAdsManager;
    /**
     * Set only by the manager's load callback; until then bindAd leaves Facebook slots empty.
     */
    private boolean fbAdsLoaded = false;

    public WallpaperAdapter2(Context context, String wallType, ArrayList<Wallpaper> items, ItemClickListener listener) {
        this.context = context;
        this.wallType = wallType;
        this.items = items;
        this.clickListener = listener;
        this.utils = new AppHelper(context);
        this.cache = new AppInitializer(context);
        // Two columns for landscape and three otherwise, the same span counts the fragments give
        // their grid.
        this.itemWidth = utils.getColumnWidth(wallType.equals(context.getString(R.string.landscape)) ? 2 : 3, 3);
        // Each new adapter makes a new ad request; the fragments build a new adapter on a first
        // fill or a new colour filter.
        loadAds();
    }

    /**
     * The index in the given null-free list of the wallpaper at this adapter position.
     */
    public int getIndexOf(int position, ArrayList<Wallpaper> list) {
        // indexOf compares with equals and gives -1 when nothing matches; an ad slot position
        // yields null, which a null-free list never contains, so the result is -1.
        return list.indexOf(items.get(position));
    }

    public boolean isLoadingRow(int position) {
        // The footer sits one past the last entry because getItemCount adds one.
        return position == items.size();
    }

    /**
     * Hides the footer spinner: nothing more will be loaded.
     */
    public void showEndOfList() {
        // The flag is set even when no footer has been bound yet, so the next footer bind reads
        // it.
        endOfList = true;
        if (footerProgress != null)
            footerProgress.setVisibility(View.GONE);
    }

    /**
     * Releases the loaded native ads.
     */
    public void destroyAds() {
        // Clearing the list afterwards means a later bindAd finds no AdMob ads and leaves slots
        // empty.
        for (UnifiedNativeAd ad : admobAds)
            ad.destroy();
        admobAds.clear();
    }

    /**
     * -1 for the footer, 1000 + position for an ad slot, else the position modulo 1000.
     */
    @Override
    public int getItemViewType(int position) {
        // With 10 entries, position 10 gives -1; a null at position 4 gives 1004; a wallpaper at
        // position 1003 gives 3. Wallpaper types stay between 0 and 999, so the check for 1000 or
        // above in onCreateViewHolder and in the span lookups picks out only ad slots. Because
        // each ad slot has its own type, a recycled AdHolder only comes back to the same position.
        if (isLoadingRow(position))
            return -1;
        else if (items.get(position) == null)
            return 1000 + position;
        else
            return position % 1000;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, present even when the list is empty.
        return items.size() + 1;
    }

    private void loadAds() {
        // AdMob is used when both flags are set; the Facebook manager is created only when the
        // AdMob flag is off.
        if (AppConfig.isNativeAd) {
            AdLoader.Builder builder = new AdLoader.Builder(context, AppConfig.adNativeId);
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    // Runs once per ad as it arrives; slots already bound stay hidden until they
                    // are bound again.
                    admobAds.add(unifiedNativeAd);
                }
            });
            // The second argument is the number of ads to request, here five.
            builder.build().loadAds(new AdRequest.Builder().build(), 5);
        } else if (AppConfig.isFbNativeAd) {
            // The manager is asked for up to five ads.
            fbAdsManager = new NativeAdsManager(context, AppConfig.fbNativeId, 5);
            fbAdsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    // Errors are ignored, so on failure the flag stays false and Facebook slots
                    // stay hidden.
                    fbAdsLoaded = true;
                }

                @Override
                public void onAdError(AdError adError) {
                }
            });
            fbAdsManager.loadAds();
        }
    }

    private void toggleFavorite(final Wallpaper wallpaper, final RelativeLayout view) {
        // Without a network no request is made and only a toast is shown.
        if (utils.isNetworkAvailable()) {
            new StatusTask(new FavoriteCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String result, String status, String message) {
                    // The new state is the server's answer, not the button's.
                    if (result.equals("1")) {
                        // The wallpaper object is shared with the list, so the next bind shows
                        // this state; the updated wallpaper is then written to the cache. A result
                        // other than "1" changes nothing and shows no message.
                        wallpaper.setFavourite(status.equals("1"));
                        cache.saveFavourite(wallpaper);
                        utils.showSnackBar(view, message);
                    }
                }
            }, utils.getApiRequest("favorite_post", 0, wallpaper.getId(), "", "", "", "", "", "", "", "",
                    "", AppConfig.currentUser.getId(), "wallpaper")).execute();
        } else
            Toast.makeText(context, context.getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Footer and ad slots need no size adjustment, so they return before the wallpaper layout
        // logic.
        if (viewType == -1)
            return new FooterHolder(inflater.inflate(R.layout.layout_progressbar, parent, false));
        if (viewType >= 1000)
            return new AdHolder(inflater.inflate(R.layout.layout_ads, parent, false));

        // Portrait layout is the default; the landscape and square strings select their own
        // layouts.
        int layout = R.layout.layout_image_home;
        if (wallType.equals(context.getString(R.string.landscape)))
            layout = R.layout.layout_image_home_l;
        else if (wallType.equals(context.getString(R.string.square)))
            layout = R.layout.layout_image_home_s;
        WallpaperHolder holder = new WallpaperHolder(inflater.inflate(layout, parent, false));

        // A fixed-size image is scaled to the column width, keeping its shape.
        ViewGroup.LayoutParams params = holder.image.getLayoutParams();
        // Only positive sizes are scaled; match_parent and wrap_content are negative constants and
        // are left alone. A 120 by 200 image in a 360 pixel column becomes 360 wide and 360 * 200
        // / 120 = 600 high; multiplying before dividing keeps integer precision.
        if (params.width > 0 && params.height > 0) {
            params.height = itemWidth * params.height / params.width;
            params.width = itemWidth;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WallpaperHolder) {
            final WallpaperHolder wallHolder = (WallpaperHolder) holder;
            Wallpaper wallpaper = items.get(position);
            // Set on every bind so a recycled holder does not show the previous row's like state.
            wallHolder.likeButton.setLiked(wallpaper.isFavourite());
            wallHolder.category.setText(wallpaper.getCategoryName());

            // Picasso rejects an empty path; a null one shows just the placeholder.
            String url = utils.getImageUrl(wallpaper.getThumb(), wallType);
            Picasso.get().load(url.isEmpty() ? null : url)
                    .placeholder(R.drawable.placeholder_wall)
                    .into(wallHolder.image);

            // A new listener is set on each bind and both callbacks run the same handler, since
            // the server decides the new state.
            wallHolder.likeButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    onLikeTapped(likeButton, wallHolder);
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    onLikeTapped(likeButton, wallHolder);
                }
            });

            wallHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so entries added after the bind do not
                    // send the wrong index; it counts ad slots too.
                    clickListener.onItemClick(wallHolder.getAdapterPosition());
                }
            });
        } else if (holder instanceof AdHolder) {
            // The position selects which loaded AdMob ad is shown.
            bindAd(((AdHolder) holder).adContainer, position);
        } else {
            // The holder's spinner is remembered so showEndOfList can hide it later; an empty list
            // also hides it.
            footerProgress = ((FooterHolder) holder).progressBar;
            footerProgress.setVisibility(endOfList || items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void onLikeTapped(LikeButton likeButton, WallpaperHolder holder) {
        // NO_POSITION is returned while the holder is no longer tied to an adapter position, and
        // then nothing is sent.
        int position = holder.getAdapterPosition();
        if (!AppConfig.isLogged) {
            // A guest's tap is undone on the button and the login screen opens instead.
            likeButton.setLiked(false);
            utils.openLogin();
        } else if (position != RecyclerView.NO_POSITION) {
            toggleFavorite(items.get(position), holder.rootLayout);
        }
    }

    /**
     * Fills an empty ad slot once an ad has arrived; until then the slot stays hidden.
     */
    private void bindAd(RelativeLayout container, int position) {
        // A container that already holds an ad keeps it, so rebinding the same slot does not
        // inflate a second one.
        if (container.getChildCount() > 0)
            return;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (!admobAds.isEmpty()) {
            // Ads are reused in turn by slot position: with three ads, position 24 gets ad 0 and
            // position 13 gets ad 1.
            UnifiedNativeAd ad = admobAds.get(position % admobAds.size());
            UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.layout_native_ad_admob, container, false);
            // The headline view is registered before setNativeAd, so the ad view knows its asset
            // views when the ad is attached.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
            adView.setNativeAd(ad);
            container.addView(adView);
        } else if (fbAdsLoaded) {
            // Each Facebook slot takes the manager's next ad.
            NativeAd ad = fbAdsManager.nextNativeAd();
            NativeAdLayout adView = (NativeAdLayout) inflater.inflate(R.layout.layout_native_ad_fb, container, false);
            TextView title = adView.findViewById(R.id.native_ad_title);
            title.setText(ad.getAdvertiserName());
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(title);
            // Only the title is registered as clickable, together with the media and icon views.
            ad.registerViewForInteraction(adView, (MediaView) adView.findViewById(R.id.native_ad_media),
                    (MediaView) adView.findViewById(R.id.native_ad_icon), clickableViews);
            container.addView(adView);
        } else
            return;
        // Reached only after an ad view was added, so an empty slot never becomes visible.
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Footer row holding the load-more spinner.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder {
        private View progressBar;

        private FooterHolder(View view) {
            super(view);
            this.progressBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Ad row; its container starts empty and receives one native ad view.
     */
    private static class AdHolder extends RecyclerView.ViewHolder {
        private RelativeLayout adContainer;

        private AdHolder(View view) {
            super(view);
            this.adContainer = view.findViewById(R.id.rl_native_ad);
        }
    }

    /**
     * Wallpaper row views looked up once, used by every bind.
     */
    private static class WallpaperHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        private RoundedImageView image;
        private LikeButton likeButton;
        private TextView category;

        private WallpaperHolder(View view) {
            super(view);
            this.rootLayout = view.findViewById(R.id.rootlayout);
            this.image = view.findViewById(R.id.iv_home_latest);
            this.likeButton = view.findViewById(R.id.button_home_fav);
            this.category = view.findViewById(R.id.tv_home_cat);
        }
    }
}
