/*
 * Callbacks for the location API connecting and for location being disabled.
 */
package com.sollaren.customappbuilder.location;

public interface ILocationApiManagerListener {
    void onApiConnected();

    void onLocationDisabled();
}
