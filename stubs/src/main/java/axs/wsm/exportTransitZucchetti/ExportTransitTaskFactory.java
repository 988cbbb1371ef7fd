// Stand-in for the host server's (WSM) transit export task factory: one task per hr_portal row.
package axs.wsm.exportTransitZucchetti;

import axs.wsm.beans.ExtHrPortalBean;

public interface ExportTransitTaskFactory
{
	ExportTransitTask newTask(ExtHrPortalBean hrPortalObject);
}
