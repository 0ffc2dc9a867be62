/*
 * Snapshot of a timekeeping event together with a root duration and a crew member name. It is
 * filled only by create() and read back through getters.
 */
package com.sollaren.customappbuilder.models;

public class CrewTimekeepingExtraInfo extends BaseModel {
    private long timekeepingEventId;
    private boolean isRoot;
    private boolean isStart;
    private boolean hasFormPreview;
    private long rootDuration;
    private String crewMemberName;
    /**
     * Stays null unless the event reported a form preview when create() ran.
     */
    private String formHtmlFileName;

    /**
     * Copies the id and the root, start and preview flags from the event; rootDuration and
     * crewMemberName are stored exactly as passed, without checks.
     */
    public static CrewTimekeepingExtraInfo create(TimekeepingEvent timekeepingEvent, long rootDuration, String crewMemberName) {
        final CrewTimekeepingExtraInfo dto = new CrewTimekeepingExtraInfo();
        dto.timekeepingEventId = timekeepingEvent.getId();
        dto.isRoot = timekeepingEvent.isRoot();
        dto.isStart = timekeepingEvent.isStart();
        dto.hasFormPreview = timekeepingEvent.getHasFormPreview();
        dto.rootDuration = rootDuration;
        dto.crewMemberName = crewMemberName;

        if (timekeepingEvent.getHasFormPreview()) {
            dto.formHtmlFileName = timekeepingEvent.getFormPreview();
        }

        return dto;
    }

    public long getTimekeepingEventId() {
        return timekeepingEventId;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isStart() {
        return isStart;
    }

    public boolean getHasFormPreview() {
        return hasFormPreview;
    }

    public long getRootDuration() {
        return rootDuration;
    }

    public String getCrewMemberName() {
        return crewMemberName;
    }

    public String getFormHtmlFileName() {
        return formHtmlFileName;
    }
}
