/*
 * Error holding a Type and an optional device address; subclasses set eType in their constructors,
 * and callers read it back as an int.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

/**
 * Base class for specific BT errors
 */
public class CRAndroidBTError {
    public enum Type{
        GENERIC,
        BT_PAIR,
        BT_UNPAIR,
        BT_NOT_CONNECTED,
        BT_HALTED,
        BLE_SCAN,
        BLE_READ_CH,
        BLE_WRITE_CH,
        BLE_SET_CH,
        BLE_WRITE_DESC,
        BLE_SERV_DISC
    }

    protected Type eType = Type.GENERIC;
    //Devices Address linked to this error, if present
    protected String address = "";

    protected CRAndroidBTError(){

    }

    protected CRAndroidBTError(Type error_type){
        eType = error_type;
        address = "";
    }

    protected CRAndroidBTError(Type error_type,String addresses){
        eType = error_type;
        address = addresses;
    }

    /**
     * Returns the enum's position, so BT_HALTED gives 4, and reordering the constants changes
     * every number that callers see.
     */
    public int getType(){
        return eType.ordinal();
    }

    public String getAddress(){
        return address;
    }
}
