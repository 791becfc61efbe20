/*
 * Builds the action menu for one comment under a feed: copy the comment, delete it, report it, or
 * cancel. Which items appear depends on whether the logged-in account created the feed or wrote
 * the comment. The menu positions are therefore worked out while building and kept in copyIndex,
 * deleteIndex and reportIndex for the click handler. Delete and report hand their work to tasks
 * that get the target fragment, which must be a WineBaseFragment. Report opens a second, editable
 * dialog held in reportDialog, whose buttons use cancelListener and confirmListener.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.actions.DeleteCommentTask;
import com.quararex.youni.wine.modules.timeline.actions.ShareWithMessageTask;
import com.quararex.youni.wine.storage.SdidNameCache;

import java.util.ArrayList;

public class CommentClickDialog extends DialogFragment {


	/**
	 * Set only when the report item is picked; both listeners below read it, so they run only
	 * after that.
	 */
	private WineAlertDialog reportDialog;
	
	private WineResource feed;
	private WineComment comment;
	
	/**
	 * Menu positions filled in by onCreateDialog; an option that is not offered shares the index
	 * of the option before it.
	 */
	private int copyIndex;
	private int deleteIndex;
	private int reportIndex;

	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			reportDialog.dismiss();
		}
	};

	private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Length of the report text the user typed; an empty entry only shows a warning toast
			// and starts no task.
			int len = reportDialog.getEditText().getText().length();
			WineBaseFragment target = ((WineBaseFragment) CommentClickDialog.this
					.getTargetFragment());
			if (len == 0) {
				Toast.makeText(target.getActivity(),
						R.string.wine_no_content_warning, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Hands the feed, the comment and the open report dialog to the task, which runs
				// with the feed as its parameter.
				new ShareWithMessageTask(target, feed, comment,
						reportDialog).execute(new WineResource[] { feed });
			}
		}
	};

	public static CommentClickDialog newInstance(WineResource resource, WineComment comment) {
		CommentClickDialog dialog = new CommentClickDialog();

		Bundle args = new Bundle();
		args.putSerializable("feed", resource);
		args.putSerializable("comment", comment);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		final Resources res = getResources();
		// Reads the arguments here and copies them to fields, so the report listeners, which are
		// fields and not closures of this method, can see them.
		final WineResource feed = (WineResource) getArguments().getSerializable("feed");
		this.feed = feed;
		final WineComment comment = (WineComment) getArguments().getSerializable("comment");
		this.comment = comment;

		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(activity);
		ArrayList<String> itemList = new ArrayList<String>();
		itemList.add(res.getString(R.string.wine_copy_comment));
		// Item positions depend on which options are offered to the current user
		copyIndex = 0;
		// Delete is offered to the feed's creator and to the comment's author. Example: the feed's
		// creator viewing someone else's comment gets copy 0, delete 1, report 2, cancel 3.
		if (feed.createrSdid.equals(AccountUtils.getNumAccount())
				|| comment.sdid.equals(AccountUtils.getNumAccount())) {
			itemList.add(res.getString(R.string.wine_feed_delete_comment));
			deleteIndex = copyIndex + 1;
		} else {
			// With no delete item, deleteIndex equals copyIndex; the click handler tests copy
			// first, so the delete branch can never be taken.
			deleteIndex = copyIndex;
		}
		// Report is offered on any comment not written by the current account. Example: the author
		// viewing their own comment on their own feed gets copy 0, delete 1, cancel 2, with
		// reportIndex also 1, so the delete test wins.
		if (!comment.sdid.equals(AccountUtils.getNumAccount())) {
			itemList.add(res.getString(R.string.wine_report_comment));
			reportIndex = deleteIndex + 1;
		} else {
			reportIndex = deleteIndex;
		}
		// Cancel is always last, one past reportIndex, so it matches none of the three indexes and
		// clicking it runs no branch.
		itemList.add(res.getString(R.string.wine_record_cancel));
		String[] array = itemList.toArray(new String[0]);
		builder.setTitleResId(R.string.wine_feed_op);
		builder.setItems(array, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				WineBaseFragment target = ((WineBaseFragment) CommentClickDialog.this
						.getTargetFragment());
				if (which == copyIndex) {
					SpannableStringBuilder displayName = new SpannableStringBuilder();
					displayName.append(comment.getDisplayName());
					// A toSdid of null or "0" means the comment replies to no one; otherwise the
					// copied text names the reply target, looked up through SdidNameCache with
					// comment.toUserName.
					if (comment.toSdid != null && !"0".equals(comment.toSdid)) {
						displayName.append(' ').append(res.getString(R.string.reply)).append(' ')
								.append(SdidNameCache.getName(comment.toSdid, comment.toUserName));
					}
					// A full-width colon and a space separate the names from the comment text.
					displayName.append("： ");
					displayName.append(comment.content);
					ClipboardManager cm = (ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(displayName.toString());
					Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
					return;
				} else if (which == deleteIndex) {
					new DeleteCommentTask(target, feed, comment).execute(new WineResource[] { feed });
				} else if (which == reportIndex) {
					// Builds the report dialog with an edit field and shows it over this menu; the
					// listeners look up the target fragment again when pressed.
					reportDialog = new WineAlertDialog.Builder(
							getActivity())
							.setEditMode(4)
							.setNegativeButton(
									R.string.wine_cancel,
									cancelListener)
							.setPositiveButton(
									R.string.wine_confirm,
									confirmListener).create();
					reportDialog.show();
				}
			}
		});
		WineAlertDialog dialog = builder.create();
		return dialog;
	}

}
