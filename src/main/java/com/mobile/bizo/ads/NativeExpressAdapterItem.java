/*
 * Holds either a user item or an ad, and counts as an ad exactly when the user item is null. An ad
 * item may carry a remote view and a locally composed view, and the composed one is shown first.
 */
package com.mobile.bizo.ads;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/* For NativeExpressAdapter */
public class NativeExpressAdapterItem<T> {
	public final T item;
	
	protected View adView;
	protected View localAdView;

	public NativeExpressAdapterItem(T item) {
		super();
		
		this.item = item;
		this.adView = null;
	}

	public NativeExpressAdapterItem(View adView) {
		super();
		
		this.item = null;
		this.adView = adView;
	}
	
	public boolean isAdItem() {
		return item == null;
	}
	
	public void setLocalAdView(View localAdView) {
		this.localAdView = localAdView;
	}
	
	public View getAvailableAdView() {
		// Falls back to the remote view only when no local view has been set.
		return localAdView != null ? localAdView : adView;
	}
	
	public static <T> List<NativeExpressAdapterItem<T>> convertItems(List<T> items) {
		List<NativeExpressAdapterItem<T>> nativeExpressItems = new ArrayList<NativeExpressAdapterItem<T>>();
		
		for (T item : items) {
			nativeExpressItems.add(new NativeExpressAdapterItem<T>(item));
		}
		
		return nativeExpressItems;
	}

	public void destroyAdView() {
		// Does nothing by default
	}
}
