// Stand-in for the host server's (WSM) global settings: read from the properties text of the
// configuration row WSM_SETTINGS, or the default.
package axs.wsm.field.update;

import axs.gui.util.ConfigurationSettings;
import axs.wsm.core.WSM;

public class WsmSettings
{
	public static final String CFG_NAME = "WSM_SETTINGS";
	public static final String ZUCCHETTI_SAVING_TRANSIT_TYPE_POLICY = "zucchetti.exportTransit.savingTransitTypePolicy";

	/**
	 * Transit both canteen and presence: 0 (default) canteen, 1 presence, 2 both.
	 */
	public static int getZucchettiExportTransitSavingTransitTypePolicy()
	{
		ConfigurationSettings s = WSM.getCachedConfiguration(CFG_NAME, new ConfigurationSettings(CFG_NAME));
		try {
			return Integer.parseInt(s.getContents().getProperty(ZUCCHETTI_SAVING_TRANSIT_TYPE_POLICY, "0").trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
}
