package com.velrirel.drip.mservice.response;

import java.util.ArrayList;

/**
 * Reply of GET controller/user/{userId}/cluster: the user's groups in "data".
 */
public class ResGroupDetails {

    private ArrayList<GroupListDetails> data;

    public ArrayList<GroupListDetails> getData() {
        return data;
    }
}
