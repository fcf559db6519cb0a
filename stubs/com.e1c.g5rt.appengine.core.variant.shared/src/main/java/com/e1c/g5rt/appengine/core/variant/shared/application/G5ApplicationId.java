// Stand-in for the application server's application id: a plain value around the id's text.
package com.e1c.g5rt.appengine.core.variant.shared.application;

public record G5ApplicationId(String value) {
    public String serializeToString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
