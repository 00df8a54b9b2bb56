/*
 * Adds Facebook SDK features to a pausable game activity: it can publish a score to the user's
 * feed directly or through a feed dialog, post an invite through the same dialog, send app
 * requests and log in. The three wall-posting methods first check isOnline, then open the active
 * Session, and act only once the session callback reports it opened. The direct score post also
 * checks that the session holds the publish permission, and requests it before posting if it is
 * missing. The nested obtainer built in onCreate uses the same active session to fetch the current
 * user and friends for scoreboards, and prefixes their ids.
 */
package com.mobile.bizo.fiszki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.mobile.bizo.common.AppLibraryApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookActivity extends PausableGameActivity {

  /**
   * Bundle key under which pendingPublishReauthorization survives activity recreation.
   */
  private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

  /**
   * Permissions the direct score post needs; isSubsetOf checks them against the session's granted
   * list.
   */
  private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

  /**
   * Set when a publish-permission request is issued; saved in onSaveInstanceState and restored in
   * onCreate.
   */
  private boolean pendingPublishReauthorization = false;

  private FacebookScoreboardDataObtainer facebookScoreboardDataObtainer;

  /**
   * Texts used for toasts and post fields; this class never assigns them, so they stay null unless
   * set before any posting method runs.
   */
  protected String fbNetworkErrorString;
  protected String fbScoreOfflineString;
  protected String fbScorePostedString;
  protected String fbInviteOfflineString;
  protected String fbInvitePostedString;
  protected String fbInviteSentString;
  protected String fbScorePostCaption;
  protected String fbScorePostDescription;
  protected String fbScorePostName;
  protected String fbInvitePostName;
  protected String fbInvitePostDescription;
  protected String fbInvitePostCaption;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Session session = Session.getActiveSession();

    // The SDK session only sees results that came back with RESULT_OK, while super receives every
    // result.
    if (session != null && resultCode == Activity.RESULT_OK) {
      Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Restored before super.onCreate, so the flag is already in place when the parent activity's
    // setup runs.
    if (savedInstanceState != null) {
      pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
    }

    super.onCreate(savedInstanceState);

    // Created after super.onCreate; getFacebookScoreboardDataObtainer returns null before this
    // point.
    facebookScoreboardDataObtainer = new FacebookScoreboardDataObtainer(this);
  }

  public FacebookScoreboardDataObtainer getFacebookScoreboardDataObtainer() {
    return facebookScoreboardDataObtainer;
  }

  /**
   * Posts a score story straight to me/feed with no dialog, and only shows a toast when offline.
   * The status callback can run several times: while publish_actions is missing it requests the
   * permission and returns, and the post happens on a later call once the session holds it.
   * onSuccessRunnable, if given, runs when the request returns without error, before the success
   * toast.
   */
  public void postScoreToWallAutomatically(final int score, final String gameName, final Runnable onSuccessRunnable) {
    if (!isOnline()) {
      toastOnUIThread(fbScoreOfflineString, Toast.LENGTH_SHORT);
      return;
    }

    Session.openActiveSession(this, true, new Session.StatusCallback() {

      // callback when session changes state
      @SuppressWarnings("synthetic-access")
      @Override
      public void call(final Session session, final SessionState state, final Exception exception) {
        if (session.isOpened()) {
          List<String> permissions = session.getPermissions();
          if (!isSubsetOf(PERMISSIONS, permissions)) {
            // A token update that still lacks the permission ends here instead of issuing another
            // permission request.
            if (state == SessionState.OPENED_TOKEN_UPDATED) {
              return;
            }

            pendingPublishReauthorization = true;
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(FacebookActivity.this, PERMISSIONS);
            session.requestNewPublishPermissions(newPermissionsRequest);

            return;
          }

          Bundle postParams = new Bundle();
          postParams.putString("name", fbScorePostName);
          postParams.putString("caption", fbScorePostCaption);
          postParams.putString("description", getScorePostDescriptionStringFormatted(score, gameName));

          String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
          postParams.putString("link", link);
          // The picture path is built from the package name, so each package points to its own
          // icon file.
          final String picture = "https://" + AppLibraryApp.HOMECLOUD_IP + "/fiszki/icons/" + getPackageName() + ".png";
          postParams.putString("picture", picture);

          Request.Callback callback = new Request.Callback() {

            @Override
            public void onCompleted(Response response) {
              FacebookRequestError error = response.getError();
              if (error != null) {
                Logger.i("FacebookActivity", "Posting score to fb wall automatically has failed with error: " + error);
              } else {
                if (onSuccessRunnable != null) {
                  onSuccessRunnable.run();
                }

                // Success is judged by an id in the response; if reading it fails, only a warning
                // is logged and no toast appears, although onSuccessRunnable has already run.
                GraphObject graphObject = response.getGraphObject();
                JSONObject jsonObject = graphObject.getInnerJSONObject();
                try {
                  jsonObject.getString("id");
                  Toast.makeText(getApplicationContext(), fbScorePostedString, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                  Logger.w("FacebookActivity", "JSON error " + e.getMessage());
                }
              }
            }
          };

          Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

          // Sends the POST from a background task; the callback above receives the response.
          RequestAsyncTask task = new RequestAsyncTask(request);
          task.execute();
        } else {
          Logger.i("FacebookActivity", exception + "");
        }
      }
    });
  }

  /**
   * True when every element of subset is in superset; an empty subset gives true.
   */
  private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    for (String string : subset) {
      if (!superset.contains(string)) {
        return false;
      }
    }
    return true;
  }

  private String getScorePostDescriptionStringFormatted(int score, String gameName) {
    String scorePostDescription = fbScorePostDescription;
    return String.format(getCurrentLocale(), "\n" + scorePostDescription + " %d", gameName, score);
  }

  /**
   * Shares the score through the feed dialog instead of posting directly, so no publish permission
   * is requested.
   */
  public void postScoreToWallWithDialog(int score, String gameName) {
    postToWall(fbScorePostName,
               fbScorePostCaption,
               getScorePostDescriptionStringFormatted(score, gameName),
               fbScorePostedString,
               fbNetworkErrorString,
               fbScoreOfflineString);
  }

  public void postInviteToWall() {
    postToWall(fbInvitePostName, fbInvitePostCaption, fbInvitePostDescription, fbInvitePostedString, fbNetworkErrorString, fbInviteOfflineString);
  }

  /**
   * Switches to the UI thread, checks connectivity, then opens the active session with login UI
   * allowed. The dialog is shown only when the session callback reports the session opened;
   * otherwise the exception is logged.
   */
  private void postToWall(final String name, final String caption, final String description, final String postedString, final String networkErrorString, final String offlineString) {
    runOnUiThread(new Runnable() {

      @SuppressWarnings("synthetic-access")
      @Override
      public void run() {
        if (!isOnline()) {
          Toast.makeText(getApplicationContext(), offlineString, Toast.LENGTH_SHORT).show();
          return;
        }

        Session.openActiveSession(FacebookActivity.this, true, new Session.StatusCallback() {

          // callback when session changes state
          @Override
          public void call(final Session session, final SessionState state, final Exception exception) {
            if (session.isOpened()) {
              showPostDialog(name, caption, description, postedString, networkErrorString);
            } else {
              Logger.w("FacebookActivity", exception + "");
            }
          }
        });
      }
    });
  }

  /**
   * Shows the feed dialog with the same link and picture as the direct post. Completion with a
   * post_id toasts postedString, completion without a post_id or error shows nothing, cancellation
   * is silent, and any other error toasts networkErrorString.
   */
  private void showPostDialog(final String name, final String caption, final String description, final String postedString, final String networkErrorString) {
    Bundle postParams = new Bundle();
    postParams.putString("name", name);
    postParams.putString("caption", caption);
    postParams.putString("description", description);
    String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
    postParams.putString("link", link);
    String picture = "https://" + AppLibraryApp.HOMECLOUD_IP + "/fiszki/icons/" + getPackageName() + ".png";
    postParams.putString("picture", picture);

    // Uses whatever session is active at call time; postToWall calls this only after that session
    // reported opened.
    WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), postParams);

    WebDialog dialog = feedDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void onComplete(Bundle values, FacebookException error) {
        if (error == null) {
          // When the story is posted, echo the success
          String postId = values.getString("post_id");
          if (postId != null) {
            Toast.makeText(FacebookActivity.this, postedString, Toast.LENGTH_SHORT).show();
          }
        } else if (!(error instanceof FacebookOperationCanceledException)) {
          // An error occurred, we need to handle the error
          Toast.makeText(FacebookActivity.this, networkErrorString, Toast.LENGTH_SHORT).show();
        }
      }
    }).build();
    dialog.show();
  }

  /**
   * Shows the app-request dialog on the UI thread, using the active session and
   * fbInvitePostCaption as the message. Unlike the wall posts, it neither checks isOnline nor
   * opens a session first.
   */
  public void showInviteDialog() {
    runOnUiThread(new Runnable() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void run() {
        String message = fbInvitePostCaption;

        Bundle params = new Bundle();
        params.putString("message", message);
        WebDialog.Builder builder = new WebDialog.Builder(FacebookActivity.this,
                                                          Session.getActiveSession(), "apprequests", params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
          @Override
          public void onComplete(Bundle values, FacebookException error) {
            if (error != null) {
              // A service error with code 4201 is kept silent like a cancellation; any other error
              // toasts fbNetworkErrorString.
              boolean errorWasEmpty = error instanceof FacebookServiceException
                                      && ((FacebookServiceException) error).getRequestError().getErrorCode() == 4201;
              if (!(error instanceof FacebookOperationCanceledException) && !errorWasEmpty) {
                toastOnUIThread(fbNetworkErrorString);
              }
            } else {
              // A request id in the result means the invites were sent.
              final String requestId = values.getString("request");
              if (requestId != null) {
                toastOnUIThread(fbInviteSentString);
              }
            }
          }
        });

        WebDialog dialog = builder.build();
        // The window is made fullscreen before show, so the dialog opens that way.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
      }
    });
  }

  @Override
  public boolean isOnline() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

    // Connecting counts as online, so a connection that is still being set up passes the check.
    return activeNetworkInfo != null && (activeNetworkInfo.isConnectedOrConnecting());
  }

  /**
   * Reports SUCCESS at once when a session is already open. Otherwise it opens a session with
   * login UI and calls back only when a state other than OPENING or CLOSED_LOGIN_FAILED arrives,
   * so this path gives no callback for a failed login.
   */
  public void loginToFacebook(final SocialScoreboardDataObtainer.LoginCallback callback) {
    if (!isLoggedInToFacebook()) {
      Session.openActiveSession(this, true, new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
          // this function can be called multiple times - when state is OPENING we don't know if user did successfully logged in yet
          // also if error occured (problems with connection etc) state will be CLOSED_LOGIN_FAILED 
          if (state != SessionState.OPENING && state != SessionState.CLOSED_LOGIN_FAILED) {
            // any other state is final, so we notify the listener whether the user is logged in or not
            SocialScoreboardDataObtainer.SocialResult result = isLoggedInToFacebook() ? SocialScoreboardDataObtainer.SocialResult.SUCCESS
                                                                                     : SocialScoreboardDataObtainer.SocialResult.UNKNOWN;
            callback.onResult(result);
          }
        }
      });
    } else {
      callback.onResult(SocialScoreboardDataObtainer.SocialResult.SUCCESS);
    }
  }

  /**
   * Opens the active session with login UI disabled, so no screen appears, and returns true only
   * when a session comes back opened. loginToFacebook's callback also uses it to choose between
   * SUCCESS and UNKNOWN.
   */
  public boolean isLoggedInToFacebook() {
    Session session = Session.openActiveSession(this, false, null);
    return session != null && session.isOpened();
  }

  /**
   * Closes the active session and clears its cached token, so a later open without login UI has
   * nothing to restore.
   */
  protected void closeFacebookSession() {
    Session activeSession = Session.getActiveSession();
    if (activeSession != null) {
      activeSession.closeAndClearTokenInformation();
    }
  }

  /**
   * Serves scoreboard data through the activity's active session. The ids it returns carry
   * getUserIdPrefix, and the photo URLs use the id without that prefix through
   * getNonprefixedUserId.
   */
  private static class FacebookScoreboardDataObtainer extends SocialScoreboardDataObtainer {

    /**
     * Used for runOnUiThread and showInviteDialog.
     */
    private FacebookActivity activity;

    public FacebookScoreboardDataObtainer(FacebookActivity activity) {
      this.activity = activity;
    }

    @Override
    public void getCurrentUserInfo(final UserInfoCallback callback) {
      Session session = Session.getActiveSession();
      if (session == null || !session.isOpened()) {
        callback.onResult(null, null, SocialResult.UNKNOWN);
        return;
      }

      // make request to the /me API
      final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

        // callback after Graph API response with user object
        @Override
        public void onCompleted(GraphUser user, Response response) {
          if (user != null) {
            String userId = getUserIdPrefix() + user.getId();
            callback.onResult(userId, user.getName(), SocialResult.SUCCESS);
          } else {
            callback.onResult(null, null, SocialResult.NETWORK_ERROR);
          }
        }
      });

      // execute the request on the UI thread
      this.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Request.executeBatchAsync(request);
        }
      });
    }

    @Override
    public void getFriends(final FriendsCallback callback) {
      Session session = Session.getActiveSession();
      if (session == null || !session.isOpened()) {
        callback.onResult(null, SocialResult.UNKNOWN);
        return;
      }

      final Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
        @Override
        public void onCompleted(List<GraphUser> friends, Response response) {
          if (friends != null) {
            List<String> friendsIds = new ArrayList<String>();
            for (int i = 0; i < friends.size(); i++) {
              String userId = getUserIdPrefix() + friends.get(i).getId();
              friendsIds.add(userId);
            }

            callback.onResult(friendsIds, SocialResult.SUCCESS);
          } else {
            callback.onResult(null, SocialResult.NETWORK_ERROR);
          }
        }
      });

      // execute the request on the UI thread
      this.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Request.executeBatchAsync(request);
        }
      });
    }

    @Override
    public String getUserPhotoURLFromCloudinary(String id) {
      // Both photo URLs ask for a 50 by 50 image; Locale.US keeps the formatting independent of
      // the device locale.
      return String.format(Locale.US, "https://res.cloudinary.com/demo/image/facebook/w_50,h_50,c_scale/%s.png", getNonprefixedUserId(id));
    }

    @Override
    public String getUserPhotoURL(String id) {
      return String.format(Locale.US, "https://graph.facebook.com/%s/picture?width=50&height=50", getNonprefixedUserId(id));
    }

    @Override
    public boolean inviteFriendsIfPossible() {
      // Returns true without waiting, because showInviteDialog only schedules the dialog on the UI
      // thread.
      this.activity.showInviteDialog();

      return true;
    }

    @Override
    public String getUserIdPrefix() {
      // getCurrentUserInfo and getFriends put this in front of every id, e.g. "fb_123".
      return "fb_";
    }

  }
}
