/*
 * A login dialog that collects an email and password and runs a LoginTask through the app, showing
 * a progress panel while the task runs. The result comes back from outside the dialog: the owner
 * calls closeDialog on success or onLoginFailed on failure. Cancelling stops the task, posts
 * message 306 to the handler and dismisses the dialog. The email is saved to Settings on every
 * attempt and filled in again each time the dialog starts.
 */
package com.garnelix.shoppingaio.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelix.shoppingaio.MainApp;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.tasks.LoginTask;
import com.garnelix.shoppingaio.utils.LauncherUtil;

public class TheFindLoginDialog extends Dialog implements View.OnClickListener {
	
	private View progressPanel;
    private EditText emailField;
	private EditText passwordField;
	private Button cancelBtn;
	private Button registerBtn;
	private Button loginBtn;
	private LoginTask loginTask;
	private AlertDialog loginFailedAlert;
	/**
	 * Passed to each LoginTask and used for the cancel message. setHandler must be called before a
	 * login for the task to have a handler to report to.
	 */
	private Handler handler;
	private InputMethodManager imm;
	private MainApp app;
	private AlertDialog.Builder warnDialog;

	public TheFindLoginDialog(Context context, int themeResId, MainApp app) {
		super(context, themeResId);
		this.app = app;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.thefind_login_dialog);
		
		Context context = getContext();
		// Looked up once here and reused to show and hide the soft keyboard.
		imm = ((InputMethodManager) context
	    		.getSystemService(Context.INPUT_METHOD_SERVICE));

		progressPanel = findViewById(R.id.progress);
		progressPanel.setVisibility(View.GONE);
		findViewById(R.id.close_btn).setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		loginBtn = (Button) findViewById(R.id.login_btn);
		registerBtn = (Button) findViewById(R.id.register_btn);
		passwordField = (EditText) findViewById(R.id.password_field);
		emailField = (EditText) findViewById(R.id.email_field);
		
		cancelBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		
		// Back cancels the dialog, but a touch outside it does not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME_NULL covers the hardware enter key, so pressing enter also submits the
				// login; the key calls in for its down and again for its up, and only the down
				// submits.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
						performLogin();
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Runs each time the dialog is shown. If an email is stored, focus goes to the password field,
	 * otherwise to the email field. The focus and keyboard requests go through the field's post
	 * queue 200 ms after onStart returns.
	 */
	protected void onStart() {
		super.onStart();
	    emailField.setText(Settings.getInstance().getEmail());
	    if (progressPanel.getVisibility() == View.VISIBLE){
	    	progressPanel.setVisibility(View.GONE);
	    }
	    if (emailField.getText() != null && emailField.getText().length() > 0){
	    	passwordField.postDelayed(new Runnable() {
	    		public void run() {
	    			passwordField.requestFocus();
	    			imm.showSoftInput(passwordField, 0);
	    		}
	    	}, 200l);
	    } else {
	    	emailField.postDelayed(new Runnable() {
	        	public void run() {
	        		emailField.requestFocus();
	            	imm.showSoftInput(emailField, 0);
	        	}
	    	}, 200l);
	    }
	    // A new failure alert is built on every start. It cannot be cancelled, so only its OK
	    // button dismisses it. onLoginFailed fills in its message.
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setTitle(R.string.login_failed)
	    	.setCancelable(false)
	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   loginFailedAlert.dismiss();
	           }
	       });
	    loginFailedAlert = builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
		case R.id.cancel_btn:
			onCancelLogin();
			break;
		case R.id.login_btn:
			performLogin();
			break;
		case R.id.register_btn:
		    warnDialog = LauncherUtil.redirect2TheFind(warnDialog, getContext());
		    break;
		}
	}

	/**
	 * Re-enables the login button, stops any running task, posts message 306 and then dismisses
	 * the dialog.
	 */
	private void onCancelLogin() {
		loginBtn.setEnabled(true);
		if (loginTask != null) {
			loginTask.cancel();
		}
		if (handler != null){
			handler.obtainMessage(306).sendToTarget();
		}
		closeDialog();
	}

	/**
	 * The email is saved even if it is blank. A task starts only when both fields are non-empty:
	 * for example, email "a@b" with an empty password saves the email but shows no progress and
	 * starts nothing. Disabling the login button blocks a second task until cancel, closeDialog or
	 * onLoginFailed enables it again.
	 */
	private void performLogin() {
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		Settings.getInstance().setEmail(email);
		if(!(email.equals("") || password.equals(""))) {
			progressPanel.setVisibility(View.VISIBLE);
			loginBtn.setEnabled(false);
			loginTask = new LoginTask(email, password, handler);
			app.addTask(loginTask);
		}
	}

	public void closeDialog() {
		progressPanel.setVisibility(View.GONE);
		// The password is cleared so the next showing starts with an empty password field.
		passwordField.setText("");
		loginBtn.setEnabled(true);
		dismiss();
	}

	/**
	 * Relies on onStart having created loginFailedAlert. If there is a network connection, a
	 * failure is reported as a bad username or password; otherwise it is reported as being
	 * offline.
	 */
	public void onLoginFailed() {
		progressPanel.setVisibility(View.GONE);
		passwordField.setText("");
		loginBtn.setEnabled(true);
		int messageId = isNetworkAvailable() ? R.string.login_failed_bad_username_password : R.string.login_failed_internet_offline;
		loginFailedAlert.setMessage(getContext().getString(messageId));
		loginFailedAlert.show();
	}
	
	/**
	 * Returns false when there is no connectivity service, no active network, or an active network
	 * that is not connected.
	 */
	private boolean isNetworkAvailable() { 
    	final ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connMgr == null) { 
	        return false; 
	    } else { 
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); 
	        if (networkInfo != null) { 
	            // if is connected return true
	            return networkInfo.isConnected();
	        } else { 
	            return false;
	        } 
	    }
	}
}
