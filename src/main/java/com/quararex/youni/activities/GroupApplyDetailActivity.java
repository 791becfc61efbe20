/*
 * Shows one application to join a group chat and lets the group owner accept or refuse it.
 * onCreate copies the applicant's details from intent extras into fields, fills in the name,
 * message and avatar, and hides both decision buttons unless the application is still pending. All
 * taps go through one onClick switch. Back closes the screen, and the header opens the applicant's
 * profile. Agree and refuse call GroupChatActions and close the screen once the promise succeeds.
 * The jid, phone, msgId, json and sdid fields are written only in onCreate and read later by the
 * click handlers, so onCreate must run before any tap.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.groupchat.GroupChatActions;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PromiseTask;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupApplyDetailActivity extends Activity implements OnClickListener
{
    private static final String  TAG = GroupApplyDetailActivity.class.getSimpleName();

    private ImageView            headPhoto;

    private Button               agreeButton;

    private Button               refuseButton;

    private TextView             nameView;

    private TextView             msgView;

    private String               name;

    private AvatarLoader         avatarLoader;

    private String               avatar;

    /**
     * Read from the "is_apply_pendding" extra and false when absent, so an intent without it shows
     * a read-only screen with no agree or refuse buttons.
     */
    private boolean              isApplyPending;

    String                       jid;

    String                       phone;

    private String               applyText;

    /**
     * JSON text of the stored application message; the refuse path parses it, sets its status to 2
     * and writes it back as the message's subject.
     */
    String                       json;

    /**
     * Holds whichever loading dialog is currently showing; the agree and refuse flows each assign
     * a new one before showing it, and their promise callbacks dismiss it through this field.
     */
    Dialog                       dialog;

    /**
     * Set to this activity in onCreate so the anonymous listeners can build dialogs and reach the
     * content resolver without qualifying the outer instance.
     */
    Context                      context;

    /**
     * Row id of the stored application message, 0 when the extra is missing; it becomes the _ID
     * match in the refuse path's update.
     */
    long                         msgId;

    private String               sdid;

    /**
     * Reads every extra before any view is bound, because the click handlers later depend on these
     * fields and never read the intent again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_group_apply_detail);
        avatarLoader = new AvatarLoader(this);

        Intent intent = getIntent();
        // The key is spelled exactly as written here, so a sender that uses any other spelling
        // gets the default false.
        isApplyPending = intent.getBooleanExtra("is_apply_pendding", false);
        msgId = intent.getLongExtra("msg_id", 0);
        jid = intent.getStringExtra("jid");
        phone = intent.getStringExtra("arg_phone");
        avatar = intent.getStringExtra("arg_avatar");
        applyText = intent.getStringExtra("arg_apply_text");
        json = intent.getStringExtra("json");
        name = intent.getStringExtra("name");
        sdid = intent.getStringExtra("sdid");

        headPhoto = (ImageView) findViewById(R.id.head_photo);
        agreeButton = (Button) findViewById(R.id.agree);
        refuseButton = (Button) findViewById(R.id.refuse);
        nameView = (TextView) findViewById(R.id.name);
        msgView = (TextView) findViewById(R.id.msg);

        findViewById(R.id.back).setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        // The whole header row is clickable, and its id shares a case with head_photo, so either
        // one opens the profile page.
        findViewById(R.id.relativeLayout1).setOnClickListener(this);

        // Only a pending application can still be decided; for any other case the buttons are
        // removed from layout rather than disabled.
        if (!isApplyPending)
        {
            agreeButton.setVisibility(View.GONE);
            refuseButton.setVisibility(View.GONE);
        }
        nameView.setText(name);
        msgView.setText(applyText);
        avatarLoader.loadAvatar(avatar, headPhoto);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * One listener serves every clickable view, and the view id picks the action; ids not listed
     * fall through to default and do nothing.
     */
    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                this.finish();
                break;
            case R.id.relativeLayout1:
            case R.id.head_photo:
            {
                Intent i = new Intent();
                // The profile page is keyed by sdid; name is passed along with it.
                i.setClass(GroupApplyDetailActivity.this, WineUserInfoPageActivity.class);
                i.putExtra("user_sdid", sdid);
                i.putExtra("name", name);
                startActivity(i);
            }
                break;
            case R.id.agree:
            {
                dialog = new LoadingDialog(this);
                // Not cancelable, so the spinner stays until ownerAgreeMember reports done or fail
                // and the user cannot act twice while the request runs.
                dialog.setCancelable(false);
                dialog.show();
                GroupChatActions.ownerAgreeMember(context, jid, phone, msgId, json)
                        .done(new PromiseTask.DoneCallback()
                        {
                            @Override
                            public void run()
                            {
                                // On success the loading dialog is dismissed and the activity
                                // closes.
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .fail(new PromiseTask.DoneCallback()
                        {
                            @Override
                            public void run()
                            {
                                // On failure only the spinner goes away; the activity stays open
                                // with its buttons so the owner can try again.
                                dialog.dismiss();
                            }
                        });
            }
                break;
            case R.id.refuse:
            {
                // Inflated with no parent because the alert dialog hosts this view; the checkbox
                // and message inside it are read when the positive button is pressed.
                final View v2 = LayoutInflater.from(this).inflate(
                        R.layout.dlg_group_refuse, null);
                final CheckBox box = (CheckBox) v2.findViewById(R.id.checkBox);
                final TextView text = (TextView) v2.findViewById(R.id.text);

                box.setText(R.string.group_apply_refuse_dlg_checkbox_text);
                text.setText(R.string.group_apply_refuse_dlg_msg_text);

                new YNAlertDialog.Builder(this)
                        .setTitle(R.string.info)
                        .setView(v2)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface, int which)
                                    {
                                        // The checkbox picks between two paths. Checked calls
                                        // refuseUser on the server first and updates the stored
                                        // message only after it succeeds. Unchecked skips the
                                        // network and updates the stored message at once.
                                        if (box.isChecked())
                                        {
                                            dialog = new LoadingDialog(context);
                                            dialog.setCancelable(false);
                                            dialog.show();
                                            // Sends the owner's own phone number, the group jid,
                                            // the flag true and the applicant's phone; the local
                                            // update below runs only in the done callback.
                                            GroupChatActions
                                                    .refuseUser(
                                                            context,
                                                            AccountUtils.getSelfPhoneNumber(),
                                                            jid, true, phone)
                                                    .done(
                                                            new PromiseTask.DoneCallback()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    try
                                                                    {
                                                                        // Re-parses the saved json instead of editing a
                                                                        // shared object, so each refusal starts from the
                                                                        // text that came in the intent.
                                                                        JSONObject o2 = new JSONObject(
                                                                                json);
                                                                        o2.put(
                                                                                "status",
                                                                                2);
                                                                        ContentValues values = new ContentValues();
                                                                        values.put(
                                                                                "subject",
                                                                                o2.toString());
                                                                        // The selection is built by concatenation, for
                                                                        // example msgId 42 gives "_id=42", so at most the
                                                                        // row with that id in the YmsColumns table gets the
                                                                        // new subject. With the default msgId 0 it targets
                                                                        // row 0.
                                                                        context.getContentResolver()
                                                                                .update(
                                                                                        Threads.YmsColumns.CONTENT_URI,
                                                                                        values,
                                                                                        BaseColumns._ID
                                                                                                + "="
                                                                                                + msgId,
                                                                                        null);
                                                                    }
                                                                    catch (JSONException e)
                                                                    {
                                                                        // A malformed json string skips only the database
                                                                        // write; the spinner is still dismissed and the
                                                                        // activity still finishes below.
                                                                        e.printStackTrace();
                                                                    }
                                                                    // Dismissal comes after the update, so the spinner
                                                                    // covers both the server call and the local write
                                                                    // before the screen closes.
                                                                    dialog.dismiss();
                                                                    finish();
                                                                }
                                                            }).fail(new PromiseTask.DoneCallback()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // When refuseUser fails, the stored message is left
                                                    // unchanged and the activity stays open.
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Without the checkbox there is no server call and no
                                            // loading dialog; only the local copy of the message
                                            // gets status 2 before the screen closes.
                                            try
                                            {
                                                JSONObject o2 = new JSONObject(
                                                        json);
                                                o2.put("status", 2);
                                                ContentValues values = new ContentValues();
                                                values.put(
                                                        "subject",
                                                        o2.toString());
                                                context.getContentResolver()
                                                        .update(
                                                                Threads.YmsColumns.CONTENT_URI,
                                                                values,
                                                                BaseColumns._ID
                                                                        + "="
                                                                        + msgId,
                                                                null);
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            // Finishes whether or not the JSON parse succeeded,
                                            // matching the checked path's behaviour.
                                            finish();
                                        }
                                    }

                                })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    // Cancel adds no action of its own; the application stays
                                    // undecided and the activity remains open.
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                    }

                                }).show();
            }
                break;
            default:
                break;
        }
    }
}
