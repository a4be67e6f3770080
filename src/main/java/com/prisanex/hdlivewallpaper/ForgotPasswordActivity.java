/*
 * Lets the user ask the server to send a password reset for an email address. The send button
 * first checks for a network and then for a non-blank email, showing a toast when either check
 * fails. Only when both pass does requestPasswordReset run StatusCheckTask. Its callback shows the
 * progress dialog at start and dismisses it when the result arrives. A result code of "1" shows
 * the server's message, and any other code shows a generic no-connection toast.
 */
package com.prisanex.hdlivewallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.prisanex.utils.AppHelper;

import app.remote.interfaces.FavoriteCallback;
import app.remote.tasks.StatusCheckTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgotPasswordActivity extends AppCompatActivity {

    private Button buttonSend;
    private EditText editEmail;
    private ProgressDialog progressDialog;
    private AppHelper appHelper;

    @Override
    protected void attachBaseContext(Context t) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(t));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpass);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_forgostpass);

        appHelper = new AppHelper(this);
        appHelper.applyNavigationStyle(getWindow());
        appHelper.applyWindowStyle(getWindow());

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This dialog keeps ProgressDialog's default of being cancelable, so back can close it
        // while the request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        ImageView iv = (ImageView) findViewById(R.id.iv);
        // Tints the icon with the primary colour.
        iv.setColorFilter(ContextCompat.getColor(this, R.color.primary));

        TextView tv = (TextView) findViewById(R.id.tv);
        buttonSend = (Button) findViewById(R.id.button_forgot_send);
        editEmail = (EditText) findViewById(R.id.et_forgot_email);

        // Passing the current typeface keeps the view's font family and only adds bold.
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        buttonSend.setBackground(appHelper.createButtonBackground(getResources().getColor(R.color.primary)));
        buttonSend.setTypeface(buttonSend.getTypeface(), Typeface.BOLD);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appHelper.isNetworkAvailable()) {
                    if (!editEmail.getText().toString().trim().isEmpty()) {
                        requestPasswordReset();
                    } else {
                        Toast.makeText(ForgotPasswordActivity.this, getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The email goes in the eighth string slot of getApiRequest, and all other slots stay empty.
     */
    private void requestPasswordReset() {
        new StatusCheckTask(new FavoriteCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResult(String r, String t, String m) {
                progressDialog.dismiss();
                // Any code other than "1" shows server_no_conn and ignores m; t is never read.
                if (r.equals("1")) {
                    Toast.makeText(ForgotPasswordActivity.this, m, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                }
            }
        }, appHelper.getApiRequest("forgot_pass", 0, "",
                "", "", "", "", "", "",
                editEmail.getText().toString(), "", "", "", "")).execute();
    }

    /**
     * The up arrow acts as back, and every other item goes to the superclass.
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
