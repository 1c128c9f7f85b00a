package com.velrirel.drip.mservice.response;

/**
 * One message sent to or received from a controller, with its date, time and description.
 */
public class GetDevicesSms {

    private String msgType;
    private String ctrlMsg;
    private String date;
    private String time;
    private String ctrlDesc;

    public String getMsgType() {
        return msgType;
    }

    public String getCtrlMsg() {
        return ctrlMsg;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getCtrlDesc() {
        return ctrlDesc;
    }
}
