/*
 * Holds a set of observers and passes each notify message to every attached one, with itself given
 * as the subject.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Observer;

import java.util.HashSet;
import java.util.Set;

public class Subject {

    /**
     * Observers notified with a message on each notify call
     */

    Set<Observer> mObservers = new HashSet<>();

    public Subject(){

    }

    public void attach(Observer o){
        mObservers.add(o);
    }

    public void detach(Observer o){
        if(mObservers.contains(o)){
            mObservers.remove(o);
        }
    }

    /**
     * Observers sit in a HashSet, so the call order is unspecified and an observer attached twice
     * is called once.
     */
    public void notify(String msg){
        for (Observer o : mObservers){
            o.update(this, msg);
        }
    }

}
