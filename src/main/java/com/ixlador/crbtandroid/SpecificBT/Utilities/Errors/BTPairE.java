/*
 * Error reporting a Bluetooth pairing failure, with an empty device address.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public class BTPairE extends CRAndroidBTError {

    public BTPairE(){
        eType=Type.BT_PAIR;
    }
}
