/*
 * Contract for stages fed by one source stage's output, chosen by that stage and an output index.
 */
package com.quavorio.rgis.view.filter;

import com.quavorio.rgis.model.OSMContainer;

public interface InputContainer {

    public boolean hasInputContainer();

    public void setInputContainer(HasOutput container, int index);

    public HasOutput getSource();

    public OSMContainer getSourceContainer();

    public void calculateAsLeaves();
}
