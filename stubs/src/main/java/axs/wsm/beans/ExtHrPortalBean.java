// Stand-in for the host server's (WSM) HR-portal bean: one hr_portal row, the connection
// settings (HrPortalBean) and the transit export settings.
package axs.wsm.beans;

import axs.object.beans.HrPortalBean;

public class ExtHrPortalBean extends HrPortalBean
{
	private String plantCode;
	private String terminalIdentifier;
	private int pushTransactionsRelayTimeoutMSec;
	private boolean exportTransEnabled;
	private int exportTransMinTimeBetweenCall;
	private int exportTransMaxTransForCall;
	private int exportTransMaxTimeBetweenCall;
	private boolean exportTransWithSec;
	private int terminalPolicy;

	public HrPortalBean getBean() { return this; }

	public String getPlantCode() { return plantCode; }
	public void setPlantCode(String plantCode) { this.plantCode = plantCode; }
	public String getTerminalIdentifier() { return terminalIdentifier; }
	public void setTerminalIdentifier(String terminalIdentifier) { this.terminalIdentifier = terminalIdentifier; }
	public int getPushTransactionsRelayTimeoutMSec() { return pushTransactionsRelayTimeoutMSec; }
	public void setPushTransactionsRelayTimeoutMSec(int v) { this.pushTransactionsRelayTimeoutMSec = v; }
	public boolean isExportTransEnabled() { return exportTransEnabled; }
	public void setExportTransEnabled(boolean exportTransEnabled) { this.exportTransEnabled = exportTransEnabled; }
	/** seconds */
	public int getExportTransMinTimeBetweenCall() { return exportTransMinTimeBetweenCall; }
	public void setExportTransMinTimeBetweenCall(int v) { this.exportTransMinTimeBetweenCall = v; }
	public int getExportTransMaxTransForCall() { return exportTransMaxTransForCall; }
	public void setExportTransMaxTransForCall(int v) { this.exportTransMaxTransForCall = v; }
	/** seconds */
	public int getExportTransMaxTimeBetweenCall() { return exportTransMaxTimeBetweenCall; }
	public void setExportTransMaxTimeBetweenCall(int v) { this.exportTransMaxTimeBetweenCall = v; }
	public boolean isExportTransWithSec() { return exportTransWithSec; }
	public void setExportTransWithSec(boolean exportTransWithSec) { this.exportTransWithSec = exportTransWithSec; }
	/** 0 no terminal, 1 terminal name, 2 terminal acronym */
	public int getTerminalPolicy() { return terminalPolicy; }
	public void setTerminalPolicy(int terminalPolicy) { this.terminalPolicy = terminalPolicy; }
}
