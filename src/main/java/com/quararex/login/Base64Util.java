package com.quararex.login;

/**
 * Base64 tool that works with String
 * 
 */
public final class Base64Util
{
	/**
	 * Encodes only the first length bytes. Each 3 input bytes give 4 characters; a trailing 1 byte
	 * gives 2 characters plus "==", 2 bytes give 3 plus "=". Example: 4 bytes encode to 8
	 * characters.
	 */
	public static String encode(byte[] bytes, int length)
	{
		String laststr=""; 
		char[] base64EncodeChars = new char[] { 
		        'A','B','C','D','E','F','G','H',
		        'I','J','K','L','M','N','O','P',
		        'Q','R','S','T','U','V','W','X', 
		        'Y','Z','a','b','c','d','e','f',
		        'g','h','i','j','k','l','m','n',
		        'o','p','q','r','s','t','u','v', 
		        'w','x','y','z','0','1','2','3',
		        '4','5','6','7','8','9','+','/',' ' }; 

		    if (length==0) {
		        return laststr; 
		    } 
		    StringBuffer encodedData = new StringBuffer(""); 
		    int byte0, byte1, byte2; 
		    int i=0;
		    for (; i < length; i += 3) { 
		        byte0 = bytes[i]; 
		        byte1 = (i + 1 >= length) ? 0 : bytes[i + 1]; 
		        byte2 = (i + 2 >= length) ? 0 : bytes[i + 2]; 
		        // byte0 is a sign-extended byte, but the 0x3f mask keeps the index within 0..63.
		        encodedData.append(base64EncodeChars[(byte0 >> 2) & 0x3f]); 
		        encodedData.append(base64EncodeChars[((byte0 << 4) & 0x30) + ((byte1 >> 4) & 0xf)]); 
		        if (i + 2 < length) { 
		            encodedData.append(base64EncodeChars[((byte1 << 2) & 0x3c) + ((byte2 >> 6) & 0x3)]); 
		            encodedData.append(base64EncodeChars[byte2 & 0x3f]); 
		        } else if (i + 1 < length) { 
		            encodedData.append(base64EncodeChars[((byte1 << 2) & 0x3c) + ((byte2 >> 6) & 0x3)]); 
		            encodedData.append('=');
		        } else { 
		            encodedData.append('=');
		            encodedData.append('=');
		        } 
		    } 
		    laststr = encodedData.toString(); 
		    return laststr; 
	}

	/**
	 * The length must be a multiple of 4, or this throws. The output is shortened by the count of
	 * trailing '=' signs: 8 characters ending in "=" decode to 5 bytes.
	 */
	public static byte[] decode(String s)
	{
		final String legalChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/ ";

		if (s.length() % 4 != 0)
		{
			throw new RuntimeException("valid   Base64   codes   have   a   multiple   of   4   characters ");
		}
		int numberBlocks = s.length() / 4;
		int trailingEqualCount = 0;
		if (s.endsWith("=="))
		{
			trailingEqualCount = 2;
		}
		else if (s.endsWith("="))
		{
			trailingEqualCount = 1;
		}
		byte[] raw = new byte[numberBlocks * 3 - trailingEqualCount];
		byte[] block = new byte[4];
		for (int b = 0; b < numberBlocks; b++)
		{
			for (int i = 0; i < block.length; i++)
			{
				// '=' is not in the table, so indexOf gives -1 and max turns it into 0.
				block[i] = (byte) Math.max(0, legalChars.indexOf(s.charAt(b * 4 + i)));
			}
			raw[3 * b] = (byte) (block[0] << 2 | block[1] >>> 4);
			if (3 * b + 1 < raw.length)
			{
				raw[3 * b + 1] = (byte) ((0x0F & block[1]) << 4 | block[2] >>> 2);
			}
			if (3 * b + 2 < raw.length)
			{
				raw[3 * b + 2] = (byte) ((0x03 & block[2]) << 6 | block[3]);
			}
		}
		return raw;
	}
}
