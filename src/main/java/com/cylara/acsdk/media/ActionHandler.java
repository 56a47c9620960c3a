/*
 * Callback that receives the parameter of a named update action.
 */
package com.cylara.acsdk.media;

public interface ActionHandler {
    void handle(Object param);
}
