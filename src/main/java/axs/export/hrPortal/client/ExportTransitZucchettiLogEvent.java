/*
 * Writes audit events of type 91 tagged with the HR portal bean's name and type. Each event
 * carries an optional description and an optional serialized payload; the one-argument form sends
 * none.
 */
package axs.export.hrPortal.client;

import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.descriptor.LogEvent;

public class ExportTransitZucchettiLogEvent {
	private final ExtHrPortalBean hrPortalBean; 

	public ExportTransitZucchettiLogEvent(ExtHrPortalBean hrPortalBean) {
		this.hrPortalBean = hrPortalBean;
	}

	public void auditLog(final String logMsg) {
		auditLog(logMsg, (byte[])null);
	}

	public void auditLog(final String logMsg, byte[] payload) {
		final LogEvent logEvent = LogEvent.createLogEvent((byte) 91);
		logEvent.setObject(hrPortalBean.getName());
		logEvent.setObjectType(hrPortalBean.getType());
		if (logMsg != null) {
			logEvent.setDescription(logMsg);
		}
		if (payload != null) {
			logEvent.setPayload(payload);
		}

		DaoAbstractFactory.getFactory().audit().write(logEvent, null, null);
	}

}
