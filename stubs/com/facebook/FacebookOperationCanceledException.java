// Stand-in for the Facebook SDK 3.x's FacebookOperationCanceledException: the user did not go on (here: no login UI exists).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
