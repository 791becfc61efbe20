/*
 * Hosts the chat history fragment and answers the chat list callback queries by forwarding them to
 * it. It also adds two behaviours of its own: an animated image viewer transition and a member
 * avatar menu. onCreate adds or reattaches the fragment and records the screen size, which every
 * transition calculation needs. openImageDetail grows a full-screen ImageView out of the tapped
 * thumbnail, fades in a black backdrop, shrinks the root view, and then starts
 * NewPlayImageActivity with request code 81. onActivityResult reads the values stored on that
 * ImageView's tag to play the motion in reverse. showAvatarMenu builds an ActionSheet whose rows
 * map through menuCodes to the actions in onMemberMenuSelected.
 */
package com.quararex.youni.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.chat.history.ChatHistoryFragment;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.playimage.NewPlayImageActivity;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.io.File;

/**
 * The View property setters used by the transitions are reached only after the SDK checks in
 * openImageDetail and onActivityResult.
 */
@SuppressLint("NewApi")
public class ChatHistoryActivity extends FragmentActivity implements ChatListCallback
{
    /**
     * Created or recovered in onCreate; every delegating callback below dereferences it, so they
     * all assume onCreate has already run.
     */
    ChatHistoryFragment chatHistoryFragment;
    /**
     * Set only by the animated path of openImageDetail; onActivityResult treats a null value or an
     * untagged view as no forward animation having played, and does nothing.
     */
    ImageView contentImage;
    /**
     * Non-null only while the member menu is showing; both the click handler and the cancel
     * handler clear it.
     */
    private ActionSheet actionSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_history);

        Intent intent = getIntent();
        // Extras are copied into a fresh Bundle, so the fragment's arguments are a separate Bundle
        // from the launching Intent's extras.
        Bundle bundle = new Bundle();
        bundle.putAll(intent.getExtras());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String tag = ChatHistoryFragment.class.getSimpleName();
        // Looking up by tag first keeps a recreated activity from adding a second fragment on top
        // of the one the fragment manager restored.
        chatHistoryFragment = (ChatHistoryFragment)fm.findFragmentByTag(tag);
        if (chatHistoryFragment == null)
        {
            chatHistoryFragment = ChatHistoryFragment.newInstance(bundle);
            ft.add(R.id.content, chatHistoryFragment, tag);
        }
        else if (chatHistoryFragment.isDetached())
        {
            ft.attach(chatHistoryFragment);
        }

        ft.commit();
        
        // The full display size is cached because the image transition computes every scale
        // against it; for example, a 270 px wide thumbnail on a 1080 px screen starts at scale
        // 0.25.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The activity is registered on every start and removed only in onDestroy.
        ActivityStack.registerActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityStack.unregisterActivity(this);
    }

    @Override
    public final void closeMultiImageView()
    {
        //do nothing
    }

    @Override
    public final boolean isBusy()
    {
        // isBusy and isSelectionMode both report the fragment's choice mode, so the list counts as
        // busy exactly while messages are being selected.
        return chatHistoryFragment.isChoiceMode();
    }

    @Override
    public final boolean isShowingThread(long id)
    {
        //do nothing
        return false;
    }

    @Override
    public final String getMessageProtocol(long id)
    {
        return chatHistoryFragment.getItemText(id);
    }

    @Override
    public final ListAdapter getListAdapter()
    {
        return chatHistoryFragment.adapter;
    }

    @Override
    public final void deleteCheckedMessages(int mode)
    {
        // The mode is handed straight to switchMode, while deleteSelectedMessage below always uses
        // mode 1.
        chatHistoryFragment.switchMode(mode);
    }

    @Override
    public void onBackPressed()
    {
        // The fragment gets the back press first; the activity closes only when the fragment
        // reports the press as unhandled.
        if (!chatHistoryFragment.handleBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public final void resendMessage(boolean enabled)
    {
        //do nothing
    }

    @Override
    public final void deleteSelectedMessage()
    {
        chatHistoryFragment.switchMode(1);
    }
    
    @Override
    public final boolean isSelectionMode()
    {
        return chatHistoryFragment.isChoiceMode();
    }

    /** The history has no commands of its own for system messages' buttons. */
    @Override
    public final void handleCommand(int command)
    {
    }

    /**
     * Both getters are read when the viewer Intent is built, so the viewer receives the same
     * conversation identity that the fragment holds.
     */
    public final String getIdentifyNumber()
    {
        return chatHistoryFragment.getIdentifyNumber();
    }
    
    public final long getThreadId()
    {
        return chatHistoryFragment.getThreadId();
    }
    
    private int screenWidth;
    private int screenHeight;

    public final void openImageDetail(final View view, final String filename, final String shortUrl, boolean animate)
    {
        // When animate is false, or below ICE_CREAM_SANDWICH, the viewer starts directly with
        // animation set to false under request code 81, and onActivityResult's SDK check then
        // skips the reverse animation.
        if (!animate || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Intent intent = new Intent(this, NewPlayImageActivity.class);
            intent.putExtra("short_url", shortUrl);
            intent.putExtra("filename", filename);
            intent.putExtra("identifyNumber", getIdentifyNumber());
            intent.putExtra("threadId", getThreadId());
            intent.putExtra("animation", false);
            startActivityForResult(intent, 81);
            overridePendingTransition(R.anim.play_image_open_enter, R.anim.play_image_open_enter);
            return;
        }

        final int[] location = new int[2];      
        // The thumbnail's screen coordinates become the start position of the full-screen
        // ImageView.
        view.getLocationOnScreen(location);
        
        final View blackView = findViewById(R.id.black);
        contentImage = (ImageView)findViewById(R.id.image_content_detail);
        // 25 dp in pixels, rounded: at density 3.0 this is (int)(75 + 0.5) = 75. It is removed
        // from Y and from the usable height in every later calculation, so the animated area is
        // the screen minus that top band.
        int offset = (int)(25 * getResources().getDisplayMetrics().density + 0.5f);
        final float startX =  location[0];
        final float startY = location[1] - offset;
        // Start scales are the thumbnail size divided by the animated area; with pivot 0,0 set
        // below, scaling the full-size ImageView by them makes it cover exactly the thumbnail's
        // rectangle.
        final float startW = (float)view.getWidth() / screenWidth;
        final float startH = (float)view.getHeight() / (screenHeight - offset);

        String imagePath = null;
        Bitmap bitmap = null;
        // The full attachment is preferred and the thumbnail directory is the fallback. If neither
        // file exists, or decoding returns null, the method ends without starting the viewer.
        if (new File(AttachmentPaths.attachmentImageDir, filename).exists())
        {
            imagePath = new File(AttachmentPaths.attachmentImageDir, filename).getAbsolutePath();
            bitmap = BitmapUtils2.decodeSampledBitmap(this, 800 * 800, Uri.fromFile(new File(AttachmentPaths.attachmentImageDir, filename)));
        }
        else if (new File(AttachmentPaths.thumbnailDir, filename).exists())
        {
            imagePath = new File(AttachmentPaths.thumbnailDir, filename).getAbsolutePath();
            bitmap = BitmapUtils2.decodeSampledBitmap(this, 800 * 800, Uri.fromFile(new File(AttachmentPaths.thumbnailDir, filename)));
        }

        if (bitmap != null)
        {
            // A non-zero EXIF rotation is baked into a new bitmap. createBitmap may return the
            // source object itself, so the original is recycled only when a distinct bitmap comes
            // back.
            int degrees = BitmapUtils2.readExifRotation(imagePath);
            if (degrees != 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (null != bmp && !bmp.equals(bitmap))
                {
                    bitmap.recycle();
                    bitmap = bmp;
                }
            }
        }

        if (bitmap != null)
        {
            contentImage.setImageBitmap(bitmap);
            contentImage.setVisibility(View.VISIBLE);
            // Pivot 0,0 keeps the view's top-left corner at the position given by setX and setY
            // while the view is scaled down.
            contentImage.setPivotX(0);
            contentImage.setPivotY(0);
            contentImage.setScaleX(startW);
            contentImage.setScaleY(startH);
            contentImage.setX(startX);
            contentImage.setY(startY);
            contentImage.setScaleType(ImageView.ScaleType.MATRIX);
            
            // The start image matrix comes from BitmapUtils2.createFitMatrix for the animated area
            // and the thumbnail size.
            Matrix fitMatrix = BitmapUtils2.createFitMatrix(bitmap, screenWidth, screenHeight - offset, view.getWidth(), view.getHeight());
            contentImage.setImageMatrix(fitMatrix);
            
            float[] fitValues = new float[9];
            fitMatrix.getValues(fitValues);
            // Matrix.getValues orders its values as scaleX, skewX, transX, skewY, scaleY, transY,
            // then perspective. So org_scale_* hold the translation divided by the last
            // perspective term, and org_trans_* hold the scale; the runnable swaps them back, so
            // its scale_x is a scale.
            final float org_scale_x = fitValues[2] / fitValues[8];
            final float org_scale_y = fitValues[5] / fitValues[8];
            final float org_trans_x = fitValues[0];
            final float org_trans_y = fitValues[4];
            
            // The end matrix centers the bitmap, then scales it about the center by the smaller
            // fit ratio. Example: an 800x600 bitmap in a 1080x1845 area is translated by (140,
            // 622) and scaled by min(1.35, 3.075) = 1.35, giving transX 0 and transY about 517,
            // which is full width and vertically centered.
            final Matrix finalMatrix = new Matrix();
            finalMatrix.postTranslate((screenWidth - bitmap.getWidth()) / 2,
                    (screenHeight - offset - bitmap.getHeight()) / 2);
            float scale1 = (float)screenWidth / bitmap.getWidth();
            float scale2 = (float)(screenHeight - offset) / bitmap.getHeight();
            float scale = scale1 < scale2 ? scale1 : scale2;
            finalMatrix.postScale(scale, scale, screenWidth / 2, (screenHeight - offset) / 2);
            
            float[] finalValues = new float[9];
            finalMatrix.getValues(finalValues);
            final float final_scale_x = finalValues[2] / finalValues[8];
            final float final_scale_y = finalValues[5] / finalValues[8];
            final float final_trans_x = finalValues[0];
            final float final_trans_y = finalValues[4];
            
            // The backdrop starts transparent and fades to opaque in step with the image.
            blackView.setAlpha(0.0f);
            blackView.setVisibility(View.VISIBLE);

            final View rootView = findViewById(R.id.root);
            
            // The matrix is then reset and shrunk by 4% about the center. The values read from
            // it drive the root view's motion behind the image.
            finalMatrix.reset();
            finalMatrix.postScale(0.96f, 0.96f, screenWidth / 2, (screenHeight - offset) / 2);

            float[] rootValues = new float[9];
            finalMatrix.getValues(rootValues);
            // As above, root_scale_* are translations and root_trans_* are the 0.96 scale; on a
            // 1080 px wide screen root_scale_x is 540 * 0.04 = 21.6.
            final float root_scale_x = rootValues[2] / rootValues[8];
            final float root_scale_y = rootValues[5] / rootValues[8];
            final float root_trans_x = rootValues[0];
            final float root_trans_y = rootValues[4];
            
            final float root_start_x = 0.0f;
            final float root_start_y = 0.0f;
            
            // kept on the view so the reverse animation can run when the viewer returns
            final float[] temp_matrix = new float[] {root_start_x, root_start_y, 1.0f, 1.0f, 
                    final_scale_x, final_scale_y, final_trans_x, final_trans_y,
                    startX, startY, startW, startH,
                    org_scale_x, org_scale_y, org_trans_x, org_trans_y};
            // Tag layout: [0..3] are the full-screen position 0, 0 and view scale 1, 1 that the
            // image ends at; [4..7] are the end matrix values; [8..11] are the thumbnail start
            // position and scales; [12..15] are the start matrix values. onActivityResult reads
            // the same indices.
            contentImage.setTag(temp_matrix);
            
            final DecelerateInterpolator interpolator = new DecelerateInterpolator();
            // animStartTime is a field shared by the forward and reverse runnables; resetting it
            // to -1 makes the first frame record the clock.
            animStartTime = -1;
            contentImage.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    if (animStartTime == -1)
                    {
                        animStartTime = System.currentTimeMillis();
                    }
                    // Progress is elapsed time over 200 ms, clamped to 1. The default
                    // DecelerateInterpolator maps t to 1 - (1 - t)^2, so at 100 ms a progress of
                    // 0.5 becomes an input of 0.75.
                    float progress = (float)(System.currentTimeMillis()  - animStartTime) / 200;
                    if (progress > 1.0f)
                    {
                        progress = 1.0f;
                    }
                    float input = interpolator.getInterpolation(progress);
                    
                    // Each property moves linearly from its start to its end value by input: the
                    // image matrix from the fitted thumbnail view to the centered full-screen fit,
                    // the view from the thumbnail rectangle to 0,0 at scale 1, and the backdrop
                    // alpha from 0 to 1.
                    float scale_x = org_trans_x + (final_trans_x - org_trans_x) * input;
                    float scale_y = org_trans_y + (final_trans_y - org_trans_y) * input;
                    float trans_x = org_scale_x + (final_scale_x - org_scale_x) * input;
                    float trans_y = org_scale_y + (final_scale_y - org_scale_y) * input;
                    float x = startX + (0 - startX) * input;
                    float y = startY + (0 - startY) * input;
                    float w = startW + (1 - startW) * input;
                    float h = startH + (1- startH) * input;
                    float a = 1.0f * input;
                    
                    // The root view moves from 0,0 to the stored translation and scales from 1 to
                    // 0.96 around its default pivot.
                    float trans_x_r = 0.0f + (root_scale_x - 0.0f) * input;
                    float trans_y_r = 0.0f + (root_scale_y - 0.0f) * input;
                    float scale_x_r = 1.0f + (root_trans_x - 1.0f) * input;
                    float scale_y_r = 1.0f + (root_trans_y - 1.0f) * input;
                    
                    contentImage.setX(x);
                    contentImage.setY(y);
                    contentImage.setScaleX(w);
                    contentImage.setScaleY(h);
                    
                    finalMatrix.reset();
                    // The matrix is rebuilt each frame as a scale about the origin followed by a
                    // translation, which reproduces the two sampled matrices at input 0 and 1 as
                    // long as they carry no skew or perspective.
                    finalMatrix.postScale(scale_x, scale_y, 0, 0);
                    finalMatrix.postTranslate(trans_x, trans_y);
                    contentImage.setImageMatrix(finalMatrix);
                    
                    blackView.setAlpha(a);
                    
                    rootView.setX(trans_x_r);
                    rootView.setY(trans_y_r);
                    rootView.setScaleX(scale_x_r);
                    rootView.setScaleY(scale_y_r);
                    
                    // Each frame re-posts itself on the view's handler until progress reaches 1.
                    // The last frame starts the viewer with no window transition, because the
                    // in-place motion has already played.
                    if (progress < 1.0f)
                    {
                        contentImage.post(this);
                    }
                    else
                    {
                        Intent intent = new Intent(ChatHistoryActivity.this, NewPlayImageActivity.class);
                        intent.putExtra("short_url", shortUrl);
                        intent.putExtra("filename", filename);
                        intent.putExtra("identifyNumber", getIdentifyNumber());
                        intent.putExtra("threadId", getThreadId());
                        startActivityForResult(intent, 81);
                        overridePendingTransition(0, 0);
                    }
                }
            });                                    
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // The reverse animation needs both a non-null contentImage and its tag, and only the
        // animated openImageDetail path sets them.
        if (requestCode == 81 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && contentImage != null && contentImage.getTag() != null)
        {
            // The viewer's isfirst extra decides the exit: false or absent snaps everything back
            // at once, and true plays the reverse animation.
            boolean noAnim = !data.getBooleanExtra("isfirst", false);
            if (noAnim)
            {      
                View blackView = findViewById(R.id.black);
                // This local lookup hides the field of the same name for the rest of this branch.
                ImageView contentImage = (ImageView)findViewById(R.id.image_content_detail);
                View rootView = findViewById(R.id.root);

                blackView.setVisibility(View.INVISIBLE);
                contentImage.setVisibility(View.GONE);
                rootView.setX(0);
                rootView.setY(0);
                rootView.setScaleX(1.0f);
                rootView.setScaleY(1.0f);
            }
            else
            {
                // These values come from the array stored by openImageDetail. The root values
                // below are recomputed with the same 25 dp offset and 0.96 scale, so they match
                // where the forward animation ended.
                float[] temp_matrix = (float[])contentImage.getTag();
                final float root_start_x = temp_matrix[0];
                final float root_start_y = temp_matrix[1];
                final float root_start_w = temp_matrix[2];
                final float root_start_h = temp_matrix[3];
                final float final_scale_x = temp_matrix[4];
                final float final_scale_y = temp_matrix[5];
                final float final_trans_x = temp_matrix[6];
                final float final_trans_y = temp_matrix[7];
                final float startX = temp_matrix[8];
                final float startY = temp_matrix[9];
                final float startW = temp_matrix[10];
                final float startH = temp_matrix[11];
                final float org_scale_x = temp_matrix[12];
                final float org_scale_y = temp_matrix[13];
                final float org_trans_x = temp_matrix[14];
                final float org_trans_y = temp_matrix[15];

                final View black = findViewById(R.id.black);
                final View root = findViewById(R.id.root);
                
                int offset = (int)(25 * getResources().getDisplayMetrics().density + 0.5f);
                final Matrix finalMatrix = new Matrix();
                float[] finalValues = new float[9];
                finalMatrix.postScale(0.96f, 0.96f, screenWidth / 2, (screenHeight - offset) / 2);
                finalMatrix.getValues(finalValues);
                final float root_scale_x = finalValues[2] / finalValues[8];
                final float root_scale_y = finalValues[5] / finalValues[8];
                final float root_trans_x = finalValues[0];
                final float root_trans_y = finalValues[4];
                
                black.setVisibility(View.VISIBLE);
                black.setAlpha(1.0f);
                final DecelerateInterpolator interpolator = new DecelerateInterpolator();
                animStartTime = -1;
                // The reverse run is posted after 200 ms and then takes another 200 ms, mirroring
                // the forward interpolation: the image returns to the thumbnail rectangle, the
                // backdrop alpha goes from 1 to 0, and the root goes from 0.96 back to 1 at 0,0.
                contentImage.postDelayed(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        if (animStartTime == -1)
                        {
                            animStartTime = System.currentTimeMillis();
                        }
                        float progress = (float)(System.currentTimeMillis()  - animStartTime) / 200;
                        if (progress > 1.0f)
                        {
                            progress = 1.0f;
                        }
                        float input = interpolator.getInterpolation(progress);
                        
                        float scale_x = final_trans_x + (org_trans_x - final_trans_x) * input;
                        float scale_y = final_trans_y + (org_trans_y - final_trans_y) * input;
                        float trans_x = final_scale_x + (org_scale_x - final_scale_x) * input;
                        float trans_y = final_scale_y + (org_scale_y - final_scale_y) * input;
                        float x = root_start_x + (startX - root_start_x) * input;
                        float y = root_start_y + (startY - root_start_y) * input;
                        float w = root_start_w + (startW - root_start_w) * input;
                        float h = root_start_h + (startH - root_start_h) * input;
                        float a = 1.0f * (1.0f - input);

                        float trans_x_r = root_scale_x + (0 - root_scale_x) * input;
                        float trans_y_r = root_scale_y + (0 - root_scale_y) * input;
                        float scale_x_r = root_trans_x + (1.f - root_trans_x) * input;
                        float scale_y_r = root_trans_y + (1.f - root_trans_y) * input;

                        contentImage.setX(x);
                        contentImage.setY(y);
                        contentImage.setScaleX(w);
                        contentImage.setScaleY(h);
                        
                        finalMatrix.reset();
                        finalMatrix.postScale(scale_x, scale_y, 0, 0);
                        finalMatrix.postTranslate(trans_x, trans_y);
                        contentImage.setImageMatrix(finalMatrix);
                        
                        black.setAlpha(a);
                        
                        root.setX(trans_x_r);
                        root.setY(trans_y_r);
                        root.setScaleX(scale_x_r);
                        root.setScaleY(scale_y_r);

                        if (progress < 1.0f)
                        {
                            contentImage.post(this);
                        }
                        else
                        {
                            // At the end the image is removed and the backdrop hidden; the tag
                            // stays set, so a later result with code 81 can animate again.
                            contentImage.setVisibility(View.GONE);
                            black.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 200);
            }
        }
    }
    
    /**
     * Runs parallel to the rows of the most recent ActionSheet: row which maps to action
     * menuCodes[which]. Each showAvatarMenu call replaces it.
     */
    int[] menuCodes = null;

    public final void onMemberMenuSelected(int action, final RoomItem.MemberInfo memberInfo)
    {
        // Action 1 opens the profile only when the phone number resolves to a contact with a
        // non-empty sdid. Action 2 opens the info wall, and action 3 opens a chat marked as robot.
        // Any other value does nothing.
        switch (action)
        {
            case 1:
                ContactFinder.ContactInfo2 contact = ContactFinder.findContact(memberInfo.phone);
                if (contact != null && !TextUtils.isEmpty(contact.sdid))
                {
                    Intent intent2 = new Intent(this, WineUserInfoPageActivity.class);
                    intent2.putExtra("user_sdid", contact.sdid);
                    intent2.putExtra("name", contact.nickName);
                    startActivity(intent2);
                }
                break;
            case 2:
                Intent intent3 = new Intent(this, UserInfoWallActivity.class);
                intent3.putExtra("mobile", memberInfo.phone);
                // isContact follows memberId > 0 and isYouni follows the admin flag, the same two
                // fields that choose the menu rows.
                intent3.putExtra("isContact", memberInfo.memberId > 0);
                intent3.putExtra("isYouni", memberInfo.admin);
                startActivity(intent3);
                break;
            case 3:
                String address = memberInfo.phone;
                ConversationInfo conversationInfo = new ConversationInfo();
                conversationInfo.address = address;
                conversationInfo.isRobot = true;
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.putExtra("item", conversationInfo);
                startActivity(intent);
                break;
        }
    }
    
    public final void showAvatarMenu(final RoomItem.MemberInfo memberInfo)
    {
        // Index 0 of the resource array is never shown. Rows 1, 2 and 3 are picked by the member's
        // fields and paired with action codes of the same number: row 2 is always present, row 1
        // needs admin, and row 3 needs memberId > 0. For example, memberId 5 with admin false
        // gives rows 2 and 3, and tapping the second row (which 1) runs action 3.
        String[] popupMenu = getResources().getStringArray(R.array.chat_click_avatar_menu);
        boolean admin = memberInfo.admin;
        if (memberInfo.memberId > 0)
        {
            if(admin)
            {
                popupMenu = new String[]{popupMenu[1], popupMenu[2], popupMenu[3]};
                menuCodes  = new int[]{1, 2, 3};
            }
            else
            {
                popupMenu = new String[]{popupMenu[2], popupMenu[3]};
                menuCodes  = new int[]{2, 3};
            }
        }
        else
        {
            if (admin)
            {
                popupMenu = new String[]{popupMenu[1], popupMenu[2]};
                menuCodes  = new int[]{1, 2};
            }
            else
            {
                popupMenu = new String[]{popupMenu[2]};
                menuCodes = new int[]{2};
            }
        }

        actionSheet = ActionSheet.newInstance(popupMenu, new ActionSheet.ActionSheetListener()
        {
            @Override
            public void onClick(ActionSheet dialog, int which)
            {
                // menuCodes is read when the row is tapped, not when the sheet is built, so it
                // must not be replaced while the sheet is open.
                onMemberMenuSelected(menuCodes[which], memberInfo);
                actionSheet = null;
            }
        }, new ActionSheet.DismissCallback()
        {
            @Override
            public void onCancel()
            {
                actionSheet = null;
            }
        });
        
        actionSheet.show(getSupportFragmentManager());
    }

    /**
     * -1 marks an animation that has not started; the running animation's first frame replaces it
     * with the current time.
     */
    long animStartTime = -1;
}
