/*
 * On each timer tick, starts a separate thread that builds a fresh Export, initialises its
 * configuration and runs the transfer; the tick does not wait for that run to finish.
 */
package axs.export;

import java.util.TimerTask;

public class LoopAxsTransaction extends TimerTask
{

	/**
	 * scheduler del loop del sistema						 
	 */
	public void run()
	{
		Thread instance = new Thread(new RunInstance());
		instance.start();

	}
	
	
	/**
	 * runnable per  eseguire il processamento
	 *
	 */
	private class RunInstance implements Runnable
	{
		Export app = null;

		public void run()
		{
			app = new Export();
			if ( ! app.initCfg(true) )
			{
				System.err.println("Impossibile Inizializzare l'applicazione.");
				return;
			}
			
			app.runTransfer();
		}
	}
}
