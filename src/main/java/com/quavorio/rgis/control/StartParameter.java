package com.quavorio.rgis.control;

import java.io.File;

/**
 * Settings given at start.
 */
public class StartParameter {

    /**
     * Folder of the local tile cache: tiles lie in &lt;TILE_CACHE&gt;/&lt;source name&gt;/z/x/y.png.
     * The start sets it from its first argument.
     */
    public static File TILE_CACHE = new File("tiles");
}
