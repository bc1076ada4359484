/*
 * Jackson fills the private fields through the properties named by the getters, so each field name
 * must match its JSON key. Keys the class lacks are skipped by the mapper that MainApplication
 * configures.
 */
package com.privalio.gpstracking.Model;

import java.util.Date;

/**
 * A tracked device as the server's api/devices lists it. positionId is the id of its latest
 * position.
 */
public class Device {
    private long id;
    private String name;
    private String model;
    private String status;
    private String phone;
    /**
     * Null when the server sends none; the info screen shows that as empty text.
     */
    private Date lastUpdate;
    private long positionId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getStatus() {
        return status;
    }

    public String getPhone() {
        return phone;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public long getPositionId() {
        return positionId;
    }
}
