/*
 * Binds contact and group-chat rows from a search cursor into list items, choosing the name and
 * number text, avatar loader, checkbox image and online indicator for each row. newView inflates
 * one row and caches its child views in a RecipientViewHolder stored as the view tag, and
 * bindItemView reads that holder back for every position it fills. The second constructor stores a
 * selection, its arguments and a sort order that createQuery puts into a SearchQuery over the
 * contacts table. Checkbox state comes at bind time from whichever selection source is available,
 * and changeCursor passes each new cursor to a group selection screen.
 */
package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.activities.SelectMucContactsActivity;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.search.SearchQuery;
import com.quararex.youni.modules.search.SearchResultAdapter;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;

/**
 * Contact search adapter; cursor column 1 is the photo id, 2 the display name, 3 the number and 6
 * the online status.
 */
public class RecipientsAdapter extends SearchResultAdapter
{
	/**
	 * Loads photos for ordinary contacts; for group rows it is only used to cancel a pending load
	 * on the reused image view.
	 */
	private ContactPhotoLoader listener2;
	/**
	 * Created on the first group row that bindItemView meets and reused for every later one.
	 */
	private AvatarLoader avatarLoader;
	/**
	 * Only tested for being positive; any positive value adds the same fixed margin in newView.
	 */
	private int checkboxOffset;
	private boolean hideCheckbox;
	private RecipientsView recipientsView;
	/**
	 * Display density used to turn the 14 dp checkbox margin into pixels.
	 */
	private float density;
	/**
	 * When true, names and numbers are shown through the pinyin and digit highlighters instead of
	 * plain text.
	 */
	private boolean useCustomQuery = false;
	private LayoutInflater inflater;

	/**
	 * Selection, arguments and sort order are kept only to be handed to createQuery.
	 */
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;

	public RecipientsAdapter(Context mContext, Cursor cursor, ContactPhotoLoader paramPhotoLoader, int checkOffset, boolean hideCheckbox)
	{
		super(mContext, cursor, false);
		this.listener2 = paramPhotoLoader;
		this.inflater = (LayoutInflater)mContext.getSystemService("layout_inflater");
		this.checkboxOffset = checkOffset;
		this.hideCheckbox = hideCheckbox;
		this.density = mContext.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * submitQuery runs before hideCheckbox is assigned, and density and checkboxOffset stay at 0
	 * for this constructor.
	 */
	public RecipientsAdapter(Context paramContext, ContactPhotoLoader paramPhotoLoader, String selection, String[] selectionArgs, 
			String orderby, boolean hideCheckbox)
	{
		super(paramContext);
		this.listener2 = paramPhotoLoader;
		this.inflater = ((LayoutInflater)paramContext.getSystemService("layout_inflater"));
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = orderby;
		this.useCustomQuery = true;
		submitQuery();
		this.hideCheckbox = hideCheckbox;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	 {
		  // Inflating against the parent without attaching gives the row the parent's layout
		  // params while the list view adds it itself.
		  View view=this.inflater.inflate(R.layout.recipients_list_item, parent, false);
		  RecipientsAdapter.RecipientViewHolder holder = new RecipientsAdapter.RecipientViewHolder();
		  // The tag holds the same holder object, so the views assigned to it below are still
		  // visible through getTag.
		  view.setTag(holder);
		  holder.photoView = ((ImageView)view.findViewById(R.id.recipients_photo));
		  holder.nameView = ((TextView)view.findViewById(R.id.recipients_name));
		  holder.numberView = ((TextView)view.findViewById(R.id.recipients_number));
		  // When the checkbox is hidden, checkBoxView stays null, which bindItemView checks before
		  // touching checkbox images.
		  if (!this.hideCheckbox) 
		  {
			  holder.checkBoxView = ((ImageView)view.findViewById(R.id.recipients_checkBox));
			  if (this.checkboxOffset > 0) 
			  {
				  RelativeLayout.LayoutParams checkboxLp = (RelativeLayout.LayoutParams)holder.checkBoxView.getLayoutParams();
				  // Adds 14 dp to the right margin; with density 2.0 that is 28 px.
				  checkboxLp.rightMargin = ((int)(checkboxLp.rightMargin + 14.0F * this.density));
				  holder.checkBoxView.setLayoutParams(checkboxLp);
			  } 
		  } 
		  else 
		  {
			  view.findViewById(R.id.recipients_checkBox).setVisibility(View.GONE);
		  } 
		  // The online view is looked up for every row and is always shown or hidden in
		  // bindItemView.
		  holder.onlineView = view.findViewById(R.id.recipients_online_btn);
		  return view;
	 }
	 
	@Override
	public void bindItemView(View view,Context context, Cursor cursor, int position)
	{
		 // Assumes the view came from this adapter's newView, since any other tag would fail this
		 // cast.
		 RecipientViewHolder holder = (RecipientViewHolder)view.getTag();
		 String displayName = cursor.getString(2);
		 String userNumber = cursor.getString(3);
		 // Robot numbers take priority over group numbers for the name and number texts.
		 boolean isMUCNumber = MucHelper.hasMucDomain(userNumber);
		 boolean isRobotNumber=(userNumber!=null)&&(userNumber.startsWith("krobot")) ;
	     if (isRobotNumber )
	     {
	    	 holder.nameView.setText(context.getString(R.string.youni_robot));
	         holder.numberView.setText(context.getString(R.string.youni_online_service));
	      } 
	      else if (isMUCNumber)
	      {
	    	  if (this.useCustomQuery) {
	    		  setPinyinHighlight(holder.nameView, displayName, position);
	          } else {
	        	  holder.nameView.setText(displayName);
	          } 
	    	  // The room is looked up by its number to find who owns it.
	    	  RoomItem roomItem = RoomManager.getRoomItem(userNumber);
		      // When no room item is found, numberView is left empty.
		      holder.numberView.setText("");
		      if (roomItem != null) {
		    	  // A room with a missing or empty owner keeps the blank number line.
		    	  if ((roomItem.owner == null) || (roomItem.owner.length() == 0))
		    	  {
		    		  holder.numberView.setText("");
		          }
		    	  else 
		    	  {
		    		  // A room owned by the local account shows the self label instead of the
		    		  // owner's contact name.
		    		  String ownerDisplayName = roomItem.owner.equals(AccountUtils.getSelfPhoneNumber()) ? 
		    				  this.mContext.getString(R.string.user_info_self) : RoomManager.getOwnerInfo(roomItem.owner)
		    				  .getDisplayName();
		    		  // The owner's name, or the self label, is inserted into the owner string
		    		  // resource.
		    		  holder.numberView.setText(this.mContext.getString(R.string.muc_rooms_owner, ownerDisplayName));
		          } 
		      }
	      }
	      else
	      {
	    	  if (this.useCustomQuery) 
	          {
	    		  setPinyinHighlight(holder.nameView, displayName, position);
	    		  setDigitHighlight(holder.numberView, userNumber, position);
	          } 
	    	  else 
	          {
	    		  holder.nameView.setText(displayName);
	    		  holder.numberView.setText(userNumber);
	          } 
	      } 
	      // The other loader's pending request is cancelled first so a recycled row never gets a
	      // stale photo from it.
	      if (isMUCNumber) 
	      {
	    	  this.listener2.cancelLoad(holder.photoView);
	          if (this.avatarLoader == null)
	          {
	        	  // Uses the adapter's context rather than the context passed to bindItemView.
	        	  this.avatarLoader = new AvatarLoader(this.mContext);
	          }
	          this.avatarLoader.loadRoomAvatar(userNumber, holder.photoView);
	       } 
		   else 
		   {
	    	  AvatarLoader.cancelLoad(holder.photoView);
	          // Column 1 supplies the photo id for the contact photo loader.
	          this.listener2.setPhoto(holder.photoView, cursor.getLong(1), 0);
	       } 
	      
	      // The network proxy is read from the application object, so the application must be an
	      // AppContext or this cast fails.
	      ServiceProxy paramServiceProxy = ((AppContext)context.getApplicationContext()).getNetworkApi();
	      RecipientList paramRecipientList;
	      // The selection source is the attached RecipientsView, then a hosting selection
	      // activity; with none, checkboxes keep their last state.
	      if (this.recipientsView != null) 
	      {
	    	  paramRecipientList = this.recipientsView.getRecipientsList();
	      } 
	      else if (this.mContext instanceof SelectMucContactsActivity)
	      {
	    	  paramRecipientList = ((SelectMucContactsActivity)this.mContext).getSelection();
	      }
	      else if (this.mContext instanceof ContactSelectActivity) 
	      {
	    	  paramRecipientList = ((ContactSelectActivity)this.mContext).getSelectedRecipients();
	      } 
	      else 
	      {
	    	  paramRecipientList = null;
	      } 
	      // Rows inflated with a hidden checkbox have no checkBoxView and are skipped here.
	      if (holder.checkBoxView != null && paramRecipientList != null) 
	      {
	    	  // Membership is checked by both display name and number, unlike RecipientItemView,
	    	  // which passes a null name.
	    	  if (paramRecipientList.containsRecipient(displayName, userNumber)) 
	    	  {
	    		  holder.checkBoxView.setBackgroundResource(R.drawable.checkbox_checked);
	          } 
	    	  else 
	    	  {
	    		  holder.checkBoxView.setBackgroundResource(R.drawable.checkbox_normal);
	          } 
	      } 
	      // Column 6 is read for every row, although group rows ignore it while connected.
	      int onlineStatus = cursor.getInt(6);
	      if (paramServiceProxy != null && paramServiceProxy.isReady()) 
	      {
	    	  // Group rows always show as online while connected; disconnected rows never do.
	    	  if (onlineStatus > 0 || isMUCNumber) 
	    	  {
	    		  holder.onlineView.setVisibility(View.VISIBLE);
	    		  holder.onlineView.setBackgroundResource(R.drawable.youni_online);
	          } 
	    	  else 
	    	  {
	    		  holder.onlineView.setVisibility(View.GONE);
	          } 
	      } 
	      else 
	      {
	    	  holder.onlineView.setVisibility(View.GONE);
	      } 
	}
	 
     /**
      * Searches the contacts table with the stored selection, so it is meaningful only after the
      * second constructor has filled those fields.
      */
     @Override
     protected final SearchQuery createQuery() 
     {
         // Columns 2 and 3 are the ones searched, matching the name and number highlighting in
         // bindItemView.
         return new SearchQuery(this.mContext.getContentResolver(),
                                2, 3,
                                YouniContracts.ContactsTable.contactsUri, 
                                ContactsActivity.ContactColumns.projection,
                                this.selection, this.selectionArgs, this.sortOrder);
     }
     
     @Override
     public void changeCursor(Cursor cursor) 
     {
       // The superclass swaps the cursor first, so the selection screen sees the same cursor the
       // adapter now shows.
       super.changeCursor(cursor);
       // Each new cursor is passed on so the group selection screen can mark contacts already
       // chosen.
       if (this.mContext instanceof SelectMucContactsActivity) {
         ((SelectMucContactsActivity)this.mContext).preselectContacts(cursor);
       }
     }
     
     /**
      * Static, so holders keep no reference to the adapter; each field is filled once in newView.
      */
     static final class RecipientViewHolder {
       ImageView photoView;
       TextView nameView;
       TextView numberView;
       ImageView checkBoxView;
       View onlineView;
     }
}
