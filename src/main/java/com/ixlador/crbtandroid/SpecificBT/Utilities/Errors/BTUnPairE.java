/*
 * Error reporting a Bluetooth unpairing failure, with an empty device address.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public class BTUnPairE extends CRAndroidBTError {

    public BTUnPairE(){
        eType=Type.BT_UNPAIR;
    }
}
