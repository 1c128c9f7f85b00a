package com.velrirel.drip.model;

/**
 * The live status of one zone of a program, as the zone grid shows it. Its valves, moisture
 * sensors and level sensors are kept as JSON array text and read when the zone is tapped. A zone
 * is named by its number.
 */
public class ZoneStatus {

    private String mZoneColour;
    private String mZoneNumber;
    private String mZoneDuration;
    private String mZoneFlow;
    private String mValves;
    private String mMoistureSensors;
    private String mLevelSensors;

    public ZoneStatus(String zoneColour, String zoneNumber, String zoneDuration, String zoneFlow,
                      String valves, String moistureSensors, String levelSensors) {
        this.mZoneColour = zoneColour;
        this.mZoneNumber = zoneNumber;
        this.mZoneDuration = zoneDuration;
        this.mZoneFlow = zoneFlow;
        this.mValves = valves;
        this.mMoistureSensors = moistureSensors;
        this.mLevelSensors = levelSensors;
    }

    public String getZoneColour() {
        return mZoneColour;
    }

    public String getZoneName() {
        return mZoneNumber;
    }

    public String getZoneDuration() {
        return mZoneDuration;
    }

    public String getZoneFlow() {
        return mZoneFlow;
    }

    public String getValves() {
        return mValves;
    }

    public String getMoistureSensors() {
        return mMoistureSensors;
    }

    public String getLevelSensors() {
        return mLevelSensors;
    }
}
