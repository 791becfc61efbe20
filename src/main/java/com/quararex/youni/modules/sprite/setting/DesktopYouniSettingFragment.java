/*
 * Sets up to three desktop sprite contacts, each with a portrait, plus a switch that turns the
 * floating sprite on or off. Saved slots are read from SpriteSettings preferences in a background
 * task and shown when it finishes. Tapping an empty slot starts contact selection (request 0);
 * tapping a filled slot opens a dialog to change the portrait (request 1) or remove the contact.
 * onActivityResult saves the portrait through PortraitFileSaver, renders a circular sprite image
 * beside it and stores the slot. selectedIndex and pendingRecipient carry the slot and contact
 * across these activity round trips, and ignoreNextStop keeps onStop from touching SpriteService
 * while they are in front.
 */
package com.quararex.youni.modules.sprite.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.inbox.BaseFragment;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.modules.sprite.desktop.SpriteService;
import com.quararex.youni.modules.sprite.widget.CheckedImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DesktopYouniSettingFragment extends BaseFragment implements View.OnClickListener,
        CheckedImageButton.CheckedChangeListener {

    // Set while one of our own activities is started, so onStop leaves the sprite service alone
    boolean ignoreNextStop = false;
    /**
     * Portrait views for slots 0 to 2, filled in onCreateView. The nested dialogs reach into this
     * array and names through the target fragment.
     */
    ImageView[] portraits;
    TextView[] names;
    /**
     * One entry per slot, and a slot counts as filled when its contact id is nonzero. Stays null
     * until the background load publishes the array.
     */
    private Recipients[] contacts;
    /**
     * Set when a contact is picked or removed. onDestroy logs the phone numbers only when this is
     * true.
     */
    private boolean contactsChanged;
    /**
     * The slot the user last tapped. onActivityResult writes into this index, so it must stay set
     * across the contact and portrait activities.
     */
    private int selectedIndex;
    /**
     * The number of slots whose saved portrait decoded at load time. onDestroy compares it with
     * the final filled count.
     */
    private int photoCount;
    private TextView circleTextPreview;
    private View circleImagePreview;
    private ImageView squareImagePreview;
    CheckedImageButton portraitSwitch;
    /**
     * A contact picked in request 0 but not yet saved. It survives the hop to
     * ChoosePortraitActivity when the contact has no photo, and is cleared after saving or on any
     * non-OK result.
     */
    private Recipients pendingRecipient;
    /**
     * The switch state the screen opened with. onStop uses it to log only real changes.
     */
    private boolean initialShowDesktop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writes -1 to the YOUNI_OPEN_TIMES preference every time this screen is created.
        SpriteSettings.getSettingsPrefs(context).edit().putInt("YOUNI_OPEN_TIMES", -1)
                .commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads saved slots off the main thread; contacts is assigned here, so onDestroy before
        // this finishes can meet a null array, and clicks before it are ignored.
        new BackgroundTask() {
            // Index i holds the resized portrait for slot i, or null when that slot has no usable
            // photo.
            private Bitmap[] portraitBitmaps = new Bitmap[3];

            @Override
            protected final Object doInBackground(Object... params) {
                int count = 3;
                SharedPreferences prefs = SpriteSettings.getSettingsPrefs(context);
                // Filled locally and published whole, so the field is either null or complete.
                Recipients[] contacts = new Recipients[count];
                for (int i = 0; i < count; i++) {
                    contacts[i] = new Recipients();
                    String name = SpriteSettings.getIndexedString(prefs, i, "NAME");
                    String number = SpriteSettings.getIndexedString(prefs, i,
                            "PHONE_NUMBER");
                    long id = SpriteSettings.getIndexedLong(prefs, i, "CONTACT_ID");
                    String contactPhotoPath = SpriteSettings.getIndexedString(prefs, i,
                            "PHOTO_PATH");
                    // A slot needs both a contact id and a stored photo path. Otherwise it keeps
                    // the blank Recipients created above, and the name and number just read are
                    // dropped.
                    if (id == 0 || TextUtils.isEmpty(contactPhotoPath)) {
                        continue;
                    }
                    // If the file is missing or unreadable, decodeFile returns null and the slot
                    // is shown as empty even though its preferences remain.
                    Bitmap bmp = BitmapFactory.decodeFile(contactPhotoPath);
                    if (bmp != null) {
                        photoCount++;
                        portraitBitmaps[i] = BitmapResizer.resize(bmp);
                        contacts[i].setName(name);
                        contacts[i].setNumber(number);
                        contacts[i].setContactId(id);
                        // The full-size decode is released here. Only the bitmap returned by
                        // BitmapResizer is kept for display.
                        bmp.recycle();
                    }
                }
                DesktopYouniSettingFragment.this.contacts = contacts;

                return null;
            }

            @Override
            protected final void onPostExecute(Object result) {
                // Returns without touching any views when context is null.
                if (context == null) {
                    return;
                }
                for (int i = 0; i < portraitBitmaps.length; i++) {
                    if (portraitBitmaps[i] != null) {
                        setPortraitBitmap(i, portraitBitmaps[i]);
                    } else {
                        // Empty slots show the add icon centred rather than stretched.
                        portraits[i].setScaleType(ImageView.ScaleType.CENTER);
                        portraits[i].setImageResource(R.drawable.ic_btn_add_desktop_youni_sprite);
                    }
                    // Names are set only for filled slots, so empty slots keep the layout's text.
                    if (contacts[i].getContactId() != 0) {
                        names[i].setText(contacts[i].getDisplayName());
                    }
                }
            }

        }.execute(BackgroundTask.executor, new Void[0]);

        // Read after onCreateView has set the switch from SpriteSettings, so this is the state the
        // screen opened with.
        CheckedImageButton switchButton = (CheckedImageButton) getView().findViewById(
                R.id.switch_show_desktop_youni);
        initialShowDesktop = switchButton.isChecked();
    }

    /**
     * FIT_XY undoes the CENTER scale type used for the add icon.
     */
    private void setPortraitBitmap(int index, Bitmap bitmap) {
        portraits[index].setScaleType(ImageView.ScaleType.FIT_XY);
        portraits[index].setImageBitmap(bitmap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_desktop_youni_setting,
                container, false);

        // Three fixed slots. Their indices match person_0 to person_2 in onClick and the slot
        // index passed to SpriteSettings.
        portraits = new ImageView[3];
        portraits[0] = (ImageView) root.findViewById(R.id.image_portrait_0);
        portraits[1] = (ImageView) root.findViewById(R.id.image_portrait_1);
        portraits[2] = (ImageView) root.findViewById(R.id.image_portrait_2);
        names = new TextView[3];
        names[0] = (TextView) root.findViewById(R.id.text_name_0);
        names[1] = (TextView) root.findViewById(R.id.text_name_1);
        names[2] = (TextView) root.findViewById(R.id.text_name_2);
        circleTextPreview = (TextView) root.findViewById(R.id.circle_text_preview);
        circleImagePreview = root.findViewById(R.id.circle_image_preview);
        squareImagePreview = (ImageView) root.findViewById(R.id.image_dest);

        CheckedImageButton switchButton = (CheckedImageButton) root.findViewById(R.id.switch_show_desktop_youni);
        // The switch starts from the stored setting. Later changes go to onButtonCheckedChanged,
        // which writes them back at once.
        switchButton.setChecked(SpriteSettings.isSpriteShowing(context));
        switchButton.setCheckListener(this);
        portraitSwitch = switchButton;

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop caused by this fragment's own startActivityForResult is consumed here once and
        // does nothing else.
        if (ignoreNextStop) {
            ignoreNextStop = false;
        } else {
            CheckedImageButton switchButton = (CheckedImageButton) getView().findViewById(R.id.switch_show_desktop_youni);
            // Example: opened off, turned on, then left gives a "1" log and starts SpriteService.
            // Left off and unchanged gives no log, but stopService is still called.
            if (initialShowDesktop != switchButton.isChecked()) {
                EventLogger.logEvent(context, "desktop_youni_setup", switchButton.isChecked() ? "1" : "0" );
            }
            Intent serviceIntent = new Intent(context, SpriteService.class);
            if (switchButton.isChecked()) {
                context.startService(serviceIntent);
            } else {
                context.stopService(serviceIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Log stats for how many contacts are set up and, if changed, their numbers
        try {
            int count_of_desktop = 0;
            StringBuilder wholeNumberDesktop = new StringBuilder();
            // Builds a semicolon-separated list with no leading separator. For example, slots 0
            // and 2 filled give "num0;num2".
            for (int i = 0; i < 3; i++) {
                if (contacts[i].getContactId() != 0) {
                    count_of_desktop++;
                    if (wholeNumberDesktop.length() != 0) {
                        wholeNumberDesktop.append(';');
                    }
                    wholeNumberDesktop.append(contacts[i].getNumber());
                }
            }
            // The count is logged only when it differs from the number of portraits loaded at
            // start.
            if (photoCount != count_of_desktop) {
                EventLogger.logEvent(context, "desktop_youni_contact_count", String.valueOf(count_of_desktop));
            }
            if (contactsChanged && wholeNumberDesktop.length() != 0)
                EventLogger.logEvent(context, "desktop_youni_contact_phone_numbers", wholeNumberDesktop.toString());
        } catch (Exception e) {
            // ignore
        }

        super.onDestroy();
    }

    private void choosePortrait(long contactId, String name, String contactPhotoPath,
            boolean autoChoose) {
        // Opens ChoosePortraitActivity as request 1. autoChoose is false when coming from a
        // contact without a photo and true when changing an existing portrait.
        Intent intent = new Intent(context, ChoosePortraitActivity.class);
        intent.putExtra("PARAM_CONTACT_ID", contactId);
        intent.putExtra("PARAM_CONTACT_NAME", name);
        intent.putExtra("PARAM_AUTO_CHOOSE", autoChoose);
        if (!TextUtils.isEmpty(contactPhotoPath)) {
            intent.putExtra("PARAM_CONTACT_PHOTO_PATH", contactPhotoPath);
        }
        startActivityForResult(intent, 1);
    }

    private void chooseContact() {
        Intent intent = new Intent(context, ContactSelectActivity.class);
        intent.putExtra("has_muc", false);
        intent.putExtra("is_single", true);
        intent.putExtra("title", getString(R.string.choose_a_important_contact));
        // Collects the numbers of filled slots and trims the array to that count, so the selector
        // receives exactly the current recipients. For example, slots 0 and 2 filled give a
        // two-element array.
        String[] nbrs = new String[3];
        int index = 0;
        for (int i = 0; i < 3; i++) {
            if (contacts[i].getContactId() != 0) {
                nbrs[index++] = contacts[i].getNumber();
            }
        }
        String[] nbrs1 = new String[index];
        System.arraycopy(nbrs, 0, nbrs1, 0, index);
        intent.putExtra("recipients_numbers", nbrs1);
        startActivityForResult(intent, 0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every result-returning launch from this fragment, including those started by its
        // dialogs, passes through here and marks the next onStop to be skipped.
        ignoreNextStop = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.person_0:
            selectedIndex = 0;
            break;
        case R.id.person_1:
            selectedIndex = 1;
            break;
        case R.id.person_2:
            selectedIndex = 2;
            break;
        case R.id.back:
            getActivity().finish();
            return;
        default:
            // Any other id shows a toast and still falls through with the previous selectedIndex.
            Toast.makeText(context, "unhandled id:" + v.getId(), Toast.LENGTH_SHORT).show();
            break;
        }
        // Clicks that arrive before the background load has published contacts do nothing.
        if (contacts == null) {
            return;
        }
        if (contacts[selectedIndex].getContactId() == 0) {
            chooseContact();
        } else {
            DialogFragment dialog = DeleteOrChangePortraitDialog
                    .newInstance(selectedIndex, contacts[selectedIndex].getDisplayName());
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), DeleteOrChangePortraitDialog.class.getSimpleName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling either activity drops the pending contact and leaves the slot as it was.
        if (resultCode != Activity.RESULT_OK) {
            pendingRecipient = null;
            return;
        }
        Bitmap portraitBitmap = null;
        boolean isBitmap = false;
        String text = null;
        switch (requestCode) {
        case 0:
            // Marked as changed as soon as a contact comes back, before the portrait is known to
            // be saved.
            contactsChanged = true;
            ArrayList<Recipients> rs = data
                    .getParcelableArrayListExtra("recipients");
            Recipients recipients = rs.get(0);
            if (recipients != null) {
                pendingRecipient = recipients;
                long contatId = recipients.getContactId();
                // A contact with a photo goes straight to saving with isBitmap true. Without one,
                // the user is sent to ChoosePortraitActivity and this method runs again with
                // request 1.
                Bitmap bmp = ContactPhotoLoader.loadPhoto(context, contatId);
                if (bmp == null) {
                    choosePortrait(contatId, recipients.getDisplayName(), null, false);
                    return;
                }
                portraitBitmap = bmp;
                isBitmap = true;
                text = recipients.getDisplayName();
            } else {
                return;
            }
            break;
        case 1:
            // The portrait arrives either as an inline "data" bitmap when extras exist, or as a
            // file whose path is in the result's data URI.
            if (data.getExtras() != null) {
                portraitBitmap = (Bitmap) data.getParcelableExtra("data");
            } else {
                portraitBitmap = BitmapFactory.decodeFile(data.getData().getPath());
            }
            isBitmap = data.getBooleanExtra("is_bitmap", false);
            text = data.getStringExtra("name");
            break;
        default:
            return;
        }

        // Nothing below runs if the bitmap is null or the file cannot be written. In that case the
        // slot and preferences stay unchanged and pendingRecipient is kept.
        File portraitFile = PortraitFileSaver.saveToDesktopDir(portraitBitmap);
        if (portraitFile != null) {
            // With no pending contact this is a portrait change, so the slot's current contact is
            // reused for saving.
            if (pendingRecipient != null) {
                contacts[selectedIndex] = pendingRecipient;
            } else {
                pendingRecipient = contacts[selectedIndex];
            }
            Bitmap resizedBitmap = BitmapResizer.resize(portraitBitmap);
            setPortraitBitmap(selectedIndex, resizedBitmap);
            names[selectedIndex].setText(pendingRecipient.getDisplayName());
            // The chosen bitmap is recycled once it is on disk and resized. The variable is then
            // reused for the rendered sprite.
            portraitBitmap.recycle();

            String path = portraitFile.getAbsolutePath();
            // Photos are drawn through the circular image preview, and name-only portraits through
            // the circular text preview. The drawing cache is copied before it is switched off.
            if (isBitmap) {
                squareImagePreview.setImageBitmap(resizedBitmap);
                circleImagePreview.setDrawingCacheEnabled(true);
                circleImagePreview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                portraitBitmap = Bitmap.createBitmap(circleImagePreview.getDrawingCache());
                circleImagePreview.setDrawingCacheEnabled(false);
            } else {
                circleTextPreview.setText(text);
                circleTextPreview.setDrawingCacheEnabled(true);
                circleTextPreview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                portraitBitmap = Bitmap.createBitmap(circleTextPreview.getDrawingCache());
                circleTextPreview.setDrawingCacheEnabled(false);
            }
            try {
                // The sprite image is written next to the portrait file with a ".sprite" suffix. A
                // write failure is only printed, and the contact is still saved.
                FileOutputStream out = new FileOutputStream(path + ".sprite");
                try {
                    portraitBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The slot stores the portrait file's path, not the ".sprite" path.
            SpriteSettings.saveContact(context, selectedIndex, pendingRecipient.getNumber(),
                    pendingRecipient.getDisplayName(), pendingRecipient.getContactId(),
                    portraitFile.getAbsolutePath());
            pendingRecipient = null;
        }
    }

    /**
     * A two-item menu for a filled slot. Item 0 reopens the portrait chooser with the saved photo
     * path, and item 1 asks to confirm removal. Index and name travel in arguments so they survive
     * recreation of the dialog.
     */
    public static final class DeleteOrChangePortraitDialog extends DialogFragment implements
            DialogInterface.OnClickListener {
        String[] items;
        String name;
        int index;

        public static DeleteOrChangePortraitDialog newInstance(int index, String name) {
            DeleteOrChangePortraitDialog dialog = new DeleteOrChangePortraitDialog();
            Bundle args = new Bundle();
            args.putInt("index", index);
            args.putString("name", name);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            items = new String[] {
                    getString(R.string.change_portrait), getString(R.string.delete_contact)
            };
            index = getArguments().getInt("index");
            name = getArguments().getString("name");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setItems(items, this).setTitle(name)
                    .create();
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                // Launches through the target fragment, so its ignoreNextStop is set and its
                // onActivityResult receives request 1. There the result lands in the selectedIndex
                // that onClick set before showing this dialog.
                DesktopYouniSettingFragment target = (DesktopYouniSettingFragment) getTargetFragment();
                SharedPreferences prefs = SpriteSettings.getSettingsPrefs(target.context);
                String photoPath = SpriteSettings.getIndexedString(prefs, index,
                        "PHOTO_PATH");

                target.choosePortrait(target.contacts[index].getContactId(),
                        target.contacts[index].getDisplayName(),
                        photoPath, true);
            } else {
                DialogFragment confirmDialog = RemoveContactConfirmDialog.newInstance(index);
                // The same target is passed on so the confirm dialog updates this fragment.
                confirmDialog.setTargetFragment(getTargetFragment(), 0);
                confirmDialog.show(getFragmentManager(),
                        RemoveContactConfirmDialog.class.getSimpleName());
            }
        }

    }

    /**
     * Asks before clearing a slot. Only the positive button acts.
     */
    public static final class RemoveContactConfirmDialog extends DialogFragment implements
            DialogInterface.OnClickListener {
        int index;

        public static RemoveContactConfirmDialog newInstance(int index) {
            RemoveContactConfirmDialog confirmDialog = new RemoveContactConfirmDialog();
            Bundle args = new Bundle();
            args.putInt("index", index);
            confirmDialog.setArguments(args);
            return confirmDialog;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            index = getArguments().getInt("index");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.info)
                    .setMessage(R.string.remove_contact_from_desktop_youni)
                    .setPositiveButton(R.string.sure, this)
                    .setNegativeButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Clears the stored slot, then the in-memory contact id. It then resets the view
                // to the add icon and a blank name, which matches an empty slot at load time.
                SpriteSettings.clearContact(getActivity(), index);
                Toast.makeText(getActivity(), R.string.remove_people_from_desktop_youni,
                        Toast.LENGTH_SHORT).show();
                ((DesktopYouniSettingFragment) getTargetFragment()).contacts[index]
                        .clearContactId();
                ((DesktopYouniSettingFragment) getTargetFragment()).portraits[index]
                        .setScaleType(ImageView.ScaleType.CENTER);
                ((DesktopYouniSettingFragment) getTargetFragment()).portraits[index]
                        .setImageResource(R.drawable.ic_btn_add_desktop_youni_sprite);
                ((DesktopYouniSettingFragment) getTargetFragment()).names[index].setText("");
                ((DesktopYouniSettingFragment) getTargetFragment()).contactsChanged = true;
            }
        }
    }

    @Override
    public final void onButtonCheckedChanged(CheckedImageButton view, boolean checked) {
        // Saves the switch state immediately and sets popup_name to "0" when showing and "1" when
        // hidden. The service itself is started or stopped only in onStop.
        SpriteSettings.setSpriteShowing(context, checked);
        AppContext.putPreference("popup_name", checked ? "0" : "1");
    }
}
