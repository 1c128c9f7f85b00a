/*
 * Carries one service request from the server's reply to the screens that list and show requests.
 * The constructor is the only place values are set, and the getters return them unchanged, so an
 * Issues is fixed once built. Each of the later stages, In-Progress and Closed, has its own user,
 * date, time and remark fields.
 */
package com.velrirel.drip.model;

/**
 * A customer's service request for a controller, with who moved it to In-Progress and to Closed,
 * when, and their remarks. The order of the constructor's values is the server's order of the keys.
 */
public class Issues {

    /**
     * Every field is text, dates, times and ids included, so nothing in this class sorts, compares
     * or validates them.
     */
    private String mUserName;
    private String mMobileNumber;
    private String mCountryCode;
    private String mServiceDesc;
    private String mServiceStatus;
    private String mServiceRequestId;
    private String mDate;
    private String mTime;
    private String mUserDeviceId;
    private String mQRCode;
    private String mDealerId;
    private String mDealerName;
    private String mUserId;
    /**
     * For a request that has not reached In-Progress or Closed, these fields hold whatever the
     * caller passed for them; the class does not check them against mServiceStatus.
     */
    private String mInProgDate;
    private String mInProgTime;
    private String mClosedDate;
    private String mClosedTime;
    private String mInProgUser;
    private String mClosedUser;
    private String mInProgRemark;
    private String mClosedRemark;

    /**
     * All 21 parameters are Strings, so the compiler cannot catch two swapped arguments; for
     * example, passing time before date would compile and leave getDate returning the time.
     */
    public Issues(String userName, String mobileNumber, String countryCode, String serviceDesc, String serviceStatus,
                  String serviceRequestId, String date, String time, String userDeviceId, String QRCode,
                  String dealerId, String dealerName, String userId, String inProgDate, String inProgTime,
                  String closedDate, String closedTime, String inProgUser, String closedUser, String inProgRemark,
                  String closedRemark) {
        this.mUserName = userName;
        this.mMobileNumber = mobileNumber;
        this.mCountryCode = countryCode;
        this.mServiceDesc = serviceDesc;
        this.mServiceStatus = serviceStatus;
        this.mServiceRequestId = serviceRequestId;
        // The raw date and time are held as two separate strings, and no combined timestamp is
        // formed from them.
        this.mDate = date;
        this.mTime = time;
        this.mUserDeviceId = userDeviceId;
        this.mQRCode = QRCode;
        this.mDealerId = dealerId;
        this.mDealerName = dealerName;
        this.mUserId = userId;
        this.mInProgDate = inProgDate;
        this.mInProgTime = inProgTime;
        this.mClosedDate = closedDate;
        this.mClosedTime = closedTime;
        this.mInProgUser = inProgUser;
        this.mClosedUser = closedUser;
        this.mInProgRemark = inProgRemark;
        this.mClosedRemark = closedRemark;
    }

    public String getServiceDesc() {
        return mServiceDesc;
    }

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }

    public String getDealerName() {
        return mDealerName;
    }

    /**
     * Returns the status text as stored; it is not turned into one of the ServiceType ids here.
     */
    public String getServiceStatus() {
        return mServiceStatus;
    }

    public String getInProgUser() {
        return mInProgUser;
    }

    public String getInProgDate() {
        return mInProgDate;
    }

    public String getInProgTime() {
        return mInProgTime;
    }

    public String getInProgRemark() {
        return mInProgRemark;
    }

    public String getClosedUser() {
        return mClosedUser;
    }

    public String getClosedDate() {
        return mClosedDate;
    }

    public String getClosedTime() {
        return mClosedTime;
    }

    public String getClosedRemark() {
        return mClosedRemark;
    }

    public String getQRCode() {
        return mQRCode;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * The ids come back as the server's text, not parsed as numbers, so callers that need numbers
     * must convert them.
     */
    public String getServiceRequestId() {
        return mServiceRequestId;
    }

    public String getUserDeviceId() {
        return mUserDeviceId;
    }

    public String getUserId() {
        return mUserId;
    }
}
