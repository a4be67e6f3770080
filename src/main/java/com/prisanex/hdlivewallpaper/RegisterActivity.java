/*
 * Registration screen. onCreate binds the form and styles it. A tap on the register button first
 * runs validateInputs, which marks the first bad field and stops there. If every field passes,
 * registerUser sends the field values as a "user_register" request through FullUserTask. The
 * task's callback shows a progress dialog while the request runs. On a "1" status it opens
 * LoginActivity and closes this screen. A "-1" status shows an error dialog, and other replies
 * either mark the email field or show a toast. Tapping the sign-in text just finishes this screen.
 */
package com.prisanex.hdlivewallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.callback.FullUserCallback;
import app.remote.tasks.FullUserTask;

import com.prisanex.utils.AppHelper;

public class RegisterActivity extends AppCompatActivity {
	TextView signInText;
	Button registerButton;
	EditText nameField, emailField, passwordField, confirmPasswordField, phoneField;
	AppHelper utils;
	ProgressDialog progressDialog;
	
	private boolean isValidEmail(String target) {
        return target.contains("@") && !target.contains(" ");
    }
	
	/**
	 * Reads the field text when it is called, so it relies on validateInputs having passed first.
	 * With no network it sends nothing and only shows a toast.
	 */
	private void registerUser() {
    	if(utils.isNetworkAvailable()) {
    		FullUserTask loadTask = new FullUserTask(new FullUserCallback() {
    			@Override
            	public void onStart() {
    				// The dialog is not cancelable (see onCreate), so it stays up until onResult
    				// dismisses it.
    				progressDialog.show();
                }
    			@Override
    			public void onResult(String success, String status, String resp, 
    					String uId, String userName, String userEmail, String userPhone) {
    				progressDialog.dismiss();
    				// toast stays null on the success and error-dialog paths, so the final check
    				// shows a toast only for the fallback cases.
    				Toast toast = null;
    				// Any success value other than "1" is reported as a server connection problem,
    				// whatever status and resp hold.
    				if (success.equals("1")) {
    		        	switch (status) {
    		        		case "1":
    		        			Toast.makeText(RegisterActivity.this, resp, 
    		        					Toast.LENGTH_SHORT).show();
    		        			Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
        						// CLEAR_TOP closes any activities above an existing LoginActivity
        						// in the task. finish() then also removes this screen, so back
        						// does not return to the form.
        						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        						intent.putExtra("from", "");
        						startActivity(intent);
        						finish();
        						break;
    		    			case "-1":
    		    				utils.showErrorDialog(getString(R.string.error_unauth_access), 
    		        					resp);
    		    				break;
    		    			default:
		    					// The reply is matched by text. A message containing "already" or
		    					// "Invalid email format" is shown as an error on the email field,
		    					// which also takes focus. Any other message becomes a toast.
		    					if (resp.contains("already") || resp.contains("Invalid email format")) {
		        					emailField.setError(resp);
		                            emailField.requestFocus();
		        				} else {
		        					toast = Toast.makeText(RegisterActivity.this, 
		        							resp, Toast.LENGTH_SHORT);
		        				}
    		    				break;
    		        	}
    		        } else {
    		        	toast = Toast.makeText(RegisterActivity.this, getString(R.string.server_no_conn), 
        						Toast.LENGTH_SHORT);
    		        }
    		        if (toast != null) {
    		        	toast.show();
    		        }
    			}
    		}, utils.getApiRequest("user_register", 0, "", "normal", "", "", "", 
    				"", nameField.getText().toString(), emailField.getText().toString(), 
    				passwordField.getText().toString(), phoneField.getText().toString(),
    				"", ""));
    		loadTask.execute();
        } else {
        	Toast.makeText(RegisterActivity.this, getString(R.string.internet_not_connected), 
        			Toast.LENGTH_SHORT).show();
        }
    }
	
	/**
	 * Tests the fields in screen order and returns at the first failure, so only one error shows
	 * at a time. For example, an empty name together with a bad email flags only the name. Name,
	 * email and phone are trimmed before the empty test, but the password is not, so "   " passes
	 * the empty check and is then rejected by the trailing-space rule.
	 */
	private Boolean validateInputs() {
        View focusView;
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError(getResources().getString(R.string.enter_name));
            focusView = nameField;
        } else if (emailField.getText().toString().trim().isEmpty()) {
            emailField.setError(getResources().getString(R.string.enter_email));
            focusView = emailField;
        } else if (!isValidEmail(emailField.getText().toString())) {
        	emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
        } else if (passwordField.getText().toString().isEmpty()) {
            passwordField.setError(getResources().getString(R.string.enter_password));
            focusView = passwordField;
        } else if (passwordField.getText().toString().endsWith(" ")) {
        	passwordField.setError(getResources().getString(R.string.pass_end_space));
            focusView = passwordField;
        } else if (confirmPasswordField.getText().toString().isEmpty()) {
            confirmPasswordField.setError(getResources().getString(R.string.enter_cpassword));
            focusView = confirmPasswordField;
        } else if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
        	confirmPasswordField.setError(getResources().getString(R.string.pass_nomatch));
            focusView = confirmPasswordField;
        } else if (phoneField.getText().toString().trim().isEmpty()) {
            phoneField.setError(getResources().getString(R.string.enter_phone));
            focusView = phoneField;
        } else {
            return true;
        }

        // Every failing branch assigns focusView before this point, and the all-valid branch has
        // already returned.
        focusView.requestFocus();
        return false;
    }
	
	@Override 
	protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the views this
        // activity inflates.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		utils = new AppHelper(this);
		utils.applyWindowStyle(getWindow());
		utils.applyNavigationStyle(getWindow());
		// Created once and reused for each attempt. Making it non-cancelable keeps the user from
		// dismissing it while a request is in flight.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.registering));
		progressDialog.setCancelable(false);
		// UI References
		signInText = (TextView) findViewById(R.id.tv_regis_signin);
		registerButton = (Button) findViewById(R.id.button_register);
		nameField = (EditText) findViewById(R.id.et_regis_name);
		emailField = (EditText) findViewById(R.id.et_regis_email);
    	passwordField = (EditText) findViewById(R.id.et_regis_password);
        confirmPasswordField = (EditText) findViewById(R.id.et_regis_cpassword);
        phoneField = (EditText) findViewById(R.id.et_regis_phone);
        // Views Styling
        registerButton.setBackground(utils.createButtonBackground(
        		getResources().getColor(R.color.primary)));
        TextView tv = (TextView) findViewById(R.id.tv);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        signInText.setTypeface(signInText.getTypeface(), Typeface.BOLD);
        registerButton.setTypeface(registerButton.getTypeface(), Typeface.BOLD);
        // Register Button OnClick Listener
        registerButton.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// registerUser runs only when every field passed, so no request is sent for an
 				// incomplete form.
 				if(validateInputs())
 					registerUser();
 			}
 		});
        // Sign In Text OnClick Listener
        signInText.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Closing registration screen
 				finish();
 			}
 		});
	}
}
