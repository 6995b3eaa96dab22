/*
 * Keeps the latest byte array for each pair of device address and service UUID in a jagged
 * two-level list. An address's position in mAddresses picks the row, and a UUID's position in
 * mCharacteristics picks the column. updateData adds rows and pads columns with null as needed;
 * getData returns null for an unknown pair or an empty slot.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BLEDataBank {
    private ArrayList<String> mAddresses = new ArrayList<>();
    private ArrayList<String> mCharacteristics = new ArrayList<>();

    List<List<byte[]>> datas = new ArrayList<>();

    public BLEDataBank() {

    }

    public void updateData(String address, String serviceUUID, byte[] data) {
        if (!mAddresses.contains(address)) {
            mAddresses.add(address);
            int x = mAddresses.indexOf(address);
            // Adds a row so that the row index stays equal to the address's index.
            if (datas.size() - 1 < x) {
                datas.add(new ArrayList<byte[]>());
            }
        }

        if (!mCharacteristics.contains(serviceUUID)) {
            mCharacteristics.add(serviceUUID);
        }

        // Both lists only grow until resetDatas, so an index never shifts once assigned.
        int x = mAddresses.indexOf(address);
        int y = mCharacteristics.indexOf(serviceUUID);

        // Pads with null up to column y, so a row of size 1 with y = 3 gains three nulls before
        // set writes index 3.
        while(datas.get(x).size() - 1 < y){
            datas.get(x).add(null);
        }
        datas.get(x).set(y, data);
    }

    public byte[] getData(String address, String serviceUUID){
        // An unknown address or UUID gives -1, and get(-1) throws an exception that the catch
        // below turns into null.
        int x = mAddresses.indexOf(address);
        int y = mCharacteristics.indexOf(serviceUUID);
        Log.i("SensorTag", "Read: " + address + " " + serviceUUID);
        Log.i("SensorTag", "Indexes: " + x + " " + y);

        byte[] toRet;
        try {
            toRet = datas.get(x).get(y);

        } catch (IndexOutOfBoundsException e) {
            toRet = null;
        }
        return toRet;
    }

    /**
     * All three lists are cleared together so the indexes stay aligned.
     */
    public void resetDatas() {
        mAddresses.clear();
        mCharacteristics.clear();
        datas.clear();
    }

}
