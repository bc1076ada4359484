/*
 * One row of api/reports/events, filled by Jackson from the JSON keys deviceId, positionId and
 * type, and read-only afterward.
 */
package com.privalio.gpstracking.Model.Report;

/**
 * An event of a device in the requested period, such as "alarm", "ignitionOn" or "ignitionOff",
 * reported at the position positionId.
 */
public class DeviceEvent {
    private long deviceId;
    private long positionId;
    private String type;

    public long getDeviceId() {
        return deviceId;
    }

    public long getPositionId() {
        return positionId;
    }

    public String getType() {
        return type;
    }
}
