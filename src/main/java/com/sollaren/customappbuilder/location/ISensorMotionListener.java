package com.sollaren.customappbuilder.location;

/**
 * Receives motion events from sensors as integer codes.
 */
public interface ISensorMotionListener {
    void onMotion(int event);
}
