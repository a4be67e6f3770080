/*
 * Gives the screens one set of helpers bound to a Context: a connectivity check, the form body
 * every API call posts, ad loading and display, dialogs, system bar colours, screen and tile
 * sizes, image URLs and number formatting. Most methods read their settings from AppConfig at call
 * time, so a change made there applies on the next call. Only item clicks keep state: an instance
 * counts clicks and holds one interstitial at a time. handleItemClick needs an instance made with
 * a listener, because every click path ends in listener.onClick.
 */
package com.prisanex.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.prisanex.hdlivewallpaper.LoginActivity;
import com.prisanex.hdlivewallpaper.R;

import java.util.Locale;

import app.core.listeners.OnWallpaperClickListener;
import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Helpers the screens share: network check, API requests, click dispatch with interstitial ads,
 * dialogs, window styling, screen sizes and formatting.
 */
public class AppHelper {

    private Context context;
    private OnWallpaperClickListener listener;
    /**
     * At most one interstitial per instance; null means none is loading or ready, which lets
     * handleItemClick start a new load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Counts every click this instance has handled, with or without an ad, so the ad cadence runs
     * across all items.
     */
    private int clickCount = 0;

    public AppHelper(Context context) {
        this.context = context;
    }

    public AppHelper(Context context, OnWallpaperClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as offline.
        return info != null && info.isConnected();
    }

    // The form every API action is posted with; unused slots are sent as "".
    public RequestBody getApiRequest(String action, int page, String id, String type, String extra, String searchText,
                                     String postId, String rate, String name, String email, String password, String phone,
                                     String userId, String postType) {
        // The field names are fixed here; page is the only number and is sent as its decimal text,
        // e.g. 2 becomes "2".
        return new FormBody.Builder()
                .add("method_name", action)
                .add("page", String.valueOf(page))
                .add("id", id)
                .add("type", type)
                .add("extra", extra)
                .add("search_text", searchText)
                .add("post_id", postId)
                .add("rate", rate)
                .add("name", name)
                .add("email", email)
                .add("password", password)
                .add("phone", phone)
                .add("user_id", userId)
                .add("post_type", postType)
                .build();
    }

    // Every interstitialAdClickCount-th click shows the interstitial loaded in the meantime and
    // passes the click on when it closes; other clicks go to the listener at once.
    public void handleItemClick(final int position, final String type) {
        // The count rises before the checks, so the first click is 1; with
        // interstitialAdClickCount 5, clicks 5, 10 and 15 can show an ad, and if none is loaded at
        // click 5 the next chance is click 10.
        clickCount++;
        if (AppConfig.isInterstitialAd) {
            if (clickCount % AppConfig.interstitialAdClickCount == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
                // The item opens only after the ad closes, using the position and type captured
                // from this click.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // An interstitial shows once, so the field is cleared and a later click
                        // starts a fresh load.
                        interstitialAd = null;
                        listener.onClick(position, type);
                    }
                });
                interstitialAd.show();
                return;
            }
            // A load still running is left alone and only an empty slot starts one, so the first
            // click triggers the first load and the ad can show no earlier than the next multiple.
            if (interstitialAd == null) {
                loadInterstitialAd();
            }
        }
        listener.onClick(position, type);
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        // The unit id is read at load time, so AppConfig.adInterstitialId must be set before the
        // first click.
        interstitialAd.setAdUnitId(AppConfig.adInterstitialId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // a later click tries again
                interstitialAd = null;
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void openLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("from", "app");
        context.startActivity(intent);
    }

    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    public void applyWindowStyle(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar colour takes effect only once FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has been
        // added.
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    public void applyNavigationStyle(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    public Drawable createButtonBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // 25dp corners give a pill shape on buttons up to 50dp high.
        drawable.setCornerRadius(dpToPx(25));
        return drawable;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // The width of one tile when columns tiles share the screen with gapDp between and around them.
    public int getColumnWidth(int columns, int gapDp) {
        // Subtracts columns + 1 gaps (one at each edge and one between each pair), then splits the
        // rest; at 1080px wide, density 2.625, 3 columns and 4dp gaps, (1080 - 4 × 10.5) / 3 gives
        // 346px.
        return (int) ((getScreenWidth() - ((columns + 1) * dpToPx(gapDp))) / columns);
    }

    // Names are joined to AppConfig.imageBaseUrl; full URLs are kept as they are.
    public String getImageUrl(String image, String type) {
        // An empty name stays empty instead of turning into the bare base URL, while a plain name
        // such as "a.jpg" becomes imageBaseUrl + "a.jpg".
        if (image.equals("")) {
            return "";
        }
        if (image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        return AppConfig.imageBaseUrl + image;
    }

    public void showBannerAd(LinearLayout container) {
        // With banners off nothing is added, so the container keeps its current children.
        if (AppConfig.isBannerAd) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AppConfig.adBannerId);
            container.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public void showUpdateDialog(String message) {
        // Without isAppUpdateCancel the dialog ignores Back and outside taps and offers only the
        // update button, which opens AppConfig.appRedirectUrl with ACTION_VIEW.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.update_available)
                .setMessage(message)
                .setCancelable(AppConfig.isAppUpdateCancel)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.appRedirectUrl)));
                    }
                });
        if (AppConfig.isAppUpdateCancel) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    public boolean isDarkMode() {
        // uiMode packs several settings; the mask keeps only the night bits before the compare.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    // 999 -> "999", 1500 -> "1.5K", 2000000 -> "2M"
    public String formatNumber(double number) {
        String[] suffixes = {"", "K", "M", "B"};
        int index = 0;
        double value = number;
        // 999.95 and up would round to "1000.0", so it moves to the next suffix
        while (value >= 999.95 && index < suffixes.length - 1) {
            value /= 1000;
            index++;
        }
        // Below 999.95 the number is printed as a whole number with any fraction cut off, so 12.7
        // gives "12", and negative numbers are never scaled.
        if (index == 0) {
            return String.valueOf((long) number);
        }
        // Locale.US keeps a dot as the decimal mark; 999950 divides twice to 0.99995, prints as
        // "1.0", loses the ".0" below and ends as "1M". Values past the billions stay in "B", e.g.
        // 5000000000000 gives "5000B".
        String text = String.format(Locale.US, "%.1f", value);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + suffixes[index];
    }

    private float dpToPx(int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales dp by the display density, e.g. 4dp is 10.5px at density 2.625.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
