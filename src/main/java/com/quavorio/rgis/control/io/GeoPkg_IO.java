/*
 * Imports the first feature table of a GeoPackage into an OSMContainer. Each feature becomes a
 * Node or a Way, with its attributes as tags and its geometry reprojected to WGS84 (EPSG:4326).
 * readGPKG drives the import, and guessKey turns a generic type attribute into an OSM-style key
 * based on the file name. An error while reading features stops the import but keeps the features
 * already added, and the reader and the package are closed in the finally block.
 */
package com.quavorio.rgis.control.io;

import com.quavorio.rgis.model.GeoPosition;
import com.quavorio.rgis.model.Node;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.geometry.jts.JTS;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.geopkg.GeoPackage;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class GeoPkg_IO
{
    
    /**
     * Same as the three-argument form, with coordinates kept in their stored axis order.
     */
    public static OSMContainer readGPKG(File file, OSMContainer c) throws MalformedURLException, IOException, FactoryException
    {
        return readGPKG(file, c, false);
    }
    
    /**
     * Adds features into c, or into a new container when c is null, and returns that container.
     * When the package has no feature table it returns null instead, even if c was given. With
     * switchCoordinates, x and y of every coordinate are swapped before reprojection.
     */
    public static OSMContainer readGPKG(File file, OSMContainer c, boolean switchCoordinates) throws MalformedURLException, IOException, FactoryException
    {
        GeoPackage reader = new GeoPackage(file, null, null, false);
        System.out.println("Source:" + reader.getDataSource().toString());
        System.out.println("File:" + reader.getFile());


        //Run Queries
        GeoPackage gp = reader;

        // The available feature tables are printed for logging only; just the table at index 0 is
        // imported below.
        for (int i = 0; i < gp.features().size(); i++) {
            System.out.println(i + ": " + gp.features().get(i).getIdentifier());
        }
        System.out.println(gp);
        FeatureEntry fe;
        try {
            // get(0) throws on a package without feature tables, which leads to the
            // close-and-return-null path.
            fe = (FeatureEntry) gp.features().get(0);
        } catch (Exception e) {
            e.printStackTrace();
            gp.close();
            return null;
        }
        SimpleFeatureReader fc = gp.reader(fe, null, null);
        // The source CRS comes from the table's bounds. Because lenient is true, the transform is
        // still built when datum shift parameters are unknown, instead of failing.
        CoordinateReferenceSystem shpRef = fe.getBounds().getCoordinateReferenceSystem();
        CoordinateReferenceSystem wgs84 = CRS.decode("EPSG:4326");
        MathTransform transform = CRS.findMathTransform(shpRef, wgs84, true);


        if (c == null) {
            c = new OSMContainer();
        }
        String filename = file.getName();

        try {
            // count is the 1-based position of the feature in the table. It becomes the id when
            // osm_id is absent or is not a whole number, since a null attribute or a parse failure
            // lands in the catch.
            int count = 0;
            while (fc.hasNext()) {
                count++;
                SimpleFeature f = fc.next();

                Collection<Property> props = f.getProperties();
                Geometry geom = null;
                long id;

                try {
                    id = Long.parseLong(f.getAttribute("osm_id").toString());
                } catch (Exception exception) {
                    id = count;
                }

                Tags tags = new Tags(props.size() - 2);

                // Each property is filtered. A geometry value becomes the feature's geometry and
                // never a tag, and a later one replaces an earlier one. Unnamed properties, names
                // containing geom, timestamp, and values that are null, empty, "0" or "F" are
                // dropped, so a column holding F adds no tag.
                for (Property prop : props) {
                    if (prop == null) {
                        continue;
                    }
                    if (prop.getValue() instanceof Geometry) {
                        geom = (Geometry) prop.getValue();
                        continue;
                    }
                    if (prop.getName() == null) {
                        continue;
                    }
                    String key = prop.getName().toString();
                    if (prop.getName().toString().contains("geom")) {
                        continue;
                    }
                    if (key.equals("timestamp")) {
                        continue;
                    }
                    if (prop.getValue() == null) {
                        continue;
                    }
                    String value = prop.getValue().toString();
                    if (value == null) {
                        continue;
                    }
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (value.equals("0")) {
                        continue;
                    }
                    if (value.equals("F")) {
                        continue;
                    }
                    // Only a column named type is renamed, based on the file name, e.g. in a file
                    // whose name starts with roads, type=primary becomes highway=primary.
                    if (key.equals("type")) {
                        key = guessKey(filename, value);
                    }
                    tags.put(key, value);
                }
                // A feature without geometry is logged with all its properties and left out of the
                // container.
                if (geom == null) {
                    System.out.println("Keine Geometrie ");
                    Collection<Property> ps = f.getProperties();
                    for (Property p : ps) {
                        System.out.println("  " + p);
                    }
                    continue;
                }

                // The axes are swapped in place on the geometry's own coordinate objects.
                // geometryChanged then drops cached values such as the envelope, so later steps
                // see the swapped values.
                if (switchCoordinates) {
                    Coordinate[] o = geom.getCoordinates();

                    for (Coordinate o1 : o) {
                        double x = o1.x;
                        o1.x = o1.y;
                        o1.y = x;
                    }
                    geom.geometryChanged();
                }

                // The geometry is reprojected from the table's CRS to WGS84, and the result
                // replaces geom.
                geom = JTS.transform(geom, transform);


                // Points become Nodes. Polygon and MultiPolygon become Ways with the flag true,
                // and line types become Ways with false. Any other type, such as MultiPoint, is
                // logged and skipped.
                if (geom instanceof Point) {
                    Point p = (Point) geom;
                    Node n = new Node(id, tags, new GeoPosition(p, true));
                    c.put(n);
                } else if (geom instanceof MultiPolygon) {
                    Way w = new Way(id, tags, geom, true);
                    c.put(w);
                } else if (geom instanceof Polygon) {
                    Way w = new Way(id, tags, geom, true);
                    c.put(w);
                } else if (geom instanceof MultiLineString) {
                    Way w = new Way(id, tags, geom, false);
                    c.put(w);
                } else if (geom instanceof LineString) {
                    Way w = new Way(id, tags, geom, false);
                    c.put(w);
                } else if (geom instanceof LinearRing) {
                    Way w = new Way(id, tags, geom, false);
                    c.put(w);
                } else {
                    System.err.println(GeoPkg_IO.class.getSimpleName() + "::readSHP() : Geometrie des Typs " + geom.getClass() + " nicht bekannt um verarbeitet zu werden.");
                }
            }
            fc.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            fc.close();
            gp.close();
        }

        return c;
    }

    
    /**
     * Guesses the OSM key for a "type" value, based on the file name prefix and, for some files, the value itself.
     * This is only mechanical and can lead to mistakes.
     * 
     * @param filename name of the source file
     * @param tagValue value of the "type" attribute
     * @return the guessed key, "point" for unknown values of point files, "type" if nothing could be guessed
     */
    public static String guessKey(String filename, String tagValue)
    {
        
        
        // A null or empty file name gives the generic key type, the same result as an unknown
        // prefix.
        if (filename == null) {
            return "type";
        }
        if (filename.isEmpty()) {
            return "type";
        }

        // Prefixes are tested in this order and case-sensitively, so a name like Roads.gpkg
        // matches none of them and yields type.
        if (filename.startsWith("building")) {
            return "building";
        }
        if (filename.startsWith("landuse")) {
            return "landuse";
        }
        if (filename.startsWith("roads")) {
            return "highway";
        }
        if (filename.startsWith("railway")) {
            return "railway";
        }
        if (filename.startsWith("place")) {
            return "place";
        }
        // In natural files the value park maps to leisure, and every other value maps to natural.
        // tagValue must not be null here or in the point branch, because equals is called on it.
        if (filename.startsWith("natural")) {
            if (tagValue.equals("park")) {
                return "leisure";
            }
            return "natural";
        }
        // In point files each known value is matched exactly and case-sensitively to its key, e.g.
        // atm gives amenity and bakery gives shop.
        if (filename.startsWith("point")) {
            if (tagValue.equals("artwork")) {
                return "tourism";
            }
            if (tagValue.equals("atm")) {
                return "amenity";
            }
            if (tagValue.equals("bakery")) {
                return "shop";
            }
            if (tagValue.equals("bank")) {
                return "amenity";
            }
            if (tagValue.equals("bench")) {
                return "amenity";
            }
            if (tagValue.equals("bicycle_parking")) {
                return "amenity";
            }
            if (tagValue.equals("buffer_stop")) {
                return "railway";
            }
            if (tagValue.equals("bus_stop")) {
                return "highway";
            }
            if (tagValue.equals("cafe")) {
                return "amenity";
            }
            if (tagValue.equals("clothes")) {
                return "shop";
            }
            if (tagValue.equals("doctors")) {
                return "amenity";
            }
            if (tagValue.equals("crossing")) {
                return "highway";
            }
            if (tagValue.equals("fast_food")) {
                return "amenity";
            }
            if (tagValue.equals("flag_pole")) {
                return "man_made";
            }
            if (tagValue.equals("hairdresser")) {
                return "shop";
            }
            if (tagValue.equals("information")) {
                return "tourism";
            }
            if (tagValue.equals("kiosk")) {
                return "shop";
            }
            if (tagValue.equals("level_crossing")) {
                return "highway";
            }
            if (tagValue.equals("memorial")) {
                return "historic";
            }
            if (tagValue.equals("motorway_junctio")) {
                return "highway";
            }
            if (tagValue.equals("parking")) {
                return "amenity";
            }
            if (tagValue.equals("pharmacy")) {
                return "amenity";
            }
            if (tagValue.equals("picnic_site")) {
                return "tourism";
            }
            if (tagValue.equals("platform")) {
                return "highway";
            }
            if (tagValue.equals("post_box")) {
                return "amenity";
            }
            if (tagValue.equals("pub")) {
                return "amenity";
            }
            if (tagValue.equals("railway_crossing")) {
                return "railway";
            }
            if (tagValue.equals("recycling")) {
                return "amenity";
            }
            if (tagValue.equals("restaurant")) {
                return "amenity";
            }
            if (tagValue.equals("street_lamp")) {
                return "highway";
            }
            if (tagValue.equals("supermarket")) {
                return "shop";
            }
            if (tagValue.equals("surveillance")) {
                return "man_made";
            }
            if (tagValue.equals("switch")) {
                return "railway";
            }
            if (tagValue.equals("telephone")) {
                return "amenity";
            }
            if (tagValue.equals("toilets")) {
                return "amenity";
            }
            if (tagValue.equals("tower")) {
                return "man_made";
            }
            if (tagValue.equals("turning_circle")) {
                return "highway";
            }
            if (tagValue.equals("traffic_signals")) {
                return "highway";
            }
            if (tagValue.equals("tram_stop")) {
                return "railway";
            }
            if (tagValue.equals("vending_machine")) {
                return "amenity";
            }
            if (tagValue.equals("waste_basket")) {
                return "amenity";
            }
            // Unknown values in point files fall back to point, not to type.
            return "point";
        }

        
        return "type";
    }
    
}
