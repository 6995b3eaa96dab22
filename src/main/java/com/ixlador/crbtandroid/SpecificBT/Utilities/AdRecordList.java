package com.ixlador.crbtandroid.SpecificBT.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdRecordList {
    /**
     * Records decoded from an advertising packet
     */
    List<AdRecord> Records = new ArrayList<>();

    /**
     * Each record is a length byte, a type byte, then length - 1 data bytes; bytes 02 01 06 give
     * type 1, data {06}.
     */
    public List<AdRecord> parseScanRecord(byte[] scanRecord) {
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            //Done once we run out of records
            if (length == 0) break;
            //Done if the record does not fit in the remaining bytes
            if (index + length > scanRecord.length) break;
            // Read as an unsigned byte, so types above 0x7F keep their value.
            int type = scanRecord[index] & 0xFF;
            //Done if our record isn't a valid type
            if (type == 0) break;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
            AdRecord Record = new AdRecord(length, type, data);
            Records.add(Record);
            index += length;
        }
        return Records;
    }

    /**
     * Returns the first record of that type, or null if there is none.
     */
    public AdRecord getRecord(int type){
        for(AdRecord rec: Records){
            if(rec.Type == type){
                return rec;
            }
        }
        return null;
    }
}
