package com.velrirel.drip.mservice.response;

import com.velrirel.drip.model.GroupUnitDetails;

import java.util.ArrayList;

/**
 * Reply of GET user/{userId}/cluster/{groupId}/controller: the group's controllers in "data".
 */
public class ResUnitDetails {

    private ArrayList<GroupUnitDetails> data;

    public ArrayList<GroupUnitDetails> getData() {
        return data;
    }
}
