/*
 * Implements the system side of the media-projection binder, so tests can hand a recorder a
 * granted capture result without the consent screen. consent() builds the result Intent carrying a
 * new instance under the platform's media-projection extra key, and GRANTED is the matching result
 * code. The other methods are empty or give fixed answers: audio and video allowed, secure video
 * refused, flags passed through unchanged, always valid.
 */
package com.valsalix.screenrecorder;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;

/**
 * The system's side of a granted screen-capture consent, as the consent screen hands it back.
 */
class FakeProjection extends IMediaProjection.Stub {
    /**
     * Set by stop(), so a test can check that the capture was ended.
     */
    boolean stopped;

    static Intent consent() {
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new FakeProjection());
    }

    static final int GRANTED = Activity.RESULT_OK;

    @Override public void start(IMediaProjectionCallback callback) { }
    @Override public void stop() { stopped = true; }
    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    /**
     * Returns no launch cookie, and task id -1, so no task is tied to this projection.
     */
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int taskId) { }
    @Override public boolean isValid() { return true; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
