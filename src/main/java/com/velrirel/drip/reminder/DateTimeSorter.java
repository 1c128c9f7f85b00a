/*
 * Holds an index paired with a date-time string. The no-argument constructor and the setters let
 * fields be filled after creation, and the string's format is never checked here.
 */
package com.velrirel.drip.reminder;

public class DateTimeSorter {

    public int mIndex;
    public String mDateTime;

    public DateTimeSorter(int index, String dateTime){
        this.mIndex = index;
        this.mDateTime = dateTime;
    }

    public DateTimeSorter() {
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        this.mDateTime = dateTime;
    }
}
