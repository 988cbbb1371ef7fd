// Stand-in for the host server's (WSM) object change event: which bean (type and id) changed, and
// how (0 modified, 2 removed, as the listeners read it).
package axs.client.event;

public class ObjectChangeEvent
{
	private final int beanType;
	private final int beanId;
	private final int eventType;

	public ObjectChangeEvent(int beanType, int beanId, int eventType)
	{
		this.beanType = beanType;
		this.beanId = beanId;
		this.eventType = eventType;
	}

	public int getBeanType()
	{
		return beanType;
	}

	public int getBeanId()
	{
		return beanId;
	}

	public int getEventType()
	{
		return eventType;
	}
}
