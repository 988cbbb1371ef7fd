package axs.export.run;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Listener utilizzato per far si che all'interno dell'applicativo ci sia sempre
 * una e una sola istanza del'axportapp in esecuzione.
 */
public class AxsListenerUnique implements Runnable {
    private static AxsListenerUnique alu = null;
    private boolean listenerUnique = true;
    private boolean enabled = true;
    private static int port = -1;

    /**
     * Permette di restituire l'istanza dell'oggetto AxsListenerUnique.
     *
     * @param port porta da utilizzare per il socket.
     * @return istanza di AxsListenerUnique.
     */
    public static AxsListenerUnique getInstance(int port) {
        AxsListenerUnique.port = port;
        if (alu == null)
            alu = new AxsListenerUnique();
        return alu;
    }

    /**
     * Thread che permette il prelevamento del socket attivo.
     */
    public void run() {
        try {
            getUpIdleSocket();
        } catch (Exception e) {
            setListenerUnique(false);
        }
    }

    /**
     * Permette di capire se c'è un solo listner in esecuzione.
     *
     * @return esito del singolo listener se corretto returna true altrimenti false
     */
    public boolean isListenerUnique() {
        return listenerUnique;
    }
    /**
     * Permette di disablitari i socket per il listener.
     * @param enabled boolean che identifica l'abilitazione o la disabliataizone del contorallo
     * per avare un solo listnener per la singola istanza del applicatvo.
     */
    public void setEnabled(boolean enabled){
    	this.enabled = enabled;
    }

    private void setListenerUnique(boolean value) {
        if (!value)
        	listenerUnique = value;
    }

    private void getUpIdleSocket() {
        ServerSocket srvr = null;
        Socket s = null;
        while (isEnabled() && isListenerUnique()) {
	        try {
	            srvr = new ServerSocket(port);
	            srvr.setSoTimeout(30000); //wait 30 seconds and then go on
	            while (isListenerUnique()) {
	                try {
	                    s = srvr.accept();
	                    closeSocket(s);
	                } catch (SocketTimeoutException ste) {
	                    closeSocket(s);
	                    continue;
	                } catch (Exception e) {
	                    closeSocket(s);
	                    setListenerUnique(false);
	                    throw e;
	                }
	                sleepForAwhile(1000);
	            }
	        } catch (Exception e) {
	            setListenerUnique(false);
	        }
	        sleepForAwhile(1000);
        }
    }

    private boolean isEnabled(){
    	return enabled;
    }
    private void closeSocket(Socket s) throws Exception {
        if (s != null) {
            int i = 0, maxTry = 10;
            while ((!s.isClosed()) && (i++ < maxTry)) {
                s.close();
                sleepForAwhile(1000);
            }
            if (!s.isClosed())
                throw new Exception("was unable to close telnet socket in " + maxTry + " seconds");
        }
    }

	private void sleepForAwhile(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }
}
