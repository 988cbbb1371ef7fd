package axs.export.image;

import axs.gui.util.ImagesExportSettings;
import axs.wsm.scheduler.AbstractConfiguredRunnable;

public class ScheduledImageExporter
    extends AbstractConfiguredRunnable
{
    @Override
    public void run() {
        // The tag comparison ignores case, and a mismatch stores a message as the result instead
        // of running anything.
        if (!getConfiguration().getTag().equalsIgnoreCase(ImagesExportSettings.CFG_SETTINGS_NAME)) {
            setResult("Image Exporter process cannot be started: wrong configuration selected [current tag="
                + getConfiguration().getTag() + ", expected tag=" + ImagesExportSettings.CFG_SETTINGS_NAME + "].");
            return;
        }
        ImageExporterLauncher ieLaunch = new ImageExporterLauncher();
        ieLaunch.run(getConfiguration());
        // A null result is stored after the launcher's run returns.
        setResult(null);
    }
}
