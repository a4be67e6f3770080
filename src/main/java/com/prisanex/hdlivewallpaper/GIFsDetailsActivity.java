/*
 * Shows the GIFs held in the shared AppConfig.gifList in a swipeable pager, opening at the index
 * passed in the intent's "pos" extra, with the current item's views, downloads, rating,
 * resolution, size and tags beneath it. Each page selection refreshes that panel from the list
 * item and starts FetchGifDetailsTask, which posts to the server and writes the returned stats
 * back into the list item and the local favoriteStore. The save, share and set-as buttons go
 * through dialogHelper.handleItemClick into the listener built in onCreate, which starts
 * GifFileTask for the current item's URL; that task downloads the GIF or reuses the file on disk,
 * records AppConfig.mediaUri and then saves, shares or sets it. Rating, reporting and favorites
 * each run a server task and need a logged-in user, otherwise the login screen opens. Every
 * handler indexes AppConfig.gifList by viewPager.getCurrentItem(), so viewPager must be assigned
 * before any of them can fire.
 */
package com.prisanex.hdlivewallpaper;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.squareup.picasso.Picasso;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.HttpUtil;
import com.prisanex.utils.RecyclerItemClickListener;

import app.adapter.TagAdapter;
import app.remote.interfaces.FavoriteCallback;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.interfaces.RateListener;
import app.remote.interfaces.RateSubmitListener;
import app.remote.tasks.RateLoadTask;
import app.remote.tasks.RateSubmitTask;
import app.remote.tasks.StatusTask;
import app.remote.tasks.StatusTask2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail screen for one GIF at a time; all per-item data lives in AppConfig.gifList, and this
 * activity only mirrors it into views and writes server results back into it.
 */
public class GIFsDetailsActivity extends AppCompatActivity {

    /**
     * Its current item is the list index that every save, share, rate, report and favorite action
     * works on.
     */
    private ViewPager viewPager;
    /**
     * Device identifier sent with the gif_rate and get_gif_rate requests.
     */
    private String androidId;

    /**
     * Local store queried for favorite state and updated with favorites and fetched stats.
     */
    private AppInitializer favoriteStore;

    private LinearLayout optionToggleLayout;

    private LikeButton favButton;
    private RatingBar ratingBar;

    private LinearLayout downloadLayout;
    private LinearLayout shareLayout;
    private LinearLayout rateLayout;
    private LinearLayout setAsLayout;

    private RelativeLayout rootLayout;

    /**
     * Start index from the intent; only read while onCreate builds the first page's panel.
     */
    private int position;
    /**
     * Created anew by each showRatingDialog call and dismissed by submitRating when the server
     * answers, so submitRating may only run after the dialog exists.
     */
    private Dialog ratingDialog;

    private Toolbar toolbar;

    /**
     * The same list instance is handed to tagsAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<String> tags;

    /**
     * Shared loading dialog shown by submitReport; GifFileTask and submitRating use their own
     * dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so submitReport can close the sheet once the server accepts the report.
     */
    private BottomSheetDialog reportDialog;

    private RecyclerView tagsRecyclerView;
    private TagAdapter tagsAdapter;

    private AppHelper dialogHelper;

    private LikeButton reportButton;

    private TextView viewsText;

    private TextView resolutionText;
    private TextView sizeText;

    private TextView downloadsText;

    ImageView optionToggleIcon;
    ImageView optionToggleIcon2;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with Calligraphy before anything is inflated, so layouts pick up
        // its font handling.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_details);

        // Read once here and reused for every rating request this screen sends.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        favoriteStore = new AppInitializer(this);

        // The pos argument is ignored; every action resolves the GIF from the pager's current item
        // at the moment the button is tapped. The action names map "save" to "save", "setas" to
        // "set" and "share" to "share" in GifFileTask.
        dialogHelper = new AppHelper(this, new OnWallpaperClickListener() {
            @Override
            public void onClick(int pos, String action) {

                switch (action) {

                    case "save":
                        new GifFileTask("save").execute(AppConfig.gifList.get(viewPager.getCurrentItem()).getImageUrl());
                        break;

                    case "setas":
                        new GifFileTask("set").execute(AppConfig.gifList.get(viewPager.getCurrentItem()).getImageUrl());
                        break;

                    case "share":
                        new GifFileTask("share").execute(AppConfig.gifList.get(viewPager.getCurrentItem()).getImageUrl());
                        break;
                }
            }
        });

        dialogHelper.applyNavigationStyle(getWindow());

        toolbar = (Toolbar) findViewById(R.id.toolbar_wall_details);

        // From Lollipop on, content is laid out beneath a transparent status bar, so the toolbar
        // gets a top margin to stay below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so this 55 is not scaled for screen density.
            layoutParams.topMargin = 55;
            toolbar.setLayoutParams(layoutParams);
        }

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to 0 when the extra is missing; the value must be a valid index into
        // AppConfig.gifList or the reads below throw.
        position = getIntent().getIntExtra("pos", 0);

        LinearLayout adView = (LinearLayout) findViewById(R.id.ll_adView);

        optionToggleLayout = (LinearLayout) findViewById(R.id.ll_option_toggle);
        reportButton = (LikeButton) findViewById(R.id.fav_report);

        rootLayout = (RelativeLayout) findViewById(R.id.rl);

        favButton = (LikeButton) findViewById(R.id.button_wall_fav);

        downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        rateLayout = (LinearLayout) findViewById(R.id.ll_rate);
        setAsLayout = (LinearLayout) findViewById(R.id.ll_setas);

        viewsText = (TextView) findViewById(R.id.tv_wall_details_views);

        resolutionText = (TextView) findViewById(R.id.tv_details_resolution);
        sizeText = (TextView) findViewById(R.id.tv_details_size);

        downloadsText = (TextView) findViewById(R.id.tv_wall_details_downloads);
        ratingBar = (RatingBar) findViewById(R.id.rating_wall_details);

        optionToggleIcon = (ImageView)findViewById(R.id.iv_option_toggle);
        optionToggleIcon2 = (ImageView)findViewById(R.id.iv_option_toggle2);

        // Runs before viewPager is assigned further down; that works because the task's
        // onPostExecute, which reads the pager, only runs after onCreate has returned.
        loadGifDetails(position);

        dialogHelper.showBannerAd(adView);

        // tags
        tagsRecyclerView = (RecyclerView) findViewById(R.id.rv_tags);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        tagsRecyclerView.setLayoutManager(linearLayoutManager);
        tagsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Tags are a comma-separated string, e.g. "cat,funny" gives two chips; an empty string
        // yields one empty tag. The fixed-size Arrays.asList result is copied into an ArrayList
        // because onPageSelected clears and refills this list.
        tags = new ArrayList<>(Arrays.asList(AppConfig.gifList.get(position).getTags().split(",")));

        tagsAdapter = new TagAdapter(tags);
        tagsRecyclerView.setAdapter(tagsAdapter);

        showViews(AppConfig.gifList.get(position).getTotalViews());

        // The average rating is a decimal string; a value that does not parse throws here and
        // onCreate fails.
        ratingBar.setRating(Float.parseFloat(AppConfig.gifList.get(position).getAverageRating()));

        final GifPagerAdapter gifPagerAdapter = new GifPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.vp_wall_details);
        viewPager.setAdapter(gifPagerAdapter);
        // The page-change listener is added later, so this jump does not go through
        // onPageSelected; the lines above fill the first page's panel directly instead.
        viewPager.setCurrentItem(position);

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // handleItemClick's 0 is never used by the listener above. When the permission has
                // to be requested, this returns false and the user must tap again after granting
                // it.
                if (checkStoragePermission())
                    dialogHelper.handleItemClick(0, "save");
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkStoragePermission())
                    dialogHelper.handleItemClick(0, "share");
            }
        });

        setAsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission())
                    dialogHelper.handleItemClick(0, "setas");
            }
        });

        // The listener type is chosen once, when the screen opens: logged-in users get the like
        // toggle, others get a click that opens login, and logging in later does not switch it
        // while this activity lives.
        if (AppConfig.isLogged) {
            favButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {

                    // Both liked and unLiked send the same request, since the server decides
                    // whether the favorite is added or removed and reports which one in its result
                    // code.
                    try {
                        toggleFavorite(viewPager.getCurrentItem());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void unLiked(LikeButton likeButton) {

                    try {
                        toggleFavorite(viewPager.getCurrentItem());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {

            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!AppConfig.isLogged)
                        dialogHelper.openLogin();
                }
            });
        }

        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppConfig.isLogged)
                    showRatingDialog();
                else
                    dialogHelper.openLogin();

            }
        });

        // Needs viewPager, so it can only be called after the pager is set up above.
        refreshFavoriteState();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {

                // Reads the pager rather than the callback argument; both give the newly selected
                // index here.
                int pos = viewPager.getCurrentItem();

                refreshFavoriteState();

                ratingBar.setRating(Float.parseFloat((AppConfig.gifList.get(pos).getAverageRating())));

                showViews(AppConfig.gifList.get(pos).getTotalViews());

                resolutionText.setText(AppConfig.gifList.get(pos).getResolution());
                sizeText.setText(AppConfig.gifList.get(pos).getSize());

                // Each page selection starts a fetch whose result also bumps the item's local view
                // count, so swiping back to a page counts it again.
                loadGifDetails(pos);

                // Refilled in place so the adapter, which holds this same list, sees the new tags
                // after notifyDataSetChanged.
                tags.clear();
                tags.addAll(Arrays.asList(AppConfig.gifList.get(pos).getTags().split(",")));
                tagsAdapter.notifyDataSetChanged();
            }
        });

        tagsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {

                // The search screen reads the query from AppConfig.searchQuery, so it is set before
                // the activity starts.
                AppConfig.searchQuery = tags.get(pos);
                Intent intent = new Intent(GIFsDetailsActivity.this, SearchGIFActivity.class);
                startActivity(intent);
            }
        }));

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showReportDialog();
            }
        });

        setupOptionSheet();

        // play animation of image icon
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade);
        animation.setFillAfter(true);
        // The two fade animations are staggered by 500 ms and 1000 ms; setFillAfter keeps each
        // icon in its end state once its animation finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                optionToggleIcon.startAnimation(animation);
            }
        }, 500);

        // play animation of image icon
        final Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fade);
        animation2.setFillAfter(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                optionToggleIcon2.startAnimation(animation2);
            }
        }, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The shared wallpaper menu is reused, with its set-wallpaper entry hidden because set-as
        // has its own button on this screen.
        getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
        MenuItem setWallMenu = menu.findItem(R.id.menu_setwall);
        setWallMenu.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads favorite state from the local store by the current item's id, not from the list item,
     * and mirrors it into the like button.
     */
    public void refreshFavoriteState() {

        boolean isFavChecked = favoriteStore.isFavourite(AppConfig.gifList.get(viewPager.getCurrentItem()).getId());
        favButton.setLiked(isFavChecked);
    }

    /**
     * Returns a MediaStore URI for a GIF already on disk at path. It first looks for an existing
     * row whose DATA equals path; a row with id 42 gives EXTERNAL_CONTENT_URI with "42" appended.
     * With no row, it inserts one: from Android Q on, as a pending entry under Pictures/app
     * name/gifs whose bytes are copied from path, and on older versions as a row pointing at path.
     * GifFileTask calls it only when the file already exists.
     */
    public Uri getMediaUri(Context context, String path, String fileName) {

        Uri uri;

        // The cursor is closed on both branches below before any insert happens.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentResolver resolver = context.getContentResolver();

                Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/gif");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/"
                                + getString(R.string.app_name) + "/"
                                + getString(R.string.gifs));
                // IS_PENDING 1 keeps the new row hidden from other apps until it is cleared to 0
                // once the bytes are written.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri imageUri = resolver.insert(contentUri, contentValues);
                // The new row gets the file's bytes before it is published.
                try (OutputStream out = resolver.openOutputStream(imageUri)) {
                    // Any failure while copying is printed and the row is still published and
                    // returned.
                    out.write(FileUtils.readFileToByteArray(new File(path)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(imageUri, contentValues, null, null);

                uri = imageUri;

            } else {

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DATA, path);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }

        }

        return uri;
    }

    /**
     * Writes a downloaded GIF and registers it with MediaStore, leaving the resulting URI in
     * AppConfig.mediaUri for the share step. From Android Q on, the bytes go through a MediaStore
     * row under Pictures/app name/gifs; on older versions they are written to that folder on
     * external storage and the file path is then inserted. It returns true only when both the
     * write and the registration succeed, and false on a failed insert, a failed write or a failed
     * update.
     */
    private boolean saveGifToStorage(byte[] gifBuffer, String fileName, String tag) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/gif");
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, as those MediaStore
            // columns expect.
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Images.ImageColumns.TITLE, fileName);
            contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/"
                            + getString(R.string.app_name) + "/"
                            + getString(R.string.gifs));
            // Marked pending so the entry stays hidden until the write below finishes; the update
            // after it clears the flag.
            contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, true);

            AppConfig.mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            // A null URI means the insert was refused, so nothing was written and the save fails.
            if (AppConfig.mediaUri != null) {

                try (OutputStream out = getContentResolver().openOutputStream(AppConfig.mediaUri)) {
                    out.write(gifBuffer);
                    out.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                try {
                    // The same values are sent again with IS_PENDING flipped; if the update
                    // throws, control falls through to return false.
                    contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, false);
                    getContentResolver().update(AppConfig.mediaUri, contentValues, null, null);

                    return true;

                } catch (Exception e) {
                    // the save is reported as failed below
                }

            } else
                return false;
        } else {

            File directoryYourFolder = new File(Environment.getExternalStorageDirectory().toString() + File.separator
                    + Environment.DIRECTORY_PICTURES + File.separator
                    + getString(R.string.app_name) + File.separator
                    + getString(R.string.gifs));

            // Creates any missing parent folders as well, so the first save on a device works.
            if (!directoryYourFolder.exists())
                directoryYourFolder.mkdirs();
            File wallpaperFile = new File(directoryYourFolder, fileName);

            try (OutputStream fileOutputStream = new FileOutputStream(wallpaperFile)) {
                fileOutputStream.write(gifBuffer);
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            try {
                ContentValues values = new ContentValues();
                // Registers the written file by its absolute path so gallery apps can list it.
                values.put(MediaStore.Images.Media.DATA, wallpaperFile.getAbsolutePath()); //file path

                AppConfig.mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                return true;
            } catch (Exception e) {
                // the save is reported as failed below
            }

        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the chosen rating, such as "4.0", for the current item. On a "true" result the server
     * message is shown, and unless it contains "already" the reply's average replaces the item's
     * average and the user's own rating is stored, so the next dialog shows it without asking the
     * server. Any other result shows a connection error. The rating dialog is closed in every
     * case.
     */
    private void submitRating(final String ratingValue) {

        final ProgressDialog pDialog = new ProgressDialog(GIFsDetailsActivity.this);
        pDialog.setMessage(getResources().getString(R.string.loading));

        RateSubmitTask rateTask = new RateSubmitTask(new RateSubmitListener() {
            @Override
            public void onStart() {
                pDialog.show();
            }

            @Override
            public void onEnd(String result, String resultMessage, float rat) {

                if (result.equals("true")) {

                    dialogHelper.showSnackBar(rootLayout, resultMessage);

                    // A reply saying the user already rated leaves the local average and user
                    // rating as they are.
                    if (!resultMessage.contains("already")) {
                        AppConfig.gifList.get(viewPager.getCurrentItem()).setAverageRating(String.valueOf(rat));
                        AppConfig.gifList.get(viewPager.getCurrentItem()).setUserRating(ratingValue);
                        ratingBar.setRating(rat);
                    }

                } else
                    dialogHelper.showSnackBar(rootLayout, getResources().getString(R.string.server_no_conn));

                ratingDialog.dismiss();

                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }, dialogHelper.getApiRequest("gif_rate", 0, androidId, "", "", "", AppConfig.gifList.get(viewPager.getCurrentItem()).getId(), ratingValue, "", "", "", "", "", ""));

        rateTask.execute();
    }

    /**
     * Downloads the GIF at the given URL, or reuses the copy already in Pictures/app name/gifs,
     * then performs its action on the main thread: "save" reports success, "set" starts the
     * wallpaper service, and any other action shares AppConfig.mediaUri. The file name is the URL
     * path's last segment, e.g. ".../media/cat.gif" gives "cat.gif".
     */
    public class GifFileTask extends AsyncTask<String, String, String> {

        URL url;
        String action;
        String fileName, filePath, tag;
        /**
         * The task's own dialog, separate from the activity's progressDialog field.
         */
        private ProgressDialog progressDialog;

        GifFileTask(String action) {
            this.action = action;
            // Passed on to saveGifToStorage; stays empty for every action.
            tag = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(GIFsDetailsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);

            // Only saving gets the downloading message; set and share show a generic wait message.
            if (action.equals("save"))
                progressDialog.setMessage(getResources().getString(R.string.downloading_gif));
            else
                progressDialog.setMessage(getResources().getString(R.string.please_wait));

            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                String gifURL = strings[0];
                url = new URL(gifURL);
                String path = url.getPath();
                fileName = path.substring(path.lastIndexOf('/') + 1);

                filePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator
                        + getString(R.string.app_name) + File.separator
                        + getString(R.string.gifs) + File.separator + fileName;
                File outputFile = new File(filePath);

                // The return codes drive onPostExecute. "1" means freshly downloaded, "2" means
                // already on disk, and "0" means the save failed or any exception was thrown along
                // the way.
                if (!outputFile.exists()) {
                    InputStream is;
                    if (gifURL.contains("https://")) {
                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        is = connection.getInputStream();
                    } else {
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        is = connection.getInputStream();
                    }
                    byte[] gifBuffer;
                    // Reads the whole response into memory before saving, and closes the stream
                    // either way.
                    try (InputStream in = is) {
                        gifBuffer = IOUtils.toByteArray(in);
                    }
                    if (!saveGifToStorage(gifBuffer, fileName, tag))
                        return "0";

                    return "1"; // file downloaded

                } else {
                    // An existing file is reused without downloading; its MediaStore URI is looked
                    // up or created so share still has a URI to send.
                    AppConfig.mediaUri = getMediaUri(GIFsDetailsActivity.this, filePath, fileName);
                    return "2"; // file already downloaded

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("1") || result.equals("2")) {

                switch (action) {

                    case "save":
                        if (result.equals("2"))
                            dialogHelper.showSnackBar(rootLayout, getResources().getString(R.string.gif_already_saved));
                        else {

                            // Only a fresh download is reported to the server, through
                            // FetchGifDetailsTask with action "download", which refreshes the
                            // download count without adding a view.
                            if (dialogHelper.isNetworkAvailable()) {
                                new FetchGifDetailsTask("download", viewPager.getCurrentItem(),
                                        dialogHelper.getApiRequest("download_gif", 0, "", "", "", "",
                                                AppConfig.gifList.get(viewPager.getCurrentItem()).getId(), "", "", "", "", "", "", "")).execute();
                            }

                            dialogHelper.showSnackBar(rootLayout, getResources().getString(R.string.gif_saved));
                        }

                        break;

                    case "set":

                        BitmapFactory.decodeFile(filePath);
                        SetGIFAsWallpaperService.setWallpaper(GIFsDetailsActivity.this);
                        break;

                    default: // share
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/gif");
                        // AppConfig.mediaUri was set in doInBackground by either saveGifToStorage
                        // or getMediaUri, so it refers to this GIF.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, AppConfig.mediaUri);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.get_more_gif) + "\n" + getString(R.string.app_name) + " - https://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_wallpaper)));
                        progressDialog.dismiss();
                        break;

                }

            } else
                dialogHelper.showSnackBar(rootLayout, getResources().getString(R.string.please_try_again));

            // Runs for every result, so the dialog also closes when the download failed.
            progressDialog.dismiss();
        }
    }

    /**
     * Opens a bottom sheet for reporting the current GIF. The sheet's container is made
     * transparent so the inflated layout's own background shows. Blank or whitespace-only text is
     * rejected with a toast; otherwise logged-in users submit the text as typed and others are
     * sent to login.
     */
    private void showReportDialog() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.layout_report, null);

        reportDialog = new BottomSheetDialog(this);
        reportDialog.setContentView(dialogView);
        reportDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        reportDialog.show();

        final Button submitButton = (Button) reportDialog.findViewById(R.id.button_report_submit);
        final EditText reportInput = (EditText) reportDialog.findViewById(R.id.et_report);

        final TextView title = (TextView) reportDialog.findViewById(R.id.tv_report);
        title.setText(getString(R.string.report_gif_));

        submitButton.setBackground(dialogHelper.createButtonBackground(getResources().getColor(R.color.colorPrimary)));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (reportInput.getText().toString().trim().isEmpty())
                    Toast.makeText(GIFsDetailsActivity.this, getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                else {

                    if (AppConfig.isLogged)
                        submitReport(reportInput.getText().toString());
                    else
                        dialogHelper.openLogin();
                }
            }
        });
    }

    /**
     * Posts the report for the current GIF with the current user's id and the "gif" type. The
     * sheet closes and the server message appears only when the request succeeds with result code
     * "1"; another code leaves the sheet open with no message, and a failed request shows a
     * connection error.
     */
    public void submitReport(String reportMsg) {

        if (dialogHelper.isNetworkAvailable()) {

            StatusTask2 submitReportStatus = new StatusTask2(new FavoriteCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String result, String resultCode, String resultMsg) {

                    progressDialog.dismiss();

                    if (result.equals("1")) {

                        switch (resultCode) {

                            case "1":
                                reportDialog.dismiss();
                                Toast.makeText(GIFsDetailsActivity.this, resultMsg, Toast.LENGTH_SHORT).show();

                        }
                    } else
                        Toast.makeText(GIFsDetailsActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                }

            }, dialogHelper.getApiRequest("user_report", 0, "", "", "", reportMsg, AppConfig.gifList.get(viewPager.getCurrentItem()).getId(), "", "", "", "", "", AppConfig.currentUser.getId(), "gif"));

            submitReportStatus.execute();

        } else {

            Toast.makeText(GIFsDetailsActivity.this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 102 is the request code used by checkStoragePermission.
        if (requestCode == 102) {

            if (grantResults.length > 0) {

                int permission1 = grantResults[0];
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true when the storage permission is already held. From Android Q on it checks read
     * access, and on older versions write access; below Marshmallow permissions are granted at
     * install, so it returns true. When it has to ask, it returns false, so the tapped action is
     * dropped and the user taps again after granting.
     */
    private Boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
            else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                return false;
            }
        } else {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return false;
            } else
                return true;
        }
    }

    /**
     * Starts a details fetch for the item at pos, but only when a network is available. Any
     * exception while building the request is printed and the item keeps its current details.
     */
    private void loadGifDetails(int pos) {

        try {
            if (dialogHelper.isNetworkAvailable()) {

                FetchGifDetailsTask loadImageTask = new FetchGifDetailsTask("", pos,
                        dialogHelper.getApiRequest("get_single_gif", 0, "", "", "", "",
                                AppConfig.gifList.get(pos).getId(), "", "", "", "", "", AppConfig.currentUser.getId(), ""));

                loadImageTask.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts a request and reads total downloads, resolution and size from the reply's HD_WALLPAPER
     * array in the background, then stores them on the list item at position and in the local
     * store on the main thread. The list item is updated even if the user has swiped away; the
     * on-screen views change only if that item is still current. An action of "download" skips the
     * view-count increment that other fetches apply.
     */
    private class FetchGifDetailsTask extends AsyncTask<String, Void, String> {

        String totalDownload = "";
        int position;
        String action = "";
        String resolution = "";
        String size = "";
        RequestBody reqParams;

        FetchGifDetailsTask(String action, int position, RequestBody reqParams) {

            this.action = action;
            this.position = position;
            this.reqParams = reqParams;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {

            // show the wallpaper download and resolution details

            String response = HttpUtil.postRequest(AppConfig.serverUrl, reqParams);

            try {

                JSONObject object = new JSONObject(response);
                JSONArray jsonArray = object.getJSONArray("HD_WALLPAPER");

                // If the array has several entries, the last one wins. If it is empty, the three
                // fields stay "" and those empty values are stored below. A failed request or
                // reply changes nothing.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    totalDownload = jsonObject.getString("total_download");
                    resolution = jsonObject.getString("resolution");
                    size = jsonObject.getString("size");
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // The position goes through as the result string so onPostExecute knows which item to
            // update, while null marks a failed request.
            return String.valueOf(position);
        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
            if (s == null)
                return;

            int pos = Integer.parseInt(s);

            AppConfig.gifList.get(pos).setTotalDownloads(totalDownload);

            if (!action.equals("download")) {
                // The stored view count must be a plain integer string; "41" becomes "42".
                int currentViews = Integer.parseInt(AppConfig.gifList.get(pos).getTotalViews());
                AppConfig.gifList.get(pos).setTotalViews("" + (++currentViews));
            }

            if (position == viewPager.getCurrentItem()) {
                showDownloads(totalDownload);
                resolutionText.setText(resolution);
                sizeText.setText(size);
            }

            // Resolution is stored as well so a page built later can take its aspect ratio from it
            // instead of downloading the image to measure.
            AppConfig.gifList.get(pos).setResolution(resolution);
            AppConfig.gifList.get(pos).setSize(size);

            favoriteStore.updateGifDetails(AppConfig.gifList.get(pos).getId(), AppConfig.gifList.get(pos).getTotalViews(),
                    AppConfig.gifList.get(pos).getTotalDownloads(), AppConfig.gifList.get(pos).getResolution(), AppConfig.gifList.get(pos).getSize());

        }
    }

    /**
     * Builds and shows the rating dialog for the current GIF, preset to one star. If the item's
     * user rating is "0", the server is asked for an existing rating, and a non-zero value with a
     * "true" result switches the title to thanks and shows that value; otherwise the title asks
     * for a rating. A user rating other than "0" is shown directly. Submitting zero stars or
     * submitting while offline is refused before submitRating runs.
     */
    private void showRatingDialog() {

        ratingDialog = new Dialog(this);
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ratingDialog.setContentView(R.layout.layout_rating);

        ImageView btnRateClose = (ImageView) ratingDialog.findViewById(R.id.iv_rate_close);
        final RatingBar ratingBarAdd = (RatingBar) ratingDialog.findViewById(R.id.rating_add);
        ratingBarAdd.setRating(1);
        Button buttonSubmitRating = (Button) ratingDialog.findViewById(R.id.button_submit_rating);

        final TextView tvRatingDialogTitle = (TextView) ratingDialog.findViewById(R.id.tv_rate_dialog);

        if (AppConfig.gifList.get(viewPager.getCurrentItem()).getUserRating().equals("0")) {

            RateLoadTask rateLoadTask = new RateLoadTask(new RateListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onRateLoaded(String result, String resultMessage, float rat) {

                    if (rat != 0 && result.equals("true")) {

                        tvRatingDialogTitle.setText(getString(R.string.thanks_for_rating));
                        ratingBarAdd.setRating(rat);
                    } else
                        tvRatingDialogTitle.setText(getString(R.string.rate_this_gif));

                }
            }, dialogHelper.getApiRequest("get_gif_rate", 0, androidId, "", "", "", AppConfig.gifList.get(viewPager.getCurrentItem()).getId(),
                    "", "", "", "", "", "", ""));

            rateLoadTask.execute();
        } else {

            tvRatingDialogTitle.setText(getString(R.string.thanks_for_rating));
            ratingBarAdd.setRating(Float.parseFloat((AppConfig.gifList.get(viewPager.getCurrentItem()).getUserRating())));
        }

        btnRateClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });

        buttonSubmitRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ratingBarAdd.getRating() != 0) {

                    if (dialogHelper.isNetworkAvailable()) {
                        submitRating(String.valueOf(ratingBarAdd.getRating()));
                    } else
                        dialogHelper.showSnackBar(rootLayout, getResources().getString(R.string.internet_not_connected));

                } else
                    Toast.makeText(GIFsDetailsActivity.this, getString(R.string.enter_rating), Toast.LENGTH_SHORT).show();
            }
        });

        ratingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ratingDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        ratingDialog.show();
        ratingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sends a favorite request for the item at position; the server toggles it and returns result
     * code "1" when it was added and any other code when it was removed. On a successful request
     * the list item's flag is set to match and the item is passed to favoriteStore.addGif in both
     * cases, then the server message is shown. A failed request changes nothing locally.
     */
    private void toggleFavorite(int position) {

        if (AppConfig.isLogged) {

            if (dialogHelper.isNetworkAvailable()) {

                StatusTask checkWallpaperStatus = new StatusTask(new FavoriteCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(String result, String resultCode, String resultMsg) {

                        if (result.equals("1")) {

                            if (resultCode.equals("1")) { // favorite added

                                AppConfig.gifList.get(position).setFavourite(true);
                            } else { // favorite removed

                                AppConfig.gifList.get(position).setFavourite(false);
                            }

                            favoriteStore.addGif(AppConfig.gifList.get(position));

                            Toast.makeText(GIFsDetailsActivity.this, resultMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, dialogHelper.getApiRequest("favorite_post", 0, AppConfig.gifList.get(position).getId(),
                        "", "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "gif"));

                checkWallpaperStatus.execute();

            } else
                Toast.makeText(GIFsDetailsActivity.this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();

        } else
            dialogHelper.openLogin();
    }

    /**
     * Parses the count as a double before formatting, so a value that does not parse is printed
     * and the old text stays.
     */
    private void showViews(String views) {

        try {
            viewsText.setText(dialogHelper.formatNumber(Double.parseDouble(views)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing and fallback as showViews, applied to the downloads text.
     */
    private void showDownloads(String downloads) {

        try {
            downloadsText.setText(dialogHelper.formatNumber(Double.parseDouble(downloads)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links the option sheet's slide to the toggle layout's rotation: offset 0 gives 0 degrees,
     * 0.5 gives 90 and fully expanded (1) gives 180.
     */
    private void setupOptionSheet() {

        final LinearLayout toggleSheet = (LinearLayout) findViewById(R.id.ll_hideshow);

        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(toggleSheet);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

                optionToggleLayout.setRotation(180 * slideOffset);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });
    }

    /**
     * Creates one page per entry in AppConfig.gifList. Each page view is returned as its own key
     * object, so isViewFromObject compares the view directly and destroyItem removes it.
     */
    private class GifPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        GifPagerAdapter() {
            this.inflater = getLayoutInflater();

        }

        @Override
        public int getCount() {
            return AppConfig.gifList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Shared by every page; once Fresco has set the final image, it starts the animation if
         * the image has one.
         */
        ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo info, Animatable anim) {

                if (anim != null) {
                    anim.start();
                }
            }
        };

        /**
         * Inflates a page and adds it right away, then works out the image's aspect ratio in the
         * background before setting up Fresco. A stored resolution is split on an uppercase "X",
         * so "480X270" gives about 1.78; with no resolution the image is downloaded through
         * Picasso just to measure it. A ratio above 1 fills the width, anything else fills the
         * height, and a failed Picasso load leaves the ratio at 0, which takes the height branch.
         */
        @Override
        public Object instantiateItem(ViewGroup view, final int position) {

            View photoView = inflater.inflate(R.layout.layout_vp_gif, view, false);

            final SimpleDraweeView imageView = (SimpleDraweeView) photoView.findViewById(R.id.imagegif);

            new AsyncTask<String, String, String>() {

                float ratio;

                @Override
                protected String doInBackground(String... strings) {

                    if (AppConfig.gifList.get(Integer.parseInt(strings[0])).getResolution().equals("")) {

                        try {

                            // Spaces in the URL are encoded as %20 so the request URL is valid;
                            // the Fresco request below does the same.
                            Bitmap bitmap = Picasso.get().load(AppConfig.gifList.get(Integer.parseInt(strings[0])).getImageUrl().replace(" ", "%20")).get();

                            ratio = (float) bitmap.getWidth() / bitmap.getHeight();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {

                        String[] resolution = AppConfig.gifList.get(Integer.parseInt(strings[0])).getResolution().split("X");
                        ratio = Float.parseFloat(resolution[0]) / Float.parseFloat(resolution[1]);
                    }

                    return strings[0];
                }

                @Override
                protected void onPostExecute(String s) {

                    RelativeLayout.LayoutParams layoutParams;

                    if (ratio > 1)
                        layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    else
                        layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    imageView.setLayoutParams(layoutParams);
                    imageView.setAspectRatio(ratio);

                    ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(AppConfig.gifList.get(Integer.parseInt(s)).getImageUrl().replace(" ", "%20")))
                            .build();

                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(imageRequest.getSourceUri());

                    controllerBuilder.setControllerListener(controllerListener);

                    controllerBuilder.setAutoPlayAnimations(true);

                    AbstractDraweeController controller = controllerBuilder.build();

                    imageView.setController(controller);

                    super.onPostExecute(s);
                }
            }.execute(String.valueOf(position));

            // Returned at once so the pager can lay it out; the image arrives after the background
            // step finishes.
            view.addView(photoView, 0);
            return photoView;

        }
    }

}
