// Stand-in for Amazon IAP's Receipt: an owned (or cancelled) SKU.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final boolean canceled;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, boolean canceled, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.canceled = canceled;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    /**
     * This stub's JSON holds only receiptId, sku and cancelDate; a real receipt's JSON also
     * carries fields such as productType and purchaseDate.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId).put("sku", sku).put("cancelDate", cancelDate != null ? cancelDate.getTime() : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
