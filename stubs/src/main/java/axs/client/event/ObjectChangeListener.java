// Stand-in for the host server's (WSM) object change listener.
package axs.client.event;

public interface ObjectChangeListener
{
	void objectChanged(ObjectChangeEvent event);
}
