/*
 * Runs an external command configured to run before or after an image export, chosen by the type
 * "PRE" or "POST". It drains the command's output and error streams, logging their lines only when
 * script logging is on. It returns true when no command is configured or the command exits with 0,
 * and false on a nonzero exit, an I/O error or an interruption.
 */
package axs.export.image;

import axs.gui.util.ImagesExportSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class PrePostCommandImageExporter {

    private static final String PRE_SCRIPT = "PRE";
    private static final String POST_SCRIPT = "POST";

    private Logger logger;
    private ImagesExportSettings imagesSetting;
    private Process mainProcess;

    public PrePostCommandImageExporter(Logger myLogger, ImagesExportSettings imagesSetting) {
        this.logger = myLogger;
        this.imagesSetting = imagesSetting;
    }

    /**
     * Metodo che nel caso in cui sia stato configurato nelle moduli/export Immagine il nome di un
     * comando o di uno script preesistente viene mandato in esecuzione.
     */
    public boolean runCommandPrePostExportImage(String type) {
        int errorLines = 0;
        String commandPath = "";

        try {
            // Any type other than PRE or POST leaves the path empty, so nothing runs and the
            // method returns true.
            if (type.equals(PRE_SCRIPT)) {
                commandPath = imagesSetting.getCommandPathPreElaboration();
            } else if (type.equals(POST_SCRIPT)) {
                commandPath = imagesSetting.getCommandPathPostElaboration();
            }

            logger.debug("======== Command path [" + commandPath + "]");
            if (commandPath != null && commandPath.length() > 0) {
                logger.info("======== Starting " + type + " Process Command ========");
                // exec(String) splits the path on whitespace and starts it without a shell, so
                // pipes and redirections are not interpreted.
                mainProcess = Runtime.getRuntime().exec(commandPath);
                // Both streams are always read, the output in its own thread, so that neither pipe
                // fills and blocks the script; their lines are logged only with the script logger on.
                final boolean scriptLogger = imagesSetting.isCommandPathEnableScriptLogger();
                BufferedReader errRead = new BufferedReader(new InputStreamReader(mainProcess.getErrorStream()));
                final BufferedReader in = new BufferedReader(new InputStreamReader(mainProcess.getInputStream()));
                Thread outReader = new Thread() {
                    public void run() {
                        try {
                            String line;
                            while ((line = in.readLine()) != null) {
                                if (scriptLogger) {
                                    logger.info(" Line =  " + line);
                                }
                            }
                            in.close();
                        } catch (IOException e) {
                            logger.debug("======== Error while reading script output ======== " + e);
                        }
                    }
                };
                outReader.start();
                String lineErrorLogger = null;
                while ((lineErrorLogger = errRead.readLine()) != null) {
                    if (scriptLogger) {
                        logger.error(lineErrorLogger);
                    }
                    // Error lines are counted even when script logging is off, though the count is
                    // only used in the log.
                    errorLines++;
                }
                errRead.close();
                // Joining the reader thread before waitFor ensures all output is consumed before
                // the exit code is read.
                outReader.join();
                if (scriptLogger) {
                    logger.debug("Inside script there are " + errorLines + " errors line");
                }
                logger.debug("======== End Pre Process Command ========");
                if (mainProcess.waitFor() != 0) {
                    return false;
                }
            } else {
                logger.info("======== No " + type + " Process Command to run========");
            }
            return true;
        } catch (IOException e) {
            logger.debug("======== Error while executing script. Check script file ======== " + e);
            return false;
        } catch (InterruptedException e) {
            logger.debug("======== Interrupted while waiting for the script ======== " + e);
            return false;
        }

    }

}
