/*
 * Reads KML placemarks into Ways and writes a single polygon placemark as KML. readKML scans the
 * file line by line with a small state machine. It collects the name, description, geometry type
 * and coordinates of each placemark, and turns them into a Way when the placemark closes, with ids
 * taken from a class-wide counter. The two writeKML methods write the same fixed document with one
 * styled polygon and differ only in where the coordinates come from. Both put the coordinate
 * tuples on a line of their own, which is the layout readKML parses.
 */
package com.quavorio.rgis.control.io;

import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

public class KML_IO
{

    /**
     * Every readKML call shares this counter and none resets it, so ids keep rising across files,
     * starting at 1000.
     */
    private static long counter = 1000l;

    public static OSMContainer readKML(File file) throws IOException
    {
        OSMContainer container = new OSMContainer();

        // Geometries are created with SRID 4326, matching the lon,lat degrees that KML holds.
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), 4326);

        BufferedReader br = new BufferedReader(new FileReader(file));
        String line = "";
        int linecount = 0;
        Class geotype = null;
        Coordinate[] coords = null;
        String name = "";
        String description = "";

        // 0: outside placemark, 1: inside placemark, 2: inside geometry waiting for coordinates
        int readstatus = 0;

        // Each line is handled only by the branch for the current state.
        while (br.ready()) {
            linecount++;
            line = br.readLine();
            switch (readstatus) {
                case 0: {
                    // Matching is case-insensitive here. The fields are cleared so that nothing,
                    // including coordinates, carries over from the previous placemark.
                    if (line.toLowerCase().contains("<placemark>")) {
                        geotype = null;
                        coords = null;
                        name = null;
                        description = null;
                        readstatus = 1;
                    }
                    break;
                }
                case 1: {
                    // The name is cut at the first closing-tag marker on the line, so it must open
                    // and close on one line. This check is case-sensitive, unlike the placemark
                    // and LineString checks.
                    if (line.contains("<name>")) {
                        name = line.substring(line.indexOf("<name>") + 6, line.indexOf("</"));
                    } else if (line.contains("<description>") && line.contains("</description>")) {
                        // A description is read only when it opens and closes on the same line.
                        description = line.substring(line.indexOf("<description>") + 13, line.indexOf("</description>"));
                    } else if (line.toLowerCase().contains("<linestring>")) {
                        // A later geometry tag in the same placemark replaces the type, and its
                        // coordinates replace the earlier ones, so only the last geometry is kept.
                        geotype = LineString.class;
                        readstatus = 2;
                    } else if (line.contains("<Polygon>")) {
                        geotype = Polygon.class;
                        readstatus = 2;
                    } else {
                        if (line.toLowerCase().contains("</placemark>")) {
                            // A placemark with no recognised geometry, such as a Point, is
                            // reported and produces no Way.
                            if (geotype == null) {
                                System.err.println("placemark end without type definition for name:" + name + " in line " + linecount);
                            } else {
                                // The name is added unconditionally, and it is still null when the
                                // placemark had no name line.
                                Tags tags = new Tags(2);
                                tags.put("name", name);
                                if (description != null && !description.isEmpty()) {
                                    tags.put("description", description);
                                }
                                if (coords == null || coords.length < 1) {
                                    System.err.println("Coordinates for geometry " + name + " not defined");
                                } else if (geotype == LineString.class) {
                                    LineString ls = gf.createLineString(coords);
                                    Way way = new Way(counter++, tags, ls, false);
                                    container.put(way);
                                } else if (geotype == Polygon.class) {
                                    // A polygon's outer ring is kept as a LineString and is marked
                                    // closed through the Way's flag, rather than being built as a
                                    // JTS Polygon.
                                    LineString ls = gf.createLineString(coords);
                                    Way way = new Way(counter++, tags, ls, true);
                                    container.put(way);
                                }
                            }
                            // coords is not cleared here; it is cleared when the next placemark
                            // starts.
                            geotype = null;
                            name = null;
                            description = null;
                            readstatus = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    // Lines before the coordinates tag, such as outerBoundaryIs or LinearRing, are
                    // skipped in this state.
                    if (line.toLowerCase().contains("<coordinates>")) {
                        // Coordinates must be on the tag's own line, up to </coordinates>, or on
                        // the single line after <coordinates>. Tabs are removed and tuples are
                        // split on spaces. Each tuple is lon,lat with an optional altitude, e.g.
                        // 8.1,52.2,0 8.2,52.3 gives two coordinates.
                        String lower = line.toLowerCase();
                        String coordString = lower.contains("</coordinates>")
                                ? line.substring(lower.indexOf("<coordinates>") + 13, lower.indexOf("</coordinates>"))
                                : br.readLine();
                        coordString = coordString.replaceAll("\t", "");
                        String[] splits = coordString.trim().split(" +");
                        coords = new Coordinate[splits.length];
                        for (int i = 0; i < coords.length; i++) {
                            String[] cstr = splits[i].split(",");
                            // Altitude is NULL_ORDINATE (NaN) when a tuple has only two values. A
                            // tuple with fewer than two numbers, or one that is not numeric,
                            // throws out of readKML.
                            coords[i] = new Coordinate(Double.parseDouble(cstr[0]), Double.parseDouble(cstr[1]), cstr.length > 2 ? Double.parseDouble(cstr[2]) : Coordinate.NULL_ORDINATE);
                        }
                        // Returns to state 1 so that the closing placemark tag, or another
                        // geometry, can be seen.
                        readstatus = 1;
                    }
                    break;
                }
            }
        }
        br.close();

        return container;
    }

    /**
     * Overwrites file with a KML document holding one polygon placemark named id, whose
     * description shows the image id.jpg. The coordinates come from the way's WGS84 geometry in
     * their stored order; no point is added or removed to close the ring.
     */
    public static void writeKML(File file, Way way, String id) throws IOException
    {
        try (FileWriter fw = new FileWriter(file)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                // With id a1, readKML would read this output back as one closed Way named a1,
                // whose description is the img element for a1.jpg, because the name, description,
                // Polygon and coordinates lines all pass its checks.
                bw.write(
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n" +
                        "<Document>\n" +
                        "<Style id=\"Poly1\">\n" +
                        "<LineStyle>\n" +
                        "<color>7f00ff00</color>\n" +
                        "<width>2</width>\n" +
                        "</LineStyle>\n" +
                        "<PolyStyle>\n" +
                        "<color>7f00ff00</color>\n" +
                        "</PolyStyle>\n" +
                        "</Style>\n" +
                        "<Placemark>\n" +
                        "<name>" + id + "</name>\n" +
                        "<description><img src='" + id + ".jpg' width = '400' /></description>\n" +
                        "<styleUrl>#Poly1</styleUrl>\n" +
                        "<Polygon>\n" +
                        "<altitudeMode>clampToGround</altitudeMode>\n" +
                        "<extrude>1</extrude>\n" +
                        "<tessellate>1</tessellate>\n" +
                        "<outerBoundaryIs>\n" +
                        "<LinearRing>\n" +
                        "<coordinates>\n");
                Coordinate[] coordinates = way.getGeometryWGS84().getCoordinates();
                for (Coordinate coordinate : coordinates) {
                    // Written as x,y (longitude,latitude, as KML reads each tuple) with
                    // altitude 0, all tuples on one line, as readKML expects them.
                    bw.write(coordinate.x + "," + coordinate.y + ",0 ");
                }
                bw.flush();
                bw.write(
                        "\n</coordinates>\n" +
                        "</LinearRing>\n" +
                        "</outerBoundaryIs>\n" +
                        "</Polygon>\n" +
                        "</Placemark>\n" +
                        "</Document>\n" +
                        "</kml>");
                bw.flush();
            }
        }
    }

    /**
     * Writes the same document as the Way overload, taking the ring from the list in list order.
     * An empty list gives an empty coordinates element.
     */
    public static void writeKML(File file, List<GeoPosition2D> way, String id) throws IOException
    {
        try (FileWriter fw = new FileWriter(file)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n" +
                        "<Document>\n" +
                        "<Style id=\"Poly1\">\n" +
                        "<LineStyle>\n" +
                        "<color>7f00ff00</color>\n" +
                        "<width>2</width>\n" +
                        "</LineStyle>\n" +
                        "<PolyStyle>\n" +
                        "<color>7f00ff00</color>\n" +
                        "</PolyStyle>\n" +
                        "</Style>\n" +
                        "<Placemark>\n" +
                        "<name>" + id + "</name>\n" +
                        "<description><img src='" + id + ".jpg' width = '400' /></description>\n" +
                        "<styleUrl>#Poly1</styleUrl>\n" +
                        "<Polygon>\n" +
                        "<altitudeMode>clampToGround</altitudeMode>\n" +
                        "<extrude>1</extrude>\n" +
                        "<tessellate>1</tessellate>\n" +
                        "<outerBoundaryIs>\n" +
                        "<LinearRing>\n" +
                        "<coordinates>\n");
                for (GeoPosition2D coordinate : way) {
                    // Each tuple is written as longitude, latitude and altitude 0, the order
                    // readKML and KML expect.
                    bw.write(coordinate.getLongitude() + "," + coordinate.getLatitude() + ",0 ");
                }
                bw.flush();
                bw.write(
                        "\n</coordinates>\n" +
                        "</LinearRing>\n" +
                        "</outerBoundaryIs>\n" +
                        "</Polygon>\n" +
                        "</Placemark>\n" +
                        "</Document>\n" +
                        "</kml>");
                bw.flush();
            }
        }
    }

}
