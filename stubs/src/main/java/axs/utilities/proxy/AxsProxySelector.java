// Replacement for the maker's utility library: sends the given URLs through an HTTP proxy.
package axs.utilities.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class AxsProxySelector extends ProxySelector
{
	private final Proxy proxy;
	private final List urls;

	/** urls: the URLs (java.net.URL or text) whose hosts go through the proxy; the others go direct. */
	public AxsProxySelector(String proxyHost, String proxyPort, List urls)
	{
		this.proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, Integer.parseInt(proxyPort.trim())));
		this.urls = urls;
	}

	public List<Proxy> select(URI uri)
	{
		if (uri != null && urls != null) {
			for (Object o : urls) {
				try {
					URL url = (o instanceof URL) ? (URL) o : new URL(o.toString());
					if (url.getHost().equalsIgnoreCase(uri.getHost()))
						return Collections.singletonList(proxy);
				}
				catch (IOException e) {
					// not a URL: no match
				}
			}
		}
		return Collections.singletonList(Proxy.NO_PROXY);
	}

	public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
	{
	}
}
