/*
 * Error reporting that Bluetooth halted, with an empty device address.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public class BTHaltedE extends CRAndroidBTError{
    public BTHaltedE(){
        eType=Type.BT_HALTED;
    }
}
