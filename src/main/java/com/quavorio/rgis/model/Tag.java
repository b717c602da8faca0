package com.quavorio.rgis.model;

/**
 * One key=value pair of an OSM element.
 */
public class Tag {

    private final String key;
    private final String value;

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
