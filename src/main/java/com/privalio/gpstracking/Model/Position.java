/*
 * A fix as Jackson maps it from the server; Route reuses these fields for report points. Any
 * number the JSON leaves out stays 0.
 */
package com.privalio.gpstracking.Model;

import java.util.Date;
import java.util.Map;

/**
 * A position fix. speed is in knots and course in degrees; attributes holds what the device
 * reports beside them (ignition, charge, battery, sat, totalDistance, alarm…).
 */
public class Position {
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private Date fixTime;
    private String address;
    /**
     * Values keep the JSON type they arrive with, so a boolean true and the text "true" differ;
     * the tests show the info screen treating only the boolean as ignition on. Null if the JSON
     * has no attributes.
     */
    private Map<String, Object> attributes;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
