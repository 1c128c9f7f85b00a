package com.velrirel.drip.model;

import java.util.ArrayList;

/**
 * One group with its controllers, for the group cards of the device overview.
 */
public class GroupListWithDetails {

    private String groupName;
    private ArrayList<GroupUnitDetails> unitArrayList;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ArrayList<GroupUnitDetails> getUnitArrayList() {
        return unitArrayList;
    }

    public void setUnitArrayList(ArrayList<GroupUnitDetails> unitArrayList) {
        this.unitArrayList = unitArrayList;
    }
}
