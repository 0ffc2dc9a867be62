/*
 * Lets a screen report whether it has work it can save.
 */
package com.sollaren.customappbuilder.ui.activity;

public interface ISaveWork {
    boolean canSaveWork();
}
