package com.velrirel.drip.model;

/**
 * A status a service request can take (1 Open, 2 In-Progress, 3 Closed).
 */
public class ServiceType {

    private int mServiceTypeId;
    private String mServiceType;

    public ServiceType(int serviceTypeId, String serviceType) {
        this.mServiceTypeId = serviceTypeId;
        this.mServiceType = serviceType;
    }

    public int getmServiceTypeId() {
        return mServiceTypeId;
    }

    public String getmServiceType() {
        return mServiceType;
    }
}
