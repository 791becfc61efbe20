/*
 * Declares callbacks for banner close, show and click events keyed by banner id, plus a
 * card-parameter click.
 */
package com.quararex.youni.modules.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public interface AdEventListener {
	
	public void onAdClosed(int bannerId);

	public void onAdShown(int bannerId);
	
	public void onClick(int bannerId);

	public void onTextParamClick(JSONObject card, int id) throws JSONException;
}
