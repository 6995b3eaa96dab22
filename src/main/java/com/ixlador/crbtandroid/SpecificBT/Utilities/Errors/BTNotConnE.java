/*
 * Error reporting no Bluetooth connection, with an empty device address.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public class BTNotConnE extends CRAndroidBTError{
    public BTNotConnE(){
        eType=Type.BT_NOT_CONNECTED;
    }
}
