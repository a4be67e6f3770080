/*
 * Checks the email and password fields, sends a login request, and on success stores the user in
 * AppConfig and the session. It then loads the profile and leaves the screen. The progress dialog
 * is shown by the login task's start hook and is dismissed either on a failed login or when the
 * profile request answers, so it spans both requests.
 */
package com.prisanex.hdlivewallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.interfaces.FavoriteCallback;
import app.remote.interfaces.LoginListener;
import app.remote.model.UserInfo;
import app.remote.tasks.LoginTask;
import app.remote.tasks.UserProfileTask;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.DisplayHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Normal (email and password) sign in. Opened with "from" = "app" from inside the app, it only
 * finishes when done; otherwise it leads on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    EditText emailField, passwordField;
    AppHelper utils;
    /**
     * Persists the login details and the auto-login flag after a successful login.
     */
    DisplayHelper session;
    ProgressDialog progressDialog;
    /**
     * Set in onCreate from the "from" extra; decides in proceed whether MainActivity is started.
     */
    boolean fromApp;

    /**
     * Same rule as RegisterActivity: an "@" and no space.
     */
    private boolean isValidEmail(String target) {
        // For example, "a@b" passes and "a @b.com" fails; no domain or dot is required.
        return target.contains("@") && !target.contains(" ");
    }

    /**
     * Checks the fields in order and stops at the first failure, so only one field gets an error
     * and the focus. The empty check trims the email but the format check does not, so " a@b"
     * fails as invalid rather than empty. The password is not trimmed, so a password of spaces
     * passes.
     */
    private Boolean validateInputs() {
        View focusView;
        if (emailField.getText().toString().trim().isEmpty()) {
            emailField.setError(getString(R.string.enter_email));
            focusView = emailField;
        } else if (!isValidEmail(emailField.getText().toString())) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
        } else if (passwordField.getText().toString().isEmpty()) {
            passwordField.setError(getString(R.string.enter_password));
            focusView = passwordField;
        } else {
            return true;
        }

        // Reached only from a failing branch, each of which sets focusView.
        focusView.requestFocus();
        return false;
    }

    private void login() {
        // Checked before any task starts, so no progress dialog is shown when offline.
        if (!utils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        // Read now and captured as final, because the callback later stores them in AppConfig and
        // the session.
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        LoginTask loginTask = new LoginTask(new LoginListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onLoginResult(String result, String status, String message, String userId, String name) {
                // Success needs both values to be "1"; any other combination falls through to the
                // error handling below.
                if (result.equals("1") && status.equals("1")) {
                    // Phone and auth id are left empty here, and the profile request that follows
                    // may replace this object.
                    AppConfig.currentUser = new UserInfo(userId, name, email, "", "", "normal");
                    AppConfig.isLogged = true;
                    // The password is kept with the login type "normal" so that auto-login can
                    // sign in again later.
                    session.setLoginDetails("normal", "", email, password);
                    session.setIsAutoLogin(true);
                    // Returns without dismissing the dialog; loadProfile's callback dismisses it.
                    loadProfile(userId);
                    return;
                }
                progressDialog.dismiss();
                // A result other than "1" means no usable server reply; status "-1" gets an error
                // dialog with the server message; any other status shows the message as a toast.
                if (!result.equals("1")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                } else if (status.equals("-1")) {
                    utils.showErrorDialog(getString(R.string.error_unauth_access), message);
                } else {
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }, utils.getApiRequest("user_login", 0, "", "normal", "", "", "", "", "", email, password, "", "", ""));
        loginTask.execute();
    }

    /**
     * UserProfileTask fills AppConfig.currentUser itself; the screen moves on whatever it answers.
     */
    private void loadProfile(String userId) {
        UserProfileTask profileTask = new UserProfileTask(new FavoriteCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String result, String status, String message) {
                // Closes the dialog that the login task's start hook opened, whatever the profile
                // answer was.
                progressDialog.dismiss();
                proceed();
            }
        }, utils.getApiRequest("user_profile", 0, "", "", "", "", "", "", "", "", "", "", userId, ""));
        profileTask.execute();
    }

    private void proceed() {
        if (!fromApp) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes any activities above an existing MainActivity in the task, so the
            // app does not stack a second copy behind the login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Runs in both cases, so Back never returns to this login screen.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrap must happen here, before the views inflate, for its font handling
        // to apply to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        utils = new AppHelper(this);
        utils.applyWindowStyle(getWindow());
        utils.applyNavigationStyle(getWindow());
        session = new DisplayHelper(this);
        // Comparing from the literal keeps a missing extra (null) false, which leads on to
        // MainActivity.
        fromApp = "app".equals(getIntent().getStringExtra("from"));
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.logging_in));
        // Not cancelable, so the user cannot dismiss it mid-request; only the callbacks close it.
        progressDialog.setCancelable(false);

        emailField = (EditText) findViewById(R.id.et_login_email);
        passwordField = (EditText) findViewById(R.id.et_login_password);
        Button loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setBackground(utils.createButtonBackground(getResources().getColor(R.color.primary)));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login request is sent only when every field check passes.
                if (validateInputs())
                    login();
            }
        });
        findViewById(R.id.tv_login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.tv_login_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
        // Goes on as a guest.
        findViewById(R.id.tv_login_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setting AppConfig.isLogged or the session, so the user goes on as
                // a guest.
                proceed();
            }
        });
    }
}
