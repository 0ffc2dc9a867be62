package com.sollaren.customappbuilder.location;

/**
 * Receives motion detected by the sensors, with its confidence: 0 for the first detection, 100 once confirmed.
 */
public interface ISensorMotionListener {
    void onMotion(int confidence);
}
