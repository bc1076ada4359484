/*
 * Only the readonly flag of the api/session answer is mapped; the getter name getReadonly makes
 * the JSON key "readonly".
 */
package com.privalio.gpstracking.Model;

/**
 * The signed-in user. A read-only user may not send commands.
 */
public class User {
    private boolean readonly;

    public boolean getReadonly() {
        return readonly;
    }
}
