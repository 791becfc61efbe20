package com.quararex.sdw.woa.secret;

public final class HexCodec
{
    private static String defaultKey = "12345678901234567890";

    /**
     * Convert a string of hex data into a byte array.
     */
    public static byte[] hexToBytes(String s)
    {
        final int len = s.length();

        // "111" is not a valid hex encoding.
        if (len % 2 != 0)
        {
            throw new RuntimeException("Uneven number(" + len + ") of hex digits passed to hex2byte.");
        }

        byte[] d = s.getBytes();
        byte[] r = new byte[len >> 1];

        for (int i = 0; i < len; ++i)
        {
            // Even positions supply the high nibble and odd positions the low nibble, e.g. "3F"
            // gives 0x3 << 4 | 0xF = 0x3F.
            int shift = i % 2 == 1 ? 0 : 4;
            // Non-hex characters give Character.digit == -1, whose shift ORs all bits set into the
            // byte instead of failing.
            r[i >> 1] |= Character.digit((char)d[i + 0], 16) << shift;
        }
        return r;
    }

}
