// Stand-in for the host server's (WSM) HR-portal connection: the hr_portal row and the URL of one
// of the portal's services.
package axs.wsm.controller.hr;

import axs.object.beans.HrPortalBean;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.dao.DaoAbstractFactory;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class HrPortalConnection
{
	private static final int HTTPS = 1;

	/** The first hr_portal row, or null when there is none or it cannot be read. */
	public static ExtHrPortalBean getHrPortalObjectSettings(Logger logger)
	{
		try {
			Iterator<ExtHrPortalBean> it = DaoAbstractFactory.getContainerfactory().hrPortal().readBeanAll().iterator();
			return it.hasNext() ? it.next() : null;
		}
		catch (RemoteException e) {
			if (logger != null)
				logger.error("Could not load hrPortal settings", e);
			return null;
		}
	}

	/** protocol://host:port/webapp/servlet/service */
	public static String getUrlToCallString(HrPortalBean bean, String serviceName)
	{
		String proto = bean.getProtocol() == HTTPS ? "https" : "http";
		String url = proto + "://" + bean.getHostName() + ":" + bean.getHostPort() + "/" + bean.getWebAppName() + "/servlet/" + serviceName;
		url = url.replace("//", "/");
		return url.replace(":/", "://");
	}
}
