/*
 * Parses a resource list reply into one list of SaleItem objects. With resultCode 0, the text,
 * image and video resources are read in that order and tagged with types 1, 2 and 3. The combined
 * list is then sorted by updateTimestamp, oldest first. timeInterval and totalResourceCount are
 * stored from the same reply.
 */
package com.quararex.qp.api2;

import com.quararex.qp.modules.transaction.SaleItem;
import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceListResponse extends BaseResponse {

	static final String TAG = ResourceListResponse.class.getSimpleName();
	private int resultCode = -1;

	public ResourceListResponse() {
	}

	@Override
	public final void begin() {
	}

	public final int getResultCode() {
		return this.resultCode;
	}

	/**
	 * Null before parseBody runs. After it, this is a list, empty when resultCode is not 0.
	 */
	public final ArrayList<SaleItem> getResources() {
		return this.resources;
	}

	ArrayList<SaleItem> resources;

	private int timeInterval;
	private int totalResourceCount;

	@Override
	public final void parseBody(String content) throws HttpException {
		content = stripControlChars(content);
		resources = new ArrayList<SaleItem>();

		try {
			JSONObject body = new JSONObject(content);

			this.resultCode = body.getInt("resultCode");

			if (this.resultCode == 0) {
				// optInt gives 0 when the key is absent or not a number.
				this.timeInterval = body.optInt("timeInterval");
				this.totalResourceCount = body.optInt("totalResourceCount");

				JSONArray textResources;
				// Each of the three arrays is optional. A key that is present but is not an array
				// throws, and parsing ends in the catch below.
				if (body.has("textResources")) {
					textResources = body.getJSONArray("textResources");

					int length = textResources.length();
					for (int i = 0; i < length; i++) {
						JSONObject textResource = textResources
								.getJSONObject(i);

						resources.add(new SaleItem(textResource, 1));
					}
				}

				if (body.has("imageResources")) {
					JSONArray imageResources = body
							.getJSONArray("imageResources");

					int length = imageResources.length();
					for (int i = 0; i < length; i++) {
						JSONObject imageResource = imageResources
								.getJSONObject(i);

						resources.add(new SaleItem(imageResource, 2));
					}
				}

				if (body.has("videoResources")) {
					JSONArray videoResources = body
							.getJSONArray("videoResources");

					int length = videoResources.length();
					for (int i = 0; i < length; i++) {
						JSONObject videoResource = videoResources
								.getJSONObject(i);

						resources.add(new SaleItem(videoResource, 3));
					}
				}

				// Collections.sort is stable, so items with equal updateTimestamp keep the text,
				// image, video order from above. For example, timestamps 5, 2, 5 become 2, 5, 5,
				// with the two 5s in their earlier order.
				Collections.sort(resources, new Comparator() {
					public final int compare(Object o1, Object o2) {
						SaleItem item1 = (SaleItem) o1;
						SaleItem item2 = (SaleItem) o2;
						return Long.valueOf(item1.updateTimestamp).compareTo(
								Long.valueOf(item2.updateTimestamp));
					}
				});
			}
		} catch (JSONException e) {
			// A malformed body is logged and the reply counts as failed (resultCode -1), so
			// callers keep what they show; other fields parsed before the failure keep their values.
			e.printStackTrace();
			this.resultCode = -1;
		}
	}

}
