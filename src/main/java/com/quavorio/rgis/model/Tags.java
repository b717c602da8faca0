package com.quavorio.rgis.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of an OSM element, in the order they were put.
 */
public class Tags {

    private final List<Tag> tags;

    public Tags() {
        this(4);
    }

    public Tags(int capacity) {
        tags = new ArrayList<Tag>(capacity);
    }

    public void put(Tag tag) {
        tags.add(tag);
    }

    public void put(String key, String value) {
        put(new Tag(key, value));
    }

    /**
     * @return every tag as a "key=value" string, the form Filter.pass matches against
     */
    public List<String> tagList() {
        List<String> list = new ArrayList<String>(tags.size());
        for (Tag tag : tags) {
            list.add(tag.toString());
        }
        return list;
    }

    @Override
    public String toString() {
        return tagList().toString();
    }
}
