/*
 * Wraps each user item in an adapter item, then, while constructing, inserts ad items at evenly
 * spaced positions into the same list the ArrayAdapter displays. Each ad item shows a view
 * composed from the local ad manager's downloaded ads, or from its default ads when no downloaded
 * ones exist. getView sends ad positions to getAdItemView and all other positions to the abstract
 * getNonAdItemView, and destroyAds takes the ad items back out.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.ads.AdSize;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * Adapter which inserts native ad items between user items.
 */
public abstract class NativeExpressAdapter<T> extends ArrayAdapter<NativeExpressAdapterItem<T>> {
	public static class NativeAdsConfig {
		public static final AdSize MIN_AD_SIZE = new AdSize(280, 80);
		
		public final int firstAdPos;
		public final int adsPosDiff;
		public final int maxAds;
		public final AdSize adSize;
		public final String adUnitId;
		
		public NativeAdsConfig(int firstAdPos, int adsPosDiff, int maxAds, AdSize adSize, String adUnitId) {
			super();
			
			this.firstAdPos = firstAdPos;
			this.adsPosDiff = adsPosDiff;
			this.maxAds = maxAds;
			this.adSize = adSize;
			this.adUnitId = adUnitId;
		}
	}
	
	/**
	 * The same list is handed to ArrayAdapter, so inserting into or removing from this field
	 * changes what the adapter counts and shows.
	 */
	private List<NativeExpressAdapterItem<T>> objects;
	
	private NativeAdsManager localAdsManager;
	private NativeAdsComposer localAdsComposer;
	
	private int allAdsCount;
	
	public NativeExpressAdapter(Context context, List<T> objects, NativeAdsConfig nativeAdsConfig, NativeAdsManager localAdsManager, NativeAdsComposer localAdsComposer) {
		this(context, 0, 0, NativeExpressAdapterItem.convertItems(objects), nativeAdsConfig, localAdsManager, localAdsComposer);
	}
	
	private NativeExpressAdapter(Context context, int resource, int textViewResourceId, List<NativeExpressAdapterItem<T>> objects, NativeAdsConfig nativeAdsConfig, NativeAdsManager localAdsManager, NativeAdsComposer localAdsComposer) {
		super(context, resource, textViewResourceId, objects);

		this.objects = objects;
				
		this.localAdsManager = localAdsManager;
		this.localAdsComposer = localAdsComposer;
		
		// Initialize ads after setting everything else
		initAds(context, nativeAdsConfig);
	}
	
	protected void initAds(Context context, NativeAdsConfig nativeAdsConfig) {
		List<? extends NativeAdData> nativeAdsDataList = localAdsManager.createDownloadedNativeAdData();
		if (nativeAdsDataList == null || nativeAdsDataList.isEmpty()) {
			nativeAdsDataList = localAdsManager.createDefaultNativeAdData();
		}
		Collections.shuffle(nativeAdsDataList);
		
		// Compute all ads count limited by max
		int maxAds = nativeAdsConfig.maxAds;
		// getCount() still holds only user items here. With 10 items, firstAdPos 2 and adsPosDiff
		// 3: (10-2-1)/3 = 2, plus 1 because 2 < 10, so 3 slots; maxAds 5 then gives 3 ads.
		// adsPosDiff must be nonzero.
		int allAdsCountToInsertSpace = (getCount() - nativeAdsConfig.firstAdPos - 1) / nativeAdsConfig.adsPosDiff;
		// When firstAdPos is at or past the end, the division gives 0 or a negative number and no
		// ads are inserted.
		if (nativeAdsConfig.firstAdPos < getCount()) {
			allAdsCountToInsertSpace++;
		}
		
		allAdsCount = Math.min(maxAds, allAdsCountToInsertSpace);
		for (int localAdIndex = 0; localAdIndex < allAdsCount; localAdIndex++) {
			// Wraps around the shuffled list, so ads repeat when more slots exist than ads.
			NativeAdData localAdData = nativeAdsDataList.get(localAdIndex % nativeAdsDataList.size());
			
			// Positions are counted in the growing list, so the example gives 2, 5 and 8, with
			// adsPosDiff - 1 user items between neighbouring ads.
			int adItemPosition = nativeAdsConfig.firstAdPos + nativeAdsConfig.adsPosDiff * localAdIndex;
			
			View localAdView = createNativeExpressAdView(context, nativeAdsConfig);
			NativeExpressAdapterItem<T> localAdItem = new NativeExpressAdapterItem<T>(localAdView);
			
			objects.add(adItemPosition, localAdItem);

			int adWidth = nativeAdsConfig.adSize.getWidthInPixels(context);
			int adHeight = nativeAdsConfig.adSize.getHeightInPixels(context);
			localAdItem.setLocalAdView(localAdsComposer.composeAd(context, localAdData, adWidth, adHeight));
			
			notifyDataSetChanged();
		}
	}

	/**
	 * Default has no remote ad view, so ad items rely on the locally composed view.
	 */
	protected View createNativeExpressAdView(Context context, NativeAdsConfig nativeAdsConfig) {
		return null;
	}
	
	public View getAdItemView(View availableAdView, int position, View convertView, ViewGroup parent) {
		// Default implementation doesn't do anything
		return availableAdView;
	}
	
	public abstract View getNonAdItemView(T item, int position, View convertView, ViewGroup parent);
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NativeExpressAdapterItem<T> adapterItem = getItem(position);
		// An adapter item whose user item is null counts as an ad item here.
		if (adapterItem.isAdItem()) {
			View nativeAdView = adapterItem.getAvailableAdView();
			return getAdItemView(nativeAdView, position, convertView, parent);
		} else {
			return getNonAdItemView(adapterItem.item, position, convertView, parent);
		}
	}
	
	/**
	 * Goes through the list with its iterator so that items can be removed while iterating.
	 */
	public synchronized void destroyAds() {
		Iterator<NativeExpressAdapterItem<T>> it = objects.iterator();
		while (it.hasNext()) {
			NativeExpressAdapterItem<T> adapterItem = it.next();
			if (adapterItem.isAdItem()) {
				adapterItem.destroyAdView();
				it.remove();
			}
		}
		
		notifyDataSetChanged();
	}
	
	@SuppressWarnings("unchecked")
	public T getUserItemFromAdapterItem(Object adapterItem) {
		if (adapterItem instanceof NativeExpressAdapterItem<?>) {
			try {
				return ((NativeExpressAdapterItem<T>)adapterItem).item;
			} catch (ClassCastException e) { }
		}
		
		return null;
	}
}
