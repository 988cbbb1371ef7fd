// Stand-in for the host server's (WSM) scheduled task: a Runnable given its configuration row,
// which leaves a result (null when all went well).
package axs.wsm.scheduler;

import axs.wsm.beans.ConfigurationBean;

public abstract class AbstractConfiguredRunnable implements Runnable
{
	private ConfigurationBean configuration;
	private SchedulerStatus schedulerStatus;
	private volatile String result;

	public ConfigurationBean getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(ConfigurationBean configuration)
	{
		this.configuration = configuration;
	}

	public SchedulerStatus getSchedulerStatus()
	{
		return schedulerStatus;
	}

	public void setSchedulerStatus(SchedulerStatus schedulerStatus)
	{
		this.schedulerStatus = schedulerStatus;
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}
}
