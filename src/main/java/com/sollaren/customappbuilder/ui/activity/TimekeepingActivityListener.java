/*
 * Callbacks that timekeeping fragments use to reach their host activity, adding event selection,
 * list navigation and failure reporting to the form callbacks.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;

public interface TimekeepingActivityListener extends FormActivityListener {

    void failedEventsDetected();

    void onCancelPressed(TimekeepingEvent timekeepingEvent);

    void onListItemSelected(long tid);

    /**
     * TimekeepingActivity returns true when the event is submitted at once, and false when a form
     * opens or the form engine is unsupported.
     */
    boolean onTimekeepingEventSelected(TimekeepingStatusDefinition timekeepingStatus, TimekeepingEvent timekeepingEvent);

    void showList();

}
