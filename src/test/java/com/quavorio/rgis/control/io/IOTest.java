/*
 * Writes small GPX and KML files into a temporary folder, reads them with GPX_IO.readGPX and
 * KML_IO.readKML, and checks the OSMContainer that comes back: how many ways, their tags in order,
 * and their coordinates. The write helper builds each file from its lines. The onlyWay helper
 * asserts that exactly one way was read before taking it. The lonLat helper flattens a way's
 * geometry so a whole run of points can be compared with one assertArrayEquals. The last test
 * writes KML with KML_IO.writeKML, once from a Way and once from a list of positions, then reads
 * it back to check that every point keeps its place.
 */
package com.quavorio.rgis.control.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavorio.rgis.model.GeoPosition;
import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.model.Node;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

public class IOTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so tests can reuse file names such
     * as run.gpx without clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String... lines) throws Exception {
        // newFile fails if the name already exists in the folder, so each test uses a given name
        // only once.
        File file = folder.newFile(name);
        // Files.write puts each argument on its own line with a line separator after it, so the
        // sixth argument is the file's sixth line; the error report test depends on this.
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    private static Way onlyWay(OSMContainer container) {
        // The test fails unless exactly one way was read, so the iterator's first value is the
        // only one.
        assertEquals(1, container.getWays().size());
        return container.getWays().values().iterator().next();
    }

    /** x = longitude, y = latitude of each coordinate, in order. */
    private static double[] lonLat(Way way) {
        Coordinate[] cs = way.getGeometry().getCoordinates();
        // Each coordinate takes two slots, so a way of three points gives six values.
        double[] result = new double[cs.length * 2];
        for (int i = 0; i < cs.length; i++) {
            result[2 * i] = cs[i].x;
            result[2 * i + 1] = cs[i].y;
        }
        return result;
    }

    @Test
    public void gpxTrackBecomesOneNamedWayWithItsPointsAsNodes() throws Exception {
        // The file has three track points in two forms: the first has an ele child and a closing
        // tag, the second is self-closing, and the third opens and closes on separate lines.
        File gpx = write("run.gpx",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<gpx version=\"1.1\" creator=\"test\">",
                "<trk>",
                "<name>Morning run</name>",
                "<trkseg>",
                "<trkpt lat=\"51.5\" lon=\"9.25\">",
                "<ele>120</ele>",
                "</trkpt>",
                "<trkpt lat=\"51.75\" lon=\"9.5\"/>",
                "<trkpt lat=\"52.0\" lon=\"9.125\">",
                "</trkpt>",
                "</trkseg>",
                "</trk>",
                "</gpx>");
        OSMContainer container = GPX_IO.readGPX(gpx);

        Way way = onlyWay(container);
        // The track's name element becomes the way's only tag, which tagList shows as key=value.
        assertEquals(Arrays.asList("name=Morning run"), way.getTags().tagList());
        // The expected values are in lon, lat order, the reverse of the attributes: lat 51.5 lon
        // 9.25 becomes 9.25, 51.5.
        assertArrayEquals(new double[] {9.25, 51.5, 9.5, 51.75, 9.125, 52.0}, lonLat(way), 1e-6);
        // both point forms, closed by </trkpt> and self-closing, are kept as nodes
        List<String> nodes = new ArrayList<String>();
        for (Node node : container.getNodes().values()) {
            // Latitude comes first here, unlike in lonLat. Double.toString prints 52.0 for the
            // third point, not 52.
            nodes.add(node.getLatitude() + "/" + node.getLongitude());
        }
        assertEquals(Arrays.asList("51.5/9.25", "51.75/9.5", "52.0/9.125"), nodes);
    }

    @Test
    public void gpxPointThatDoesNotParseIsReportedAndReadingGoesOn() throws Exception {
        // The attributes use single quotes, and so does the XML header. The second point's
        // latitude, 5x.1, is not a number.
        File gpx = write("bad.gpx",
                "<?xml version='1.0' encoding='UTF-8'?>",
                "<gpx version='1.1'>",
                "<trk>",
                "<name>Broken</name>",
                "<trkpt lat='51.0' lon='9.0'/>",
                "<trkpt lat='5x.1' lon='9.25'/>",
                "<trkpt lat='51.5' lon='9.5'/>",
                "</trk>",
                "</gpx>");
        // System.err is redirected into memory only for the read, and restored in finally, so a
        // failing read cannot leave later output going into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        OSMContainer container;
        try {
            // The stream encodes as UTF-8, which is the charset captured.toString uses to decode
            // it.
            System.setErr(new PrintStream(captured, true, "UTF-8"));
            container = GPX_IO.readGPX(gpx);
        } finally {
            System.setErr(err);
        }
        String report = captured.toString("UTF-8");
        // the report names the file's line (the sixth) and shows it
        assertTrue(report, report.contains("Zeile 6. <trkpt lat='5x.1'"));
        // single quotes taken from the header, and the point after the bad one still read
        Way way = onlyWay(container);
        assertEquals(Arrays.asList("name=Broken"), way.getTags().tagList());
        // The last coordinate must be the point after the bad one, so reading went on past the
        // error.
        Coordinate last = way.getGeometry().getCoordinates()[way.getGeometry().getNumPoints() - 1];
        assertEquals(9.5, last.x, 1e-6);
        assertEquals(51.5, last.y, 1e-6);
    }

    @Test
    public void gpxWhoseFirstLineHasNoVersionReadsDoubleQuotes() throws Exception {
        // There is no XML header: the first line is the gpx element itself, it has no version
        // attribute, and the attributes use double quotes.
        File gpx = write("plain.gpx",
                "<gpx creator=\"test\">",
                "<trk>",
                "<name>Walk</name>",
                "<trkpt lat=\"51.0\" lon=\"9.0\"/>",
                "<trkpt lat=\"51.5\" lon=\"9.5\"/>",
                "</trk>",
                "</gpx>");
        // The two points come through as 9.0, 51.0 and 9.5, 51.5, in lon, lat order.
        assertArrayEquals(new double[] {9.0, 51.0, 9.5, 51.5}, lonLat(onlyWay(GPX_IO.readGPX(gpx))), 1e-6);
    }

    @Test
    public void kmlLineAndPolygonBecomeWaysAndPlacemarkWithoutGeometryIsDropped() throws Exception {
        // The file has three placemarks: a LineString with a name and a description, a Point with
        // only a name, and a Polygon whose coordinates start after a tab. Each tuple is
        // lon,lat,alt, and tuples are separated by spaces.
        File kml = write("doc.kml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\">",
                "<Document>",
                "<Placemark>",
                "<name>Path</name>",
                "<description>Along the river</description>",
                "<LineString>",
                "<coordinates>",
                "8.1,52.2,0 8.2,52.3,0 8.4,52.3,0",
                "</coordinates>",
                "</LineString>",
                "</Placemark>",
                "<Placemark>",
                "<name>Pin</name>",
                "<Point>",
                "<coordinates>",
                "8.0,52.0,0",
                "</coordinates>",
                "</Point>",
                "</Placemark>",
                "<Placemark>",
                "<name>Field</name>",
                "<description>Wheat</description>",
                "<Polygon>",
                "<outerBoundaryIs>",
                "<LinearRing>",
                "<coordinates>",
                "\t9.0,51.0,0 9.1,51.0,0 9.1,51.1,0 9.0,51.0,0",
                "</coordinates>",
                "</LinearRing>",
                "</outerBoundaryIs>",
                "</Polygon>",
                "</Placemark>",
                "</Document>",
                "</kml>");
        OSMContainer container = KML_IO.readKML(kml);

        // Only the line and the polygon give ways; the Pin point gives none.
        assertEquals(2, container.getWays().size());
        Way line = null;
        Way area = null;
        // Ways are picked out by their name tag, not by position, so the checks do not depend on
        // the container's order.
        for (Way way : container.getWays().values()) {
            if (way.getTags().tagList().contains("name=Path")) {
                line = way;
            } else if (way.getTags().tagList().contains("name=Field")) {
                area = way;
            }
        }
        // The name comes before the description, the order they appear in the placemark.
        assertEquals(Arrays.asList("name=Path", "description=Along the river"), line.getTags().tagList());
        // The altitudes are dropped, so three tuples give six values.
        assertArrayEquals(new double[] {8.1, 52.2, 8.2, 52.3, 8.4, 52.3}, lonLat(line), 1e-9);
        assertFalse(line.isClosed());
        assertEquals(Arrays.asList("name=Field", "description=Wheat"), area.getTags().tagList());
        // The ring repeats its first point, so four tuples give eight values, and the leading tab
        // does not break parsing.
        assertArrayEquals(new double[] {9.0, 51.0, 9.1, 51.0, 9.1, 51.1, 9.0, 51.0}, lonLat(area), 1e-9);
        // The polygon's ring closes and the LineString does not.
        assertTrue(area.isClosed());
    }

    @Test
    public void kmlWithMultiLineDescriptionAndTuplesWithoutAltitudeOnTheTagLineIsRead() throws Exception {
        // The file has a description split over two lines, a styleUrl whose text contains the word
        // description, and coordinates on the same line as their tags: two-value tuples with a
        // double space between them.
        File kml = write("short.kml",
                "<kml>",
                "<Placemark>",
                "<name>Road</name>",
                "<description>Two lanes,",
                "paved</description>",
                "<styleUrl>#description</styleUrl>",
                "<LineString>",
                "<coordinates> 8.1,52.2  8.2,52.3</coordinates>",
                "</LineString>",
                "</Placemark>",
                "</kml>");
        Way way = onlyWay(KML_IO.readKML(kml));
        // a description that spans lines is not read, and no other line counts as one
        assertEquals(Arrays.asList("name=Road"), way.getTags().tagList());
        // With no altitude, each tuple still gives one lon, lat pair.
        assertArrayEquals(new double[] {8.1, 52.2, 8.2, 52.3}, lonLat(way), 1e-9);
    }

    @Test
    public void writtenKmlReadsBackAtTheSamePlace() throws Exception {
        // A closed ring as lon, lat pairs, with the first and last points equal.
        double[] ring = {9.0, 51.0, 9.25, 51.0, 9.25, 51.5, 9.0, 51.0};
        Coordinate[] cs = new Coordinate[ring.length / 2];
        List<GeoPosition2D> positions = new ArrayList<GeoPosition2D>();
        for (int i = 0; i < cs.length; i++) {
            cs[i] = new Coordinate(ring[2 * i], ring[2 * i + 1]);
            // The position list holds the same points with the two values swapped: the odd slot is
            // passed first, then the even one.
            positions.add(new GeoPosition(ring[2 * i + 1], ring[2 * i]));
        }
        Way way = new Way(7, new Tags(), new GeometryFactory().createLineString(cs), true);

        File fromWay = folder.newFile("way.kml");
        // The name argument "plot" comes back as the name tag when the file is read.
        KML_IO.writeKML(fromWay, way, "plot");
        Way back = onlyWay(KML_IO.readKML(fromWay));
        // The coordinates come back as written, within 1e-9, including the closing point.
        assertArrayEquals(ring, lonLat(back), 1e-9);
        assertTrue(back.getTags().tagList().contains("name=plot"));

        File fromList = folder.newFile("list.kml");
        // The list overload writes the same ring and must read back the same way.
        KML_IO.writeKML(fromList, positions, "plot");
        assertArrayEquals(ring, lonLat(onlyWay(KML_IO.readKML(fromList))), 1e-9);
    }
}
