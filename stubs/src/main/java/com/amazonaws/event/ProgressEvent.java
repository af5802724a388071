// Stand-in for the AWS SDK's com.amazonaws.event.ProgressEvent, because the AWS Android SDK cannot
// reach its service here. Code 0 marks a byte-progress event; the two end codes mark the outcome.
package com.amazonaws.event;

public class ProgressEvent {

    public static final int COMPLETED_EVENT_CODE = 4;
    public static final int FAILED_EVENT_CODE = 8;

    private final int eventCode;

    public ProgressEvent(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }
}
