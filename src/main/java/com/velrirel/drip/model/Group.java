package com.velrirel.drip.model;

/**
 * A user's group of controllers, as the group pickers list it: its id, its owner and its name.
 */
public class Group {

    private int mUserGroupId;
    private int mUserId;
    private String mGroupName;

    public Group(int userGroupId, int userId, String groupName) {
        this.mUserGroupId = userGroupId;
        this.mUserId = userId;
        this.mGroupName = groupName;
    }

    public int getmUserGroupId() {
        return mUserGroupId;
    }

    public String getmGroupName() {
        return mGroupName;
    }
}
