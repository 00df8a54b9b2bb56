/*
 * Adds shared behaviour on top of the Amazon billing activity: an "upgrade to full version"
 * purchase dialog with an optional batch-code unlock that can fall back to key-module unlocking, a
 * chain of consent dialogs (cookies, GDPR, user age, combined age terms, onboarding), and runtime
 * permission requests that each get their own result callback. Consent dialogs are shown through
 * the managed showDialog IDs: show*IfNecessary decides, onCreateDialog builds once per ID, and
 * onPrepareDialog reapplies per-show settings. Every consent answer, the user age and the
 * onboarding flag are stored in one private SharedPreferences file, so the static helpers work
 * from any Context. The selected age row and the upgrade dialog's visibility survive activity
 * recreation through the saved instance state. batchUnlockFailReason is set by the unlock fallback
 * and consumed by handleUnlockError.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.AmazonBillingActivity;
import com.mobile.bizo.key.BatchActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses customise it through the hooks getUpgradeToFullVersionBuyMessage,
 * getUserAgeDialogListElementTextColor, createOnboardingDialog, onOnboardingDialogClosed,
 * onGDPRAccepted and onUserAgeAcquired, which are empty or give defaults here.
 */
public abstract class AppLibraryActivity extends AmazonBillingActivity {

    /**
     * Holds 28 lowercase two-letter country codes; isCookiesRequired lowercases the telephony
     * country before the lookup, so entries must stay lowercase to match.
     */
    public static final String[] EU_COUNTRIES = new String[] { "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb" };

    /**
     * Permission request codes cycle through 0..1023 and then wrap back to 0.
     */
    private static final int MAX_PERMISSION_REQUEST_CODE = 1024;
    /**
     * Holds the last upgrade dialog built by showUpgradeToFullVersionDialog; it is null until the
     * first one is shown, which is why onSaveInstanceState and onDestroy wrap their calls on it in
     * try/catch.
     */
    protected AlertDialog upgradeDialog;

    /**
     * IDs for showDialog; onCreateDialog matches them one by one and passes any other ID to the
     * superclass, so they must stay distinct from IDs used there.
     */
    protected static final int UPGRADE_TO_FULL_VERSION_DIALOG_ID = 48912421;
    protected static final int COOKIES_DIALOG_ID = 48912422;
    protected static final int GDPR_DIALOG_ID = 48912423;
    protected static final int USER_AGE_DIALOG_ID = 48912424;
    protected static final int AGE_TERMS_DIALOG_ID = 48912425;
    private static final int ONBOARDING_DIALOG_ID = 48912426;

    /**
     * Set when a batch unlock fails and the key-module retry is started; handleUnlockError reports
     * this reason instead of the key-module error and then clears it.
     */
    protected BatchActivity.FailReason batchUnlockFailReason;


    /** UserAge enum, note: the order of fields is important in fact this is also an order of age selection dialog */
    public enum UserAge {
        /**
         * The values are persisted by name() and read back with valueOf, so renaming a constant
         * makes stored ages unreadable and getUserAge returns null for them.
         */
        _18_AND_MORE(R.string.userage_18_more),
        _16_17(R.string.userage_16_17),
        _12_15(R.string.userage_12_15),
        _7_11(R.string.userage_7_11),
        _0_6(R.string.userage_0_6);

        public final int labelResId;

        UserAge(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Only the first constant counts as adult; every younger band returns false.
         */
        public boolean isAdult() {
            return this == _18_AND_MORE;
        }
    }
    // UserAge dialog fields
    private static final String USER_AGE_ARGS_CANCELABLE = "cancelable";
    /**
     * Keys in the Bundle passed to showDialog for the user age dialog, not preference keys.
     */
    private static final String USER_AGE_ARGS_SELECTION = "selection";
    /**
     * Index into UserAge.values() of the row ticked in the age dialog, or -1 when none; the static
     * dialog code writes it through an instanceof check, and it is saved across recreation so a
     * half-made choice is kept.
     */
    protected int selectedUserAgePosition = -1;

    // Preferences keys
    private static final String COOKIES_PREFERENCES_NAME = "CookiesPreferences";
    /**
     * All of these are keys in the one CookiesPreferences file, except GDPR_ONLY_TOS_KEY, which is
     * used only as a dialog-argument key.
     */
    private static final String COOKIES_ACCEPTED_KEY = "Accepted";
    private static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
    private static final String PERSONALIZED_ADS_ACCEPTED_KEY = "personalizedAdsAccepted";
    private static final String GDPR_ONLY_TOS_KEY = "gdprOnlyToS";
    private static final String USER_AGE_SAVE_KEY = "userAge";
    private static final String ONBOARDING_SHOWED_KEY = "onboardingShowed";

    /**
     * Keys in the saved instance state Bundle, written in onSaveInstanceState and read in onCreate
     * or isUpgradeDialogRestoreNeeded.
     */
    private static final String RESTORE_UPGRADE_DIALOG_SAVE_KEY = "restoreUpgradeDialog";
    private static final String RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY = "restoreSelectedUserAgePosition";

    /**
     * Starts at 0 and advances by one per request, modulo MAX_PERMISSION_REQUEST_CODE.
     */
    private int nextPermissionRequestCode;
    /**
     * Maps a request code to its callback until the result arrives; a null callback is allowed
     * (the snackbar stores one) and is simply skipped.
     */
    private Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();

    // Onboarding dialog fields
    private OnboardingDialog onboardingDialog;

    /**
     * Receives the same arrays the system passes to onRequestPermissionsResult for the request it
     * was registered with.
     */
    public interface PermissionCallback {
        void onRequestPermissionResult(String[] permissions, int[] grantResults);
    }

    /**
     * Like every overload above the seven-argument one, it only fills in defaults: no Amazon SKU,
     * and then no custom view.
     */
    protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final boolean showUnlockVerifyingDialog, final BatchActivity.BatchCodeUnlockListener unlockListener, final String keyFallbackAppName) {
        return showUpgradeToFullVersionWithUnlockDialog(billingItemId, null, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName);
    }

    protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final String amazonSku, final boolean showUnlockVerifyingDialog, final BatchActivity.BatchCodeUnlockListener unlockListener, final String keyFallbackAppName) {
        return showUpgradeToFullVersionWithUnlockDialog(billingItemId, amazonSku, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, null);
    }

    /**
     * @param keyFallbackAppName name of application used to retry unlocking with the key module when batch unlock fails for a well-formed key
     */
    protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final String amazonSku, final boolean showUnlockVerifyingDialog, final BatchActivity.BatchCodeUnlockListener unlockListener, final String keyFallbackAppName, final View iabViewImplementation) {
        // Passes withUnlock = true, which is what adds the neutral unlock button.
        return showUpgradeToFullVersionDialog(billingItemId, amazonSku, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, iabViewImplementation);
    }

    /**
     * Plain purchase dialog: no unlock button, no unlock listener, no key fallback and no custom
     * view.
     */
    protected AlertDialog showUpgradeToFullVersionDialog(String billingItemId) {
        return showUpgradeToFullVersionDialog(billingItemId, null);
    }

    protected AlertDialog showUpgradeToFullVersionDialog(String billingItemId, String amazonSku) {
        return showUpgradeToFullVersionDialog(billingItemId, amazonSku, false, false, null, null, null);
    }

    /**
     * Builds the message and the optional unlock button, then hands both to the builder overload
     * below. Clicking unlock opens the batch unlock dialog with a listener wrapping the caller's
     * one: success and restore-needed are forwarded as they are, while a failure may instead start
     * a key-module retry.
     */
    protected synchronized AlertDialog showUpgradeToFullVersionDialog(final String billingItemId, final String amazonSku, boolean withUnlock, final boolean showUnlockVerifyingDialog,
                                                                      final BatchActivity.BatchCodeUnlockListener unlockListener, final String keyFallbackAppName, View iabViewImplementation) {
        String buyMessage = getUpgradeToFullVersionBuyMessage(billingItemId);
        boolean neutralButton = withUnlock;

        // With unlock enabled the message is the buy message, a blank line, then the unlock
        // explanation; otherwise it is only the buy message.
        String message = withUnlock ? buyMessage + "\n\n" + getString(R.string.upgrade_dialog_message_unlock) : buyMessage;
        String neutralButtonString = neutralButton ? getString(R.string.upgrade_dialog_unlock) : null;

        DialogInterface.OnClickListener neutralClickListener = null;
        if(neutralButton) {
            neutralClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    showBatchUnlockDialog(showUnlockVerifyingDialog, new BatchActivity.BatchCodeUnlockListener() {

                        @Override
                        public void onUnlockSuccess(String unlockKey) {
                            if(unlockListener != null) {
                                unlockListener.onUnlockSuccess(unlockKey);
                            }
                        }

                        @Override
                        public boolean onUnlockFailed(String unlockKey, BatchActivity.FailReason failReason) {
                            boolean canRetry = false;

                            // A retry is tried only when a fallback app name was given and the key
                            // passes the well-formedness check; malformed keys go straight to the
                            // caller's listener.
                            if (keyFallbackAppName != null) {
                                canRetry = !isUnlockKeyMalformed(unlockKey);
                            }

                            if(canRetry) {
                                // The batch reason is stored before the async key unlock starts,
                                // so that if that retry fails too handleUnlockError can report the
                                // batch failure rather than the key-module one.
                                batchUnlockFailReason = failReason;
                                String unlockingMessage = getBatchVeryfingMessage();
                                unlockWithKeyAsync(keyFallbackAppName, unlockKey, "", unlockingMessage);

                                // Returning true tells the batch dialog the failure has been
                                // handled here; the outcome comes later from the async key unlock.
                                return true;
                            }

                            // Without a caller listener a failure is reported as not handled
                            // (false).
                            return unlockListener != null ? unlockListener.onUnlockFailed(unlockKey, failReason) : false;
                        }

                        @Override
                        public void onRestoreNeeded(String unlockKey) {
                            if(unlockListener != null) {
                                unlockListener.onRestoreNeeded(unlockKey);
                            }
                        }
                    });
                }
            };
        }

        return showUpgradeToFullVersionDialog(billingItemId, amazonSku, message, iabViewImplementation, neutralButtonString, neutralClickListener);
    }

    /**
     * The buy button starts an Amazon purchase only when an SKU was given, the app came from the
     * Amazon Appstore and Amazon billing is enabled; in all other cases it buys billingItemId
     * through purchaseItem. The cancel button only dismisses.
     */
    protected synchronized AlertDialog showUpgradeToFullVersionDialog(final String billingItemId, final String amazonSku, String message, View iabViewImplementation, String neutralButtonString, DialogInterface.OnClickListener neutralClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.upgrade_dialog_title).setPositiveButton(R.string.upgrade_dialog_buy, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (amazonSku != null && isAppFromAmazonAppStore() && isAmazonBillingEnabled()) {
                    purchaseAmazonItem(amazonSku);
                } else {
                    purchaseItem(billingItemId);
                }
            }
        }).setNegativeButton(R.string.upgrade_dialog_cancel, null);

        // A custom view replaces the text entirely, so message is ignored whenever
        // iabViewImplementation is non-null.
        if (iabViewImplementation != null) {
            builder.setView(iabViewImplementation);
        } else {
            builder.setMessage(message);
        }

        // Without the unlock label no neutral button is added, and any neutral listener passed in
        // is ignored.
        if(!TextUtils.isEmpty(neutralButtonString)) {
            builder.setNeutralButton(neutralButtonString, neutralClickListener);
        }

        // The dialog is shown directly rather than through showDialog, so the activity does not
        // recreate it on its own; the visibility flag saved in onSaveInstanceState lets a subclass
        // decide to show it again.
        upgradeDialog = builder.create();
        upgradeDialog.show();
        return upgradeDialog;
    }

    /**
     * The default ignores billingItemId and returns the same buy text for every item.
     */
    protected String getUpgradeToFullVersionBuyMessage(String billingItemId) {
        return getString(R.string.upgrade_dialog_message_buy);
    }

    /**
     * When a batch failure reason was stored by the fallback, it is reported through
     * handleBatchError in place of the key-module result and then cleared, so a later unrelated
     * error is not reported with an old reason.
     */
    @Override
    protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
        if(batchUnlockFailReason != null) {
            handleBatchError(batchUnlockFailReason);
            batchUnlockFailReason = null;

            return true;
        }
        return super.handleUnlockError(result);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == COOKIES_DIALOG_ID) {
            return createCookiesInfoDialog(this);
        }

        if (id == GDPR_DIALOG_ID) {
            boolean onlyToS = args != null ? args.getBoolean(GDPR_ONLY_TOS_KEY, false) : false;
            return createGDPRDialog(this, onlyToS);
        }

        if (id == USER_AGE_DIALOG_ID) {
            boolean selection = args != null ? args.getBoolean(USER_AGE_ARGS_SELECTION, false) : false;
            return createUserAgeDialog(this, getUserAgeDialogListElementTextColor(), selection);
        }

        if (id == AGE_TERMS_DIALOG_ID) {
            return createAgeTermsDialog(this);
        }

        if (id == ONBOARDING_DIALOG_ID) {
            // The reference is kept so onStart, onStop and onPrepareDialog can reach the
            // onboarding dialog.
            onboardingDialog = createOnboardingDialog();
            return onboardingDialog;
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if(id == USER_AGE_DIALOG_ID) {
            // Cancelability is set here, not at creation, because the same age dialog instance is
            // reused and each call may ask for a different value; it defaults to non-cancelable.
            dialog.setCancelable(args != null ? args.getBoolean(USER_AGE_ARGS_CANCELABLE, false) : false);
        }else if(id == ONBOARDING_DIALOG_ID) {
            // The callback is set on each show and cleared when the end is reached, and closing
            // reports true to onOnboardingDialogClosed, which records the onboarding as shown.
            onboardingDialog.setCallback(new OnboardingDialog.OnboardingCallback() {
                @Override
                public void onEndReached(OnboardingDialog dialog) {
                    onboardingDialog.dismiss();
                    onboardingDialog.setCallback(null);
                    onOnboardingDialogClosed(true);
                }
            });
        }
        // Every AlertDialog shown through the managed IDs, including the superclass's, gets its
        // button positions adjusted.
        if (dialog instanceof AlertDialog) {
            Util.fixAlertDialogButtonsPosition((AlertDialog) dialog);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean visible = false;
        try {
            visible = upgradeDialog.isShowing();
        }catch(Throwable t) {}

        outState.putBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, visible);
        outState.putInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, selectedUserAgePosition);
    }

    /**
     * Gives false when there is no saved state or the flag was never written.
     */
    protected boolean isUpgradeDialogRestoreNeeded(Bundle savedInstanceState) {
        return savedInstanceState != null ? savedInstanceState.getBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, false) : false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the ticked age row before any dialog is recreated, so createUserAgeDialog
        // starts from it; -1 when nothing was saved.
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            selectedUserAgePosition = savedInstanceState.getInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (onboardingDialog != null) {
            onboardingDialog.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (onboardingDialog != null) {
            onboardingDialog.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            upgradeDialog.dismiss();
        }catch(Throwable t) {}
    }

    // ------------------------------ Cookies dialog part ---------------------------------
    public boolean showCookiesInfoDialogIfNecessary() {
        boolean showCookiesDialog = isCookiesRequired(this) && !isCookiesAccepted(this) && !isFinishing();
        if(showCookiesDialog) {
            showDialog(COOKIES_DIALOG_ID);
        }
        return showCookiesDialog;
    }

    /**
     * Uses the library's default message and the system OK label.
     */
    public static AlertDialog createCookiesInfoDialog(final Activity activity) {
        return createCookiesInfoDialog(activity, R.string.info_popup_message, android.R.string.ok);
    }

    /**
     * OK stores acceptance, so the dialog is not shown again; cancelling it with back finishes the
     * activity, and taps outside are ignored, so the user must accept or leave.
     */
    public static AlertDialog createCookiesInfoDialog(final Activity activity, int messageStringId, int buttonStringId) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(messageStringId).setPositiveButton(buttonStringId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setCookiesAccepted(activity, true);
            }

        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        // The message TextView exists only once the dialog is shown, so clickable links are
        // enabled in an OnShowListener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Make links in message clickable
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        return dialog;
    }

    public boolean showGDPRDialogIfNecessary() {
        return showGDPRDialogIfNecessary(false);
    }

    /**
     * onlyToS travels to onCreateDialog through the args Bundle under GDPR_ONLY_TOS_KEY.
     */
    public boolean showGDPRDialogIfNecessary(boolean onlyToS) {
        boolean showGDPRDialog = isGDPRRequired(this) && !isGDPRAccepted(this) && !isFinishing();
        if(showGDPRDialog) {
            Bundle dialogArgs = new Bundle();
            dialogArgs.putBoolean(GDPR_ONLY_TOS_KEY, onlyToS);
            showDialog(GDPR_DIALOG_ID, dialogArgs);
        }
        return showGDPRDialog;
    }

    public static AlertDialog createGDPRDialog(final Activity activity) {
        return createGDPRDialog(activity, false);
    }

    /**
     * In onlyToS mode the disagree button is hidden and agreeing leaves the personalized-ads flag
     * as it was; otherwise agreeing sets it true and disagreeing sets it false. Both buttons mark
     * GDPR as accepted, so the dialog is not offered again either way, and both call the
     * onGDPRAccepted hook.
     */
    public static AlertDialog createGDPRDialog(final Activity activity, final boolean onlyToS) {
        return createGDPRDialog(activity, onlyToS, !onlyToS, new Runnable() {
            @Override
            public void run() {
                setGDPRAccepted(activity, true);
                if (!onlyToS) {
                    setPersonalizedAdsAccepted(activity, true);
                }
                if(activity instanceof AppLibraryActivity) {
                    ((AppLibraryActivity)activity).onGDPRAccepted();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                setGDPRAccepted(activity, true);
                setPersonalizedAdsAccepted(activity, false);
                if(activity instanceof AppLibraryActivity) {
                    ((AppLibraryActivity)activity).onGDPRAccepted();
                }
            }
        });
    }

    /**
     * The activity's Application must be an AppLibraryApp, since both the message and the ad
     * policy URL come from it. Unless onlyToS, a blank line and the personalized-data HTML, filled
     * with three strings and the ad policy URL, are appended. The dialog is not cancelable, so
     * only its buttons close it.
     */
    public static AlertDialog createGDPRDialog(final Activity activity, final boolean onlyToS, final boolean showDisagreeButton, final Runnable agreedCallback, final Runnable disagreedCallback) {
        CharSequence infoPopupText = Html.fromHtml(((AppLibraryApp)activity.getApplication()).getGDPRMessage());
        if (!onlyToS) {
            String adPolicyUrl = ((AppLibraryApp)activity.getApplication()).getGDPRAdPolicyUrl();
            String personalizedDataMessage = activity.getString(R.string.gdpr_personalized_data_1);
            String personalizedDataActivities = activity.getString(R.string.gdpr_personalized_data_2);
            String personalizedDataState = activity.getString(R.string.gdpr_personalized_data_3);
            infoPopupText = TextUtils.concat(
                    infoPopupText,
                    "\n\n",
                    Html.fromHtml(activity.getString(R.string.gdpr_personalized_data_base, personalizedDataMessage, personalizedDataActivities, personalizedDataState, adPolicyUrl))
            );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(infoPopupText)
                .setPositiveButton(R.string.gdpr_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(agreedCallback != null) {
                            agreedCallback.run();
                        }
                    }
                })
                .setCancelable(false);

        if (showDisagreeButton) {
            builder.setNegativeButton(R.string.gdpr_disagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(disagreedCallback != null) {
                        disagreedCallback.run();
                    }
                }
            });
        }

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Make links in message clickable
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());

                // Limit dialog height to 75% of the screen in portrait orientation
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.75f);
                    if(dialog.getWindow().getDecorView().getHeight() > maxHeight) {
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(dialog.getWindow().getAttributes());
                        dialog.getWindow().setLayout(params.width, maxHeight);
                    }
                }
            }
        });

        return dialog;
    }

    // ------------------------------ User age dialog part ---------------------------------
    public boolean showUserAgeDialogIfNecessary() {
        boolean userAgeAcquired = getUserAge(this) != null;
        if(userAgeAcquired || isFinishing()) {
            return false;
        }else{
            showUserAgeDialog(false, false);
            return true;
        }
    }

    public void showUserAgeDialog(boolean cancelable, boolean selection) {
        Bundle dialogArgs = new Bundle();
        dialogArgs.putBoolean(USER_AGE_ARGS_CANCELABLE, cancelable);
        dialogArgs.putBoolean(USER_AGE_ARGS_SELECTION, selection);

        // showDialog may still throw BadTokenException if the window is going away, even after the
        // isFinishing check.
        if(!isFinishing()) {
            try{
                showDialog(USER_AGE_DIALOG_ID, dialogArgs);
            }catch(WindowManager.BadTokenException e) {
                // We can ignore this exception because this can occur when activity is being destroyed in meantime of calling this method
            }
        }
    }

    /**
     * Uses this activity's text color hook for the list rows.
     */
    public AlertDialog createUserAgeDialog() {
        return createUserAgeDialog(this, getUserAgeDialogListElementTextColor());
    }

    /**
     * Null text color keeps the layout's default color.
     */
    public static AlertDialog createUserAgeDialog(final Activity activity) {
        return createUserAgeDialog(activity, null);
    }

    public static AlertDialog createUserAgeDialog(final Activity activity, Integer listElementTextColor) {
        return createUserAgeDialog(activity, listElementTextColor, false);
    }

    /**
     * selectedItemPosition is a one-element array so the adapter and the listeners can change it.
     * It starts from the activity's saved row, or -1 for other activities; with selection true the
     * stored age's row overrides that, and if no age is stored no row matches and the start value
     * stays.
     */
    public static AlertDialog createUserAgeDialog(final Activity activity, Integer listElementTextColor, boolean selection) {
        ListView list = new ListView(activity);
        list.setScrollbarFadingEnabled(false);

        final UserAge[] userAgeValues = UserAge.values();
        final Integer[] selectedItemPosition = new Integer[]{activity instanceof AppLibraryActivity ? ((AppLibraryActivity) activity).selectedUserAgePosition : -1};
        if (selection) {
            UserAge currentAge = getUserAge(activity);
            for (int i = 0; i < userAgeValues.length; ++i) {
                if (userAgeValues[i] == currentAge) {
                    selectedItemPosition[0] = i;
                }
            }
        }
        final ArrayAdapter<UserAge> adapter = new ArrayAdapter<UserAge>(activity, android.R.layout.simple_list_item_single_choice, userAgeValues) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The system single-choice row layout is a CheckedTextView, and the tick is driven
                // by selectedItemPosition rather than the ListView's own choice mode.
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);

                // The label comes from the enum's string resource, not from the constant name.
                v.setText(userAgeValues[position].labelResId);

                if (listElementTextColor != null) {
                    v.setTextColor(listElementTextColor);
                }

                v.setChecked(selectedItemPosition[0] == position);

                return v;
            }
        };
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice goes both to the local holder and to the activity field that is saved
                // on recreation; notifyDataSetChanged rebinds the rows so the tick moves.
                selectedItemPosition[0] = position;
                if(activity instanceof AppLibraryActivity) {
                    ((AppLibraryActivity) activity).selectedUserAgePosition = position;
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The null positive listener is replaced on show by a View listener on the button, which
        // stops the dialog from closing when OK is pressed with nothing selected.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.userage_message).setView(list).setPositiveButton(android.R.string.ok, null).setCancelable(false).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With no row chosen (-1) a toast is shown and the dialog stays open;
                        // otherwise the age is stored, the saved row is reset to -1 for the next
                        // dialog, the hook is called, and the dialog closes.
                        UserAge userAge = selectedItemPosition[0] >= 0 ? userAgeValues[selectedItemPosition[0]] : null;
                        if (userAge == null) {
                            Toast.makeText(activity, R.string.userage_none_selected, Toast.LENGTH_SHORT).show();
                        } else {
                            setUserAge(activity, userAge);
                            if(activity instanceof AppLibraryActivity) {
                                ((AppLibraryActivity)activity).selectedUserAgePosition = -1;
                                ((AppLibraryActivity)activity).onUserAgeAcquired(userAge);
                            }
                            dialog.dismiss();
                        }
                    }
                });

                // Get available screen height
                float screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

                // Minimal list height limit is 33% of the screen
                float screenListHeight = screenHeight * 0.33f;

                // Dialog may take up to 90% of the screen
                float availableScreenSpace = screenHeight * 0.9f;

                // Subtract space in dp for dialog paddings
                float dialogPaddingTopBottom = 40;
                // Each step truncates to int before subtracting. For a 2000 px screen where
                // pxFromDp gives 160 for 80 and 80 for 40: 1800 - 160 = 1640, minus 80 = 1560,
                // minus 80 = 1480.
                float dpScreenListHeight = (int)availableScreenSpace - Util.pxFromDp(activity, (dialogPaddingTopBottom * 2) );

                // Subtract space in dp for dialog title text height and paddings
                float dialogTitleTextHeight = 40;
                float dialogTitleTextNPaddingHeight = (int)dpScreenListHeight - Util.pxFromDp(activity, dialogTitleTextHeight);

                // Subtract space in dp for dialog button and paddings
                float dialogButtonHeight = 40;
                float dialogButtonAndPaddings = (int)dialogTitleTextNPaddingHeight - Util.pxFromDp(activity, dialogButtonHeight);

                dpScreenListHeight = (int) dialogButtonAndPaddings;
                // The result never drops below 33% of the screen; for the 2000 px example,
                // max(660, 1480) = 1480.
                dpScreenListHeight = Math.max(screenListHeight, dpScreenListHeight);

                // Shrink the list if it is higher than the limit
                int listHeightInPx = (int) dpScreenListHeight;
                // The list is only shrunk, never grown, and only if its laid-out height is over
                // the limit.
                if (list.getHeight() > listHeightInPx) {
                    ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
                    layoutParams.height = listHeightInPx;
                    list.setLayoutParams(layoutParams);
                }
            }
        });

        return dialog;
    }

    // ------------------------------ Age terms dialog part ---------------------------------
    public boolean showAgeTermsDialogIfNecessary() {
        // gdprRequired is true only when the country needs GDPR and it has not been accepted yet.
        boolean gdprRequired = isGDPRRequired(this) && !isGDPRAccepted(this);
        boolean userAgeAcquired = getUserAge(this) != null;

        // Parsed as (age known and no GDPR needed) or finishing; any other case shows the combined
        // dialog.
        if(userAgeAcquired && !gdprRequired || isFinishing()) {
            return false;
        }
        else {
            showAgeTermsDialog();
            return true;
        }
    }

    public void showAgeTermsDialog() {
        Bundle dialogArgs = new Bundle();
        if(!isFinishing()) {
            try{
                // An empty args Bundle is passed; the age terms dialog reads no arguments.
                showDialog(AGE_TERMS_DIALOG_ID, dialogArgs);
            }catch(WindowManager.BadTokenException e) {
                // We can ignore this exception because this can occur when activity is being destroyed in meantime of calling this method
            }
        }
    }

    /**
     * Accepting and rejecting differ only in the personalized-ads flag; both store the chosen age,
     * mark GDPR as accepted, call onGDPRAccepted and dismiss. setUserAge calls name() on the age,
     * so the dialog must give a non-null selection.
     */
    public static AgeTermsDialog createAgeTermsDialog(final Activity activity) {
        AgeTermsDialog dialog = new AgeTermsDialog(activity);
        dialog.setCallback(new AgeTermsDialog.AgeTermsCallback() {
            @Override
            public void onTermsAccepted(AgeTermsDialog dialog) {
                onFinished(dialog, true);
            }

            @Override
            public void onTermsRejected(AgeTermsDialog dialog) {
                onFinished(dialog, false);
            }

            void onFinished(AgeTermsDialog dialog, boolean personalizedAdsAccepted) {
                // Save the terms state
                setUserAge(activity, dialog.getSelectedAge());
                setGDPRAccepted(activity, true);
                setPersonalizedAdsAccepted(activity, personalizedAdsAccepted);

                if(activity instanceof AppLibraryActivity) {
                    ((AppLibraryActivity)activity).onGDPRAccepted();
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    // ------------------------------ Onboarding dialog part ---------------------------------
    public boolean showOnboardingDialogIfNecessary() {
        // The test-active event is sent whenever its remote flag is on, even when the dialog
        // itself is not shown.
        AppLibraryApp application = (AppLibraryApp) getApplication();
        if (FirebaseHelper.getFCMBoolean(this, "onboarding_test_enabled", false)) {
            application.sendEvent("onboarding_test_active");
        }

        // Both remote flags default to false, so without a remote value onboarding is never shown.
        // The shown flag is stored only when the dialog is closed, so an onboarding left
        // unfinished is offered again.
        boolean show = !isOnboardingShowed(this) && FirebaseHelper.getFCMBoolean(this, "onboarding_enabled", false);
        if (show) {
            showDialog(ONBOARDING_DIALOG_ID);
            application.sendEvent("onboarding_showed");
        }
        return show;
    }

    /**
     * The default has no pages; subclasses override this to supply them.
     */
    public OnboardingDialog createOnboardingDialog() {
        return new OnboardingDialog(this, new OnboardingDialog.Page[0]);
    }

    /**
     * Persists the shown flag; an override that does not call this keeps the onboarding eligible
     * to show again.
     */
    public void onOnboardingDialogClosed(boolean centralButton) {
        setOnboardingShowed(this, true);
    }

    // ------------------------------ Preferences part ---------------------------------
    public static boolean isOnboardingShowed(Context context) {
        // Every flag below lives in the same private preferences file and defaults to false; the
        // setters use apply, which updates the in-memory value at once and writes to disk in the
        // background.
        return getCookiesPreferences(context).getBoolean(ONBOARDING_SHOWED_KEY, false);
    }

    public static void setOnboardingShowed(Context context, boolean onboardingShowed) {
        getCookiesPreferences(context).edit().putBoolean(ONBOARDING_SHOWED_KEY, onboardingShowed).apply();
    }

    private static SharedPreferences getCookiesPreferences(Context context) {
        return context.getSharedPreferences(COOKIES_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isCookiesAccepted(Context context) {
        return getCookiesPreferences(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
    }

    public static void setCookiesAccepted(Context context, boolean accepted) {
        getCookiesPreferences(context).edit().putBoolean(COOKIES_ACCEPTED_KEY, accepted).apply();
    }

    public static boolean isGDPRAccepted(Context context) {
        return getCookiesPreferences(context).getBoolean(GDPR_ACCEPTED_KEY, false);
    }

    public static void setGDPRAccepted(Context context, boolean accepted) {
        getCookiesPreferences(context).edit().putBoolean(GDPR_ACCEPTED_KEY, accepted).apply();
    }

    public static boolean isPersonalizedAdsAccepted(Context context) {
        return getCookiesPreferences(context).getBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, false);
    }

    public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
        getCookiesPreferences(context).edit().putBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, accepted).apply();
    }

    public static boolean isCookiesRequired(Context context) {
        boolean result;
        // Without a telephony country the user is treated as needing consent. The country is
        // lowercased with Locale.US so the result does not depend on the device locale: "DE"
        // becomes "de" and is in the list, while "US" is not.
        String countryCode = LocaleHelper.getUserCountryFromTelephony(context);
        if(countryCode == null) {
            result = true;
        }else{
            countryCode = countryCode.toLowerCase(Locale.US);
            result = Arrays.asList(EU_COUNTRIES).contains(countryCode);
        }
        return result;
    }

    public static boolean isGDPRRequired(Context context) {
        /*
         * GDPR is required in exactly the same cases as 'Cookies'
         */
        return isCookiesRequired(context);
    }

    /**
     * The age is stored as the enum name; a missing or unknown name makes valueOf throw
     * IllegalArgumentException, which is returned as null.
     */
    public static UserAge getUserAge(Context context) {
        try {
            String userAge = getCookiesPreferences(context).getString(USER_AGE_SAVE_KEY, "");
            return UserAge.valueOf(userAge);
        }catch(IllegalArgumentException exc) {
            return null;
        }
    }

    /**
     * An unknown age counts as not adult.
     */
    public static boolean isUserAdult(Context context) {
        UserAge userAge = getUserAge(context);
        return userAge != null && userAge.isAdult();
    }

    /**
     * userAge must be non-null, since its name is what gets stored.
     */
    public static void setUserAge(Context context, UserAge userAge) {
        getCookiesPreferences(context).edit().putString(USER_AGE_SAVE_KEY, userAge.name()).apply();
    }

    // ------------------------------ Permissions part ---------------------------------
    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public String getWritePermission() {
        // Below Android 13 (TIRAMISU) the write-storage permission is used; from 13 on it is the
        // video media read permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            return Manifest.permission.READ_MEDIA_VIDEO;
        }
    }

    public boolean isWriteExternalPermissionGranted() {
        return isPermissionGranted(getWritePermission());
    }

    public void requestPermissions(PermissionCallback callback, String... permissions) {
        // The callback is registered before the system request, so a result can always find it;
        // for example, a request made at code 1023 sets the next code to 0.
        int requestCode = nextPermissionRequestCode;
        permissionCallbacks.put(requestCode, callback);

        nextPermissionRequestCode = (nextPermissionRequestCode + 1) % MAX_PERMISSION_REQUEST_CODE;

        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove means each callback runs at most once, and results for unknown codes are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionCallback callback = permissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onRequestPermissionResult(permissions, grantResults);
        }
    }

    /**
     * Returns true when the permission is already granted, and allowCallback has then run
     * synchronously. Returns false when a request was started, and one of the callbacks runs
     * later, from onRequestPermissionsResult.
     */
    public boolean requestPermissionOrRun(final String permission, final Runnable allowCallback, final Runnable disallowCallback) {
        if (isPermissionGranted(permission)) {
            if (allowCallback != null) {
                allowCallback.run();
            }
            return true;
        } else {
            requestPermissions(new PermissionCallback() {

                @Override
                public void onRequestPermissionResult(String[] permissions, int[] grantResults) {
                    // Only the entry for this permission is acted on; the Math.min bound guards
                    // against arrays of different lengths, and empty result arrays run neither
                    // callback.
                    for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                        if (permissions[i].equals(permission)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (allowCallback != null) {
                                    allowCallback.run();
                                }
                            } else {
                                if (disallowCallback != null) {
                                    disallowCallback.run();
                                }
                            }
                        }
                    }
                }
            }, permission);
            return false;
        }
    }

    public boolean requestWriteExternalPermissionOrRun(Runnable allowCallback, Runnable disallowCallback) {
        return requestPermissionOrRun(getWritePermission(), allowCallback, disallowCallback);
    }

    public boolean requestNotificationsPermissionOrRun(Runnable allowCallback, Runnable disallowCallback) {
        return requestPermissionOrRun(Manifest.permission.POST_NOTIFICATIONS, allowCallback, disallowCallback);
    }

    public boolean showPermissionNeededSnackbar(final String permission, String message) {
        return showPermissionNeededSnackbar(permission, message, null);
    }

    public boolean showPermissionNeededSnackbar(final String permission, String message, View container) {
        if (isPermissionGranted(permission)) {
            return false;
        } else {

            // The rationale check is taken when the snackbar is built. When it is false, the
            // snackbar action opens the app's settings page instead of asking again.
            final boolean canRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            Snackbar snackbar = Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(message).actionLabel(R.string.permission_grant).actionListener(new ActionClickListener() {

                @Override
                public void onActionClicked(Snackbar snackbar) {
                    if (canRequestPermission) {
                        // A null callback is registered, so the result of this request reaches no
                        // callback.
                        requestPermissions(null, permission);
                    } else {
                        startAppSettingsActivity();
                    }
                }
            }).duration(Snackbar.SnackbarDuration.LENGTH_LONG);

            // Only a ViewGroup container is used as the snackbar's parent; any other view, or
            // null, uses the library's default placement.
            if (container instanceof ViewGroup) {
                SnackbarManager.show(snackbar, (ViewGroup) container);
            } else {
                SnackbarManager.show(snackbar);
            }
            return true;
        }
    }

    public boolean showWriteExternalPermissionNeededSnackbar(String message) {
        return showPermissionNeededSnackbar(getWritePermission(), message);
    }

    public boolean showWriteExternalPermissionNeededSnackbar(String message, View container) {
        return showPermissionNeededSnackbar(getWritePermission(), message, container);
    }

    protected boolean startAppSettingsActivity() {
        // Opens the system details page for this app's own package; returns false when no activity
        // handles the intent.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Null keeps the row layout's default text color.
     */
    protected Integer getUserAgeDialogListElementTextColor() {
        return null;
    }

    /**
     * Called after the GDPR choice has been stored, from the GDPR dialog and from the age terms
     * dialog.
     */
    protected void onGDPRAccepted() {
    }

    /**
     * Called from the age dialog after the age has been stored, but not from the age terms dialog,
     * which stores the age on its own.
     */
    protected void onUserAgeAcquired(UserAge userAge) {
    }

}
