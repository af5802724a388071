// Stand-in for the AWS SDK's S3 Upload handle, because the AWS Android SDK cannot reach S3 here.
// Events are handed to listeners on one event thread per upload, in order; a listener added after
// some events were fired (the upload may already be running) first gets those past events.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Upload {

    private final TransferProgress progress;
    private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    private final List<ProgressEvent> firedEvents = new ArrayList<ProgressEvent>();
    private final ThreadPoolExecutor eventThread = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TransferManager-events");
            thread.setDaemon(true);
            return thread;
        }
    });

    Upload(long totalBytes) {
        progress = new TransferProgress(totalBytes);
    }

    public synchronized void addProgressListener(final ProgressListener listener) {
        listeners.add(listener);
        final List<ProgressEvent> past = new ArrayList<ProgressEvent>(firedEvents);
        eventThread.execute(new Runnable() {
            @Override
            public void run() {
                for (ProgressEvent event : past) {
                    listener.progressChanged(event);
                }
            }
        });
    }

    public TransferProgress getProgress() {
        return progress;
    }

    /** Counts sent bytes and fires a byte-progress event whenever the whole percent changes. */
    void addBytesTransferred(long bytes) {
        int before = (int) progress.getPercentTransferred();
        progress.add(bytes);
        if ((int) progress.getPercentTransferred() != before) {
            fireEvent(new ProgressEvent(0));
        }
    }

    synchronized void fireEvent(final ProgressEvent event) {
        if (event.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
            progress.complete();
        }
        firedEvents.add(event);
        final List<ProgressListener> current = new ArrayList<ProgressListener>(listeners);
        eventThread.execute(new Runnable() {
            @Override
            public void run() {
                for (ProgressListener listener : current) {
                    listener.progressChanged(event);
                }
            }
        });
    }
}
