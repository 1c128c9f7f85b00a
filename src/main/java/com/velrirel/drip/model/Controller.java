/*
 * Holds one controller's record as plain strings, filled once through the constructor and read
 * back through getters. Status is the only field with a setter, so it is the only value that can
 * change after construction, and the rest stay as passed in. Nothing is parsed or checked, so
 * nulls and empty text pass straight through to callers.
 */
package com.velrirel.drip.model;

/**
 * One of the user's own controllers in the list without groups: ids, name, SIM, state, operation
 * mode with its Wi-Fi addresses, and the running program and zone.
 */
public class Controller {

    /**
     * Every field is a String, ports and counts included, so a caller must parse a value before
     * doing arithmetic with it.
     */
    private String mUserDeviceId;
    private String mControllerName;
    private String mSimNumber;
    private String mDeviceId;
    private String mSmsCount;
    private String mStatus;
    private String mCtrlLatestMsg;
    private String mOperationMode;
    private String mWapIp;
    private String mWapPort;
    private String mWpsIp;
    private String mWpsPort;
    private String mCtrlStatusFlag;
    private String mMotorStatus;
    private String mProgramNo;
    private String mUserProgramName;
    private String mZoneNo;
    private String mZoneRunTime;
    private String mZoneRemainingTime;
    private String mSetFlow;
    private String mRemFlow;
    private String mMsgDesc;

    /**
     * The 22 parameters are all Strings and map by position to the fields in the same order.
     * Swapping two arguments still compiles, so keep call sites aligned with this order.
     */
    public Controller(String userDeviceId, String controllerName, String simNumber, String deviceId,
                      String smsCount, String status, String ctrlLatestMsg, String operationMode, String wapIp,
                      String wapPort, String wpsIp, String wpsPort, String ctrlStatusFlag, String motorStatus,
                      String programNo, String userProgramName, String zoneNo, String zoneRunTime,
                      String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        this.mUserDeviceId = userDeviceId;
        this.mControllerName = controllerName;
        this.mSimNumber = simNumber;
        this.mDeviceId = deviceId;
        this.mSmsCount = smsCount;
        this.mStatus = status;
        this.mCtrlLatestMsg = ctrlLatestMsg;
        this.mOperationMode = operationMode;
        this.mWapIp = wapIp;
        this.mWapPort = wapPort;
        this.mWpsIp = wpsIp;
        this.mWpsPort = wpsPort;
        this.mCtrlStatusFlag = ctrlStatusFlag;
        this.mMotorStatus = motorStatus;
        this.mProgramNo = programNo;
        this.mUserProgramName = userProgramName;
        this.mZoneNo = zoneNo;
        this.mZoneRunTime = zoneRunTime;
        this.mZoneRemainingTime = zoneRemainingTime;
        this.mSetFlow = setFlow;
        this.mRemFlow = remFlow;
        this.mMsgDesc = msgDesc;
    }

    public String getUserDeviceId() {
        return mUserDeviceId;
    }

    public String getmControlerName() {
        return mControllerName;
    }

    public String getSimNumber() {
        return mSimNumber;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Replaces the status in place, so every holder of this same object sees the new value.
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    public String getCtrlLatestMsg() {
        return mCtrlLatestMsg;
    }

    public String getOperationMode() {
        return mOperationMode;
    }

    /**
     * Two address pairs are kept, WAP and WPS, each made of an IP and a port returned exactly as
     * stored.
     */
    public String getWapIp() {
        return mWapIp;
    }

    public String getWapPort() {
        return mWapPort;
    }

    public String getWpsIp() {
        return mWpsIp;
    }

    public String getWpsPort() {
        return mWpsPort;
    }

    public String getCtrlStatusFlag() {
        return mCtrlStatusFlag;
    }
}
