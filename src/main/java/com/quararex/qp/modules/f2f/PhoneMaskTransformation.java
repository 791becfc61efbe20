/*
 * Supplies a masked phone number as a TextView transformation. The constructor computes the masked
 * text once, and getTransformation hands it back wrapped in a CharSequence, so what is shown comes
 * from the constructor argument, not from the view's own text.
 */
package com.quararex.qp.modules.f2f;

import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

/*
 * Phone number mask: drops a leading +852 and keeps the first two and last three digits, e.g. 13****321
 */
public final class PhoneMaskTransformation extends PasswordTransformationMethod{
	int prefixLength=4;
	private String phoneNumber;
    public PhoneMaskTransformation(String phoneNumber) {
        this.phoneNumber=phoneNumber;
    	if(!TextUtils.isEmpty(this.phoneNumber)){
	    	if(this.phoneNumber.startsWith("+852")){
	    		// Only this exact prefix is removed; "+8521234567" becomes "1234567" before
	    		// masking.
	    		this.phoneNumber=this.phoneNumber.substring(4, this.phoneNumber.length());
	    	}
	    	// Numbers of five characters or fewer are kept whole; a longer one such as "1234567"
	    	// becomes the nine-character "12****567".
	    	if(this.phoneNumber.length()>5){
	    		this.phoneNumber=
	    				""+this.phoneNumber.charAt(0)
	    				+this.phoneNumber.charAt(1)
	    				+"****"
	    				+this.phoneNumber.charAt(this.phoneNumber.length()-3)
	    				+this.phoneNumber.charAt(this.phoneNumber.length()-2)
	    				+this.phoneNumber.charAt(this.phoneNumber.length()-1);
	    	}
    	}
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // The source argument is ignored, so the view shows the masked number whatever text it
        // holds; a null number shows as empty.
        return new MaskedSequence(phoneNumber == null ? "" : phoneNumber);
    }

    private static char MASK_CHAR = "*".charAt(0);
    private final class MaskedSequence implements CharSequence {
        private CharSequence source;
        public MaskedSequence(CharSequence source) {
            this.source = source;
        }
        public char charAt(int index) {
            return (source.charAt(index));
        }
        public int length() {
            return (source.length());
        }
        public CharSequence subSequence(int start, int end) {
            return (source.subSequence(start, end));
        }
    }
}
