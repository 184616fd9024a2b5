package com.telvator.bfglib.bfgpurchase;

public class Base64
{
    /**
     * Decodes standard Base64; malformed input throws IllegalArgumentException.
     */
    public static byte[] decode(String s)
    {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
