package com.ixlador.crbtandroid.SpecificBT.Utilities.Observer;

/**
 * Receives the notifying Subject, so one observer can serve several subjects.
 */
public abstract class Observer {
    /**
     * Method  called by the Subject
     */
    public abstract void update(Subject subj, String msg);
}
