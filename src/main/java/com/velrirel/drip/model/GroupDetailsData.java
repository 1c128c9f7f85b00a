package com.velrirel.drip.model;

/**
 * A group's details; the device overview only declares a list of them.
 */
public class GroupDetailsData {
}
