// Stand-in for the host server's (WSM) scheduler status of a run: handed to the task, not read by it.
package axs.wsm.scheduler;

public class SchedulerStatus
{
}
