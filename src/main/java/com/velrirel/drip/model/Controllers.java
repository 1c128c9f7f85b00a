package com.velrirel.drip.model;

/**
 * One of the user's controllers in the add sub-user checkbox list: its id, name, SIM number and
 * whether it is ticked for sharing.
 */
public class Controllers {

    private int mControllerId;
    private String mDeviceName;
    private boolean mIsControllerSelected;
    private String mSimNumber;

    public Controllers(int controllerId, String deviceName, boolean isControllerSelected, String simNumber) {
        this.mControllerId = controllerId;
        this.mDeviceName = deviceName;
        this.mIsControllerSelected = isControllerSelected;
        this.mSimNumber = simNumber;
    }

    public int getControllerId() {
        return mControllerId;
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public boolean isControllerSelected() {
        return mIsControllerSelected;
    }

    public void setIsControllerSelected(boolean isControllerSelected) {
        this.mIsControllerSelected = isControllerSelected;
    }

    public String getmSimNumber() {
        return mSimNumber;
    }
}
