/*
 * Builds one of several alert dialogs chosen by an integer id that onCreate reads from the
 * fragment arguments, before onCreateDialog switches on it. Most cases also read values such as a
 * phone number, a name, a title resource or screen size from the same bundle. The blacklist case
 * looks up the number's recipient id through the SMS provider and refuses numbers already listed.
 * It then inserts a blacklist row and refreshes blacklist statistics. The network case switches
 * access point on a worker thread, and the back picture case shows a list whose rows start a
 * picture grid or a gallery pick.
 */
package com.quararex.youni.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BackPictureGridActivity;
import com.quararex.youni.activities.SettingsBlackListActivity;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialog's content depends only on the id in its arguments. Ids other than 1 and 7 to 13 make
 * onCreateDialog throw.
 */
public class ChatDialogFragment extends DialogFragment {

    /**
     * Set from the DIALOG_ID argument in onCreate, which runs before onCreateDialog. A missing key
     * reads as 0, not -1, and 0 reaches the default case.
     */
    int dialogId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        dialogId = args.getInt("DIALOG_ID");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays null when the fragment has no activity, so null is returned in that case.
        Dialog d = null;
        final Context ctx = getActivity();
        if (ctx != null) {
            Bundle arguments = getArguments();
            // Each handled id builds its dialog with the app's own alert builder, and an unhandled
            // id throws rather than returning null.
            switch (dialogId) {
            case 1: // ask to become the default SMS app
                d = new YNAlertDialog.Builder(ctx)
                        .setMessage(R.string.set_as_default_sms_message_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(ctx
                                .getString(R.string.set_as_default_sms_message))
                        .setNeutralButton(R.string.set_as_default_sms_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        String packageName = ctx
                                                .getPackageName();
                                        // Asks the system to show its change-default-SMS-app
                                        // prompt for this package. The user's answer is not
                                        // observed here.
                                        Intent intent = new Intent(
                                                "android.provider.Telephony.ACTION_CHANGE_DEFAULT");
                                        intent.putExtra("package", packageName);
                                        startActivity(intent);
                                    }
                                }).create();
                // Only outside touches are blocked here. The cancelable flag is left as the
                // builder sets it.
                d.setCanceledOnTouchOutside(false);
                break;
            case 7: // add the number to the black list
                // Without arguments no dialog is built, and null is returned for this id.
                if (arguments != null) {
                    final String number = arguments.getString("number");
                    final String name = arguments.getString("name");
                    d = new YNAlertDialog.Builder(ctx)
                            .setMessage(R.string.menu_add_blacak_list)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(
                                    getString(R.string.add_to_black_list_notification,
                                            name))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.sure,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            EventLogger.logEvent(ctx,
                                                    "black_list",
                                                    "chat-click");
                                            // Recipient id of the number. It stays empty when the
                                            // number itself is empty, and that empty id is what
                                            // gets stored in the row.
                                            String rid = "";
                                            if (!TextUtils.isEmpty(number)) {
                                                Cursor cursor = null;
                                                try {
                                                    // The projection carries its own FROM and WHERE
                                                    // clauses over canonical_addresses and ends with
                                                    // "--", so whatever the provider appends to the
                                                    // statement is read as an SQL comment. The number is
                                                    // quoted with sqlEscapeString and compared with
                                                    // PHONE_NUMBERS_EQUAL, so differently formatted
                                                    // forms of the same number match.
                                                    cursor = ctx.getContentResolver()
                                                            .query(Uri.parse("content://sms/"),
                                                                    new String[] { "canonical_addresses._id from canonical_addresses where PHONE_NUMBERS_EQUAL(canonical_addresses.address, "
                                                                            + DatabaseUtils.sqlEscapeString(number)
                                                                            + ") --" },
                                                                    null, null,
                                                                    null);
                                                    // Only the first matching row is used: the loop
                                                    // reads one id and then breaks.
                                                    while (cursor.moveToNext()) {
                                                        rid = "" + cursor.getInt(0);
                                                        break;
                                                    }

                                                    // A non-empty number with no canonical address row
                                                    // gets no rid, so the add stops here with the
                                                    // failure toast. The finally block still closes the
                                                    // cursor.
                                                    if (TextUtils.isEmpty(rid)) {
                                                        Toast.makeText(ctx,
                                                                R.string.add_to_black_list_failed, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                } finally {
                                                    if (cursor != null)
                                                        cursor.close();
                                                }
                                            }

                                            // Duplicate check: any existing blacklist row whose
                                            // phone matches the number aborts the add with a toast
                                            // naming the person. String.valueOf turns a null
                                            // number into the text "null" before escaping.
                                            Cursor cursor = null;
                                            try {
                                                cursor = ctx.getContentResolver()
                                                        .query(BlacklistContract.Blacklist.CONTENT_URI,
                                                                new String[] { "blacker_rid" },
                                                                "PHONE_NUMBERS_EQUAL(blacker_phone,"
                                                                        + DatabaseUtils.sqlEscapeString(String.valueOf(number))
                                                                        + ")",
                                                                null,
                                                                null);
                                                if (cursor.getCount() > 0) {
                                                    Toast.makeText(
                                                            ctx,
                                                            getString(
                                                                    R.string.add_duplicate_person_to_black_list,
                                                                    name),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                    return;
                                                }
                                            } finally {
                                                if (cursor != null) {
                                                    cursor.close();
                                                }
                                            }

                                            // The row combines the resolved rid, the shown name,
                                            // the raw number and a sid derived from the number.
                                            String sid = ViewUtils
                                                    .getSid(number);
                                            ContentValues cv = new ContentValues();
                                            cv.put("blacker_rid", rid);
                                            cv.put("blacker_name", name);
                                            cv.put("blacker_phone", number);
                                            cv.put("blacker_sid", sid);
                                            // insert returns the new row's Uri on success, and a
                                            // null result is treated as a failed add.
                                            if (ctx.getContentResolver()
                                                    .insert(BlacklistContract.Blacklist.CONTENT_URI,
                                                            cv) != null) {
                                                Toast.makeText(
                                                        ctx,
                                                        R.string.add_to_black_list_succeed,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                EventLogger.logEventWithLabel(ctx,
                                                        "black_list",
                                                        "chat",
                                                        number);

                                                // Statistics are refreshed only after a successful
                                                // insert.
                                                SettingsBlackListActivity
                                                        .queryStatistics(ctx
                                                                .getContentResolver());
                                            } else {
                                                Toast.makeText(
                                                        ctx,
                                                        R.string.add_to_black_list_failed,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                    }).setCancelable(false).create();
                }
                break;
            case 8: // offer switching from WAP to the net access point
                // The title is a string resource id supplied by the caller in the arguments.
                int resourceId = arguments.getInt("resource_id");
                d = new YNAlertDialog.Builder(ctx)
                        .setMessage(R.string.message_wap_tip_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(resourceId)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.switch_to_net,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        EventLogger
                                                .onEvent(ctx,
                                                        "switch_to_net",
                                                        "clicked");
                                        Toast.makeText(ctx,
                                                R.string.switching,
                                                Toast.LENGTH_SHORT).show();

                                        // The switch runs on its own thread, so the click handler
                                        // returns at once. The result toast is raised from that
                                        // thread through AppContext.showToast, not through ctx.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                boolean result = NetworkHelper
                                                        .switchToNetwork(false,
                                                                ctx);
                                                if (result) {
                                                    AppContext
                                                            .showToast(R.string.switch_successed,
                                                                    Toast.LENGTH_SHORT);
                                                } else {
                                                    AppContext
                                                            .showToast(R.string.switch_failed,
                                                                    Toast.LENGTH_SHORT);
                                                }
                                            }
                                        }.start();
                                    }
                                }).setCancelable(false).create();
                break;
            case 9: // choose a back picture
                final String number = arguments.getString("number");
                final int screenWidth = arguments.getInt("screen_width");
                final int screenHeight = arguments.getInt("screen_height");
                View view = View.inflate(ctx,
                        R.layout.dialog_set_back_picture_view,
                        null);
                ListView listView = (ListView) view.findViewById(R.id.dialog_set_back_picture_view_list);
                // The list holds two rows: position 0 opens the picture grid and position 1 starts
                // a gallery pick. Each row map holds a name and a null icon, but only "name" is
                // bound to the item layout.
                List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", getString(R.string.set_back_picture_select));
                map.put("icon", null);
                data.add(map);
                map = new HashMap<String, Object>();
                map.put("name", getString(R.string.set_back_picture_gallery));
                map.put("icon", null);
                data.add(map);
                SimpleAdapter adapter = new SimpleAdapter(ctx, data, R.layout.dialog_set_back_picture_view_list_item, new String[]{"name"}, new int[]{R.id.name});
                // Drawable values are drawn into the ImageView. Anything else returns false, so
                // SimpleAdapter falls back to its default binding and the name text is set as
                // usual.
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        boolean result = false;
                        if (data instanceof Drawable) {
                            ImageView iv = (ImageView) view;
                            iv.setImageDrawable((Drawable)data);
                            result = true;
                        }
                        return result;
                    }
                });
                listView.setAdapter(adapter);
                d = new YNAlertDialog.Builder(ctx)
                        .setMessage(R.string.dialog_set_back_picture_title)
                        .setView(view)
                        .setNegativeButton(R.string.dialog_set_back_picture_cancel,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton){
                                    }
                                }).create();
                // A final copy of the dialog, so the item listener registered after create can
                // dismiss it.
                final Dialog currentDialog = d;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Position 0 hands the chat number to the grid activity.
                        if (position == 0) {
                            Intent intent = new Intent(ctx, BackPictureGridActivity.class);
                            intent.putExtra("number", number);
                            ctx.startActivity(intent);
                        } else if (position == 1) {
                            // Started through the hosting activity with request code 22, so the
                            // picked image comes back to that activity's onActivityResult, not to
                            // this fragment.
                            PictureIntents.startPick((Activity)ctx, 22);
                        } else if (position == 2) {
                            PictureIntents.startCamera((Activity)ctx, 23);
                        }
                        // The dialog closes after every row click, once the chosen activity has
                        // been started.
                        currentDialog.dismiss();
                    }
                });
                break;
            case 10: // attachment and text are sent separately
                d = new YNAlertDialog.Builder(ctx)
                    .setMessage(R.string.send_attachment_text_seperate_alert_title)
                    .setTitle(R.string.send_attachment_text_seperate_alert)
                    .setPositiveButton(R.string.alert_dialog_i_known, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                break;
            case 11: // sd card changed while archiving
                d = new YNAlertDialog.Builder(ctx)
                    .setIcon(R.drawable.ic_dialog_info)
                    .setMessage(R.string.archive_dlg_title)
                    .setTitle(R.string.archive_sdcard_changed)
                    .setPositiveButton(R.string.alert_dialog_ok, null)
                    .create();
                break;
            case 12: // no network service for location
                d = new YNAlertDialog.Builder(ctx)
                    .setMessage(R.string.location_dialog_no_network_service_title)
                    .setTitle(R.string.location_dialog_no_network_service_content)
                    .setPositiveButton(R.string.location_dialog_no_network_service_btn_set_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog is dismissed before the system wireless settings screen
                            // opens.
                            startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                        }
                    })
                    .setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                break;
            case 13: // no location service
                d = new YNAlertDialog.Builder(ctx)
                    .setMessage(R.string.location_dialog_no_location_service_title)
                    .setTitle(R.string.location_dialog_no_location_service_content)
                    .setPositiveButton(R.string.location_dialog_no_location_service_btn_set_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog is dismissed before the system location source settings
                            // screen opens.
                            startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                        }
                    })
                    .setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                break;
            default:
                // Reached for any id not handled above, including the 0 read when DIALOG_ID is
                // missing.
                throw new IllegalArgumentException("unkown dialog id:" + dialogId);                
            }
        }
        return d;
    }
}
