/*
 * Starts an AxsListenerUnique on a free port and waits until it accepts connections. It then
 * checks that the listener reports itself unique and holds the port, and that after a second
 * instance starts on the same port, the first reports false.
 */
package axs.export.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class AxsListenerUniqueTest
{
	@Test
	void theListenerHoldsItsPortAndASecondListenerOnAHeldPortIsNotUnique() throws Exception
	{
		int port;
		// Port 0 makes the system pick a free port; the probe is closed so the listener can bind
		// that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		AxsListenerUnique listener = AxsListenerUnique.getInstance(port);
		start(listener);
		// The listener binds on its own thread, so this retries the connection up to 50 times, 100
		// ms apart (about 5 s).
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			}
			catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertEquals(true, listener.isListenerUnique());
		// Only a BindException shows the port is held; a successful bind fails the test.
		try (ServerSocket busy = new ServerSocket(port)) {
			throw new AssertionError("the port is not held");
		}
		catch (java.net.BindException e) {
		}
		Thread second = start(AxsListenerUnique.getInstance(port));
		// The 10 s limit keeps the test from hanging if the second instance never ends.
		second.join(10000);
		assertEquals(false, listener.isListenerUnique());
	}

	static Thread start(Runnable r)
	{
		Thread t = new Thread(r);
		// Daemon threads let the JVM exit while the listeners still run.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
