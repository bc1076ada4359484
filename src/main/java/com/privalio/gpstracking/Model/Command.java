/*
 * SendDeviceCommand builds one with the two-argument constructor, and Retrofit writes it through
 * its getters as a JSON body with the keys deviceId and type.
 */
package com.privalio.gpstracking.Model;

/**
 * A command for one device, such as "engineStop" or "engineResume", sent to api/commands/send.
 */
public class Command {
    private long deviceId;
    private String type;

    /** For Jackson, which reads the server's answer into a Command. */
    public Command() {
    }

    public Command(long deviceId, String type) {
        this.deviceId = deviceId;
        this.type = type;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getType() {
        return type;
    }
}
