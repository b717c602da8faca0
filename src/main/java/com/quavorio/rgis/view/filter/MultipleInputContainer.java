/*
 * Extends the input contract to stages reporting several source stages and their containers.
 */
package com.quavorio.rgis.view.filter;

import com.quavorio.rgis.model.OSMContainer;

import java.util.Collection;

public interface MultipleInputContainer extends InputContainer {
    public Collection<HasOutput> getSources();
    public Collection<OSMContainer> getSourceContainers();
}
