/*
 * Single-method callback; AreaShapeView registers itself with its color holder to receive it.
 */
package com.quavorio.rgis.view.filter.views;

public interface ColorListener {

    public void changedColor();
}
