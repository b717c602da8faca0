/*
 * Keeps nodes, ways and relations in three maps keyed by id; the getters return the live maps, so
 * changes made through them change this container.
 */
package com.quavorio.rgis.model;

import java.util.LinkedHashMap;

/**
 * Nodes, ways and relations, each kept by id in the order they were put.
 */
public class OSMContainer {

    private final LinkedHashMap<Long, Node> nodes = new LinkedHashMap<Long, Node>();
    private final LinkedHashMap<Long, Way> ways = new LinkedHashMap<Long, Way>();
    private final LinkedHashMap<Long, OSMRelation> relations = new LinkedHashMap<Long, OSMRelation>();

    public LinkedHashMap<Long, Node> getNodes() {
        return nodes;
    }

    public LinkedHashMap<Long, Way> getWays() {
        return ways;
    }

    public LinkedHashMap<Long, OSMRelation> getRelations() {
        return relations;
    }

    /**
     * A second put with an id already present replaces the element but keeps its first place in
     * iteration order.
     */
    public void put(Node node) {
        nodes.put(node.getID(), node);
    }

    /**
     * The node is filed under the given id, which need not equal node.getID().
     */
    public void put(long id, Node node) {
        nodes.put(id, node);
    }

    public void put(Way way) {
        ways.put(way.getID(), way);
    }

    public void put(OSMRelation relation) {
        relations.put(relation.getID(), relation);
    }

    public void clear() {
        nodes.clear();
        ways.clear();
        relations.clear();
    }
}
