package com.velrirel.drip.model;

/**
 * A sub-user slot of the sub-user list (id, code, name, mobile), or one of the user's controllers
 * on the edit sub-user screen (name, id, QR code, SIM, shared and DND ticks).
 */
public class SubUser {

    private String mSubUserId;
    private String mSubUserCode;
    private String mUserName;
    private String mMobileNumber;
    private String mMobCountryCode;

    private String mControllerName;
    private String mControllerId;
    private String mQRCode;
    private String mControllerSimNumber;
    private boolean mCheckBoxStatus;
    private boolean mDNDStatus;

    /** A slot: an empty one has "" as name and mobile number. */
    public SubUser(String subUserId, String subUserCode, String userName, String mobileNumber,
                   String mobCountryCode) {
        this.mSubUserId = subUserId;
        this.mSubUserCode = subUserCode;
        this.mUserName = userName;
        this.mMobileNumber = mobileNumber;
        this.mMobCountryCode = mobCountryCode;
    }

    /** A controller that can be shared with the sub-user. */
    public SubUser(String controllerName, String controllerId, String qrCode, String simNumber,
                   boolean checkBoxStatus, boolean dndStatus) {
        this.mControllerName = controllerName;
        this.mControllerId = controllerId;
        this.mQRCode = qrCode;
        this.mControllerSimNumber = simNumber;
        this.mCheckBoxStatus = checkBoxStatus;
        this.mDNDStatus = dndStatus;
    }

    public String getmSubUserId() {
        return mSubUserId;
    }

    public String getmSubUserCode() {
        return mSubUserCode;
    }

    public String getmUserName() {
        return mUserName;
    }

    public String getmMobileNumber() {
        return mMobileNumber;
    }

    public String getmControllerName() {
        return mControllerName;
    }

    public String getmControllerId() {
        return mControllerId;
    }

    public String getQRCode() {
        return mQRCode;
    }

    public String getmControllerSimNumber() {
        return mControllerSimNumber;
    }

    public boolean ismCheckBoxStatus() {
        return mCheckBoxStatus;
    }

    public void setmCheckBoxStatus(boolean checkBoxStatus) {
        this.mCheckBoxStatus = checkBoxStatus;
    }

    public boolean ismDNDStatus() {
        return mDNDStatus;
    }

    public void setmDNDStatus(boolean dndStatus) {
        this.mDNDStatus = dndStatus;
    }
}
