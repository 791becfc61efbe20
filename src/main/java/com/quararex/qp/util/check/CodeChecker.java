package com.quararex.qp.util.check;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks a resident ID card number (15 digits, or 17 digits and a check character) and tells what
 * is wrong with it: 0 when it is valid.
 */
public final class CodeChecker {
    public static final int VALID = 0;
    public static final int WRONG_LENGTH = 1;
    public static final int NOT_DIGITS = 2;
    public static final int WRONG_BIRTH_DATE = 3;
    public static final int WRONG_CHECK_CODE = 4;

    private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
    private static final String CHECK_CODES = "10X98765432";

    public static int check(String code) {
        if (code == null || (code.length() != 15 && code.length() != 18)) {
            return WRONG_LENGTH;
        }
        String body = code.length() == 18 ? code.substring(0, 17) : code;
        if (!body.matches("[0-9]+")) {
            return NOT_DIGITS;
        }
        String birth = code.length() == 18 ? body.substring(6, 14) : "19" + body.substring(6, 12);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Date date = format.parse(birth);
            if (date.after(new Date())) {
                return WRONG_BIRTH_DATE;
            }
        } catch (ParseException e) {
            return WRONG_BIRTH_DATE;
        }
        if (code.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (body.charAt(i) - '0') * WEIGHTS[i];
            }
            if (Character.toUpperCase(code.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
                return WRONG_CHECK_CODE;
            }
        }
        return VALID;
    }
}
