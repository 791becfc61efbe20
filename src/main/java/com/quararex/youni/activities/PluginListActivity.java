package com.quararex.youni.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All the plugins ("apk_plugin_list"), by name and summary; a plugin opens its detail.
 */
public class PluginListActivity extends Activity implements AdapterView.OnItemClickListener {
	private List<PluginInfo> plugins;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		Object list = getIntent().getSerializableExtra("apk_plugin_list");
		plugins = list instanceof List ? (List<PluginInfo>) list : new ArrayList<PluginInfo>();
		Button back = (Button) findViewById(R.id.back);
		String backName = getIntent().getStringExtra("btn_back_name");
		if (!TextUtils.isEmpty(backName)) {
			back.setText(backName);
		}
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.plugin_more_tools);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<PluginInfo>(this, android.R.layout.simple_list_item_2,
				android.R.id.text1, plugins) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				PluginInfo plugin = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(plugin.title);
				((TextView) view.findViewById(android.R.id.text2)).setText(plugin.getShortSummary());
				return view;
			}
		});
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PluginUtils.openPluginDetail(this, plugins.get(position));
	}
}
