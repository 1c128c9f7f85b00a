package com.velrirel.drip.model;

/**
 * One row of a name picker (a state, or whom a device is sold to): its id and its name.
 */
public class State {

    private int mStateId;
    private String mStateName;
    private String mStateCode;

    public State(int stateId, String stateName, String stateCode) {
        this.mStateId = stateId;
        this.mStateName = stateName;
        this.mStateCode = stateCode;
    }

    public String getmStateName() {
        return mStateName;
    }
}
