/*
 * Reads a GPX file line by line into an OSMContainer. Each track point becomes a Node, and each
 * closed track becomes a Way whose LineString runs through that track's points in file order. One
 * id counter, starting at -1, numbers the nodes and the ways. Parsing is plain text matching, so
 * each tag it handles must sit on one line, and attribute values must use the quote character
 * found in the header line.
 */
package com.quavorio.rgis.control.io;

import com.quavorio.rgis.model.Node;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.Tag;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

public class GPX_IO
{
    
    public static OSMContainer readGPX(File file) throws FileNotFoundException, IOException
    {
        OSMContainer container = new OSMContainer();

        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        Node node = null;
        Way way = null;
        String name = "";
        LinkedList<Node> tracknodes = new LinkedList<Node>();
        String line = br.readLine();
        // the header line read above is line 1
        int linenumber = 1;
        long id = -1;
        // quote character used for attribute values, taken from the version attribute of the header line
        char quote;
        try {
            // The character right after version= (eight characters on) is taken as the quote, e.g.
            // version='1.1' gives an apostrophe. A header without version= gives a double quote,
            // and an empty file (null line) falls into the catch with the same default.
            quote = line.contains("version=") ? line.charAt(line.indexOf("version=") + 8) : '"';
        } catch (Exception e) {
            quote = '"';
        }

        // The name, the point list and the pending node all carry over from one line to the next.
        while (br.ready()) {
            linenumber++;
            line = br.readLine();

            // Any name line, inside or outside a track, replaces the stored name, and the name is
            // not cleared after a track, so a track takes the last name seen before its closing
            // tag; the closing name tag must be on the same line.
            if (line.contains("<name>")) {
                name = line.substring(line.indexOf("<name>") + 6, line.indexOf("</name"));
            }
            if (line.contains("</trk>")) {
                // Longitude goes into x and latitude into y, the axis order JTS uses for
                // geographic coordinates.
                Coordinate[] c = new Coordinate[tracknodes.size()];
                int i = 0;
                for (Node pos : tracknodes) {
                    c[i] = new Coordinate(pos.getLongitude(), pos.getLatitude());
                    i++;
                }
                GeometryFactory gf = new GeometryFactory();
                LineString ls = gf.createLineString(c);
                // Post-increment means the way takes the counter's current value, which is its
                // last point's id: points 0 to 4 give way id 4, and the next point gets id 6.
                way = new Way(id++, new Tags(), ls);
                way.getTags().put(new Tag("name", name));
                container.put(way);
                tracknodes = new LinkedList<Node>();
            }

            if (line.contains("<trkpt")) {
                // The id is advanced before the lat check, so a point that is skipped still uses
                // up a number.
                id++;
                // The +5 skips lat= and the opening quote. A missing lat makes indexOf return -1,
                // so the start is 4, which the check below catches.
                int startLat = line.indexOf("lat=") + 5;
                int startLon = line.indexOf("lon=") + 5;
                if (startLat < 5) {
                    continue;
                }
                float latitude = 0.0f;
                float longitude = 0.0f;
                try {
                    // Each value runs from its start to the next quote character, e.g. lat="52.5"
                    // yields 52.5.
                    latitude = Float.parseFloat(line.substring(startLat, line.indexOf(quote, startLat)));
                    longitude = Float.parseFloat(line.substring(startLon, line.indexOf(quote, startLon)));
                } catch (NumberFormatException numberFormatException) {
                    System.err.println("Fehler in Zeile " + linenumber + ". " + line);
                    numberFormatException.printStackTrace();
                    // the point is left out, like one without lat
                    continue;
                }

                node = new Node(id, latitude, longitude);
                // The point joins the track at once. A self-closing tag also stores it in the
                // container now, while an open tag leaves it pending until the closing trkpt line.
                tracknodes.add(node);
                if (line.contains("/>")) {
                    container.put(node.getID(), node);
                    node = null;
                }
            } else if (line.contains("</trkpt>")) {
                // A closing trkpt tag with no pending node, for example one after a self-closed
                // point, only logs its line number.
                if (node == null) {
                    System.err.println("null-Node geschlossen in Zeile " + linenumber);
                } else {
                    container.put(node.getID(), node);
                    node = null;
                }
            }
        }
        br.close();
        fr.close();
        return container;
    }
    
}
