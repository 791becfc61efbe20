package com.quararex.youni.utils;

import com.quararex.youni.jni.contacts.PinyinTool;

import java.util.ArrayList;

public class T9Utils {
    private final static String TAG = T9Utils.class.getSimpleName();
    
    /**
     * from "abcABC12!@#" to "22222212***"
     */
    public static String toKeypadDigits(String inStr) {
        if (inStr == null)
            return "";
        
        StringBuilder sb = new StringBuilder();
        final char[] ALPHABET="22233344455566677778889999".toCharArray();
        final int len = inStr.length();
        
        for (int i = 0; i < len; i++) {
            String c = "*";
            
            int ch = inStr.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                c = String.valueOf(ALPHABET[ch - 'a']);
            }
            else if (ch >= 'A' && ch <= 'Z') {
                c = String.valueOf(ALPHABET[ch - 'A']);
            }
            else if (ch >= '0' && ch <= '9') {
                c = String.valueOf((char)ch);
            }
            
            sb.append(c);
        }
        
        return sb.toString();
    }
    
    /**
     * @return the pinyin parts joined by '\u0002', then '\u0001', then the
     * T9 keys of those parts joined by '\u0002'
     */
    public static String toPinyinKey(String inStr) {
        ArrayList<String> pinyinTokens = PinyinTool.getPinyinParts(inStr);
        
        ArrayList<String> t9Tokens = new ArrayList<String>();
        if (pinyinTokens != null) {
            for (String token : pinyinTokens) {
                if (token == null || "".equals(token))
                    t9Tokens.add("");
                else
                    t9Tokens.add(toKeypadDigits(token));
            }
            
            assert pinyinTokens.size() == t9Tokens.size();
        }
        
        StringBuilder sb = new StringBuilder();
        
        if (pinyinTokens != null)
            for (String pinyinToken : pinyinTokens)
                sb.append(pinyinToken + '\u0002');
        int strIndex = sb.length();
        if (strIndex > 0 && sb.charAt(strIndex - 1) == '\u0002')
            sb.deleteCharAt(strIndex - 1);
        sb.append('\u0001');
        
        for (String t9Token : t9Tokens)
            sb.append(t9Token + '\u0002');
        strIndex = sb.length();
        if (strIndex > 0 && sb.charAt(strIndex - 1) == '\u0002')
            sb.deleteCharAt(strIndex - 1);
        
        return sb.toString();
    }
    
    public static String joinKey(String key1, String key2){
        if(key1==null) key1="";
        if(key2==null) key2="";
        return key1 + '\u0001' + key2;
    }
    
    public static boolean matchPinyin(String inDigits, ArrayList<String> pinyinParts,
            ArrayList<Integer> outMatchLen) {
        if(pinyinParts.size()==0){
            return false;
        }
        
        String digits = inDigits.toLowerCase();
        
        ArrayList<String> newPinyinParts = new ArrayList<String>();
        for (String pinyinPart : pinyinParts) {
            if (pinyinPart == null || "".equals(pinyinPart))
                continue;
            newPinyinParts.add(pinyinPart);
        }
        if (pinyinParts.size() != newPinyinParts.size())
            return false;
        
        outMatchLen.clear();
        boolean isMatch = false;
        
        // simple case
        StringBuilder sbInitial = new StringBuilder();
        for (int i = 0; i < pinyinParts.size(); i++) {
            outMatchLen.add(0);
            sbInitial.append(pinyinParts.get(i).charAt(0));
        }
        int pos = sbInitial.toString().indexOf(digits);
        if (pos >= 0 && digits.length() + pos <= outMatchLen.size()) {
            for (int i = digits.length(); i > 0; i--) {
                outMatchLen.set(pos, 1);
                pos++;
            }
            return true;
        }
        
        // normal case
        isMatch = matchPinyinFrom(digits, pinyinParts, outMatchLen, 0);
        
        return isMatch;
    }
    
    private static boolean matchPinyinFrom(String digits,
            ArrayList<String> pinyinParts,  // input
            ArrayList<Integer> outMatchLen, // output
            int s /* start pos of pinyinParts */) {
        
        if(pinyinParts.size()==s){
            return false;
        }
        
        boolean isMatch = false;
        
        for (int i = s; i < pinyinParts.size(); i++) {
            int matchLen = 0;
            
            int nSplit = pinyinParts.size();
            int m = 0;
            int k = 0;
            for (k = s; k < nSplit; k++) {
                String part = pinyinParts.get(k);
                String dig = digits.toLowerCase();
                String py = part.toLowerCase();
                
                int digLen = dig.length();
                matchLen = 0;
                if (digLen > m && m >= 0) {
                    int pyLen = py.length();
                    int j = 0;
                    for (j = m; j < digLen && j - m < pyLen; j++) {
                        if (dig.charAt(j) != py.charAt(j - m))
                            break;
                    }
                    matchLen = j - m;
                }
                outMatchLen.set(k, matchLen);
                
                m += matchLen;
                if (matchLen < part.length()) {
                    break;
                }
            }
            if (m == digits.length()) {
                isMatch = true;
                break;
            }
            
            outMatchLen.set(s, 0);
        }
        
        
        if (!isMatch)
            isMatch = matchPinyinFrom(digits, pinyinParts, outMatchLen, s + 1);
        
        return isMatch;
    }

}
