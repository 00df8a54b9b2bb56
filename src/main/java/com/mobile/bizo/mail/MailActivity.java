/*
 * Asks the user for an email address in a managed dialog and subscribes it to a newsletter with
 * one HTTP GET. The request carries the package name, the URL-encoded address, an MD5 hash of the
 * salted address and the device language. showMailDialog stores the dialog texts in fields and
 * calls showDialog, so onCreateDialog (first show) and onPrepareDialog (every show) build and
 * relabel the dialog; it then replaces the positive button's click handling. A valid address is
 * sent on a background thread, and a success or a tap on the negative button sets a persistent
 * hide flag that showMailDialogIfNotHidden checks.
 */
package com.mobile.bizo.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class MailActivity extends AdsWindowActivity {
	private static final String MAIL_PREFERENCES = "mail_preferences";
	private static final String MAIL_HIDE_KEY = "mail_dialog_hide";
	/**
	 * Base URL that the query string is appended to; it is public and non-final, so it can be
	 * reassigned before a send.
	 */
	public static String NEWSLETTER_ADDRESS = "https://newsletter.example/subscribe/index.php";
	
	/**
	 * Texts for the dialog and its toasts; they start as the defaults below and are overwritten by
	 * each showMailDialog call before the dialog is shown.
	 */
	private String title = MAIL_DIALOG_DEFAULT_TITLE;
	private String message = MAIL_DIALOG_DEFAULT_MESSAGE;
	private String positiveButtonText = MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON;
	private String neutralButtonText = MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON;
	private String negativeButtonText = MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON;
	private String invalidAddressText = MAIL_DIALOG_INVALID_ADDRESS;
	private String networkErrorText = MAIL_DIALOG_NETWORK_ERROR;
	private String successText = MAIL_DIALOG_SUCCESS;
	/**
	 * Both are created once in onCreateDialog and reused on later shows, since managed dialogs are
	 * cached per id; showMailDialog and the click handler read them.
	 */
	private EditText mailEditText;
	private AlertDialog mailDialog;

	protected Dialog onCreateDialog(int id, Bundle bundle) {
    	if (id == MAIL_DIALOG_ID) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
        	mailEditText = new EditText(this);
        	builder.setView(mailEditText);
        	// Builder buttons dismiss the dialog after their listener runs: the negative one also
        	// stores the hide flag, the neutral one only closes, and the positive one's empty
        	// listener is replaced in showMailDialog.
        	mailDialog = builder.setTitle(title).setMessage(message).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setMailDialogHideFlag();
				}
			}).setNeutralButton(neutralButtonText, null).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create();
        	
        	return mailDialog;
    	}
        
        return super.onCreateDialog(id, bundle);
    }

	/**
	 * onCreateDialog runs only on the first show of this id, so texts set by a later
	 * showMailDialog are applied here on every show.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		if(id == MAIL_DIALOG_ID) {
			mailDialog.setTitle(title);
			mailDialog.setMessage(message);
			mailDialog.getButton(Dialog.BUTTON_POSITIVE).setText(positiveButtonText);
			mailDialog.getButton(Dialog.BUTTON_NEGATIVE).setText(negativeButtonText);
		}
		super.onPrepareDialog(id, dialog, bundle);
	}
		
	/**
	 * Posts to the UI thread because this is also called from the sending thread, and a Toast
	 * needs a thread with a Looper.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * A loose check on the trimmed text: it needs an '@' and no whitespace, so "a@b" passes while
	 * " a b@c " fails on the inner space; null gives false.
	 */
	private boolean isMailAddressCorrect(Editable editable) {
		if(editable == null)
			return false;

		String email = editable.toString().trim();
		return email.contains("@") && !Pattern.compile("\\s").matcher(email).find();
	}
	
	/**
	 * Runs on the worker thread started by the positive button. Any exception, including a timeout
	 * after 9000 ms on connect or read, shows the network-error toast and returns false; otherwise
	 * it returns true and the caller sets the hide flag.
	 */
	private boolean sendMailAddress(String email)
	{
		try {
			URLConnection connection;
			String hash = getHash(email);
			if (hash != null) {
				// Only the email is URL-encoded; the package name, the hex hash and the language
				// code are inserted as they are.
				final String urlString = String.format(
						NEWSLETTER_ADDRESS + "?n=%s&k=%s&h=%s&j=%s", getAppName(),
						URLEncoder.encode(email, "UTF-8"), hash, getLanguageForNewsletter());
				Log.d("test", "urlString=" + urlString);
				connection = new URL(urlString).openConnection();
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				connection.connect();

				// For HTTP, getInputStream throws on error responses, which lands in the catch;
				// the body is read to the end and discarded, so only the absence of an exception
				// counts as success.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while (reader.readLine() != null);
			}
			return true;
		} catch (Exception e) {
			Log.e("MailActivity", "Exception while sending email address: " + e);
			onNetworkError();
			return false;
		}
	}

	private String getAppName() {
		return getPackageName();
	}

	/**
	 * Wraps the email between a fixed prefix and suffix, digests it with MD5 and renders the
	 * digest as lowercase hex; returns null only if MD5 is unavailable.
	 */
	private String getHash(String email) {
		MessageDigest digester;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			return null;
		}
		digester.update(("SALT_PREFIX_PLACEHOLDER" + email + "SALT_SUFFIX_PLACEHOLDER").getBytes());
		byte[] digest = digester.digest();
		BigInteger bigInt = new BigInteger(1, digest);
		// Signum 1 in the BigInteger keeps the value non-negative, and digest.length << 1 gives
		// "%032x" for a 16-byte MD5 digest, so leading zero bytes are padded rather than dropped.
		return String.format("%0" + (digest.length << 1) + "x", bigInt);
	}

	/**
	 * Lowercase language code of the default locale, such as "en"; protected so subclasses can
	 * send another value.
	 */
	protected String getLanguageForNewsletter() {
		return Locale.getDefault().getLanguage();
	}
	
	private void onNetworkError() {
		showToast(networkErrorText);
	}
	
	/**
	 * Checked on the UI thread before anything is sent; a network that is only connecting still
	 * counts as online.
	 */
	protected boolean isOnline() {
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Stored in private preferences, so it survives restarts; no method in this class clears it.
	 */
	public boolean isMailDialogHideFlagSet() {
		SharedPreferences preferences = getSharedPreferences(MAIL_PREFERENCES, MODE_PRIVATE);
		return preferences.getBoolean(MAIL_HIDE_KEY, false);
	}
	
	private void setMailDialogHideFlag() {	
        SharedPreferences preferences = getSharedPreferences(MAIL_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MAIL_HIDE_KEY, true);
        // commit() writes synchronously; it runs on the UI thread for the negative button and on
        // the sending thread after a success.
        editor.commit();
	}
		
	/**
	 * Pokazuje dialog do wysyłania maila. Jeśli flaga jest wyłączona dialog zostanie pokazany, jeśli jest włączona dialog nie zostałaby pokazany.
	 * @return true jeśli dialog został pokazany i false, jeśli nie został pokazany.  
	 */
	public boolean showMailDialogIfNotHidden(String title, String message, String positiveButton, String neutralButton, String negativeButton, String invalidAddress, String networkError, String success) {
		if(!isMailDialogHideFlagSet()) {
			showMailDialog(title, message, positiveButton, neutralButton, negativeButton, invalidAddress, networkError, success);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Pokazuje dialog do wysyłania maila z domyślnymi wartościami dla napisów
	 * @return true jeśli dialog został pokazany i false, jeśli nie został pokazany. 
	 */
	public boolean showMailDialogIfNotHidden() {
		return showMailDialogIfNotHidden(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE, MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON, MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON, MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON, MAIL_DIALOG_INVALID_ADDRESS, MAIL_DIALOG_NETWORK_ERROR, MAIL_DIALOG_SUCCESS);
	}
	
	/**
	 * Every text must be assigned before showDialog, because onCreateDialog and onPrepareDialog
	 * read these fields.
	 */
	public void showMailDialog(String title, String message, String positiveButton, String neutralButton, String negativeButton, String invalidAddress, String networkError, String success) {
		this.title = title;
		this.message = message;
		this.positiveButtonText = positiveButton;
		this.neutralButtonText = neutralButton;
		this.invalidAddressText = invalidAddress;
		this.networkErrorText = networkError;
		this.successText = success;
		this.negativeButtonText = negativeButton;
		
		// The dialog is shown after this call, so getButton below returns the real button; the
		// handler is set again on every show.
		showDialog(MAIL_DIALOG_ID);
		
		// Przypisuje nową metodę zeby nie wyłączała dialogu jak nie będzie poprawny email
		mailDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An offline tap toasts the network error and leaves the dialog open for a retry.
				if(!isOnline()) {
					onNetworkError();
					return;
				}
				
				final Editable text = mailEditText.getText();
				if(isMailAddressCorrect(text)) {
					// The request runs off the UI thread and the dialog is dismissed without
					// waiting; the outcome shows only as a toast, with the hide flag set on
					// success.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(sendMailAddress(text.toString().trim())) {								
								setMailDialogHideFlag();
								showToast(successText);
							}
						}
					}).start();
					mailDialog.dismiss();
				} else {
					showToast(invalidAddressText);
					// Do not dismiss the dialog
				}
			}
		});
		
	}
	
	/**
	 * Pokazuje dialog do wysyłania maila z domyślnymi wartościami dla napisów
	 */
	public void showMailDialog() {
		showMailDialog(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE, MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON, MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON, MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON, MAIL_DIALOG_INVALID_ADDRESS, MAIL_DIALOG_NETWORK_ERROR, MAIL_DIALOG_SUCCESS);
	}
		
	public static final String MAIL_DIALOG_DEFAULT_TITLE = "Newsletter";
	public static final String MAIL_DIALOG_DEFAULT_MESSAGE = "If you want to receive information about our applications, please provide your email address.";
	public static final String MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON = "Subscribe";
	public static final String MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON = "Later";
	public static final String MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON = "No, thanks";
	public static final String MAIL_DIALOG_INVALID_ADDRESS = "Email address seems to be invalid.";
	public static final String MAIL_DIALOG_NETWORK_ERROR = "Network error while subscribing to newsletter. Check your Internet connection and try again.";
	public static final String MAIL_DIALOG_SUCCESS = "Subscription has been successfully completed.";
	
	public static final int MAIL_DIALOG_ID = 1723948105; 
}
