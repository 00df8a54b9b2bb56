// Stand-in for Firebase Remote Config's settings: the fetch interval only spaces out fetches to a server, and there is none.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
