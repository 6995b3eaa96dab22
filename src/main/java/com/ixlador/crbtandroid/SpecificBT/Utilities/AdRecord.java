package com.ixlador.crbtandroid.SpecificBT.Utilities;

import java.io.UnsupportedEncodingException;

public class AdRecord {
    public int Length;		//Record Length
    public int Type;		//Record Type
    public byte[] Data;		//Record Data

    /**
     * Length counts the type byte plus Data, so Data holds Length - 1 bytes.
     */
    public AdRecord(int length, int type, byte[] data) {
        Length = length;
        Type = type;
        Data = data;
    }

    /**
     * Decode Data Payload of Record as UTF-8
     */
    public String decodeRecord() {
        // Returned as an empty string when decoding fails.
        String data = "";
        try {
            data = new String(Data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }
}
