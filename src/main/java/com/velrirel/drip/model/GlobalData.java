package com.velrirel.drip.model;

/**
 * Picker positions shared between screens and adapters for the life of the process: the chosen
 * country, user type, group, service type and program. Position 0 is each picker's placeholder row,
 * so 0 means "nothing chosen".
 */
public class GlobalData {

    private static GlobalData mInstance;

    // setCountryCode writes it and getCountryName reads it: both name the chosen country row.
    private int mCountryPosition;
    private int mUserType;
    private int mGroupName;
    private int mServiceType;
    private int mProgramId;

    private GlobalData() {
    }

    public static synchronized GlobalData getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalData();
        }
        return mInstance;
    }

    public void setCountryCode(int position) {
        this.mCountryPosition = position;
    }

    public int getCountryName() {
        return mCountryPosition;
    }

    public void setUserType(int position) {
        this.mUserType = position;
    }

    public void setGroupName(int position) {
        this.mGroupName = position;
    }

    public void setServiceType(int position) {
        this.mServiceType = position;
    }

    public void setProgramId(int position) {
        this.mProgramId = position;
    }
}
