// Paper API stand-in: Folia's ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
