/*
 * Checked exception declared by prepareOutputContainer; built from a message string.
 */
package com.quavorio.rgis.view.filter;

public class LoopException extends Exception {
    public LoopException(String message) {
        
    }
}
