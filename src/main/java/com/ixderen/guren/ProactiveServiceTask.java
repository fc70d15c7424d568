/*
 * Runnable that runs one of two static ProactiveService checks on the stored service.
 */
package com.ixderen.guren;

public final class ProactiveServiceTask implements Runnable {
    public final int mode;
    public final ProactiveService service;

    /**
     * The mode is stored as given: 0 runs runPendingCheck, and any other value runs
     * runPeriodicCheck.
     */
    public ProactiveServiceTask(ProactiveService proactiveService, int mode) {
        this.mode = mode;
        this.service = proactiveService;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ProactiveService.runPendingCheck(this.service);
                return;
            default:
                ProactiveService.runPeriodicCheck(this.service);
                return;
        }
    }
}
