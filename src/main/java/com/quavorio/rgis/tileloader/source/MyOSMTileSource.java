package com.quavorio.rgis.tileloader.source;

/**
 * OpenStreetMap base maps. The name of each is its folder in the tile cache.
 */
public class MyOSMTileSource extends BackgroundSource {

    /**
     * The base maps that can be chosen.
     */
    public enum BaseLayer {

        MAPNIK_DE(new MyOSMTileSource("mapnik_de", "© OpenStreetMap contributors"));

        private final MyOSMTileSource source;

        BaseLayer(MyOSMTileSource source) {
            this.source = source;
        }

        public MyOSMTileSource getSource() {
            return source;
        }
    }

    public MyOSMTileSource(String name, String copyright) {
        super(name, copyright);
    }
}
