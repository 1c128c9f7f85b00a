package com.velrirel.drip.mservice.response;

/**
 * One group of a user's controllers, as listed by GET controller/user/{userId}/cluster.
 */
public class GroupListDetails {

    private String userGroupId;
    private String groupName;

    public String getUserGroupId() {
        return userGroupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
