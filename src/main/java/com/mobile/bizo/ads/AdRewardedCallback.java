package com.mobile.bizo.ads;

/**
 * @Deprecated - use AdCallback
 */
@Deprecated
public abstract class AdRewardedCallback extends AdCallback {

}
