/*
 * Runs Filter and Switch over a small OSMContainer built by input() and compares the ids of ways,
 * nodes and relations in their outputs, concatenated in that order. Filter keeps elements whose
 * tags pass the include list and not the exclude list, limited to the element kinds it is told to
 * affect. Switch additionally collects everything else in an outsorted container. The second test
 * shows a Switch rerun with new lists and no reset replaces its earlier result.
 */
package com.quavorio.rgis.view.filter;

import static org.junit.Assert.assertEquals;

import com.quavorio.rgis.model.Node;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.OSMRelation;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

public class FilterTest {

    /**
     * Ways 1 highway=primary, 2 highway=motorway, 3 building=yes, 4 without tags; node 10 without
     * tags; relations 20 highway=primary, 21 without tags.
     */
    private static OSMContainer input() {
        OSMContainer container = new OSMContainer();
        // The null entry gives way 4 null Tags; every way gets the same two-point line.
        String[] tags = {"highway=primary", "highway=motorway", "building=yes", null};
        for (int i = 0; i < tags.length; i++) {
            Tags t = null;
            if (tags[i] != null) {
                t = new Tags();
                String[] kv = tags[i].split("=");
                t.put(kv[0], kv[1]);
            }
            container.put(new Way(i + 1, t, new GeometryFactory().createLineString(
                    new Coordinate[] {new Coordinate(9, 51), new Coordinate(9.1, 51.1)})));
        }
        // Node 10 has no tags, so it shows whether untagged elements pass.
        container.put(new Node(10, 51, 9));
        Tags route = new Tags();
        route.put("highway", "primary");
        container.put(new OSMRelation(20, route));
        container.put(new OSMRelation(21, null));
        return container;
    }

    private static List<Long> ids(OSMContainer container) {
        // The expected lists depend on each map's key order: ways first, then nodes, then
        // relations.
        List<Long> ids = new ArrayList<Long>(container.getWays().keySet());
        ids.addAll(container.getNodes().keySet());
        ids.addAll(container.getRelations().keySet());
        return ids;
    }

    @Test
    public void filterKeepsIncludedTagsAndExclusionWins() throws Exception {
        Filter filter = new Filter();
        // Relations are not affected here, so relations 20 and 21 never appear in the output.
        filter.setAffectWays(true);
        filter.setAffectNodes(true);
        filter.setInputContainer(input());
        filter.setIncluded(new String[] {"highway"});
        // motorway is a value, not a key, yet it still excludes way 2, which the include list for
        // highway would have kept.
        filter.setExcluded(new String[] {"motorway"});
        filter.prepareOutputContainer();
        // highway=motorway is included and excluded: excluded; untagged fail the include list
        assertEquals(Arrays.asList(1L), ids(filter.getOutputContainer()[0]));

        // without an include list everything not excluded passes, untagged elements too
        filter.resetOutputContainer();
        filter.setIncluded(null);
        filter.prepareOutputContainer();
        assertEquals(Arrays.asList(1L, 3L, 4L, 10L), ids(filter.getOutputContainer()[0]));
    }

    @Test
    public void switchSortsTheRestOutRelationsTooAndStartsAfreshOnEachRun() throws Exception {
        Switch sw = new Switch();
        sw.setAffectWays(true);
        sw.setAffectNodes(true);
        // With relations affected, relation 20 matches through its tag and untagged 21 is sorted
        // out.
        sw.setAffectRelations(true);
        sw.setInputContainer(input());
        sw.setIncluded(new String[] {"highway"});
        sw.setExcluded(new String[] {"motorway"});
        sw.prepareOutputContainer();
        assertEquals(Arrays.asList(1L, 20L), ids(sw.getMatches()));
        assertEquals(Arrays.asList(2L, 3L, 4L, 10L, 21L), ids(sw.getOutsorted()));

        // a second run with other rules, without reset, holds only its own result
        sw.setIncluded(new String[] {"building"});
        sw.setExcluded(null);
        // Only way 3 matches now, and outsorted holds every other element, including way 1 and
        // relation 20 that matched in the first run.
        sw.prepareOutputContainer();
        assertEquals(Arrays.asList(3L), ids(sw.getOutputContainer()[0]));
        assertEquals(Arrays.asList(1L, 2L, 4L, 10L, 20L, 21L), ids(sw.getOutsorted()));
    }
}
