/*
 * Holds one controller's row from a group listing as read-only values: Gson writes the private
 * fields straight from the reply's JSON, and the getters hand them out unchanged, with no setters
 * or checks in between.
 */
package com.velrirel.drip.model;

import com.google.gson.annotations.SerializedName;

/**
 * One controller of a group, as the server lists it under user/{userId}/cluster/{groupId}/controller
 * (and as the local database keeps it): its ids, SIM, operation mode, Wi-Fi addresses, motor, program
 * and zone state. Filled by Gson; the field names are the JSON keys.
 */
public class GroupUnitDetails {

    /**
     * Only these three fields are ints, so a key missing from the reply leaves them at 0 rather
     * than null; every String field below stays null when its key is absent.
     */
    private int userDeviceId;
    private int userId;
    private int smsCount;
    private String appSmsMode;
    private String status;
    private String ctrlStatusFlag;
    /**
     * Modes and status flags are kept as the text the server sent; nothing here maps them to
     * constants, so callers compare the strings themselves.
     */
    private String operationMode;
    private String gprsMode;
    private String dndStatus;
    private String mobCctv;
    private String webCctv;
    private String simNumber;
    private String deviceName;
    private String deviceId;
    private String ctrlLatestMsg;
    /**
     * The Wi-Fi ports are strings, like the addresses, so any numeric use must parse them and can
     * fail on empty or non-numeric text.
     */
    private String wpsIp;
    private String wpsPort;
    private String wapIp;
    private String wapPort;
    private String msgDesc;
    private String motorStatus;
    /**
     * Program, zone and flow values are also text, so a caller that does arithmetic on them has to
     * convert them first.
     */
    private String programNo;
    private String zoneNo;
    /**
     * The reply spells this key with a capital Z, unlike its neighbours; without the annotation
     * Gson would find no matching field, skip the key and leave zoneRunTime null.
     */
    @SerializedName("ZoneRunTime")
    private String zoneRunTime;
    private String zoneRemainingTime;
    private String menuId;
    private String referenceId;
    private String setFlow;
    private String remFlow;
    private String flowRate;
    private String userProgramName;

    public int getUserDeviceId() {
        return userDeviceId;
    }

    public int getUserId() {
        return userId;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public String getAppSmsMode() {
        return appSmsMode;
    }

    public String getStatus() {
        return status;
    }

    public String getCtrlStatusFlag() {
        return ctrlStatusFlag;
    }

    public String getOperationMode() {
        return operationMode;
    }

    public String getGprsMode() {
        return gprsMode;
    }

    public String getDndStatus() {
        return dndStatus;
    }

    public String getMobCctv() {
        return mobCctv;
    }

    public String getWebCctv() {
        return webCctv;
    }

    public String getSimNumber() {
        return simNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCtrlLatestMsg() {
        return ctrlLatestMsg;
    }

    public String getWpsIp() {
        return wpsIp;
    }

    public String getWpsPort() {
        return wpsPort;
    }

    public String getWapIp() {
        return wapIp;
    }

    public String getWapPort() {
        return wapPort;
    }

    public String getMsgDesc() {
        return msgDesc;
    }

    public String getMotorStatus() {
        return motorStatus;
    }

    public String getProgramNo() {
        return programNo;
    }

    public String getZoneNo() {
        return zoneNo;
    }

    /**
     * Returns the value read from the "ZoneRunTime" key.
     */
    public String getZoneRunTime() {
        return zoneRunTime;
    }

    public String getZoneRemainingTime() {
        return zoneRemainingTime;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getSetFlow() {
        return setFlow;
    }

    public String getRemFlow() {
        return remFlow;
    }

    public String getFlowRate() {
        return flowRate;
    }

    public String getUserProgramName() {
        return userProgramName;
    }
}
