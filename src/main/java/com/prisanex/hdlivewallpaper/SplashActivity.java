/*
 * Shows a splash screen and decides where the app goes after launch. On first run it fetches the
 * app configuration from the server, runs an update check, calls appCache.init() and opens the
 * login screen. On later runs it skips the fetch and either replays the saved login (facebook,
 * google or normal) or waits two seconds, then opens a category screen or the main screen. Server
 * results arrive through listener callbacks, so navigation happens after onCreate has returned. It
 * also stores the two-column grid cell size in AppConfig.
 */
package com.prisanex.hdlivewallpaper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.remote.tasks.AppConfigTask;
import app.remote.tasks.LoginTask;

import com.google.firebase.auth.FirebaseAuth;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.DisplayHelper;

import app.remote.interfaces.LoginListener;
import app.remote.interfaces.StatusListener;
import app.remote.model.UserInfo;

public class SplashActivity extends AppCompatActivity {

    AppHelper apiClient;
    /**
     * A categoryId of "0" means no category. onCreate replaces both values from the "cid" and
     * "cname" extras, and openCategoryOrMain compares against "0" to choose its target.
     */
    String categoryId = "0", categoryName = "";
    DisplayHelper session;
    AppInitializer appCache;

    /**
     * The title also picks the buttons: only the no-internet and server-error titles get a "try
     * again" button, which reruns loadAppDetails. Every dialog gets exit, which finishes the
     * activity, and none can be cancelled, so the user must choose one.
     */
    private void showErrorDialog(final String errorTitle, String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        builder.setTitle(errorTitle);
        builder.setMessage(errorMsg);
        builder.setCancelable(false);
        if (errorTitle.equals(getString(R.string.internet_not_connected)) || errorTitle.equals(getString(R.string.server_error))) {
            builder.setNegativeButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    loadAppDetails();
                }
            });
        }
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Hides the status bar with the fullscreen flag for the splash's lifetime.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Sends user_login with the given token and type plus the stored email and password. Both the
     * callback and the offline branch end in openCategoryOrMain, so launch continues whatever the
     * outcome.
     */
    private void login(final String loginType, final String token) {
        if (apiClient.isNetworkAvailable()) {

            LoginTask task = new LoginTask(new LoginListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onLoginResult(String success, String authentication, String message, String userId, String name) {
                    // A failed login still navigates onward, just without setting currentUser or
                    // isLogged.
                    if (success.equals("1") && authentication.equals("1")) {
                        // The user record combines the server's userId and name with the locally
                        // stored email and the token used to log in.
                        AppConfig.currentUser = new UserInfo(userId, name, session.getEmail(), "", token, loginType);
                        AppConfig.isLogged = true;
                    }
                    openCategoryOrMain();
                }
            }, apiClient.getApiRequest("user_login", 0, token, loginType, "", "", "", "", "", session.getEmail(), session.getPassword(), "", "", ""));
            task.execute();

        } else {
            Toast.makeText(this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            // Offline the app still goes on, as a guest, as after a failed login.
            openCategoryOrMain();
        }
    }

    /**
     * Used only on the first-run path. isFirst is cleared before LoginActivity starts, so the next
     * launch goes to the auto-login or delay path in onCreate. Any category from the launch intent
     * is ignored here.
     */
    private void openLoginOrMain() {
        Intent intent = null;
        if (session.getIsFirst()) {
            session.setIsFirst(false);
            intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "");
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * A category other than "0" opens WallpaperByCatActivity with cid, cname and from="noti".
     * Otherwise MainActivity opens with from="". Both clear the top of the stack and finish the
     * splash.
     */
    private void openCategoryOrMain() {
        Intent intent = null;
        String from = "";
        if (!categoryId.equals("0")) {
            intent = new Intent(this, WallpaperByCatActivity.class);
            intent.putExtra("cid", categoryId);
            intent.putExtra("cname", categoryName);
            from = "noti";
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.putExtra("from", from);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Public because the retry button calls it again. With no network it only shows the retry
     * dialog; otherwise the config task's callback decides between an error dialog, the update
     * dialog, or init followed by navigation.
     */
    public void loadAppDetails() {
        if (apiClient.isNetworkAvailable()) {

            AppConfigTask task = new AppConfigTask(new StatusListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onConfigLoaded(String success, String appStatus, String message) {
                    if (success.equals("1")) {
                        // An appStatus of "-1" is reported as unauthorised access, with the
                        // server's message.
                        if (!appStatus.equals("-1")) {

                            // If the package lookup fails, versionCode stays empty, so the check
                            // below sees a mismatch whenever appNewVersion is not empty.
                            String versionCode = "";
                            try {
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                versionCode = String.valueOf(pInfo.versionCode);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            if (AppConfig.isAppUpdate) {
                                // A differing version string shows the update dialog and returns
                                // before init and navigation, so the splash stays on screen.
                                if (!AppConfig.appNewVersion.equals(versionCode)) {
                                    apiClient.showUpdateDialog(AppConfig.appUpdateDesc);
                                    return;
                                }
                            }
                            // The cache is initialised before leaving, so the next screen starts
                            // after init().
                            appCache.init();
                            openLoginOrMain();
                        } else {
                            showErrorDialog(getString(R.string.error_unauth_access), message);
                        }
                    } else {
                        showErrorDialog(getString(R.string.server_error), getString(R.string.server_no_conn));
                    }

                }
            }, apiClient.getApiRequest("get_app_details", 0, "", "", "", "", "", "", "", "", "", "", "", ""));
            task.execute();

        } else {
            showErrorDialog(getString(R.string.internet_not_connected), getString(R.string.error_connect_net_tryagain));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        hideSystemUi();

        apiClient = new AppHelper(this);
        session = new DisplayHelper(this);
        appCache = new AppInitializer(this);

        if(getIntent().hasExtra("cid")) {
            categoryId=getIntent().getStringExtra("cid");
            categoryName=getIntent().getStringExtra("cname");
        }

        // Only the first run fetches the app configuration; later launches go straight to login or
        // navigation.
        if (session.getIsFirst()) {
            loadAppDetails();
        } else {
            if (session.getIsAutoLogin()) {
                String loginWith = session.getLoginType();
                if (loginWith.equals("facebook")) {
                    // The facebook path logs in only if the SDK still holds an access token.
                    // Otherwise auto-login is switched off, so later launches skip it and go on as
                    // a guest.
                    if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                        String token = session.getAuthId();
                        login("facebook", token);
                    } else {
                        session.setIsAutoLogin(false);
                        openCategoryOrMain();
                    }
                } else if (session.getLoginType().equals("google")) {
                    // Same rule for google, checked against the current Firebase user.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        String token = session.getAuthId();
                        login("google", token);
                    } else {
                        session.setIsAutoLogin(false);
                        openCategoryOrMain();
                    }
                } else {
                    // Any other login type logs in as "normal" with an empty token, relying on the
                    // stored email and password.
                    login("normal", "");
                }
            } else {
                // Without auto-login the splash is held for 2000 ms before navigating. The
                // callback runs on the main thread because onCreate does.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openCategoryOrMain();
                    }
                }, 2000);
            }
        }

        // The grid size is computed on every launch, whichever navigation path was taken above,
        // since those paths finish asynchronously.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Two grid columns with three 3dp gaps; item height is width * 1.44
        float extraWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        // Example: a 1080px-wide screen at density 3 gives extraWidth 9, so (1080 - 27) / 2 =
        // 526.5, truncated to 526. The height is then 526 * 1.44 = 757.44, stored as 757.
        double wid = (int) ((apiClient.getScreenWidth() - (extraWidth * 3)) / 2);
        AppConfig.columnWidth = (int) wid;
        wid = (wid * 1.44);
        AppConfig.columnHeight = (int) wid;

    }
}
