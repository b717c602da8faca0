package com.quavorio.rgis.tileloader;

import com.quavorio.rgis.tileloader.source.RTile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used tiles in memory; the least recently used one goes when the cache
 * is full.
 */
public class MemoryTileCache {

    private int cacheSize = 200;

    private final LinkedHashMap<String, RTile> tiles = new LinkedHashMap<String, RTile>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, RTile> eldest) {
            return size() > cacheSize;
        }
    };

    /**
     * @param cacheSize maximum number of tiles kept
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * @return the cached tile, or null if it is not in the cache
     */
    public RTile get(int x, int y, int zoom) {
        return tiles.get(key(x, y, zoom));
    }

    public void put(RTile tile) {
        tiles.put(key(tile.getX(), tile.getY(), tile.getZoom()), tile);
    }

    private static String key(int x, int y, int zoom) {
        return zoom + "/" + x + "/" + y;
    }
}
