// Stand-in for the host server (WSM) itself: its configurations (the configuration table), its
// object listeners, its pulse events (logged) and its remote objects. A single node, always the
// coordinator.
package axs.wsm.core;

import axs.client.event.ObjectChangeEvent;
import axs.client.event.ObjectChangeListener;
import axs.gui.util.ConfigurationSettings;
import axs.object.beans.HrPortalBean;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.controller.hr.HrPortal;
import axs.wsm.dao.DaoAbstractFactory;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class WSM
{
	private static final Logger logger = Logger.getLogger("WSM");
	private static final WSM INSTANCE = new WSM();
	private static final Dispatcher DISPATCHER = new Dispatcher();

	public static WSM getInstance()
	{
		return INSTANCE;
	}

	public boolean isCoordinator()
	{
		return true;
	}

	/** The configuration row with that name, or null when there is none. */
	public static ConfigurationBean getConfigurationBean(String name)
	{
		return DaoAbstractFactory.getContainerfactory().configuration().readBean(name);
	}

	/** Loads the named configuration row into settings (an absent row leaves them empty). */
	public static ConfigurationSettings getCachedConfiguration(String name, ConfigurationSettings settings)
	{
		settings.load(getConfigurationBean(name));
		return settings;
	}

	public static ConfigurationCache configurationCache()
	{
		return new ConfigurationCache();
	}

	public static Dispatcher dispatcher()
	{
		return DISPATCHER;
	}

	public static void notifyPulseEvent(short code)
	{
		logger.info("Pulse event " + code);
	}

	public static Sops sops()
	{
		return new Sops();
	}

	public static class ConfigurationCache
	{
		public ConfigurationSettings getConfiguration(String name, ConfigurationSettings settings) throws RemoteException
		{
			try {
				return getCachedConfiguration(name, settings);
			}
			catch (RuntimeException e) {
				throw new RemoteException("Cannot read configuration " + name, e);
			}
		}
	}

	/** The object listeners; fireObjectChanged hands an event to each. */
	public static class Dispatcher
	{
		private final List<ObjectChangeListener> listeners = new CopyOnWriteArrayList<ObjectChangeListener>();

		public void addObjectListener(ObjectChangeListener l)
		{
			listeners.add(l);
		}

		public void removeObjectListener(ObjectChangeListener l)
		{
			listeners.remove(l);
		}

		public void fireObjectChanged(ObjectChangeEvent event)
		{
			for (ObjectChangeListener l : listeners)
				l.objectChanged(event);
		}
	}

	/** The host's remote objects: type 255 is an HR portal (a row of hr_portal). */
	public static class Sops
	{
		/** null when the type is not known or there is no such object */
		public Object getRemote(int id, short type) throws RemoteException
		{
			if (type != HrPortalBean.TYPE)
				return null;
			ExtHrPortalBean bean = DaoAbstractFactory.getContainerfactory().hrPortal().readBean(id);
			return bean == null ? null : new HrPortal(bean);
		}
	}
}
