// Stand-in for the Facebook SDK 3.x's SessionState.
package com.facebook;

public enum SessionState {
    OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
