package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public class BTPairE extends CRAndroidBTError {

    /**
     * getType reports ordinal 1 for this error; address stays empty.
     */
    public BTPairE(){
        super.eType= CRAndroidBTError.Type.BT_PAIR;
    }
}
