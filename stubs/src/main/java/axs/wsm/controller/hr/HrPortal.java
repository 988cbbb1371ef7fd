// Stand-in for the host server's (WSM) HR-portal remote object: pushes a user's photo to the
// portal with the project's hrut_fimportphoto client.
package axs.wsm.controller.hr;

import axs.object.beans.HRPhotoResult;
import axs.util.classloader.ClassUtils;
import axs.utilities.proxy.AxsIgnoreSslCertificate;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.data.DBManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import localhost.ws.hrut_fimportphoto.HrutFimportphotoWS;
import localhost.ws.hrut_fimportphoto.HrutFimportphotoWSService;

import org.apache.log4j.Logger;

public class HrPortal
{
	private static final String SERVICE = "hrut_fimportphoto";
	private final Logger logger = Logger.getLogger("HrPortal");
	private final ExtHrPortalBean bean;

	public HrPortal(ExtHrPortalBean bean)
	{
		this.bean = bean;
	}

	/**
	 * Finds the internal (else external) user with that company (id_sub_comp) and subject
	 * (user_subject), reads its image and sends it, Base64, to the portal. Codes: 0 the portal
	 * answered "true", 1 the service could not be set up, 2 no such user, 3 no image, 4 the call
	 * failed or the portal answered anything else.
	 */
	public HRPhotoResult setHRPhoto(String company, String subject)
	{
		String identifier = null;
		byte[] photo = null;
		boolean userFound = false;
		try (Connection c = DBManager.getConnection()) {
			for (String table : new String[] { "internal_user", "external_user" }) {
				try (PreparedStatement st = c.prepareStatement("select u.identifier, i.blob from " + table
						+ " u left join image i on i.id = u.image_id where u.id_sub_comp = ? and u.user_subject = ? order by u.id")) {
					st.setString(1, company);
					st.setString(2, subject);
					ResultSet rs = st.executeQuery();
					if (rs.next()) {
						userFound = true;
						identifier = rs.getString(1);
						photo = rs.getBytes(2);
						break;
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Cannot read the user's image", e);
			return new HRPhotoResult(HRPhotoResult.SERVICE_ERROR, e.toString());
		}
		if (!userFound)
			return new HRPhotoResult(HRPhotoResult.NO_USER, "no user");
		if (photo == null || photo.length == 0)
			return new HRPhotoResult(HRPhotoResult.NO_IMAGE, "no image");

		String targetEndPoint = HrPortalConnection.getUrlToCallString(bean, SERVICE);
		HrutFimportphotoWS port;
		try {
			bean.configureProxy(targetEndPoint, logger);
			if (bean.isSslPolicyIgnore())
				AxsIgnoreSslCertificate.ingoreSslCertificate();
			QName serviceName = new QName("http://hrut_fimportphoto.ws.localhost/", "hrut_fimportphotoWSService");
			// the WSDL from the class path, else the one the portal publishes at the service's URL
			URL wsdl = ClassUtils.getResource("hrut_fimportphoto.wsdl");
			if (wsdl == null)
				wsdl = new URL(targetEndPoint + "?wsdl");
			port = new HrutFimportphotoWSService(wsdl, serviceName).getHrutFimportphotoWSPort();
			BindingProvider bp = (BindingProvider) port;
			bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, targetEndPoint);
			bean.configurationRequestContext(bp, bean.getPushTransactionsRelayTimeoutMSec());
		}
		catch (Exception e) {
			logger.error("Cannot initialize " + SERVICE + " at " + targetEndPoint, e);
			return new HRPhotoResult(HRPhotoResult.SERVICE_ERROR, e.toString());
		}
		try {
			String answer = port.hrutFimportphotoRun(bean.getUserName(), bean.getPassword(), bean.getEnvironmentcode(),
					Base64.getEncoder().encodeToString(photo), identifier, subject, company);
			if (answer != null && answer.trim().equalsIgnoreCase("true"))
				return new HRPhotoResult(HRPhotoResult.OK, answer);
			return new HRPhotoResult(HRPhotoResult.HR_ERROR, answer);
		}
		catch (Exception e) {
			logger.error(SERVICE + " failed", e);
			return new HRPhotoResult(HRPhotoResult.HR_ERROR, e.toString());
		}
	}
}
