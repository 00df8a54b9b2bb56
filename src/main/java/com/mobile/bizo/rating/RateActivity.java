package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AsyncTaskHelper;

import java.util.List;

/**
 * Activity rating wrapper. Just extend your activity with this class to have rating
 * functionality. You'll get convenient, easy to use methods for that purpose.
 */
public abstract class RateActivity extends FragmentActivity {

    /**
     * Which dialog id to use.
     */
    public final static int RATE_DIALOG_ID = 1723948103;

    // Default texts and numeric values.
    public final static String RATING_DEFAULT_TEXT = "Please rate this application. Thank you!";
    public final static String RATING_DEFAULT_LOW_RATE_TEXT = "Thank you!";
    public final static int RATING_DEFAULT_LOW_RATE_UPPER_LIMIT = 3;
    public final static int RATING_DEFAULT_LOW_RATE_DELAY_MS = 2000;
    public final static String RATING_DEFAULT_DONT_SHOW_TEXT = "Don't show it again";
    public static final String RATING_DEFAULT_RATE_BUTTON_TEXT = "Rate";

    /**
     * Listener with method(s) called when rate has been obtained.
     */
    private OnRateListener ratingListener = null;

    /**
     * List of dialog's displaying/hiding properties.
     */
    private String text = RATING_DEFAULT_TEXT;

    private int lowRateLimit = RATING_DEFAULT_LOW_RATE_UPPER_LIMIT;
    private String lowRateText = RATING_DEFAULT_LOW_RATE_TEXT;
    private boolean finishActivity = false;
    private RateDialog rateDialog;
    private int lowRateDelayMs = RATING_DEFAULT_LOW_RATE_DELAY_MS;
    private String dontShowText = RATING_DEFAULT_DONT_SHOW_TEXT;
    private String rateButtonText = RATING_DEFAULT_RATE_BUTTON_TEXT;
    private FeedbackCallback feedbackCallback;
    private LowRateDialogInfo contactDialogInfo;
    public interface FeedbackCallback {
        /**
         * Callback for results of rating and sending feedback.
         *
         * @param feedback received feedback string
         * @param rating optional rating - numeric value assigned by user - null if no rating provided
         */
        public void onFeedbackObtained(String feedback, Integer rating);
    }
    
    /**
     * Dialog fields - file name for storing settings of ratings.
     */
    private static final String RATING_PREFERENCES      = "rating_preferences";
    private static final String RATING_HIDE_KEY 	    = "rating_hide";
    private static final String RATING_EVER_SHOWN_KEY 	= "rating_ever_shown";
    private static final String RATING_FIRST_RUN_TIME_KEY 	= "rating_first_run_time";
    private static final String RATING_LAST_SHOWN_TIME_KEY 	= "rating_last_shown_time";

    public static final int RATE_CONTACT_REQUEST_CODE = 1913;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the contact mail chooser uses this request code, so returning from it ends the
        // activity when the rate dialog was opened with finishActivity set.
        if (requestCode == RATE_CONTACT_REQUEST_CODE && finishActivity) {
            // Finish rate activity when come back from message activity
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads AsyncTask up front, before any feedback task is started; any failure here is
        // swallowed so onCreate always goes on.
        asyncTaskNoClassDefFoundWorkaround();
    	// Stores the first run time only when none is stored yet, so later launches keep the
    	// original value.
    	setRateFirstRunTime();
    }

    /**
     * Loads the AsyncTask class up front, ignoring any failure.
     */
    private void asyncTaskNoClassDefFoundWorkaround() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Puts a dummy entry so the saved state bundle is never empty when passed on to the
            // superclass.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == RATE_DIALOG_ID) {
            // Built once per activity through the managed dialog API; the click handlers read the
            // fields at click time, so settings from the latest showRateDialog call apply.
            rateDialog = new RateDialog(this);
            // The label is a placeholder; onPrepareDialog sets the real text each time the dialog
            // is shown.
            rateDialog.setButton(AlertDialog.BUTTON_POSITIVE, " ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Fractional stars are cut off, so 3.5 counts as 3 and, with the default limit
					// 3, is a low rate.
					int rating = (int) rateDialog.getRatingBar().getRating();
					if(ratingListener != null) {
						// The listener hears every rating, high or low, before any branch below
						// runs.
						ratingListener.onRate(rating, finishActivity);
					}
					
                    // Only ratings above the limit open the store: with the default limit 3,
                    // ratings 4 and 5 go to the store and 0 to 3 take the low rate path.
                    if (rating > lowRateLimit) {
                        rateApp(null);
                        if (finishActivity) {
                            finish();
                        }
                    } else {
                        // A contact dialog takes precedence over a feedback callback; the show
                        // paths always leave one of the two null.
                        if (contactDialogInfo != null) {
                            showContactDialog(contactDialogInfo, finishActivity);
                        }
                        else if (feedbackCallback != null) {
                            showRateFeedbackDialog(rating, finishActivity);
                        }
                        else {
                            // Only when neither contact nor feedback is set does the low rate text
                            // show as a toast.
                            Toast.makeText(getApplication(), lowRateText, Toast.LENGTH_SHORT).show();
                            if (finishActivity) {
                                finish();
                            }
                        }
                    }
					// After any choice on the positive button the dialog is hidden for good,
					// whatever the rating.
					setRateDialogHideFlag(true);
					dismissDialog(RATE_DIALOG_ID);
				} });
            rateDialog.setButton(AlertDialog.BUTTON_NEGATIVE, " ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negative button also sets the hide flag, so both buttons stop the dialog
					// from being offered again.
					setRateDialogHideFlag(true);
					dismissDialog(RATE_DIALOG_ID);
					if (finishActivity) {
            			finish();
                    }
				} });

            // Back or outside touch does not set the hide flag, so the dialog may be offered again
            // later.
            rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (finishActivity) {
                        finish();
                    }
                }
            });
            return rateDialog;
        }
        return super.onCreateDialog(id, args);
    }
    
    /**
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog, android.os.Bundle)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle savedState) {
    	if(id == RATE_DIALOG_ID) {
    		// Runs on every show, so texts from the most recent showRateDialog call replace
    		// earlier ones on the reused dialog.
    		rateDialog.getMessageTextView().setText(text);
    		rateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(rateButtonText);
    		rateDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(dontShowText);
    	}
    	super.onPrepareDialog(id, dialog, savedState);
    }

    protected void showRateFeedbackDialog(int rating, boolean finishActivity) {
        showFeedbackDialog(rating, feedbackCallback,
                getString(R.string.feedback_title),
                getString(R.string.feedback_rate_hint),
                getString(R.string.feedback_confirm),
                lowRateText,
                finishActivity);
    }
    /**
     * Display feedback dialog with 'cancel' and positive buttons.
     *
     * @param rating rating value to be passed to the callback
     * @param feedbackCallback callback receiving the entered feedback
     * @param confirmToast toast to be displayed when finished
     * @param finishActivity flag for finishing activity after
     */
    public void showFeedbackDialog(final int rating, final FeedbackCallback feedbackCallback,
                                   String title, String hint, String positiveButtonText,
                                   final String confirmToast, final boolean finishActivity) {
        final EditText feedbackView = new EditText(this);
        feedbackView.setMinLines(4);
        feedbackView.setHint(hint);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(feedbackView)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String feedback = feedbackView.getText().toString();
                        // Typed text is passed on as is, even when empty; the callback decides
                        // what to do with it.
                        feedbackCallback.onFeedbackObtained(feedback, rating);
                        Toast.makeText(getApplication(), confirmToast,
                                Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();

        // Fires on confirm, cancel and back alike, so the activity finishes whichever way the
        // dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finishActivity) {
                    finish();
                }
            }
        });

        dialog.show();
    }

    protected void showContactDialog(final LowRateDialogInfo info, final boolean finishActivity) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(info.titleResId)
                .setMessage(info.messageResId)
                .setPositiveButton(info.contactButtonResId,
                        new DialogInterface.OnClickListener() {
                            // The activity is finished after the mail app returns, through
                            // onActivityResult and the request code.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("message/rfc822");
                                i.putExtra(Intent.EXTRA_EMAIL,
                                        new String[]{info.mailAddress});
                                i.putExtra(Intent.EXTRA_SUBJECT, info.mailSubject);

                                try {
                                    startActivityForResult(Intent.createChooser(i, "Send mail..."), RATE_CONTACT_REQUEST_CODE);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(RateActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                    if (finishActivity) {
                                        finish();
                                    }
                                }
                            }
                        }
                )
                .setNegativeButton(info.cancelButtonResId, null)
                .create();
        dialog.show();
    }

    /**
     * Schedules finishing of activity after given delay.
     * @param delayMs delay in milliseconds.
     */
    protected void scheduleActivityFinishing(int delayMs) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delayMs);
    }

    /**
     * Opens application's page in Google Play.
     * @param requestCode set to not-null value if you with to perform startActivityForResult with given result code.
     * @return True if successfully opened Google Play - false otherwise.
     */
    protected boolean rateApp(Integer requestCode) {
        // Uses the market scheme, so only an installed store app can handle it; there is no web
        // fallback.
        Uri uri = Uri.parse("market://details?id="
                + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        boolean success;

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(
                goToMarket, 0);
        // Checks for a handler first so that starting the intent does not throw when no store is
        // installed.
        if (resInfos.size() > 0) {
            success = true;

            // A non-null request code routes the store's return through onActivityResult.
            if(requestCode != null) {
            	startActivityForResult(goToMarket, requestCode.intValue());
            }
            else {
            	startActivity(goToMarket);
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
	 * Returns rating preferences for given context.
	 */
	public static SharedPreferences getRatingPreferences(Context context) {
		return context.getSharedPreferences(RATING_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
     * Returns if rating dialog has been ever shown before.
     * @return rating dialog ever shown flag.
     */
	public boolean isRateDialogEverShown() {
		return isRateDialogEverShown(this);
	}
	
	/**
     * Returns if rating dialog has been ever shown before.
     * @return rating dialog ever shown flag.
     */
	public static boolean isRateDialogEverShown(Context context) {
		return getRatingPreferences(context).getBoolean(RATING_EVER_SHOWN_KEY, false);
	}
    
    /**
     * Sets rating dialog ever shown flag to true.
     */
    private void setRateDialogEverShownFlag() {
    	SharedPreferences.Editor editor = getRatingPreferences(this).edit();
    	editor.putBoolean(RATING_EVER_SHOWN_KEY, true);
    	// commit writes synchronously, so the flag is stored before this returns.
    	editor.commit();
    }

	/**
     * Returns time of first app run registered by rate module (ms).
     * @return first run time of application in system time milliseconds or -1 in case flag is not set in SharedPreferences.
     */
	private long getRateFirstRunTime() {
		return getRateFirstRunTime(this);
	}
	
	/**
	 * Returns time of first app run registered by rate module (ms).
     * @return first run time of application in system time milliseconds or -1 in case flag is not set in SharedPreferences.
     */
	private static long getRateFirstRunTime(Context context) {
		// -1 means the first run time has not been stored yet.
		return getRatingPreferences(context).getLong(RATING_FIRST_RUN_TIME_KEY, -1L);
	}

	/**
     * Sets time of first app run registered by rate module (ms).
	 * @return True if this is first view of activity (first run of activity assuming that call to this method is done in onCreate()) -
	 * 			false otherwise.
     */
	private boolean setRateFirstRunTime() {
		// A negative value means unset, so the first call stores the time and later calls keep it.
		if(getRateFirstRunTime() < 0) {
			SharedPreferences.Editor editor = getRatingPreferences(this).edit();
			editor.putLong(RATING_FIRST_RUN_TIME_KEY, System.currentTimeMillis());
			editor.commit();
			return true;
		}
		
		return false;
	}

	/**
     * Returns difference of seconds between current time and time of first app run registered by rate module.
     */
	public long getSecondsSinceFirstAppRun() {
		return getSecondsSinceFirstAppRun(this);
	}
	
	/**
     * Returns difference of seconds between current time and time of first app run registered by rate module.
     */
	public static long getSecondsSinceFirstAppRun(Context context) {
		// Seconds elapsed, truncated; for example 90500 ms gives 90 s.
		return (System.currentTimeMillis() - getRateFirstRunTime(context)) / 1000;
	}

    /**
     * Returns time when rate dialog has been lastly shown (ms).
     * @return rate dialog shown time in system time milliseconds or -1 in case flag is not set in SharedPreferences.
     */
	private long getRateLastShownTime() {
		return getRateLastShownTime(this);
	}
	
	/**
     * Returns time when rate dialog has been lastly shown (ms).
     * @return rate dialog shown time in system time milliseconds or -1 in case flag is not set in SharedPreferences.
     */
	private static long getRateLastShownTime(Context context) {
		// -1 means the dialog has never been shown.
		return getRatingPreferences(context).getLong(RATING_LAST_SHOWN_TIME_KEY, -1L);
	}

	/**
     * Sets registered time when rate dialog has been lastly shown.
	 * @see #showRateDialog
     */
	private void setRateLastShownTime() {
		SharedPreferences.Editor editor = getRatingPreferences(this).edit();
		editor.putLong(RATING_LAST_SHOWN_TIME_KEY, System.currentTimeMillis());
		editor.commit();
	}

    /**
     * Returns number of seconds since rate dialog was lastly shown 
     * (by comparing with current system time).
     * @return number of seconds since rate dialog was lastly shown.
     */
	public long getSecondsSinceRateLastShown() {
		return getSecondsSinceRateLastShown(this);
	}

    /**
     * Returns number of seconds since rate dialog was lastly shown
     * (by comparing with current system time).
     * @return number of seconds since rate dialog was lastly shown.
     */
	public static long getSecondsSinceRateLastShown(Context context) {
		// With no stored time the subtraction uses -1, giving about the full time since the epoch,
		// which is larger than any real interval.
		return (System.currentTimeMillis() - getRateLastShownTime(context)) / 1000;
	}

    /**
     * Sets flag indicating if rating dialog should show.
     * @param hide boolean value. If true, dialog will not show.
     */
	public void setRateDialogHideFlag(boolean hide) {
		setRateDialogHideFlag(this, hide);
	}
	
	/**
     * Sets flag indicating if rating dialog should show.
     * @param hide boolean value. If true, dialog will not show.
     */
	public static void setRateDialogHideFlag(Context context, boolean hide) {
		SharedPreferences.Editor editor = getRatingPreferences(context).edit();
		editor.putBoolean(RATING_HIDE_KEY, hide);
		editor.commit();
	}
	
	public boolean isHideFlagSet() {
		return isHideFlagSet(this);
	}

	public static boolean isHideFlagSet(Context context) {
		// Defaults to false, so the dialog is allowed until a button sets the flag.
		return getRatingPreferences(context).getBoolean(RATING_HIDE_KEY, false);
	}

    /**
     * Sets listener with method(s) to be called when rating is selected.
     * @param listener listener with specific rating callbacks.
     */	
	public void setOnRateListener(OnRateListener listener) {
		ratingListener = listener;
	}

    public FeedbackCallback createRateFeedbackAnalyticsCallback(final Context context) {
        return createFeedbackAnalyticsCallback(context, "Rating");
    }
    public FeedbackCallback createFeedbackAnalyticsCallback(final Context context, final String labelKey) {
        return new FeedbackCallback() {
            @Override
            public void onFeedbackObtained(String feedback, Integer rating) {
                Bundle params = new Bundle();
                // A missing rating is logged as 0.
                params.putInt("Value", rating != null ? rating.intValue() : 0);
                params.putString("Label", feedback);
                // Event name is "Feedback_" plus the label key, for example "Feedback_Rating".
                FirebaseAnalytics.getInstance(context).logEvent("Feedback_" + labelKey, params);
            }
        };
    }
    /**
     * @param appName short name of app sent with the feedback
     * @param sendCallback callback for notification sending feedback result
     * @return feedback callback for sending feedback to the external database
     */
    public FeedbackCallback createFeedbackDatabaseCallback(final String appName, final SendFeedbackDBTask.FeedbackSendCallback sendCallback) {
        return new FeedbackCallback() {
            @Override
            public void onFeedbackObtained(String feedback, Integer rating) {
                // Run on the parallel executor so sending does not wait behind other queued tasks.
                AsyncTaskHelper.executeAsyncTaskParallel(new SendFeedbackDBTask(getApplicationContext(), appName, feedback, sendCallback));
            }
        };
    }

    /**
     * Shows rate dialog with default settings.
     * @param finishActivity Indicates whether this activity should finish after dialog
     * is closed.
     */
	public void showRateDialog(boolean finishActivity) {
		showRateDialog(RATING_DEFAULT_TEXT,
				RATING_DEFAULT_LOW_RATE_TEXT,
				RATING_DEFAULT_LOW_RATE_UPPER_LIMIT,
				RATING_DEFAULT_LOW_RATE_DELAY_MS,
				RATING_DEFAULT_DONT_SHOW_TEXT,
                RATING_DEFAULT_RATE_BUTTON_TEXT,
				finishActivity);
	}	
	
	/**
	 * Shows rate dialog with specified ratings text, low rate text and limit of low rate.
	 * @param ratingText - text to display
	 * @param lowRateText - text to display in case of obtaining low rate
	 * @param lowRateLimit - limit(numerical) of low rate - ratings up to it will trigger lowRateText
	 * @param finishActivity Indicates whether this activity should finish after dialog is closed.
	 */
	public void showRateDialog(String ratingText, String lowRateText, int lowRateLimit, boolean finishActivity) {
		showRateDialog(ratingText,
					lowRateText,
					lowRateLimit,
					RATING_DEFAULT_LOW_RATE_DELAY_MS,
					RATING_DEFAULT_DONT_SHOW_TEXT,
                    RATING_DEFAULT_RATE_BUTTON_TEXT,
					finishActivity);
	}
	
	/**
	 * Shows rate dialog with specified ratings text, low rate text and limit of low rate.
	 * @param ratingText - text to display
	 * @param lowRateText - text to display in case of obtaining low rate
	 * @param lowRateLimit - limit(numerical) of low rate - ratings up to it will trigger lowRateText
	 * @param dontShowText - text showing in "Don't show again" button.
	 * @param finishActivity Indicates whether this activity should finish after dialog is closed.
	 */
	public void showRateDialog(String ratingText, String lowRateText, int lowRateLimit, int lowResultDelayMs,
			String dontShowText, String rateButtonText, boolean finishActivity) {
        showRateAndFeedbackDialog(ratingText, lowRateText, lowRateLimit, lowResultDelayMs, dontShowText, rateButtonText, finishActivity, null);
    }

    public void showRateAndFeedbackDialog(boolean finishActivity, FeedbackCallback feedbackCallback) {
        showRateAndFeedbackDialog(RATING_DEFAULT_TEXT,
                RATING_DEFAULT_LOW_RATE_TEXT,
                RATING_DEFAULT_LOW_RATE_UPPER_LIMIT,
                RATING_DEFAULT_LOW_RATE_DELAY_MS,
                RATING_DEFAULT_DONT_SHOW_TEXT,
                RATING_DEFAULT_RATE_BUTTON_TEXT,
                finishActivity,
                feedbackCallback);
    }
    /**
     * Shows rate dialog with specified ratings text, low rate text and limit of low rate.
     * @param ratingText - text to display
     * @param lowRateText - text to display in case of obtaining low rate
     * @param lowRateLimit - limit(numerical) of low rate - ratings up to it will trigger lowRateText
     * @param dontShowText - text showing in "Don't show again" button.
     * @param finishActivity Indicates whether this activity should finish after dialog is closed.
     * @param feedbackCallback callback for feedback input, may be null
     */
    public void showRateAndFeedbackDialog(String ratingText, String lowRateText, int lowRateLimit, int lowResultDelayMs,
                                  String dontShowText, String rateButtonText, boolean finishActivity, FeedbackCallback feedbackCallback) {
        showRateAndOtherDialog(ratingText, lowRateText, lowRateLimit, lowResultDelayMs, dontShowText, rateButtonText, finishActivity, feedbackCallback, null);
    }

    public static class LowRateDialogInfo {
        public final int titleResId;
        public final int messageResId;
        public final int contactButtonResId;
        public final int cancelButtonResId;
        public final String mailAddress;
        public final String mailSubject;

        public LowRateDialogInfo(String mailAddress, String mailSubject) {
            this(R.string.rate_contact_title, R.string.rate_contact_message, R.string.rate_contact_contact,
                    android.R.string.cancel,
                    mailAddress, mailSubject);
        }

        public LowRateDialogInfo(int titleResId, int messageResId, int contactButtonResId, int cancelButtonResId, String mailAddress, String mailSubject) {
            this.titleResId = titleResId;
            this.messageResId = messageResId;
            this.contactButtonResId = contactButtonResId;
            this.cancelButtonResId = cancelButtonResId;
            this.mailAddress = mailAddress;
            this.mailSubject = mailSubject;
        }
    }

    public void showRateAndContactDialog(boolean finishActivity, LowRateDialogInfo contactDialogInfo) {
        showRateAndContactDialog(RATING_DEFAULT_TEXT,
                RATING_DEFAULT_LOW_RATE_TEXT,
                RATING_DEFAULT_LOW_RATE_UPPER_LIMIT,
                RATING_DEFAULT_LOW_RATE_DELAY_MS,
                RATING_DEFAULT_DONT_SHOW_TEXT,
                RATING_DEFAULT_RATE_BUTTON_TEXT,
                finishActivity,
                contactDialogInfo);
    }

    /**
     * Shows rate dialog with specified ratings text, low rate text and limit of low rate.
     * @param ratingText - text to display
     * @param lowRateText - text to display in case of obtaining low rate
     * @param lowRateLimit - limit(numerical) of low rate - ratings up to it will trigger lowRateText
     * @param dontShowText - text showing in "Don't show again" button.
     * @param finishActivity Indicates whether this activity should finish after dialog is closed.
     * @param contactDialogInfo contact dialog info for option of contacting by mail on low rate choice - null ignores option
     */
    public void showRateAndContactDialog(String ratingText, String lowRateText, int lowRateLimit, int lowResultDelayMs,
                                          String dontShowText, String rateButtonText, boolean finishActivity, LowRateDialogInfo contactDialogInfo) {
        showRateAndOtherDialog(ratingText, lowRateText, lowRateLimit, lowResultDelayMs, dontShowText, rateButtonText, finishActivity, null, contactDialogInfo);
    }
    private void showRateAndOtherDialog(String ratingText, String lowRateText, int lowRateLimit, int lowResultDelayMs,
                                  String dontShowText, String rateButtonText, boolean finishActivity, FeedbackCallback feedbackCallback, LowRateDialogInfo contactDialogInfo) {
        // All settings are stored in fields before showDialog, because onPrepareDialog and the
        // click handlers read them from there.
        text = ratingText;
        this.lowRateText = lowRateText;
        this.lowRateLimit = lowRateLimit;
        lowRateDelayMs = lowResultDelayMs;
        this.dontShowText = dontShowText;
        this.rateButtonText = rateButtonText;
        this.finishActivity = finishActivity;
        this.feedbackCallback = feedbackCallback;
        this.contactDialogInfo = contactDialogInfo;

        // Shows the dialog without checking the hide flag; the caller is expected to check
        // isHideFlagSet first.
        showDialog(RATE_DIALOG_ID);

        // Marked shown and timestamped at the moment of showing, not when the user answers.
        setRateDialogEverShownFlag();
        setRateLastShownTime();
    }
}
