/*
 * Holds per-recipient data in a public mutable inner class, plus a helper that strips common
 * formatting characters from phone numbers.
 */
package com.quararex.youni.mms.ui;

public final class Recipients {
    
    /**
     * A single recipient
     */
    public static final class Recipient {
        public String name;
        public String number;
        public String nameAndNumber;
        public long personId;
        public CharSequence label;
        public boolean bcc;
    
        public Recipient() {
        }

        @Override
        public final String toString() {
            return "{ name=" + name 
                + " number= " + number 
                + " nameAndNumber=" + nameAndNumber 
                + " person_id=" + personId
                + " label=" + label
                + " bcc=" + bcc
                + " }";
        }

        /**
         * Null returns null. Spaces, parentheses, dashes, dots and slashes are dropped and every
         * other character is kept in order, so "+1 (555) 010-0199" becomes "+15550100199".
         */
        public static String normalizeNumber(String number) {
            if (number == null) {
                return null;
            }
            
            int len = number.length();
            StringBuilder ret = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                char c = number.charAt(i);
                // skip spaces, brackets, dashes, dots and slashes
                if (" ()-./".indexOf(c) == -1) {
                    ret.append(c);
                }
            }
            return ret.toString();
        }
    }
}
