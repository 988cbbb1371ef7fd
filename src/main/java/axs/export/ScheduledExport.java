package axs.export;

import axs.util.thread.ThreadUtils;
import axs.wsm.scheduler.AbstractConfiguredRunnable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduledExport extends AbstractConfiguredRunnable {

    @Override
    public void run() {
    	
    	// Only a configuration tagged EXPORT_CFG, in any case, starts the export. Any other tag
    	// sets a result explaining the mismatch.
    	if(!getConfiguration().getTag().equalsIgnoreCase("EXPORT_CFG")){
    		setResult("Export process cannot be started: wrong configuration selected [current tag=" + getConfiguration().getTag() + ", expected tag=EXPORT_CFG].");
    		return;
    	}

    	// The scheduler thread is handed to Export.run and then blocks on join. An interrupt only
    	// sets the result; the worker thread keeps running. A worker ending at once after the
    	// interrupt can make join return normally with the interrupt still pending: it counts too.
    	final Thread quartzThread = Thread.currentThread();
    	Thread mainThread = 
    		ThreadUtils
    			.newThread(
    				new Runnable() {
    					@Override
    					public void run() {
    						String result = Export.run(getConfiguration(), getSchedulerStatus(), quartzThread);
    						if (result != null)
    							setResult(result);
    					}
    				},
    				"ScheduledExport-" + new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS").format(new Date()));
    	
    	mainThread.start();
    	try {
			mainThread.join();
			if (Thread.interrupted())
				throw new InterruptedException();
		} catch (InterruptedException e) {
			setResult("Export process interrupted, disconnect for connect timeout executed");
		}
    }

}
