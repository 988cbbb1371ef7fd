package axs.export.image;

import axs.wsm.scheduler.AbstractConfiguredRunnable;

public class ScheduledImageExporter
    extends AbstractConfiguredRunnable
{
    @Override
    public void run() {
        if (!getConfiguration().getTag().equalsIgnoreCase("IMAGES_EXPORT_CFG")) {
            setResult("Image Exporter process cannot be started: wrong configuration selected [current tag="
                + getConfiguration().getTag() + ", expected tag=" + "IMAGES_EXPORT_CFG" + "].");
            return;
        }
        ImageExporterLauncher ieLaunch = new ImageExporterLauncher();
        ieLaunch.run(getConfiguration());
        setResult(null);
    }
}
