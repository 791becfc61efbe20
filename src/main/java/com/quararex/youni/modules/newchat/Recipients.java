/*
 * Holds one chat recipient: a name, a number, a label, a contact id and the on-screen bounds.
 * Equality and hashing use the number alone. Parcelling writes and reads only the name, the number
 * and the contact id, in that order. getContactId looks the id up through ContactFinder at most
 * once, unless clearContactId runs first.
 */
package com.quararex.youni.modules.newchat;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.quararex.youni.modules.contact2.ContactFinder;

public class Recipients implements Parcelable, Cloneable
{
     private long contactId;
     
     /**
      * This flag is neither parcelled nor reset by clone, so an object rebuilt from a Parcel can
      * look the id up again, while a clone keeps the state of its source.
      */
     private boolean lookupDone = false;
     
     private String name;
     
     private String number;
     
     private String label;
     
     /**
      * Bounds are public, are not parcelled, and a clone shares the same Rect, because
      * Object.clone makes a shallow copy.
      */
     public Rect bounds;
     
     @Override
     public Object clone() throws CloneNotSupportedException {
         return copy();
     }
     
     /**
      * Catches the exception and returns null, which does not happen here because the class
      * implements Cloneable.
      */
     private Recipients copy()
     {
    	 Recipients result=null;
    	 try {
    		 result=(Recipients)super.clone();
    	 } catch (CloneNotSupportedException e) {
         
    		 e.printStackTrace();
    	 } 
    	 return result;
     }
     
     public final void setBounds(Rect paramRect) {
       this.bounds = paramRect;
     }
     
     
     public final String getDisplayName() {
       // A null or empty name falls back to the number; for example, name "" and number "123" give
       // "123".
       return ((this.name == null) || ("".equals(this.name))) ? this.number : this.name;
     }
     
     public final void setName(String name) {
       this.name = name;
     }
     
     public final String getNumber() {
       return this.number;
     }
     
     public final void setNumber(String number) {
       this.number = number;
     }
     
     public final String getLabel() {
       return this.label;
     }
     
     public final void setContactId(long id) {
       this.contactId = id;
     }
     
     // Clears the contact id and marks it so that no lookup by number happens later.
     public final void clearContactId() {
       this.contactId = 0L;
       this.lookupDone = true;
     }
     
     // Looks the contact id up by number once, the first time it is still unset.
     public final long getContactId() {
       // When the lookup finds nothing, the id stays 0, and no later call tries again because the
       // flag is already set.
       if ((this.contactId == 0L) && (!this.lookupDone)) {
         this.lookupDone = true;
         ContactFinder.ContactInfo2 info = ContactFinder.findContact(this.number);
         if (info != null) 
         {
        	 this.contactId = info.id;
         } 
       } 
       return this.contactId;
     }
     
     @Override
     public boolean equals(Object paramObject) {
    	 boolean bEqual=false;
    	 if (paramObject instanceof Recipients) 
    	 {
    		 Recipients recipients = (Recipients)paramObject;
    		 String number1 = this.number;
    		 String number2 = recipients.number;
    		 // A null number never matches, so an object with a null number is not even equal to
    		 // itself. hashCode gives 0 in that case.
    		 if (number1 != null && number1.equals(number2)) 
    		 {
    			 bEqual = true;
    		 }
    	 } 
    	 return bEqual;
     }
     
     @Override
     public int hashCode() {
    	 return (this.number == null) ? 0 : this.number.hashCode();
     }
          
     public Recipients() {}
     
     /**
      * The read order must match the order in writeToParcel. The label, the lookup flag and the
      * bounds come back at their defaults.
      */
     private Recipients(Parcel paramParcel) {
    	 this.name = paramParcel.readString();
    	 this.number = paramParcel.readString();
    	 this.contactId = paramParcel.readLong();
    	 }
     public Recipients(String name, String number) {
    	 this.name = name;
    	 this.number = number;
     }
     
     public static final Parcelable.Creator<Recipients> CREATOR = new Parcelable.Creator() {
       @Override
       public final Object createFromParcel(Parcel paramParcel) {
         return new Recipients(paramParcel);
       }
       
       @Override
       public final Object[] newArray(int paramInt) {
         return new Recipients[paramInt];
       }
     };
     
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.name);
		dest.writeString(this.number);
		dest.writeLong(this.contactId);
	}

}
