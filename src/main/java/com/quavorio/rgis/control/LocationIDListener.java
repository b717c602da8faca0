package com.quavorio.rgis.control;

/**
 * Told which element of which layer was selected on the map.
 */
public interface LocationIDListener {

    public void selectLocationID(Object source, String layerName, long id);
}
