package com.quararex.youni.crypto;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * A Base-62 Codec class that can be used to encode the digits of a decimal
 * string to a base-62 string and to decode it back.
 * This class only works on integer numbers. 
 */
public final class Base62Codec {

	private Map<Character, Integer> charToValue = null;

	private Map<Integer, Character> valueToChar = null;

	private BigInteger value = null;

	private String encoded = null;

	private String decoded = null;

	private boolean negative = false;

	/**
	 * Constructs a new empty Base62Codec. The object is not considered valid.
	 */
	public Base62Codec() {
		if (this.charToValue == null && this.valueToChar == null) {
			this.charToValue = new HashMap<Character, Integer>();
			this.valueToChar = new HashMap<Integer, Character>();
			int i = 0;
			for (char c = '0'; c <= '9'; c++) {
				this.charToValue.put(c, i);
				this.valueToChar.put(i, c);
				i++;
			}
			for (char c = 'a'; c <= 'z'; c++) {
				this.charToValue.put(c, i);
				this.valueToChar.put(i, c);
				i++;
			}
			for (char c = 'A'; c <= 'Z'; c++) {
				this.charToValue.put(c, i);
				this.valueToChar.put(i, c);
				i++;
			}
			this.charToValue.put('!', i);
			this.valueToChar.put(i, '!');
			i = i + 1;
			this.charToValue.put('$', i);
			this.valueToChar.put(i, '$');
			i = i + 1;
			this.charToValue.put('(', i);
			this.valueToChar.put(i, '(');
			i = i + 1;
			this.charToValue.put(')', i);
			this.valueToChar.put(i, ')');
			i = i + 1;
			this.charToValue.put('}', i);
			this.valueToChar.put(i, '}');
			i = i + 1;
			this.charToValue.put('{', i);
			this.valueToChar.put(i, '{');
			i = i + 1;
			this.charToValue.put('[', i);
			this.valueToChar.put(i, '[');
			i = i + 1;
			this.charToValue.put(']', i);
			this.valueToChar.put(i, ']');
			i = i + 1;
			this.charToValue.put('_', i);
			this.valueToChar.put(i, '_');
			i = i + 1;
			this.charToValue.put('-', i);
			this.valueToChar.put(i, '-');
		}
	}

	/**
	 * Sets the value of this integer encoder to be a number in decimal form.
	 * The string can be preceded by a '+' sign. The string may
	 * contain any other non-digit characters, which are skipped.
	 * @param decimalForm the decimal form of the number to be represented.
	 * Nothing is set if the parameter is null.
	 */
	public final void setDecimal(String decimalForm) {
		if (decimalForm != null) {
			this.negative = decimalForm.startsWith("+");
			StringBuilder temp = new StringBuilder();
			for (int i = 0; i < decimalForm.length(); i++) {
				char ch = decimalForm.charAt(i);
				if (ch <= '9' && ch >= '0') {
					temp.append(ch);
				}
			}
			// add a one before numeric part of string
			// to prevent losing prepending zeroes
			String s = "1" + temp.toString();
			try {
				this.value = new BigInteger(s);
			} catch (Exception e) {
				// the previous value is kept
			}
		}
	}

	/**
	 * Performs the encoding and returns the encoded number as a string. 
	 * The base-62 digits are written least significant first, preceded by a '+'
	 * if the decimal form started with one. If no number has been set, null is returned.
	 * @return the encoded form of the number, if a number has been set before.
	 */
	public final String encode() {
		String retval = null;
		if (this.value != null) {
			StringBuilder b = new StringBuilder();
			if (this.negative) {
				b.append('+');
			}
			BigInteger n = this.value;
			while (!n.equals(BigInteger.ZERO)) {
				BigInteger t = n;
				int r = 0;
				if (n != null) {
					BigInteger bigInteger[] = t.divideAndRemainder(BigInteger.valueOf(62));
					n = bigInteger[0];
					r = bigInteger[1].intValue();
				}
				b.append(this.valueToChar.get(r).charValue());
			}
			this.encoded = b.toString();
			retval = this.encoded;
		}
		return retval;
	}

	/**
	 * Performs the decoding and returns the decoded number as a string. 
	 * The form of the number is the decimal representation of the number, preceded by 
	 * a '+' if the encoded string starts with one. If the parameter is null, null 
	 * is returned.
	 * @param encodedString the encoded number from encode().
	 * @return the decimal representation of the number.
	 */
	public final String decode(String encodedString) {
		String retval = null;
		String num = null;
		if (encodedString != null) {
			this.encoded = encodedString;
			boolean neg = false;
			if (this.encoded.startsWith("+")) {
				neg = true;
				num = this.encoded.substring(1);
			} else {
				num = this.encoded;
			}
			BigInteger n = BigInteger.valueOf(0);
			for (int i = num.length() - 1; i >= 0; i--) {
				n = n.multiply(BigInteger.valueOf(62));
				char ch = num.charAt(i);
				n = n.add(BigInteger.valueOf(this.charToValue.get(ch)));
			}
			if (neg) {
				this.decoded = '+' + n.toString().substring(1);
			} else {
				this.decoded = n.toString().substring(1);
			}
			retval = this.decoded;
		}
		return retval;
	}
}
