package com.quararex.youni.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.youni.R;

/**
 * What to do with the number of a business card in a message ("number"): call it, write to it,
 * keep it in the contacts or copy it.
 */
public class SelectOperatorVcardActivity extends Activity implements AdapterView.OnItemClickListener {
	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		number = getIntent().getStringExtra("number");
		setContentView(R.layout.list_activity);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((android.widget.TextView) findViewById(R.id.title)).setText(number);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.vcard_operations)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		switch (position) {
		case 0:
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
			break;
		case 1:
			intent = new Intent("com.quararex.youni.chat.send");
			intent.setType("chat/single");
			intent.setPackage(getPackageName());
			intent.putExtra("number", number);
			break;
		case 2:
			intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			break;
		default:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, number));
			Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
			break;
		}
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(this, R.string.no_available_app, Toast.LENGTH_SHORT).show();
			}
		}
		setResult(RESULT_OK);
		finish();
	}
}
