package com.velrirel.drip.model;

/**
 * One controller of a group, as the server lists it under user/{userId}/cluster/{groupId}/controller.
 */
public class GroupUnitDetails {
}
