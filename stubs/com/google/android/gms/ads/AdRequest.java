// Stand-in for Google Mobile Ads' AdRequest: there is no ad server, so a request carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class AdRequest {

    public static class Builder {

        /** Network extras only matter to an ad server; none is reached here. */
        public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
