/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.ap.ApListAdapter, which the app does not
 * carry: the rows of WifiDetect's hotspot list, each a name and an action button (connect, or for
 * the last placeholder row, get the WiFi key app).
 */
package com.elbebex.wifilocating.sdk.ap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbebex.wifilocating.sdk.api.model.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class ApListAdapter extends BaseAdapter {
	private final Context context;
	private List data = new ArrayList();
	private OnActionClickListener listener;
	private int actionViewId;

	public ApListAdapter(Context context) {
		this.context = context;
	}

	public void setOnActionClickListener(OnActionClickListener listener, int actionViewId) {
		this.listener = listener;
		this.actionViewId = actionViewId;
	}

	public void setData(List data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LinearLayout row = new LinearLayout(context);
		TextView name = new TextView(context);
		final Button action = new Button(context);
		action.setId(actionViewId);
		row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(action);
		ApNetwork network = (ApNetwork) data.get(position);
		if ("-1".equals(network.ssid)) {
			name.setText("更多免费WiFi");
			action.setText("WiFi万能钥匙");
		} else {
			name.setText(network.ssid);
			action.setText(network.isConnecting() ? "连接中" : "连接");
			action.setEnabled(!network.isConnecting());
		}
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(row, action, position);
				}
			}
		});
		return row;
	}
}
