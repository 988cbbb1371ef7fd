/*
 * Reads the HR portal settings bean from the data layer and builds from it the URL of the
 * usws_fwbterminals servlet. The settings read logs remote failures and returns null. The URL
 * builder needs a non-null bean.
 */
package axs.export.utils;

import axs.export.MyLogger;
import axs.object.beans.HrPortalBean;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.dao.DaoAbstractFactory;

import java.rmi.RemoteException;

public class HrPortalConnection {
	
	private static int HTTPS = 1;
	
	public static HrPortalBean getHrPortalObjectSettings(MyLogger logger){
		try {
			ExtHrPortalBean eHrPortal = (ExtHrPortalBean) DaoAbstractFactory.getContainerfactory().hrPortal()
					.readBeanAll().iterator().next();
			HrPortalBean hrPortalBean = (HrPortalBean)eHrPortal.getBean();
			return hrPortalBean;
		} catch (RemoteException e) {
			if (logger!=null) {
			logger.error("Could not load hrPortal settings; switching to default behavior",e);
			}
		}
		return null;
	}
	
	public static String getUrlToCallString(HrPortalBean hrPortalBean){
		String proto = "http";
		   if (hrPortalBean.getProtocol()== HTTPS){
				proto = "https";
			}
		String urlComponentHost = proto+"://"+hrPortalBean.getHostName()+":"+hrPortalBean.getHostPort();
		if (!urlComponentHost.endsWith("/"))
			urlComponentHost += "/";
		if (!urlComponentHost.endsWith("/"))
			urlComponentHost += "/";	
		String urlString = urlComponentHost+hrPortalBean.getWebAppName()+"/servlet/usws_fwbterminals";
		urlString = urlString.replace("//", "/");
		urlString = urlString.replace(":/", "://");
		return urlString;
	}
}
