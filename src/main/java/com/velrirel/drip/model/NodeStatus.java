package com.velrirel.drip.model;

/**
 * The live status of one node of a controller, as the node grid shows it: colour, type, serial
 * number, the zone it belongs to, name and current value.
 */
public class NodeStatus {

    private int mNodeId;
    private String mNodeColour;
    private String mNodeType;
    private String mNodeSerialNumber;
    private String mZoneNumber;
    private String mNodeName;
    private String mNodeValue;

    public NodeStatus(int nodeId, String nodeColour, String nodeType, String nodeSerialNumber,
                      String zoneNumber, String nodeName, String nodeValue) {
        this.mNodeId = nodeId;
        this.mNodeColour = nodeColour;
        this.mNodeType = nodeType;
        this.mNodeSerialNumber = nodeSerialNumber;
        this.mZoneNumber = zoneNumber;
        this.mNodeName = nodeName;
        this.mNodeValue = nodeValue;
    }

    public int getNodeId() {
        return mNodeId;
    }

    public String getNodeColour() {
        return mNodeColour;
    }

    public String getNodeType() {
        return mNodeType;
    }

    public String getNodeSerialNumber() {
        return mNodeSerialNumber;
    }

    public String getZoneNumber() {
        return mZoneNumber;
    }

    public String getNodeName() {
        return mNodeName;
    }

    public String getNodeValue() {
        return mNodeValue;
    }
}
