// Stand-in for the host server's (WSM) transit export task: a thread that loops until finish() is called.
package axs.wsm.exportTransitZucchetti;

public abstract class ExportTransitTask extends Thread
{
	private volatile boolean finished;

	public boolean isFinished()
	{
		return finished;
	}

	public void finish()
	{
		finished = true;
	}
}
