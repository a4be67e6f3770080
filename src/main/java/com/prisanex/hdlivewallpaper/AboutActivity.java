/*
 * Sets up the about screen and picks where its details come from. When a network is available it
 * runs AppConfigTask and fills the views only after the listener reports success. When offline it
 * fills them at once, but only if initializer.loadAboutDetails returns true. populateDetails is
 * the only method that writes the detail views, and it reads nothing but AppConfig.appInfo, so
 * that object must hold the details before it is called. The listener's onStart shows the progress
 * dialog and onConfigLoaded dismisses it.
 */
package com.prisanex.hdlivewallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;

import app.remote.interfaces.StatusListener;
import app.remote.tasks.AppConfigTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the app details held in AppConfig.appInfo. They are fetched from the server when a
 * network is available, and loaded from the stored copy otherwise.
 */
public class AboutActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private WebView webView;
    private TextView textAppName, textEmail, textWebsite, textCompany, textContact, textVersion;
    private ImageView imageLogo;
    private LinearLayout layoutEmail, layoutWebsite, layoutCompany, layoutContact;

    /**
     * Copies of the AppConfig.appInfo fields, assigned and read only inside populateDetails.
     */
    private String website, email, description, logo, appName, version, company, contact;
    private AppInitializer initializer;
    private ProgressDialog progressDialog;
    private AppHelper appHelper;
    
    /**
     * Wraps the base context with CalligraphyContextWrapper so the Calligraphy library can apply
     * its fonts to the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context t) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(t));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initializer = new AppInitializer(this);
        appHelper = new AppHelper(this);
        appHelper.applyWindowStyle(getWindow());
        appHelper.applyNavigationStyle(getWindow());

        toolbar = (Toolbar) findViewById(R.id.toolbar_about);
        toolbar.setTitle(getString(R.string.menu_about));
        setSupportActionBar(toolbar);

        // Must come after setSupportActionBar, because it configures the action bar that call
        // installs from the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the dialog stays up until onConfigLoaded dismisses it.
        progressDialog.setCancelable(false);

        webView = (WebView) findViewById(R.id.webView);
        textAppName = (TextView) findViewById(R.id.textView_about_appname);
        textEmail = (TextView) findViewById(R.id.textView_about_email);
        textWebsite = (TextView) findViewById(R.id.textView_about_site);
        textCompany = (TextView) findViewById(R.id.textView_about_company);
        textContact = (TextView) findViewById(R.id.textView_about_contact);
        textVersion = (TextView) findViewById(R.id.textView_about_appversion);

        imageLogo = (ImageView) findViewById(R.id.imageView_about_logo);

        layoutEmail = (LinearLayout) findViewById(R.id.ll_email);
        layoutWebsite = (LinearLayout) findViewById(R.id.ll_website);
        layoutContact = (LinearLayout) findViewById(R.id.ll_contact);
        layoutCompany = (LinearLayout) findViewById(R.id.ll_company);

        // The result of this check alone decides between a server request and the stored copy.
        if (appHelper.isNetworkAvailable()) {
            new AppConfigTask(new StatusListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onConfigLoaded(String r, String t, String m) {
                    // Dismisses only a dialog that is actually showing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Details are shown and saved only when r is "1" and t is not "-1". When r is
                    // any other value nothing else happens, so the views keep their layout
                    // defaults.
                    if (r.equals("1")) {
                        if (!t.equals("-1")) {
                            populateDetails();
                            initializer.saveAboutDetails();
                        } else {
                            // A t of "-1" shows an error dialog carrying the server message m, and
                            // nothing is saved.
                            appHelper.showErrorDialog(getString(R.string.error_unauth_access), m);
                        }
                    }
                }
            }, appHelper.getApiRequest("get_app_details", 0, "", "", "", "", "", "", "", "", "", "", "", "")).execute();
        } else {
            // Offline: show the stored details, if any
            if (initializer.loadAboutDetails()) {
                // When loadAboutDetails returns false, nothing is filled in and every view keeps
                // its layout state.
                populateDetails();
            }
        }
    }

    /**
     * Copies AppConfig.appInfo into the views. Every field must be non-null, because trim()
     * is called on each one. Rows are only ever made visible here, so a blank value leaves a row
     * as the layout set it.
     */
    public void populateDetails() {
        appName = AppConfig.appInfo.getAppName();
        logo = AppConfig.appInfo.getAppLogo();
        description = AppConfig.appInfo.getAppDescription();
        version = AppConfig.appInfo.getAppVersion();
        company = AppConfig.appInfo.getCompany();
        contact = AppConfig.appInfo.getContact();
        email = AppConfig.appInfo.getEmail();
        website = AppConfig.appInfo.getWebsite();

        textAppName.setText(appName);
        // trim() lets whitespace count as empty. For example, an email of "  " leaves the email
        // row and its text exactly as the layout set them.
        if (!email.trim().isEmpty()) {
            layoutEmail.setVisibility(View.VISIBLE);
            textEmail.setText(email);
        }

        if (!website.trim().isEmpty()) {
            layoutWebsite.setVisibility(View.VISIBLE);
            textWebsite.setText(website);
        }

        if (!company.trim().isEmpty()) {
            layoutCompany.setVisibility(View.VISIBLE);
            textCompany.setText(company);
        }

        if (!contact.trim().isEmpty()) {
            layoutContact.setVisibility(View.VISIBLE);
            textContact.setText(contact);
        }

        // A blank version keeps whatever text the layout gave textVersion; there is no row to
        // toggle here.
        if (!version.trim().isEmpty()) {
            textVersion.setText(version);
        }

        // A blank logo hides the image. Otherwise the logo string is appended to
        // AppConfig.imageBaseUrl exactly as it is, with no separator added.
        if (logo.trim().isEmpty()) {
            imageLogo.setVisibility(View.GONE);
        } else {
            Picasso.get().load(AppConfig.imageBaseUrl + logo).into(imageLogo);
        }

        // The description is inserted as raw HTML, so any markup in it is rendered. The forced
        // text colour is white in dark mode and black otherwise, so the text stays readable on the
        // transparent background set below.
        String text;
        if (appHelper.isDarkMode()) {
            text = "<html><head><style> body{color:#fff !important;text-align:left}</style></head><body>" + description + "</body></html>";
        } else {
            text = "<html><head><style> body{color:#000 !important;text-align:left}</style></head><body>" + description + "</body></html>";
        }

        // A transparent background lets the activity's own background show behind the text.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Both branches load the same HTML, mime type and encoding. From Lollipop on,
        // loadDataWithBaseURL is used with a fixed base URL and an empty history URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webView.loadData(text, "text/html", "utf-8");
        } else {
            webView.loadDataWithBaseURL("blarg://ignored", text, "text/html", "utf-8", "");
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button; every other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(mi);
    }
}
