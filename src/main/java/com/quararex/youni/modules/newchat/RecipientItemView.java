/*
 * Shows a RelativeLayout row for one recipient: a name, a number, an optional checkbox and an
 * optional letter view. bindViews must run first, because it looks up the child views that
 * bindNameAndNumber and updateStatus later write to. bindNameAndNumber fills the text.
 * updateStatus sets the checkbox from a RecipientList and picks the status icon beside the name
 * from the service state.
 */
package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.network.ServiceProxy;

public class RecipientItemView extends RelativeLayout {
     private Context context;
     public RecipientItemView(Context paramContext, AttributeSet paramAttributeSet) {
       super(paramContext, paramAttributeSet);
       this.context = paramContext;
       // The 5 dp gap between the status icon and the name is converted to pixels once, here.
       this.paddingPx = DisplayUtils.dpToPx(this.context, 5.0F);
     }
     
     private TextView nameView;
     
     private TextView numberView;
     
     private TextView letterView;
     private CheckBox checkBox;
     
     private int paddingPx;
     
     /**
      * The active-date and call-type views are hidden whatever the arguments are. Fields that are
      * not looked up stay null.
      */
     public final void bindViews(boolean showCheckbox, boolean hideLastDateView, boolean showLetterView) {
       this.nameView = ((TextView)findViewById(R.id.recipients_name));
       this.numberView = ((TextView)findViewById(R.id.recipients_number));
       // The checkbox is kept and styled only when showCheckbox is false; when it is true, the
       // checkbox is hidden and the field stays null.
       if (!showCheckbox) {
         this.checkBox = ((CheckBox)findViewById(R.id.recipients_checkBox));
         this.checkBox.setButtonDrawable(R.drawable.checkbox);
       } else {
         findViewById(R.id.recipients_checkBox).setVisibility(View.GONE);
       } 
       findViewById(R.id.recipients_active_date).setVisibility(View.GONE);
       findViewById(R.id.call_type_image).setVisibility(View.GONE);
       // letterView is only assigned when the letter is shown; otherwise it remains null.
       if (showLetterView) {
         this.letterView = ((TextView)findViewById(R.id.letter));
       } else {
         findViewById(R.id.letter).setVisibility(View.GONE);
       } 
     }
     public final void bindNameAndNumber(CharSequence number, CharSequence displayName) 
     {
    	 // A number starting with "krobot" replaces both lines with fixed string resources, and
    	 // displayName is ignored.
    	 if ( (number!=null)&&(number.toString().startsWith("krobot")) ) {
    		 this.nameView.setText(this.context.getString(R.string.youni_robot));
           this.numberView.setText(this.context.getString(R.string.youni_online_service));
           this.numberView.setVisibility(View.VISIBLE);
         } else {
        	 this.nameView.setText(displayName);
          // A null number or a group-chat number hides the number view.
          if (number == null || MucHelper.hasMucDomain(number.toString())) {
            this.numberView.setText("");
            this.numberView.setVisibility(View.GONE);
          } else {
             this.numberView.setText(number);
             this.numberView.setVisibility(View.VISIBLE);
          } 
        } 
      }
      
      public final void updateStatus(String paramString, int paramInt, RecipientList paramRecipientList, ServiceProxy paramServiceProxy) {
       // The checkbox shows whether paramString is already in the list. The step is skipped when
       // the checkbox was never bound or no list is given.
       if (this.checkBox!=null&&paramRecipientList!=null) 
       {
    	   if (paramRecipientList.containsRecipient(null, paramString)) {
    		   this.checkBox.setChecked(true);
    	   } else {
    		   this.checkBox.setChecked(false);
    	   }
       } 
       // The icons are checked in priority order. The online icon needs a ready proxy and a
       // positive paramInt; the yellow offline icon is used when UserStatusUtils.isNonContact
       // holds; otherwise there is no icon.
       if ( (paramServiceProxy != null) && (paramServiceProxy.isReady()) && (paramInt > 0) ) 
       {
    	   //如果是youni用户,则显示一个在线状态
    	   this.nameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.youni_online), null, null, null);
    	   this.nameView.setCompoundDrawablePadding(this.paddingPx);
       } 
       else if(UserStatusUtils.isNonContact(paramServiceProxy, paramString, true))
       {
    	   this.nameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.youni_offline_yellow), null, null, null);
    	   this.nameView.setCompoundDrawablePadding(this.paddingPx);
       } else {
    	   // Clearing the icon and padding matters because a reused row may still show the
    	   // previous recipient's icon.
    	   this.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    	   this.nameView.setCompoundDrawablePadding(0);
       } 
       
     }
     
     public final TextView getNameView()
     {
       return this.nameView;
     }
     
     public final TextView getNumberView()
     {
       return this.numberView;
     }
}
