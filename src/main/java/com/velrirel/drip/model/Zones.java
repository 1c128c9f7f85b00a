package com.velrirel.drip.model;

/**
 * One zone of a zone set: its number, and the run time and litres set for it.
 */
public class Zones {

    private String mTime;
    private String mLiters;
    private String mZoneNumber;

    public Zones(String time, String liters, String zoneNumber) {
        this.mTime = time;
        this.mLiters = liters;
        this.mZoneNumber = zoneNumber;
    }

    public String getmTime() {
        return mTime;
    }

    public void setmTime(String time) {
        this.mTime = time;
    }

    public String getmLiters() {
        return mLiters;
    }

    public void setmLiters(String liters) {
        this.mLiters = liters;
    }

    public String getmZoneNumber() {
        return mZoneNumber;
    }

    public void setmZoneNumber(String zoneNumber) {
        this.mZoneNumber = zoneNumber;
    }
}
