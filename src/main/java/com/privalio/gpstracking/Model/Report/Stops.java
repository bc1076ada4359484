/*
 * One row of api/reports/stops, filled by Jackson from the JSON keys positionId and duration, and
 * read-only afterward.
 */
package com.privalio.gpstracking.Model.Report;

/**
 * A stop of the device in the requested period, at the position positionId, lasting duration ms.
 */
public class Stops {
    private long positionId;
    private long duration;

    public long getPositionId() {
        return positionId;
    }

    public long getDuration() {
        return duration;
    }
}
