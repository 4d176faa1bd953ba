/*
 * Callback whose refresh() starts the service's tracking task through
 * TrackInstallService.runTrackTask.
 */
package com.torvito;

import com.torvito.info.AdUtils;

public class TrackInstallCallback extends AdUtils {
    public final TrackInstallService service;

    public TrackInstallCallback(final TrackInstallService service) {
        this.service = service;
    }

    @Override
    public void refresh() {
        TrackInstallService.runTrackTask(this.service);
    }
}
