/*
 * Shows a copy menu for a piece of text and, when given, a list of URLs that go with it. With no
 * URLs the menu has one item that copies the text. With URLs, item 0 copies the text and each
 * further item copies one URL, labelled with the copy-link string. Text and URLs come from
 * fragment arguments set by one of the two factory methods and read back in onCreate before the
 * dialog is built.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.util.ArrayList;

public class CopyDialog extends DialogFragment {
	
	private String text;
	/**
	 * Null when the dialog was made by newInstance, which sets no url_array; onCreateDialog then
	 * takes the single-item path.
	 */
	private ArrayList<String> urlList;

	public static CopyDialog newInstance(String text){
		CopyDialog dialog = new CopyDialog();
		
		Bundle args = new Bundle();
		args.putString("text", text);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	/**
	 * An empty list is treated like no list and gives the single-item menu.
	 */
	public static CopyDialog newInstanceWithUrls(String text, ArrayList<String> urls){
		CopyDialog dialog = new CopyDialog();
		
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putStringArrayList("url_array", urls);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = getArguments().getString("text");
		urlList = getArguments().getStringArrayList("url_array");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
		// Uses the older android.text.ClipboardManager, whose setText takes a CharSequence; both
		// click handlers share this one instance.
		final ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if(urlList != null && urlList.size() > 0){
			// Inserting the plain copy label at 0 shifts each URL up by one, so a menu position
			// matches its urlList index: with two URLs, item 2 copies urlList.get(2), the second
			// URL. The insert works on a fresh copy of the arguments' list, so each run of this
			// method starts again from the URLs alone.
			urlList = new ArrayList<String>(getArguments().getStringArrayList("url_array"));
			urlList.add(0, getString(R.string.wine_copy));
			String[] list = new String[urlList.size()];
			// Item 0 keeps the bare copy label; only the URL entries get the copy-link prefix.
			list[0] = urlList.get(0);
			for(int i = 1; i < urlList.size(); i++){
				list[i] = getString(R.string.wine_copy_link) + " " + urlList.get(i);
			}
			builder.setItems(list, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Position 0 copies the whole text; any other position copies the URL at the
					// same index of the shifted list.
					if(which == 0)
						cm.setText(text);
					else
						cm.setText(urlList.get(which));
					Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
				}
				
			});
		}else{
			// Single item, so every click copies the text whatever the position.
			String[] list = {getString(R.string.wine_copy)};
			builder.setItems(list, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cm.setText(text);
					Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
				}
			});
		}
		builder.setTitleResId(R.string.wine_feed_op);
		WineAlertDialog dialog = builder.create();
		return dialog;
	}
	
	
}
