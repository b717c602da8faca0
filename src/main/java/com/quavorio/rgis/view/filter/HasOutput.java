/*
 * Contract for pipeline stages exposing labelled output containers, filled on demand and emptied
 * by reset.
 */
package com.quavorio.rgis.view.filter;

import com.quavorio.rgis.model.OSMContainer;

public interface HasOutput {

    public OSMContainer[] getOutputContainer();

    public String[] getOutputContainerLabel();

    public boolean outputContainerFilled();

    public void resetOutputContainer();

    public void prepareOutputContainer() throws LoopException;
}
