/*
 * Parses a purchase-record reply. The reply's resultCode is stored, and when it is 0 the purchase
 * records of the first commodity entry become PurchaseRecord objects that getRecords returns.
 */
package com.quararex.qp.api2;

import com.quararex.qp.modules.transaction.PurchaseRecord;
import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecordsResponse extends BaseResponse {

	static final String TAG = PurchaseRecordsResponse.class.getSimpleName();
	private int resultCode = -1;

	public PurchaseRecordsResponse() {
	}

	@Override
	public final void begin() {
	}

	public final int getResultCode() {
		return this.resultCode;
	}

	/**
	 * Returns null until parseBody has run. After that it is a list, which is empty when
	 * resultCode is not 0 or the reply holds no entries.
	 */
	public final ArrayList<PurchaseRecord> getRecords() {
		return records;
	}

	ArrayList<PurchaseRecord> records;

	private String resourceId;

	@Override
	public final void parseBody(String body) throws HttpException {
		body = stripControlChars(body);
		records = new ArrayList<PurchaseRecord>();

		try {
			JSONObject respBody = new JSONObject(body);
			// getInt throws when the key is missing or the body is not JSON, which leaves
			// resultCode at its previous value, -1 on a new object.
			this.resultCode = respBody.getInt("resultCode");

			if (this.resultCode == 0) {
				// This local shadows the field, which is why the loop below adds to this.records.
				JSONArray records = respBody
						.optJSONArray("commodityPurchaseRecords");

				if (records != null && records.length() > 0) {
					// Only the first commodity entry is read, and any further entries in the array
					// are ignored.
					JSONObject commodityRecord = records.getJSONObject(0);

					this.resourceId = commodityRecord.optString("resourceId");

					JSONArray tstps = commodityRecord
							.optJSONArray("purchaseRecords");

					int length = tstps == null ? 0 : tstps.length();
					for (int i = 0; i < length; i++) {
						JSONObject timeStamp = tstps.getJSONObject(i);
						PurchaseRecord record = new PurchaseRecord(timeStamp);
						this.records.add(record);
					}
				}
			}
		} catch (JSONException e) {
			// A failure partway through the loop keeps the records already added, with resultCode
			// still 0.
			e.printStackTrace();
		}
	}
}
