package com.quavorio.rgis.model;

import java.util.ArrayList;

/**
 * An OSM relation: tagged members, each a node, way or relation with a role such as "outer".
 */
public class OSMRelation {

    private final long id;
    private final Tags tags;
    private final ArrayList<RelationMember> members = new ArrayList<RelationMember>();

    public OSMRelation(long id, Tags tags) {
        this.id = id;
        this.tags = tags;
    }

    public long getID() {
        return id;
    }

    public Tags getTags() {
        return tags;
    }

    public void addMember(String role, Object object) {
        members.add(new RelationMember(role, object));
    }

    public int getNumberOfMembers() {
        return members.size();
    }

    public RelationMember getMemberWithRole(int index) {
        return members.get(index);
    }

    /**
     * A member object with its role in the relation.
     */
    public static class RelationMember {

        public final String role;
        public final Object object;

        public RelationMember(String role, Object object) {
            this.role = role;
            this.object = object;
        }
    }
}
