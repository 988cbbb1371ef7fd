/*
 * Lets code that builds export tasks through ExportTransitTaskFactory obtain a new
 * DaemonExportTransitTask for each settings bean it passes in.
 */
package axs.export.hrPortal.daemon;

import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.exportTransitZucchetti.ExportTransitTask;
import axs.wsm.exportTransitZucchetti.ExportTransitTaskFactory;

public class DaemonExportTransitTaskFactory implements ExportTransitTaskFactory {

    @Override
    public ExportTransitTask newTask(ExtHrPortalBean hrPortalObject) {
        return new DaemonExportTransitTask(hrPortalObject);
    }

}
