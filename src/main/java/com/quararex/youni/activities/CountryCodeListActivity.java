package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.Locale;

/**
 * The countries to log in from, with their calling codes, named in the phone's language. The
 * chosen one goes back as "code" (digits only) and "name".
 */
public class CountryCodeListActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final int[] zhCodes = {
			86, 852, 853, 886, 1, 1, 44, 81, 82, 65, 60, 66, 84, 63, 62, 91, 61, 64, 49, 33, 39, 34, 7, 31,
			41, 46, 55, 52, 27, 20, 971, 90 };

	public static final String[] zhNames = {
			"中国", "中国香港", "中国澳门", "中国台湾", "美国", "加拿大", "英国", "日本", "韩国", "新加坡", "马来西亚", "泰国", "越南", "菲律宾",
			"印度尼西亚", "印度", "澳大利亚", "新西兰", "德国", "法国", "意大利", "西班牙", "俄罗斯", "荷兰", "瑞士", "瑞典", "巴西", "墨西哥",
			"南非", "埃及", "阿联酋", "土耳其" };

	public static final String[] twNames = {
			"中國", "中國香港", "中國澳門", "中國台灣", "美國", "加拿大", "英國", "日本", "韓國", "新加坡", "馬來西亞", "泰國", "越南", "菲律賓",
			"印度尼西亞", "印度", "澳大利亞", "紐西蘭", "德國", "法國", "義大利", "西班牙", "俄羅斯", "荷蘭", "瑞士", "瑞典", "巴西", "墨西哥",
			"南非", "埃及", "阿聯酋", "土耳其" };

	public static final int[] enCodes = {
			61, 55, 1, 86, 20, 33, 49, 852, 91, 62, 39, 81, 853, 60, 52, 31, 64, 63, 7, 65, 27, 82, 34, 46,
			41, 886, 66, 90, 971, 44, 1, 84 };

	public static final String[] enNames = {
			"Australia", "Brazil", "Canada", "China", "Egypt", "France", "Germany", "Hong Kong", "India",
			"Indonesia", "Italy", "Japan", "Macao", "Malaysia", "Mexico", "Netherlands", "New Zealand",
			"Philippines", "Russia", "Singapore", "South Africa", "South Korea", "Spain", "Sweden",
			"Switzerland", "Taiwan", "Thailand", "Turkey", "United Arab Emirates", "United Kingdom",
			"United States", "Vietnam" };

	private int[] codes;
	private String[] names;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.country_code_title);
		Locale locale = Locale.getDefault();
		if ("zh".equalsIgnoreCase(locale.getLanguage())) {
			codes = zhCodes;
			names = "TW".equalsIgnoreCase(locale.getCountry()) ? twNames : zhNames;
		} else {
			codes = enCodes;
			names = enNames;
		}
		String[] rows = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			rows[i] = names[i] + " (+" + codes[i] + ")";
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("code", String.valueOf(codes[position]));
		data.putExtra("name", names[position]);
		setResult(RESULT_OK, data);
		finish();
	}
}
