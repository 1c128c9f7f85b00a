package com.velrirel.drip.mservice.response;

import java.util.ArrayList;

/**
 * Reply of the controller's sent/received message report: the reply code and the messages in
 * "data".
 */
public class ResReceiveSms {

    private int code;
    private ArrayList<GetDevicesSms> data;

    public int getCode() {
        return code;
    }

    public ArrayList<GetDevicesSms> getData() {
        return data;
    }
}
