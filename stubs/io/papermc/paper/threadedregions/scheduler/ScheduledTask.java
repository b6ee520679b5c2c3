// Stand-in for Paper's region schedulers: written for Crux's tests from its callers, not the real server.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
    boolean isCancelled();
}
