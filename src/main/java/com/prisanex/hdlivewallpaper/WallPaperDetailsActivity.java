/*
 * Shows a swipeable pager over the shared AppConfig.detailWallpapers list, starting at the
 * intent's "pos". Every page shown goes through showWallpaper, which fills the details panel from
 * the cached Wallpaper, records it as recent, starts a DetailsTask to refresh its counts and, when
 * paging is on, calls loadMore at the last item. The save, share and set buttons go through
 * AppHelper, whose callback starts a WallpaperFileTask for the current page; that task finds or
 * downloads the image, registers it in MediaStore, then saves, shares or sets it. Favourite,
 * rating and report post requests built by getApiRequest and update the Wallpaper object, touching
 * the views only while it is still on screen.
 */
package com.prisanex.hdlivewallpaper;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.HttpUtil;
import com.prisanex.utils.RecyclerItemClickListener;

import app.adapter.TagAdapter;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.interfaces.FavoriteCallback;
import app.remote.interfaces.RateListener;
import app.remote.interfaces.RateSubmitListener;
import app.remote.items.Wallpaper;
import app.remote.tasks.RateLoadTask;
import app.remote.tasks.RateSubmitTask;
import app.remote.tasks.StatusTask;
import app.remote.tasks.StatusTask2;
import app.remote.tasks.WallpaperListTask2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import okhttp3.RequestBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The wallpaper counterpart of GIFsDetailsActivity: a pager over AppConfig.detailWallpapers with
 * favourite, rating, report, save, share and set-as-wallpaper. With a "page" above 0 it loads the
 * opening list's next pages when the last wallpaper is reached.
 */
public class WallPaperDetailsActivity extends AppCompatActivity {

    /**
     * Its current item is the index into AppConfig.detailWallpapers that every action and callback
     * uses to find the wallpaper on screen.
     */
    private ViewPager viewPager;
    private WallPagerAdapter pagerAdapter;
    /**
     * Sent as the rater's id in get_wallpaper_rate and wallpaper_rate, so ratings are tied to the
     * device rather than the logged-in user.
     */
    private String androidId;

    /**
     * Builds the API request bodies, checks the network, shows snackbars and the login screen, and
     * calls back into the listener passed in onCreate for save, share and set.
     */
    private AppHelper dialogHelper;
    /**
     * Keeps the recent list and favourites locally; showWallpaper adds to the recent list and
     * toggleFavourite saves the server's answer.
     */
    private AppInitializer appCache;

    private RelativeLayout rootLayout;
    private LinearLayout optionToggleLayout;
    private LikeButton favButton;
    private RatingBar ratingBar;
    private TextView viewsText, resolutionText, sizeText, downloadsText;

    private ArrayList<String> tags;
    private TagAdapter tagsAdapter;

    private Dialog ratingDialog;
    private BottomSheetDialog reportDialog;
    private ProgressDialog progressDialog;

    /**
     * The next page of the opening list; 0 means the list is not paged (or has ended).
     */
    private int page;
    /**
     * Which list opened this screen: 0 latest, 1 most viewed, 2 most rated, 4 recent. loadMore
     * pages no other value.
     */
    private int posType;
    /**
     * wallType and colorIds are passed back unchanged as filters for the next page; recentIds is
     * only used when posType is 4.
     */
    private String wallType, colorIds, recentIds;
    /**
     * Set while a page request is outstanding, so repeated arrivals at the last item send only one
     * request.
     */
    private boolean loadingMore;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_details);

        // The device's ANDROID_ID identifies the rater in the rating requests below.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        appCache = new AppInitializer(this);

        // The wallpaper on the current page is the one acted on.
        dialogHelper = new AppHelper(this, new OnWallpaperClickListener() {
            @Override
            public void onClick(int pos, String action) {
                // The pos passed by AppHelper is ignored; the pager's current page decides which
                // image URL is fetched and what the action applies to.
                new WallpaperFileTask(action).execute(AppConfig.detailWallpapers.get(viewPager.getCurrentItem()).getImage());
            }
        });
        dialogHelper.applyNavigationStyle(getWindow());

        // The image runs under a transparent status bar; the toolbar is pushed below it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_wall_details);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 55;
        toolbar.setLayoutParams(layoutParams);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set on the line above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int position = getIntent().getIntExtra("pos", 0);
        // 0, the default, turns paging off; a positive value is the next page number loadMore asks
        // for.
        page = getIntent().getIntExtra("page", 0);
        posType = getIntent().getIntExtra("pos_type", 0);
        wallType = getIntent().getStringExtra("wallType");
        colorIds = getIntent().getStringExtra("color_ids");
        // Taken before this screen adds to the recent list, so the pages keep their order.
        if (page > 0 && posType == 4)
            recentIds = appCache.getRecentIds(wallType, colorIds);

        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        optionToggleLayout = (LinearLayout) findViewById(R.id.ll_option_toggle);
        favButton = (LikeButton) findViewById(R.id.button_wall_fav);
        ratingBar = (RatingBar) findViewById(R.id.rating_wall_details);
        viewsText = (TextView) findViewById(R.id.tv_wall_details_views);
        resolutionText = (TextView) findViewById(R.id.tv_details_resolution);
        sizeText = (TextView) findViewById(R.id.tv_details_size);
        downloadsText = (TextView) findViewById(R.id.tv_wall_details_downloads);

        dialogHelper.showBannerAd((LinearLayout) findViewById(R.id.ll_adView));

        // tags
        RecyclerView tagsRecyclerView = (RecyclerView) findViewById(R.id.rv_tags);
        tagsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tags = new ArrayList<>();
        tagsAdapter = new TagAdapter(tags);
        tagsRecyclerView.setAdapter(tagsAdapter);
        tagsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // The tag goes to SearchWallActivity through the shared AppConfig.searchQuery, not
                // as an intent extra.
                AppConfig.searchQuery = tags.get(pos);
                startActivity(new Intent(WallPaperDetailsActivity.this, SearchWallActivity.class));
            }
        }));

        pagerAdapter = new WallPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.vp_wall_details);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // The page listener is added only after setCurrentItem, so the opening page never reaches
        // onPageSelected and is shown here directly.
        showWallpaper(position);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                showWallpaper(pos);
            }
        });

        // The server toggles the favourite, so liking and unliking send the same request.
        favButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                toggleFavourite(viewPager.getCurrentItem());
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                toggleFavourite(viewPager.getCurrentItem());
            }
        });

        View.OnClickListener optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ll_download:
                        // Position 0 is a placeholder: AppHelper's callback uses the current page.
                        // When the permission has to be requested this tap does nothing, and the
                        // user taps again after granting.
                        if (checkStoragePermission())
                            dialogHelper.handleItemClick(0, "save");
                        break;
                    case R.id.ll_share:
                        if (checkStoragePermission())
                            dialogHelper.handleItemClick(0, "share");
                        break;
                    case R.id.ll_setas:
                        if (checkStoragePermission())
                            dialogHelper.handleItemClick(0, "setas");
                        break;
                    case R.id.ll_rate:
                        // Rating needs a logged-in user; otherwise the login screen opens instead
                        // of the dialog.
                        if (AppConfig.isLogged)
                            showRatingDialog();
                        else
                            dialogHelper.openLogin();
                        break;
                    case R.id.fav_report:
                        showReportDialog();
                        break;
                }
            }
        };
        findViewById(R.id.ll_download).setOnClickListener(optionClickListener);
        findViewById(R.id.ll_share).setOnClickListener(optionClickListener);
        findViewById(R.id.ll_setas).setOnClickListener(optionClickListener);
        findViewById(R.id.ll_rate).setOnClickListener(optionClickListener);
        findViewById(R.id.fav_report).setOnClickListener(optionClickListener);

        BottomSheetBehavior.from(findViewById(R.id.ll_hideshow)).addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so the toggle turns
                // from 0° to 180° and points the other way once the sheet is open.
                optionToggleLayout.setRotation(180 * slideOffset);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
        // menu_setwall is made visible here, so the set-as action also appears in the toolbar.
        menu.findItem(R.id.menu_setwall).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_setwall:
                // Takes the same path as the ll_setas button: permission check, then AppHelper's
                // callback for the current page.
                if (checkStoragePermission())
                    dialogHelper.handleItemClick(0, "setas");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the cached values of the wallpaper at pos, records it as recently seen, asks the server
     * for fresh details (counting a view) and pages the list on when pos is its last item.
     */
    private void showWallpaper(int pos) {
        // pos indexes the shared list, so it must be below its current size; loadMore only ever
        // appends, so earlier positions stay valid.
        Wallpaper wallpaper = AppConfig.detailWallpapers.get(pos);

        favButton.setLiked(wallpaper.isFavourite());
        // The average rating is stored as text and parsed for the bar, for example "3.5" shows
        // three and a half stars.
        ratingBar.setRating(Float.parseFloat(wallpaper.getAverageRating()));
        // Counts go through showCount so text that is not a number is still shown.
        showCount(viewsText, wallpaper.getTotalViews());
        showCount(downloadsText, wallpaper.getTotalDownloads());
        resolutionText.setText(wallpaper.getResolution());
        sizeText.setText(wallpaper.getSize());

        tags.clear();
        // Example: "nature, sky,,sea" gives the tags nature, sky and sea; blank pieces from double
        // commas or trailing commas are dropped.
        for (String tag : wallpaper.getTags().split(",")) {
            if (!tag.trim().isEmpty())
                tags.add(tag.trim());
        }
        tagsAdapter.notifyDataSetChanged();

        // Every page shown is recorded, including pages reached by swiping back and forth.
        appCache.addRecentWallpaper(wallpaper);

        if (dialogHelper.isNetworkAvailable()) {
            // Without a network the cached values above stay on screen. With download false,
            // DetailsTask also adds one to the local view count, since this request counts a view.
            new DetailsTask(wallpaper, false, dialogHelper.getApiRequest("get_single_wallpaper", 0, "", "", "", "",
                    wallpaper.getId(), "", "", "", "", "", AppConfig.currentUser.getId(), "")).execute();
        }

        // Example: with 20 wallpapers loaded and page 2, reaching index 19 asks for page 2; on
        // success page becomes 3 and the new items follow index 19.
        if (page > 0 && pos == AppConfig.detailWallpapers.size() - 1)
            loadMore();
    }

    private void showCount(TextView view, String count) {
        try {
            // formatNumber receives the count as a double, for example "1500" parsed to 1500.0.
            view.setText(dialogHelper.formatNumber(Double.parseDouble(count)));
        } catch (NumberFormatException e) {
            // Text that is not a number, such as an empty string, is shown unchanged rather than
            // failing.
            view.setText(count);
        }
    }

    /**
     * Requests the opening list's next page with the same action and filters, and appends it.
     */
    private void loadMore() {
        String action;
        String ids = colorIds;
        String postType = "";
        // The action must match the list the user came from, so the next page continues the same
        // ordering.
        switch (posType) {
            case 0:
                action = "get_latest";
                break;
            case 1:
                action = "get_wallpaper_most_viewed";
                break;
            case 2:
                action = "get_wallpaper_most_rated";
                break;
            case 4:
                action = "get_recent_post";
                // The recent list is paged with the ids taken in onCreate, not the current ones,
                // because this screen keeps adding to that list.
                ids = recentIds;
                postType = "wallpaper";
                break;
            // Any other posType, such as 3, cannot be paged; page stays above 0 and every arrival
            // at the last item returns here.
            default:
                return;
        }
        // Checked after the switch, so an unpaged type returns even when a request is running or
        // the device is offline.
        if (loadingMore || !dialogHelper.isNetworkAvailable())
            return;

        new WallpaperListTask2(new OnWallpapersLoadedListener() {
            @Override
            public void onStart() {
                loadingMore = true;
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Wallpaper> wallpapers, int total) {
                loadingMore = false;
                // A failed request leaves page unchanged, so the next arrival at the last item
                // tries the same page again.
                if (!result.equals("1"))
                    return;
                if (status.equals("-1") || wallpapers.isEmpty()) {
                    // Status -1 or an empty page ends the list; page 0 stops showWallpaper from
                    // calling loadMore again.
                    page = 0;
                } else {
                    page++;
                    // The shared list grows in place and notifyDataSetChanged makes getCount
                    // report the new size, so the pager can move past the old last item.
                    AppConfig.detailWallpapers.addAll(wallpapers);
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }, dialogHelper.getApiRequest(action, page, ids, wallType, "", "", "", "", "", "", "", "",
                AppConfig.currentUser.getId(), postType)).execute();
    }

    private void toggleFavourite(int pos) {
        final Wallpaper wallpaper = AppConfig.detailWallpapers.get(pos);

        if (!AppConfig.isLogged) {
            // The LikeButton has already changed state when this runs, so resetting it to the
            // stored flag undoes the tap.
            favButton.setLiked(wallpaper.isFavourite());
            dialogHelper.openLogin();
            return;
        }
        if (!dialogHelper.isNetworkAvailable()) {
            favButton.setLiked(wallpaper.isFavourite());
            Toast.makeText(this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

        new StatusTask(new FavoriteCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String result, String status, String message) {
                if (result.equals("1")) {
                    // The server's status, not the button, decides the favourite flag.
                    wallpaper.setFavourite(status.equals("1"));
                    // The local copy is saved with the server's answer, whether it added or
                    // removed the favourite.
                    appCache.saveFavourite(wallpaper);
                    Toast.makeText(WallPaperDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                // Reached on failure too, when it puts the button back to the stored flag. The
                // identity check skips the button if the user has swiped to another wallpaper.
                if (wallpaper == AppConfig.detailWallpapers.get(viewPager.getCurrentItem()))
                    favButton.setLiked(wallpaper.isFavourite());
            }
        }, dialogHelper.getApiRequest("favorite_post", 0, wallpaper.getId(), "", "", "", "", "", "", "", "", "",
                AppConfig.currentUser.getId(), "wallpaper")).execute();
    }

    private void showRatingDialog() {
        // Captured once, so the dialog and its submit rate this wallpaper even if the pager moves
        // behind the dialog.
        final Wallpaper wallpaper = AppConfig.detailWallpapers.get(viewPager.getCurrentItem());

        ratingDialog = new Dialog(this);
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ratingDialog.setContentView(R.layout.layout_rating);

        ImageView closeButton = (ImageView) ratingDialog.findViewById(R.id.iv_rate_close);
        final RatingBar ratingBarAdd = (RatingBar) ratingDialog.findViewById(R.id.rating_add);
        // Starts at one star so an untouched dialog still submits a valid rating.
        ratingBarAdd.setRating(1);
        Button submitButton = (Button) ratingDialog.findViewById(R.id.button_submit_rating);
        final TextView titleText = (TextView) ratingDialog.findViewById(R.id.tv_rate_dialog);
        titleText.setText(getString(R.string.rate_this_wallpaper));

        // "0" means no rating is known locally, so the server is asked what this device gave.
        if (wallpaper.getUserRating().equals("0")) {
            new RateLoadTask(new RateListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onRateLoaded(String result, String message, float rate) {
                    // A rate of 0 means the server has no rating from this device, and the dialog
                    // keeps its default title and one star.
                    if (rate != 0 && result.equals("true")) {
                        titleText.setText(getString(R.string.thanks_for_rating));
                        ratingBarAdd.setRating(rate);
                    }
                }
            }, dialogHelper.getApiRequest("get_wallpaper_rate", 0, androidId, "", "", "", wallpaper.getId(),
                    "", "", "", "", "", "", "")).execute();
        } else {
            titleText.setText(getString(R.string.thanks_for_rating));
            // A rating stored by submitRating is shown without asking the server again.
            ratingBarAdd.setRating(Float.parseFloat(wallpaper.getUserRating()));
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0 is only possible if the user clears the default star, and it is
                // rejected.
                if (ratingBarAdd.getRating() == 0)
                    Toast.makeText(WallPaperDetailsActivity.this, getString(R.string.enter_rating), Toast.LENGTH_SHORT).show();
                else if (dialogHelper.isNetworkAvailable())
                    submitRating(wallpaper, String.valueOf(ratingBarAdd.getRating()));
                else
                    dialogHelper.showSnackBar(rootLayout, getString(R.string.internet_not_connected));
            }
        });

        ratingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ratingDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        ratingDialog.show();
        ratingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void submitRating(final Wallpaper wallpaper, final String ratingValue) {
        new RateSubmitTask(new RateSubmitListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String result, String message, float rate) {
                progressDialog.dismiss();
                // A message containing "already" means the rating was not counted.
                if (result.equals("true")) {
                    dialogHelper.showSnackBar(rootLayout, message);
                    if (!message.contains("already")) {
                        // The rate in the reply is stored as the new average, and the user's own
                        // rating is stored so later dialogs skip the server lookup.
                        wallpaper.setAverageRating(String.valueOf(rate));
                        wallpaper.setUserRating(ratingValue);
                        // The main rating bar changes only while this wallpaper is still on
                        // screen.
                        if (wallpaper == AppConfig.detailWallpapers.get(viewPager.getCurrentItem()))
                            ratingBar.setRating(rate);
                    }
                } else
                    dialogHelper.showSnackBar(rootLayout, getString(R.string.server_no_conn));
                // The dialog closes on every outcome, including errors and ratings the server did
                // not count.
                ratingDialog.dismiss();
            }
        }, dialogHelper.getApiRequest("wallpaper_rate", 0, androidId, "", "", "", wallpaper.getId(), ratingValue,
                "", "", "", "", "", "")).execute();
    }

    private void showReportDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.layout_report, null);

        reportDialog = new BottomSheetDialog(this);
        reportDialog.setContentView(dialogView);
        // design_bottom_sheet is the sheet's own container; clearing its background lets the
        // inflated layout's background and shape show.
        reportDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        reportDialog.show();

        TextView titleText = (TextView) dialogView.findViewById(R.id.tv_report);
        titleText.setText(getString(R.string.report_wallpaper));
        final EditText reportInput = (EditText) dialogView.findViewById(R.id.et_report);
        Button submitButton = (Button) dialogView.findViewById(R.id.button_report_submit);
        submitButton.setBackground(dialogHelper.createButtonBackground(getResources().getColor(R.color.colorPrimary)));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty or only spaces is rejected; anything else is sent as typed,
                // untrimmed.
                if (reportInput.getText().toString().trim().isEmpty())
                    Toast.makeText(WallPaperDetailsActivity.this, getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                else if (AppConfig.isLogged)
                    submitReport(reportInput.getText().toString());
                else
                    dialogHelper.openLogin();
            }
        });
    }

    private void submitReport(String reportMsg) {
        if (!dialogHelper.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

        new StatusTask2(new FavoriteCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResult(String result, String status, String message) {
                progressDialog.dismiss();
                if (result.equals("1")) {
                    // The sheet closes only when the server accepts the report, so on any other
                    // status the text stays for another try.
                    if (status.equals("1"))
                        reportDialog.dismiss();
                    Toast.makeText(WallPaperDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(WallPaperDetailsActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
            }
        }, dialogHelper.getApiRequest("user_report", 0, "", "", "", reportMsg,
                AppConfig.detailWallpapers.get(viewPager.getCurrentItem()).getId(), "", "", "", "", "",
                AppConfig.currentUser.getId(), "wallpaper")).execute();
    }

    /**
     * Q and later write through MediaStore without a permission; earlier versions need write
     * access. When it has to be asked for, the user taps again after granting it.
     */
    private boolean checkStoragePermission() {
        // SDK_INT at or above Q returns true without checking, because saveImage writes through
        // MediaStore there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        return false;
    }

    /**
     * Pictures/<app name>/<wallpapers>
     */
    private String getWallpaperFolder() {
        // Used as a relative path on Q and later and under the external storage root before that,
        // so both branches of findSavedImage and saveImage agree.
        return Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name)
                + File.separator + getString(R.string.wallpapers);
    }

    /**
     * The MediaStore row of an image saved earlier under this name, or null.
     */
    private Uri findSavedImage(String fileName) {
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH is stored with a trailing separator, so the argument needs one too to
            // match, for example "Pictures/<app name>/<wallpapers>/".
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[]{fileName, getWallpaperFolder() + File.separator};
        } else {
            // Before Q, rows are matched on the absolute file path held in DATA, which saveImage
            // writes for that case.
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{new File(new File(Environment.getExternalStorageDirectory(), getWallpaperFolder()), fileName).getAbsolutePath()};
        }

        Uri uri = null;
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            // Only the first matching row is used; the uri is the images collection with its _ID
            // appended.
            if (cursor.moveToFirst())
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            cursor.close();
        }
        return uri;
    }

    /**
     * Writes the image into the wallpapers folder and registers it in MediaStore; null on failure.
     */
    private Uri saveImage(byte[] data, String fileName) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // The MIME type comes from the file extension, for example "a.jpg" gives image/jpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getWallpaperFolder());
            // IS_PENDING 1 keeps the new row hidden from other apps while its bytes are still
            // being written below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            File directory = new File(Environment.getExternalStorageDirectory(), getWallpaperFolder());
            // Before Q the bytes go straight to a file; if the folder cannot be made,
            // FileOutputStream throws and WallpaperFileTask reports "0".
            directory.mkdirs();
            File file = new File(directory, fileName);
            OutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }

        // Before Q the file is already on disk at this point; a null uri then leaves it there but
        // is reported as a failure.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // From Q on, the row stays hidden from other apps until its bytes are written.
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            OutputStream out = getContentResolver().openOutputStream(uri);
            out.write(data);
            out.close();
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
        }
        return uri;
    }

    /**
     * Downloads the image unless it was saved before, then saves ("save"), shares ("share") or sets
     * it as the wallpaper ("setas"). The result is "1" for a fresh download, "2" for a file saved
     * earlier and "0" on failure.
     */
    private class WallpaperFileTask extends AsyncTask<String, Void, String> {

        /**
         * "save", "share" or "setas", as passed by AppHelper; any other value is handled as share
         * in onPostExecute.
         */
        private final String action;
        /**
         * Taken in the constructor so a swipe during the download cannot change which wallpaper
         * the download is reported for.
         */
        private final Wallpaper wallpaper;
        /**
         * Set in doInBackground and read in onPostExecute, where it is the stream shared for
         * "share".
         */
        private Uri imageUri;
        private ProgressDialog fileDialog;

        WallpaperFileTask(String action) {
            this.action = action;
            this.wallpaper = AppConfig.detailWallpapers.get(viewPager.getCurrentItem());
        }

        @Override
        protected void onPreExecute() {
            fileDialog = new ProgressDialog(WallPaperDetailsActivity.this);
            fileDialog.setMessage(getString(action.equals("save") ? R.string.downloading_wallpaper : R.string.please_wait));
            fileDialog.setCancelable(false);
            fileDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                String path = url.getPath();
                // The file name is the URL path's last segment, for example ".../images/abc.jpg"
                // gives "abc.jpg"; the query string is not part of it.
                String fileName = path.substring(path.lastIndexOf('/') + 1);

                String result = "2";
                byte[] data = null;
                // Saved images are matched by file name in the wallpapers folder only, so a second
                // URL ending in the same name reuses the earlier file.
                imageUri = findSavedImage(fileName);
                if (imageUri == null) {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream in = connection.getInputStream();
                    data = IOUtils.toByteArray(in);
                    in.close();
                    imageUri = saveImage(data, fileName);
                    if (imageUri == null)
                        return "0";
                    result = "1";
                }

                if (action.equals("setas")) {
                    // data is still null when the image was found rather than downloaded, so it is
                    // read back from MediaStore before decoding.
                    if (data == null) {
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        data = IOUtils.toByteArray(in);
                        in.close();
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bytes that do not decode as an image give null and the task reports failure.
                    if (bitmap == null)
                        return "0";
                    // setBitmap runs here in the background, not on the main thread.
                    WallpaperManager.getInstance(WallPaperDetailsActivity.this).setBitmap(bitmap);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog closes before any result is shown, including failures.
            fileDialog.dismiss();

            if (result.equals("0")) {
                dialogHelper.showSnackBar(rootLayout, getString(R.string.please_try_again));
                return;
            }

            switch (action) {
                case "save":
                    // "2" means the file existed already, so no download is reported and the count
                    // is not refreshed.
                    if (result.equals("2")) {
                        dialogHelper.showSnackBar(rootLayout, getString(R.string.wallpaper_already_saved));
                    } else {
                        // Only a fresh download is reported; the reply refreshes the download count.
                        if (dialogHelper.isNetworkAvailable()) {
                            new DetailsTask(wallpaper, true, dialogHelper.getApiRequest("download_wallpaper", 0, "", "", "", "",
                                    wallpaper.getId(), "", "", "", "", "", "", "")).execute();
                        }
                        dialogHelper.showSnackBar(rootLayout, getString(R.string.wallpaper_saved));
                    }
                    break;

                case "setas":
                    dialogHelper.showSnackBar(rootLayout, getString(R.string.wallpaper_set));
                    break;

                default: // share
                    // Sharing uses the MediaStore uri, found or newly saved, so it reuses any
                    // earlier copy instead of downloading again.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.get_more_wallpapers) + "\n" + getString(R.string.app_name) + " - https://play.google.com/store/apps/details?id=" + getPackageName());
                    // The read grant lets the chosen app open the MediaStore uri passed in
                    // EXTRA_STREAM.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_wallpaper)));
                    break;
            }
        }
    }

    /**
     * get_single_wallpaper (counts a view) or download_wallpaper; both answer
     * [{total_download, resolution, size}].
     */
    private class DetailsTask extends AsyncTask<Void, Void, Boolean> {

        private final Wallpaper wallpaper;
        private final boolean download;
        private final RequestBody request;
        private String totalDownload, resolution, size;

        DetailsTask(Wallpaper wallpaper, boolean download, RequestBody request) {
            this.wallpaper = wallpaper;
            this.download = download;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The reply is a JSON object holding its items in the "HD_WALLPAPER" array.
                JSONArray jsonArray = new JSONObject(HttpUtil.postRequest(AppConfig.serverUrl, request)).getJSONArray("HD_WALLPAPER");
                // When the array has several items, the last one's values are kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    totalDownload = jsonObject.getString("total_download");
                    resolution = jsonObject.getString("resolution");
                    size = jsonObject.getString("size");
                }
                // An empty array leaves totalDownload null, so nothing is updated.
                return totalDownload != null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (!ok)
                return;

            wallpaper.setTotalDownloads(totalDownload);
            wallpaper.setResolution(resolution);
            wallpaper.setSize(size);
            if (!download)
                wallpaper.setTotalViews(String.valueOf(Integer.parseInt(wallpaper.getTotalViews()) + 1));

            // The panel is updated only if this wallpaper is still on screen; otherwise only the
            // Wallpaper object changes.
            if (wallpaper == AppConfig.detailWallpapers.get(viewPager.getCurrentItem())) {
                showCount(viewsText, wallpaper.getTotalViews());
                showCount(downloadsText, totalDownload);
                resolutionText.setText(resolution);
                sizeText.setText(size);
            }
        }
    }

    private class WallPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reads the shared list's size each time, so pages appended by loadMore appear after
            // notifyDataSetChanged.
            return AppConfig.detailWallpapers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's inflated view is also its key object, so destroyItem can remove it
            // directly.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = getLayoutInflater().inflate(R.layout.layout_vp_gif, container, false);
            SimpleDraweeView imageView = (SimpleDraweeView) pageView.findViewById(R.id.imagegif);
            // The image is loaded from the wallpaper's URL each time a page is built; the file
            // saved by WallpaperFileTask is not used here.
            imageView.setImageURI(AppConfig.detailWallpapers.get(position).getImage());
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
