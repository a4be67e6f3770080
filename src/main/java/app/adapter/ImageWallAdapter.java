/*
 * Shows a grid of WallpaperItem images in which null entries are ad slots filled with native ads
 * from AdMob or Facebook, chosen by AppConfig flags. Each position has its own view type, and
 * onCreateViewHolder uses the 1000 offset to pick an image holder or an ad holder. Every image
 * holder's constructor calls loadAds; the load listeners fill admobAds or ready the Facebook
 * manager and set adsLoaded, which ad binding checks before filling an empty container. Image
 * cells are sized from a column width fixed in the constructor, like buttons go through
 * toggleFavorite, and destroyAds releases the AdMob ads collected.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdsManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;

import app.remote.tasks.StatusTask;

import app.remote.interfaces.FavoriteCallback;
import app.wallpaper.interfaces.ItemClickListener;
import app.remote.items.WallpaperItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Grid adapter for wallpaper images, with native ads shown in the null slots of the list
 */
public class ImageWallAdapter extends RecyclerView.Adapter {

    private ItemClickListener listener;
    private ArrayList<WallpaperItem> items;
    private Context context;
    private AppHelper utils;
    /**
     * Cell size in pixels, set once in the constructor; the height is 1.55 times the width.
     */
    private int itemHeight = 0, itemWidth = 0;
    /**
     * Replaced by each Facebook load call; ad binding takes ads from it one at a time with
     * nextNativeAd.
     */
    private NativeAdsManager fbAdsManager;
    /**
     * Set true by either load listener and never reset; ad slots bound before that are left empty
     * until they are bound again.
     */
    private Boolean adsLoaded = false;
    private ArrayList<WallpaperItem> initialItems;
    private AdLoader admobAdLoader = null;
    /**
     * Every AdMob ad delivered by any load is added here, so with several loads the list can hold
     * more than five.
     */
    private List<UnifiedNativeAd> admobAds = new ArrayList<>();
    /**
     * Up to five Facebook ads, taken from the manager on the first ad binds and then reused at
     * random.
     */
    private ArrayList<NativeAd> fbAds = new ArrayList<>();

    /**
     * @param items The wallpaper items to show in the grid
     */
    public ImageWallAdapter(Context context, ArrayList<WallpaperItem> items, ItemClickListener listener) {
        this.items = items;
        this.initialItems = items;
        this.context = context;

        this.utils = new AppHelper(context);

        // Example: if getColumnWidth(3, 3) returns 200, each is 310.0 and itemHeight is 310; the
        // cast drops any fraction.
        this.itemWidth = utils.getColumnWidth(3, 3);
        double each = (double) this.itemWidth * 1.55;
        this.itemHeight = (int) each;
        this.listener = listener;
    }

    /**
     * Starts one request for five native ads, from AdMob when AppConfig.isNativeAd is set,
     * otherwise from Facebook when isFbNativeAd is set, and does nothing when neither is. Load
     * errors are ignored, so a failed load leaves adsLoaded as it was.
     */
    private void loadAds() {
        if (AppConfig.isNativeAd) {

            AdLoader.Builder builder = new AdLoader.Builder(context, AppConfig.adNativeId);
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    // Runs once per delivered ad; adsLoaded turns true on the first, but AdMob
                    // binding still waits until five are held.
                    admobAds.add(nativeAd);
                    adsLoaded = true;
                }
            });

            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });

            admobAdLoader = builder.build();
            // Asks for up to five ads, each arriving through the listener above.
            admobAdLoader.loadAds(new AdRequest.Builder().build(), 5);

        } else if (AppConfig.isFbNativeAd) {

            fbAdsManager = new com.facebook.ads.NativeAdsManager(context, AppConfig.fbNativeId, 5);
            fbAdsManager.setListener(new com.facebook.ads.NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    // The manager now holds ads, which binding takes one at a time with
                    // nextNativeAd.
                    adsLoaded = true;
                }

                @Override
                public void onAdError(com.facebook.ads.AdError adError) {
                }
            });

            fbAdsManager.loadAds();

        }

    }

    /**
     * Registers each asset view of the AdMob layout with adView, fills it from ad and hides the
     * assets the ad lacks. Missing text, price, store, rating and advertiser views become
     * INVISIBLE so they keep their space, while a missing icon becomes GONE and frees it.
     * setNativeAd runs last, after every asset view is registered and filled.
     */
    private void populateAdView(UnifiedNativeAd ad, UnifiedNativeAdView adView) {

        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());

        if (ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }

        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }

        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }

        if (ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.getStore());
        }

        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }


        adView.setNativeAd(ad);
    }

    /**
     * Sends a favourite request of type "gif" for the item at position. A result of "1" sets the
     * favourite flag from fav ("1" is true, anything else false), stores the item with
     * AppInitializer.addGif and shows msg in a snackbar on view. Other results change nothing, no
     * network gives a toast, and a logged-out user is sent to login.
     */
    private void toggleFavorite(final int position, final RelativeLayout view) {
        final WallpaperItem item = items.get(position);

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
                            new AppInitializer(context).addGif(item);

                            utils.showSnackBar(view, msg);
                        }
                    }
                }, utils.getApiRequest("favorite_post", 0, item.getId(), "", "",
                        "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "gif"));
                task.execute();

            } else {
                Toast.makeText(context, context.getString(R.string.internet_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            utils.openLogin();
        }
    }

    /**
     * Destroys each AdMob ad collected so far; an exception stops the loop and is printed. The
     * list itself is not cleared, and Facebook ads are left as they are.
     */
    public void destroyAds() {
        try {
            for (int i = 0; i < admobAds.size(); i++) {
                admobAds.get(i).destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index in list of the first item whose id equals the id of this adapter's item at
     * position. It returns 0 when nothing matches or list is empty, the same value as a match at
     * index 0. The item at position must not be a null ad slot, since getId is called on it.
     */
    public int findMatchingIndex(int position, ArrayList<WallpaperItem> list) {
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(this.items.get(position).getId())) {
                index = i;
                break;
            }
        }
        return index;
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
     * Every position gets its own view type, so a holder is only reused at the same position, or
     * 1000 positions on. Ad slots are offset by 1000; for example, a null at position 7 gives 1007.
     * Wallpaper types are taken modulo 1000, so onCreateViewHolder never treats them as ad slots.
     */
    @Override
    public int getItemViewType(int position) {

        // null entries are ad slots; their view types start at 1000
        WallpaperItem wallpaper = items.get(position);
        if (wallpaper == null)
            return position + 1000;
        else
            return position % 1000;

    }

    /**
     * Return a new View for each item referenced by the Adapter
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = null;

        // Only ad slots produce types of 1000 or more, so type 1007 gets the ad layout and type 7
        // the image layout.
        if (viewType >= 1000) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_ads, parent, false);
            return new ImageWallAdapter.AdViewHolder(convertView);
        } else {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_image_wall, parent, false);
            return new ImageWallAdapter.ImageViewHolder(convertView);
        }

    }

    /**
     * Load images from the item list in each grid item
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder class picks the branch; it agrees with the item because image and ad
        // positions never share a view type.
        if (holder instanceof ImageWallAdapter.ImageViewHolder) {

            final ImageWallAdapter.ImageViewHolder viewHolder = (ImageWallAdapter.ImageViewHolder) holder;
            viewHolder.likeButton.setLiked(items.get(position).isFavourite());
            // The category text is filled in but kept hidden.
            viewHolder.category.setVisibility(View.INVISIBLE);
            viewHolder.category.setText(items.get(position).getCategory());

            // The bottom strip is 40% of the cell height: with a height of 310 it is (int) 124.0 =
            // 124 pixels tall, aligned to the parent's bottom.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, (int) (itemHeight * 0.4));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewHolder.wallView.setLayoutParams(params);

            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.image.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
            // SimpleDraweeView fetches and shows the image from the parsed URI.
            viewHolder.image.setImageURI(Uri.parse(items.get(position).getImageUrl()));

            // The handler is chosen at bind time, so a cell bound while logged out keeps the login
            // handler until it is bound again.
            if (AppConfig.isLogged) {
                viewHolder.likeButton.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void liked(LikeButton likeButton) {

                        try {
                            // The position is read at tap time so moves are followed; an invalid
                            // position such as -1 makes items.get throw, and that is caught and
                            // printed.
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

                    // Passes the current adapter position, which is RecyclerView.NO_POSITION (-1)
                    // if the cell is no longer in the adapter.
                    listener.onItemClick(viewHolder.getAdapterPosition());

                }
            });

        } else if (holder instanceof AdViewHolder) {

            // Before any load listener fires, the container is left empty; because the child-count
            // check below still sees zero, a later bind of the same holder fills it.
            if (adsLoaded) {

                AdViewHolder vh = (AdViewHolder) holder;

                // A container that already holds an ad keeps it on rebind; since a holder is only
                // reused at its own position or 1000 on, the ad stays with its slot.
                if (vh.adContainer.getChildCount() == 0) {

                    if (AppConfig.isNativeAd) {

                        // Waits until five AdMob ads have arrived; binds before that return early,
                        // leaving the slot empty and skipping the visibility change below.
                        if (admobAds.size() < 5) {
                            return;
                        }

                        Random rand = new Random();
                        // nextInt(size) draws from 0 to size - 1; with 5 ads that is 0 to 4.
                        int randAdIndex = rand.nextInt(admobAds.size());

                        // The inflater is taken from context cast to Activity, so the adapter must
                        // be built with an Activity.
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) ((Activity) context).getLayoutInflater()
                                .inflate(R.layout.layout_native_ad_admob, null);

                        UnifiedNativeAd ad = admobAds.get(randAdIndex);

                        populateAdView(ad, adView);

                        vh.adContainer.removeAllViews();
                        vh.adContainer.addView(adView);

                    } else {

                        NativeAdLayout adContainerView = (NativeAdLayout) ((Activity) context).getLayoutInflater()
                                .inflate(R.layout.layout_native_ad_fb, null);
                        NativeAd ad;

                        // The first five Facebook slots filled each take a fresh ad from the
                        // manager and cache it; later slots reuse one of those five, drawn by
                        // nextInt(5) as 0 to 4. Two slots can show the same ad.
                        if (fbAds.size() < 5) {
                            ad = fbAdsManager.nextNativeAd();
                            fbAds.add(ad);
                        } else {
                            Random rand = new Random();
                            int randAdIndex = rand.nextInt(5);
                            ad = fbAds.get(randAdIndex);
                        }

                        // The ad choices view is built for this ad and placed first in its
                        // container, replacing anything already there.
                        LinearLayout adChoicesContainer = (LinearLayout) adContainerView.findViewById(R.id.ad_choices_container);

                        AdOptionsView adOptionsView = new AdOptionsView(context, ad, adContainerView);
                        adChoicesContainer.removeAllViews();
                        adChoicesContainer.addView(adOptionsView, 0);

                        com.facebook.ads.MediaView nativeAdIcon = (com.facebook.ads.MediaView) adContainerView.findViewById(R.id.native_ad_icon);
                        TextView nativeAdTitle = (TextView) adContainerView.findViewById(R.id.native_ad_title);
                        com.facebook.ads.MediaView nativeAdMedia = (com.facebook.ads.MediaView) adContainerView.findViewById(R.id.native_ad_media);
                        TextView nativeAdSocialContext = (TextView) adContainerView.findViewById(R.id.native_ad_social_context);
                        TextView nativeAdBody = (TextView) adContainerView.findViewById(R.id.native_ad_body);
                        TextView sponsoredLabel = (TextView) adContainerView.findViewById(R.id.native_ad_sponsored_label);
                        Button nativeAdCallToAction = (Button) adContainerView.findViewById(R.id.native_ad_call_to_action);

                        nativeAdTitle.setText(ad.getAdvertiserName());
                        nativeAdBody.setText(ad.getAdBodyText());
                        nativeAdSocialContext.setText(ad.getAdSocialContext());
                        // The call-to-action button gets its text either way but is hidden when
                        // the ad has none.
                        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                        nativeAdCallToAction.setText(ad.getAdCallToAction());
                        sponsoredLabel.setText(ad.getSponsoredTranslation());

                        // Only the title and the call-to-action button are registered as
                        // clickable; the media and icon views are passed to
                        // registerViewForInteraction separately.
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(nativeAdTitle);
                        clickableViews.add(nativeAdCallToAction);

                        ad.registerViewForInteraction(
                                adContainerView,
                                nativeAdMedia,
                                nativeAdIcon,
                                clickableViews);

                        vh.adContainer.addView(adContainerView);

                    }

                    // Reached only after an ad view was added in either branch.
                    vh.adContainer.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * The class to hold each grid view item
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {

        private TextView category;
        private View wallView;
        private RelativeLayout rootLayout;
        private LikeButton likeButton;
        private SimpleDraweeView image;

        private ImageViewHolder(View v) {
            super(v);

            this.category = (TextView) v.findViewById(R.id.tv_wall_cat);
            this.wallView = v.findViewById(R.id.view_wall);
            this.rootLayout = (RelativeLayout) v.findViewById(R.id.rootlayout);
            this.likeButton = (LikeButton) v.findViewById(R.id.button_wall_fav);
            this.image = (SimpleDraweeView) v.findViewById(R.id.my_image_view);

            // Every image holder created starts another loadAds request; ads are requested nowhere
            // else, so a list with no image cells never loads ads.
            loadAds();
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {

        /**
         * The ad view added at bind time stays in this container for the holder's life.
         */
        private RelativeLayout adContainer;

        private AdViewHolder(View v) {
            super(v);

            this.adContainer = (RelativeLayout) v.findViewById(R.id.rl_native_ad);
        }
    }

}
