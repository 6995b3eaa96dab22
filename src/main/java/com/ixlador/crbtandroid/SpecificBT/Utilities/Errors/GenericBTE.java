/*
 * Error with the GENERIC type and an empty device address.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public class GenericBTE extends CRAndroidBTError {

    public GenericBTE(){
        eType= Type.GENERIC;
    }

}
