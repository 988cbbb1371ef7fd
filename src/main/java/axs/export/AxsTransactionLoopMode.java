/*
 * Runs an export cycle repeatedly until told to stop, using local TCP port 4445 both as a
 * single-instance lock and as a stop channel. main needs a Start or Stop argument.
 * checkUnicityAndRunFlow first tries to connect to that port: success means another instance holds
 * it, so a Stop argument is forwarded there and this process exits. Otherwise, with Start,
 * prepareAndRun puts CommandListener on its own thread to bind the port, then runs a RunInstance
 * every period. The two threads share only the isToRun flag, which the listener clears on Stop or
 * on any error.
 */
package axs.export;

import axs.extapps.utils.VersionDisplay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;

public class AxsTransactionLoopMode {
	
	public static String versionInfo[] = { "AxsTransactions - AXESS TMC s.r.l.",
        "Version: 1.1Loop",
        "Release Date: 18-04-2007"};
	
	private final static String STOP_STRING = "Stop";
	private final static String START_STRING = "Start";
	/**
	 * Default period in seconds; main replaces it with args[1] when a second argument is given.
	 */
	public static int delaySeconds = 1;
	
	private Timer _timer = null;
	private LoopAxsTransaction _loop = null;
	private long _delay;
	
	private Socket s = null;
	private CommandListener commandListener = null;
	/**
	 * Volatile because the listener thread writes it while the loop thread reads it.
	 */
	private volatile boolean isToRun = true;
	
	public void prepareAndRun(int delaySeconds)
	{
		System.out.println("Setting up ServerSocket on 4445");
		System.out.println("LoopPeriod = " + delaySeconds + " Seconds ");
		try
		{
			commandListener = new CommandListener();
			Thread com = new Thread(commandListener);
			com.start();
			
			// Converts to milliseconds, e.g. 5 gives 5000; zero or negative falls back to 1000.
			if (delaySeconds > 0)
				_delay = delaySeconds * 1000;
			else
				_delay = 1000;
			
			
			RunInstance instance = null; 
			
		    // Each run completes synchronously on this thread, so the sleep measures the gap
		    // between runs, not a fixed rate. The second check skips the sleep when Stop arrived
		    // during a run.
		    while (isToRun())
		    {
		    	instance = new RunInstance();
		    	instance.start();
		    	if (isToRun())
		    		Thread.sleep(_delay);
		    	else
		    		break;
		    }

		    instance.interrupt();
		}
		catch (Exception e) {}
	}
	
	public void stopLoop()
	{
		if (_timer != null)
			_timer.cancel();
		setToRun(false);
	}
	
	private class RunInstance
	{
		Export app = null;
		
		/**
		 * A new Export is built and configured on every cycle; a configuration failure skips only
		 * this cycle, and the loop goes on.
		 */
		public void start()
		{
			app = new Export();
			if (!app.initCfg(false))
			{
			     System.err.println("Impossibile Inizializzare l'applicazione.");
			     return;
			 }
		 	app.runTransfer();
		 	app.cleanWithNoExit(0);
		}
		
		public void interrupt()
		{
		}
	}

	
	private class CommandListener implements Runnable
	{
		Socket socket = null;
		ServerSocket serverSocket = null;
		
		
		public void run()
		{
			try
			{
				serverSocket = new ServerSocket(4445);
				DataInputStream is = null;
				DataOutputStream os = null;
				String userInput = null;
				
				// A connection that ends without Stop (a second Start's unicity check) leaves
				// the loop running: the next connection is awaited.
				while (userInput == null)
				{
					socket = serverSocket.accept();
					is = new DataInputStream(socket.getInputStream());
					os = new DataOutputStream(socket.getOutputStream());
					// Lines other than Stop are only echoed. Stop leaves userInput non-null, which
					// ends the outer loop.
					while ((userInput = is.readLine()) != null)
					{
						if (userInput.equals(STOP_STRING))
							break;
						System.out.println("ClientMsg: " + userInput);
					}
					if (userInput == null)
						socket.close();
				}

	            // The loop thread sees the flag after its current run or sleep; the reply is what
	            // checkUnicityAndRunFlow prints as SrvResponse.
	            setToRun(false);
	            os.writeBytes("Stopping...");
	            os.close();
				is.close();
				socket.close();
			}
			catch (Exception e) { setToRun(false); }
		}
		
		public void interrupt()
		{
		}
		
	}
	
	/**
	 * Controlla che il processo non sia gia stato avviato e nel caso lo termina.
	 * Se il controllo e' negativo viene avviato il flusso normale
	 * @param args - parametro per lo stop condizionato al valore "Stop"
	 */
	private static boolean checkUnicityAndRunFlow(String[] args)
	{
		// Only a failed connect, meaning nothing listens on 4445, makes this false. A second Start
		// merely connects and closes.
		boolean isAlreadyRunning = true;
		try 
		{
			Socket sock = new Socket("localhost", 4445);
			System.out.println("Check LockServer on 4445");
            
            // Stop may appear at any position in args for the command to be forwarded.
            if ((args != null) && (args.length > 0) && args[0] != null && isArgPresent(args,STOP_STRING))
            {
            	 DataOutputStream bof = new
            	 DataOutputStream(sock.getOutputStream());
            	 DataInputStream is = new
            	 DataInputStream(sock.getInputStream());
            	 
            	 System.out.println("Sending "+STOP_STRING+" command.");
            	 bof.writeBytes(STOP_STRING + "\n");
            	 
            	 System.out.println("SrvResponse: " +
            	 is.readLine());
            	 
            	 bof.close();
           }
           
            sock.close();
            
        } 
        catch (Exception e) 
        {
        	isAlreadyRunning = false;
        	System.out.println("Is not running yet.");
        }

		if (isAlreadyRunning)
			System.out.println("Is already running.");
		
		return isAlreadyRunning;
	}
	
	public boolean isToRun()
	{
		return isToRun;
	}

	public void setToRun(boolean isToRun)
	{
		this.isToRun = isToRun;
	}

	
	private static boolean isArgPresent(String[] args, String argCommand)
	{
		for(int i=0 ; i<args.length ; i++)
    	{
    		if( (args[i] != null) && (args[i].equals(argCommand)) )
    		{
    			return true;
    		}
    	}
		return false;
	}
	
	private static void printUsageInfos()
	{
		System.out.println("AxsTransactionLoopMode Usage: ");
		System.out.println("Start | Stop [loopPeriodSeconds]");
	}
	
	public static void main(String[] args)
	{
		if (isArgPresent(args,START_STRING) == false && isArgPresent(args,STOP_STRING) == false)
		{
			printUsageInfos();
		}
		else
		{
			boolean isAlreadyRunning = checkUnicityAndRunFlow(args);
			if (! isAlreadyRunning)
			{
				if( (args != null) && (args.length > 0) && args[0] != null && args[0].equals("--version") )
		        {
		            new VersionDisplay(args, versionInfo);
		        }
		        else if ((args != null) && (args.length > 1) && args[1] != null)
		        {
		            System.out.println(" delay seconds: 0 = " + args[0]);
		            // With "Start 10" the period becomes 10 seconds; a non-numeric second argument
		            // throws NumberFormatException here.
		            delaySeconds = Integer.parseInt(args[1]);
		        }
		        
		        if (isArgPresent(args,START_STRING))
				{
					AxsTransactionLoopMode atlm = new AxsTransactionLoopMode();
					atlm.prepareAndRun(delaySeconds);
				}
			}
		}
		
		// Reached after a stop, after the usage text or when another instance was found; exit code
		// 0 also ends the listener thread.
		System.out.println("LoopStopped...");
		System.exit(0);
			
	}

}
