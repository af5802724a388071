// Stand-in for the AWS SDK's com.amazonaws.event.ProgressListener, because the AWS Android SDK
// cannot reach its service here. Called on the upload's own event thread.
package com.amazonaws.event;

public interface ProgressListener {
    void progressChanged(ProgressEvent event);
}
