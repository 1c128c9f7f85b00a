package com.velrirel.drip.model;

/**
 * A reminder's repeat type: its id (equal to its position in the picker) and its name.
 */
public class RepeatType {

    private int mRepeatTypeId;
    private String mRepeatType;

    public RepeatType(int repeatTypeId, String repeatType) {
        this.mRepeatTypeId = repeatTypeId;
        this.mRepeatType = repeatType;
    }

    public int getRepeatTypeId() {
        return mRepeatTypeId;
    }

    public String getRepeatType() {
        return mRepeatType;
    }
}
