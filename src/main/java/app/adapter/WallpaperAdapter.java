/*
 * A RecyclerView adapter that shows wallpaper cards, with each null entry in the list drawn as a
 * native ad slot and one extra progress footer after the last entry. The constructor works out the
 * card size and starts loading ads from AdMob or Facebook, depending on the AppConfig flags; the
 * load callbacks set adsLoaded, which binding checks before it fills an ad slot. getItemViewType
 * encodes the kind of row and its position in one int, and onCreateViewHolder decodes it. Tapping
 * like sends a favourite request through StatusTask, which updates the item. The footer holder
 * stores its bar in the shared footerProgress field, which hideProgress reads.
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

import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdsManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.like.LikeButton;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;

import app.remote.interfaces.FavoriteCallback;
import app.wallpaper.interfaces.ItemClickListener;
import app.remote.items.WallpaperItem;
import app.remote.tasks.StatusTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WallpaperAdapter extends RecyclerView.Adapter {

    private Context context;
    private AppHelper utils;
    private ArrayList<WallpaperItem> items;
    private ItemClickListener clickListener;
    /**
     * Holds the value of utils.getColumnWidth(3, 3), used as the width of every card and of its
     * bottom strip.
     */
    private int screenWidth = 0;
    /**
     * Card height is 1.55 times the width, truncated to int; a width of 100 gives 155.
     */
    private int cardHeight = 0;
    /**
     * Set to true by whichever ad network's load callback fires, and never set back to false; ad
     * slots stay empty until then.
     */
    private Boolean adsLoaded = false;
    private com.google.android.gms.ads.AdLoader admobLoader = null;
    /**
     * Gains one entry each time AdMob delivers an ad; loadAds asks for five, and binding waits
     * until all five are here.
     */
    private List<UnifiedNativeAd> admobAds = new ArrayList<>();
    private NativeAdsManager fbAdsManager;
    /**
     * Cache of Facebook ads already shown: the first five bound slots each take a fresh ad from
     * the manager, and later slots reuse one of these five.
     */
    private ArrayList<NativeAd> fbAds = new ArrayList<>();
    private CircularProgressBar footerProgress;

    /**
     * Ads start loading here, so they can arrive before the first ad slot is bound.
     */
    public WallpaperAdapter(Context context, ArrayList<WallpaperItem> items, ItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.utils = new AppHelper(context);
        this.clickListener = listener;
        this.screenWidth = utils.getColumnWidth(3, 3);
        this.cardHeight = (int) (this.screenWidth * 1.55);
        loadAds();
    }

    /**
     * Maps an adapter position to an index in another list through indexOf, which compares with
     * equals and returns -1 when there is no match. The footer position (items.size()) makes
     * items.get throw, and an ad slot's null finds the first null in filtered_items.
     */
    public int indexOfItem(int position, ArrayList<WallpaperItem> filtered_items) {
        return filtered_items.indexOf(items.get(position));
    }

    /**
     * The item is read once, at tap time, so a later shift in the list does not change which item
     * the request names. Without a login the login screen opens, and without a network only a
     * toast is shown.
     */
    private void toggleFavorite(final int position, final RelativeLayout view) {
        final WallpaperItem item = items.get(position);
        if (AppConfig.isLogged) {

            if (utils.isNetworkAvailable()) {
                StatusTask statusTask = new StatusTask(new FavoriteCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(String status, String success, String message) {

                        // The result is applied only when status is "1"; any other status leaves
                        // the item and the screen unchanged.
                        if (status.equals("1")) {

                            // success "1" marks the item as a favourite and any other value clears
                            // it; the updated item is then passed to AppInitializer.addGif.
                            if (success.equals("1"))
                                item.setFavourite(true);
                            else
                                item.setFavourite(false);
                            new AppInitializer(context).addGif(item);

                            utils.showSnackBar(view, message);
                        }
                    }
                }, utils.getApiRequest("favorite_post", 0, item.getId(), "", "", "", "", "", "", "", "",
                        "", AppConfig.currentUser.getId(), "gif"));
                // The callback changes the item that was at the position when tapped.
                statusTask.execute();
            } else
                Toast.makeText(context, context.getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
        } else
            utils.openLogin();
    }

    private void loadAds() {
        // AdMob wins when both flags are on; when neither is on, no ads load, adsLoaded stays
        // false and every ad slot stays empty.
        if (AppConfig.isNativeAd) {
            com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(this.context, AppConfig.adNativeId);
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    admobAds.add(unifiedNativeAd);
                    // This fires after the first ad arrives, while the bind step still holds off
                    // until five AdMob ads are loaded.
                    adsLoaded = true;
                }
            });
            builder.withAdListener(new com.google.android.gms.ads.AdListener() {
                // A failed load does nothing, so adsLoaded stays false unless some ad did load.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
            admobLoader = builder.build();
            admobLoader.loadAds(new com.google.android.gms.ads.AdRequest.Builder().build(), 5);
        } else if (AppConfig.isFbNativeAd) {
            // Asks the manager for five ads; onAdsLoaded sets the flag, and ads are pulled one by
            // one with nextNativeAd during binding.
            fbAdsManager = new NativeAdsManager(context, AppConfig.fbNativeId, 5);
            fbAdsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    adsLoaded = true;
                }

                @Override
                public void onAdError(AdError adError) {
                }
            });
            fbAdsManager.loadAds();
        }
    }

    /**
     * Each asset view must be registered with the UnifiedNativeAdView before setNativeAd, which is
     * the last step. A missing optional asset hides its view: the icon uses GONE, which frees its
     * space, and the others use INVISIBLE, which keeps theirs.
     */
    private void bindAdmobView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }
        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so the id of a row changes when rows are inserted or
        // removed above it.
        return i;
    }

    /**
     * Calls destroy on every AdMob ad loaded so far, while the list itself keeps them; an
     * exception ends the loop and is printed.
     */
    public void destroyAdmobAds() {
        try {
            for (int i = 0; i < admobAds.size(); i++)
                admobAds.get(i).destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * footerProgress is the bar of this adapter's most recent footer. Before any footer exists it
     * is null, and the catch absorbs that.
     */
    public void hideProgress() {
        try {
            footerProgress.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With getItemCount at size + 1, the footer sits at index items.size(): ten items fill
     * positions 0 to 9, and the footer is at 10.
     */
    public boolean isLastPosition(int position) {
        return position == items.size();
    }

    /**
     * Every ad slot, and every position below 1000, gets its own view type, so holders are only
     * reused for the same position. An ad holder therefore keeps the ad it was first given.
     * Wallpaper types are taken modulo 1000, so a long list's wallpapers never become ad slots.
     */
    @Override
    public int getItemViewType(int position) {
        // -1 marks the progress footer, null items are ad slots
        if (isLastPosition(position)) {
            return -1;
        }
        else if (items.get(position) == null) {
            // A null item at position 7 gives type 1007, which onCreateViewHolder turns into an ad
            // holder.
            return (1000 + position);
        } else {
            // Position 1003 gives type 3, which is still below 1000 and so still a wallpaper type.
            return position % 1000;
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the progress footer, so an empty list still reports one row.
        return (items.size() + 1);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The kind of holder, decided in onCreateViewHolder, picks which branch fills it.
        if (holder instanceof WallpaperHolder) {

            WallpaperHolder wallpaperHolder = (WallpaperHolder) holder;
            wallpaperHolder.likeButton.setLiked(items.get(position).isFavourite());
            wallpaperHolder.categoryText.setVisibility(View.INVISIBLE);

            // The bottom strip spans the card width and 40 percent of its height, aligned to the
            // bottom: a 465 high card gives a 186 high strip.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, (int) (cardHeight * 0.4));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            wallpaperHolder.wallView.setLayoutParams(params);

            wallpaperHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wallpaperHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, cardHeight));
            wallpaperHolder.imageView.setImageURI(Uri.parse(items.get(position).getImageUrl()));

            // The listener is chosen by login state at bind time, so a holder bound before login
            // keeps the login-only click until it is bound again.
            if (AppConfig.isLogged)
                wallpaperHolder.likeButton.setOnLikeListener(new com.like.OnLikeListener() {
                    @Override
                    public void liked(LikeButton likeButton) {
                        try {
                            // The position is read when the tap happens; if the holder has left
                            // the list it is -1, items.get throws, and the catch absorbs it.
                            toggleFavorite(holder.getAdapterPosition(), wallpaperHolder.rootLayout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void unLiked(LikeButton likeButton) {
                        try {
                            toggleFavorite(holder.getAdapterPosition(), wallpaperHolder.rootLayout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            else
                wallpaperHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login is checked again at tap time, so a user who has logged in since
                        // this bind does not get sent to the login screen again.
                        if (!AppConfig.isLogged)
                            utils.openLogin();
                    }
                });

            wallpaperHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the current adapter position, not the position at bind time.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            });

        } else if (holder instanceof NativeAdHolder) {
            // If ads are not ready yet, the slot is left empty. The same holder is bound again
            // later, since every ad slot has its own view type, and can be filled then.
            if (adsLoaded) {
                NativeAdHolder adsHolder = (NativeAdHolder) holder;
                // An empty container means no ad has been put in yet, so each slot is filled only
                // once.
                if (adsHolder.adContainer.getChildCount() == 0) {
                    if (AppConfig.isNativeAd) {
                        // The AdMob slot stays empty until all five ads are loaded; if fewer than
                        // five ever arrive, AdMob slots are never filled.
                        if (admobAds.size() < 5)
                            return;
                        // idx falls in 0 to size-1; with five ads that is 0 to 4.
                        int idx = new Random().nextInt(admobAds.size());
                        // Casting the context to Activity means the adapter must be built with an
                        // Activity context, or this throws ClassCastException.
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_native_ad_admob, null);
                        bindAdmobView(admobAds.get(idx), adView);
                        adsHolder.adContainer.removeAllViews();
                        adsHolder.adContainer.addView(adView);
                    } else {
                        NativeAdLayout view = (NativeAdLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_native_ad_fb, null);
                        NativeAd ad;
                        // The first five bound Facebook slots each pull and cache a new ad; from
                        // the sixth slot on, an ad is picked at random from cache indexes 0 to 4.
                        if (fbAds.size() < 5) {
                            ad = fbAdsManager.nextNativeAd();
                            fbAds.add(ad);
                        } else {
                            ad = fbAds.get(new Random().nextInt(5));
                        }
                        LinearLayout adChoicesContainer = view.findViewById(R.id.ad_choices_container);
                        // The AdOptionsView is put first in its container, after any old children
                        // are cleared.
                        AdOptionsView adOptionsView = new AdOptionsView(context, ad, view);
                        adChoicesContainer.removeAllViews();
                        adChoicesContainer.addView(adOptionsView, 0);
                        com.facebook.ads.MediaView nativeAdIcon = (com.facebook.ads.MediaView) view.findViewById(R.id.native_ad_icon);
                        TextView nativeAdTitle = view.findViewById(R.id.native_ad_title);
                        com.facebook.ads.MediaView nativeAdMedia = view.findViewById(R.id.native_ad_media);
                        TextView nativeAdSocialContext = view.findViewById(R.id.native_ad_social_context);
                        TextView nativeAdBody = view.findViewById(R.id.native_ad_body);
                        TextView sponsoredLabel = view.findViewById(R.id.native_ad_sponsored_label);
                        Button nativeAdCallToAction = view.findViewById(R.id.native_ad_call_to_action);
                        nativeAdTitle.setText(ad.getAdvertiserName());
                        nativeAdBody.setText(ad.getAdBodyText());
                        nativeAdSocialContext.setText(ad.getAdSocialContext());
                        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                        nativeAdCallToAction.setText(ad.getAdCallToAction());
                        sponsoredLabel.setText(ad.getSponsoredTranslation());
                        // Only the title and the call-to-action button respond to taps; the media
                        // and icon views are passed to registerViewForInteraction on their own.
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(nativeAdTitle);
                        clickableViews.add(nativeAdCallToAction);
                        ad.registerViewForInteraction(view, nativeAdMedia, nativeAdIcon, clickableViews);
                        adsHolder.adContainer.addView(view);
                    }
                    // The container is shown only after an ad has been added to it.
                    adsHolder.adContainer.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // This is the footer; with no items (a count of 1) its bar is hidden. footerProgress
            // was set when this holder was created.
            if (getItemCount() == 1)
                footerProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Decodes the types from getItemViewType: -1 for the footer, 1000 and up for an ad slot,
        // and anything else for a wallpaper card.
        if (viewType == -1) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressHolder(view);
        } else if (viewType >= 1000) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads, parent, false);
            return new NativeAdHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_wall, parent, false);
            return new WallpaperHolder(view);
        }
    }

    /**
     * Creating a footer holder overwrites footerProgress, so hideProgress and the bind step act on
     * the newest footer's bar.
     */
    private class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressHolder(View itemView) {
            super(itemView);
            footerProgress = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Needs no adapter state, so it is static; adContainer starts empty and is filled once, during
     * binding.
     */
    private static class NativeAdHolder extends RecyclerView.ViewHolder {
        private RelativeLayout adContainer;

        private NativeAdHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.rl_native_ad);
        }
    }

    /**
     * Holds the views of one card; onBindViewHolder resizes the image and the bottom strip and
     * sets the like state for each item.
     */
    private class WallpaperHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView imageView;
        private TextView categoryText;
        private View wallView;
        private RelativeLayout rootLayout;
        private LikeButton likeButton;

        private WallpaperHolder(View view) {
            super(view);
            this.categoryText = view.findViewById(R.id.tv_wall_cat);
            this.wallView = view.findViewById(R.id.view_wall);
            this.rootLayout = view.findViewById(R.id.rootlayout);
            this.likeButton = view.findViewById(R.id.button_wall_fav);
            this.imageView = view.findViewById(R.id.my_image_view);
        }
    }
}
