package com.sollaren.customappbuilder.misc;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Path that records its moves and lines, so a drawn stroke survives serialization (saved
 * instance state) and is rebuilt point by point when read back.
 */
public class CustomPath extends Path implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each entry is {x, y, 0 for moveTo or 1 for lineTo}, in drawing order.
     */
    private ArrayList<float[]> actions = new ArrayList<float[]>();

    @Override
    public void moveTo(float x, float y) {
        actions.add(new float[] {x, y, 0});
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        actions.add(new float[] {x, y, 1});
        super.lineTo(x, y);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (float[] action : actions) {
            if (action[2] == 0) {
                super.moveTo(action[0], action[1]);
            } else {
                super.lineTo(action[0], action[1]);
            }
        }
    }
}
