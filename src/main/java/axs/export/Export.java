/*
 * Exports transit records from a database queue and delivers the result. It loads the export
 * configuration from WSM, opens logging and a database connection, and can run a PRE script and
 * queue filters first. It then either hands the work to AxsDbTransfert or writes the selected rows
 * to an output file and sends the working directory by FTP, HTTP, web service, e-mail or a shell
 * command. Post-export SQL and a POST script follow. An instance keeps the configuration,
 * connection, flow number and a nothing-exported flag as state shared by these steps:
 * initCfgAndLog must succeed before runTransfer, and cleanWithNoExit closes the connection and
 * logger afterward.
 */
package axs.export;

import axs.export.run.AxsListenerUnique;
import axs.export.utils.HrPortalConnection;
import axs.export.utils.HttpSendTransitFile;
import axs.export.utils.StringConvertUtils;
import axs.export.utils.TransactionQueueCleaner;
import axs.export.webservices.client.WebServicesTransitClient;
import axs.gui.util.ConfigurationSettings;
import axs.gui.util.MailServerSettings;
import axs.object.beans.HrPortalBean;
import axs.util.StringUtils;
import axs.util.SysUtils;
import axs.util.file.FileUtils;
import axs.util.ftp.IFtpClient;
import axs.util.ftp.JakartaFtpsWrapper;
import axs.util.ftp.JschSftpWrapper;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.core.WSM;
import axs.wsm.data.DBManager;
import axs.wsm.scheduler.SchedulerStatus;
import axs.wsm.util.HrPortalStatusUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.internet.MimeBodyPart;

import org.apache.log4j.PropertyConfigurator;

/**
 * As a Runnable, run() performs the whole cycle on a new instance of its own, while schedulers
 * call the static run(...) with a configuration bean and optional parent thread.
 */
public class Export implements Runnable {

	public static final String      LOG_CLASS       = "axs.export.Export";
	public static String[]          versionInfo     = {
		"Export - Example Vendor",
		"Version: 1.0",
		"Release Date: 16-06-2009",
		"Last revision: 21-06-2011"
	};
	/**
	 * When non-null, FTP delivery goes through FtpManager.secureExecuteFtp with this thread; the
	 * no-argument constructor leaves it null.
	 */
	private final Thread parentThread;
	private GenConfig               _cfg            = null;
	/**
	 * Set to the same object as _cfg in initCfgAndLog, so reading a property through either name
	 * gives the same value.
	 */
	private GenericConfigurator       _Gconf          = null;
	private final MyLogger          _log;
	/**
	 * Opened by initDb and used by every query, bean update, filter and helper in the run;
	 * cleanWithNoExit closes it and sets it back to null.
	 */
	private Connection              _dbConn         = null;
	/**
	 * True after an export or transfer that moved nothing; manageNoTransactions then writes the
	 * no-transactions flag file.
	 */
	private boolean                 noTimbr         = false;
	private AxsListenerUnique listenerUnique = null;
	/**
	 * When true, variable file names get "_" plus RedRibbonFilenamePolicyCount just before the
	 * extension.
	 */
	private boolean                 useRedRibbonFilenamePolicy      = false;
	private static final int        RedRibbonFilenamePolicyCount            = 1;
	private static final String     PRE_SCRIPT      = "PRE";
	private static final String     POST_SCRIPT     = "POST";
	/**
	 * Static, so every instance shares it; it holds the last result text, set by
	 * run_with_transfer, runTransfer(long) and the static run(...), and returned by the latter
	 * two.
	 */
	private static String     resultOnLogEvent     = null;
	/**
	 * Read from transaction.flow.number before each export; a value above 0 switches on flow mode
	 * (see isExportWithFlow), which changes the query, how rows are marked exported and whether
	 * they are deleted.
	 */
	private int flowNumber   = 0;
	private MailServerSettings           mailSettings;
	/**
	 * Counts lines written by manageTransitTable; run_filter resets it to 0 and reads it to build
	 * its result text.
	 */
	private int exportedCount;

	public Export() {
		this(null);
	}

	public Export(Thread parentThread) {
		this.exportedCount = 0;
		this.parentThread = parentThread;
		this._log = new MyLogger(LOG_CLASS);
	}

	/**
	 * Always returns the new settings object, even when loading from WSM throws, so callers never
	 * receive null.
	 */
	private MailServerSettings getMailSettings() {
		final MailServerSettings settings = new MailServerSettings();
		try {
			WSM.getCachedConfiguration(MailServerSettings.EMAIL_SERVER_SETTINGS_NAME, settings);
		}
		catch (Exception e) {
			this._log.error(e);
		}
		return settings;
	}

	/**
	 * Configures log4j from the loaded configuration and then opens the error log file named by
	 * errorLogFilePath and errorLogFileName; any exception gives false.
	 */
	private boolean initLog() {
		try {
			PropertyConfigurator.configure(this._cfg);
			final String logFilePath = this._cfg.getProperty("errorLogFilePath", "");
			final String logFileName = this._cfg.getProperty("errorLogFileName", "errors.log");
			final boolean append = this._cfg.getBoolProperty("errorLogFile.append", false);
			this._log.initLogger(logFilePath, logFileName, append);
			this._log.debug("Log enabled (" + LOG_CLASS + ")");
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the connection from DBManager; a null connection or an exception both yield false and
	 * leave _dbConn unusable for the run.
	 */
	private boolean initDb() {
		try {
			this._log.debug("Trying to connect to source DB...");
			this._dbConn = DBManager.getConnection();
			if (this._dbConn == null) {
				return false;
			}
		}
		catch (Exception e) {
			this._log.fatal("Connection failed.", e);
			return false;
		}
		this._log.info("Database connection OK.");
		return true;
	}

	/**
	 * With a null bean the default "*EXPORT_CFG" configuration is fetched from WSM; its contents
	 * are copied into a new GenConfig that also becomes _cfg. Any failure prints the stack trace
	 * and returns null.
	 */
	private GenConfig loadConfigurationFromWsm(ConfigurationBean configurationBean) {
		try {
			if(configurationBean == null) {
				configurationBean = WSM.getConfigurationBean("*EXPORT_CFG");
			}
			this._log.info("Configuration loaded: name = " + configurationBean.getName() + " , tag = " + configurationBean.getTag());
			ConfigurationSettings settings = new ConfigurationSettings("EXPORT_CFG");
			settings.load(configurationBean);
			this._cfg = new GenConfig();
			_cfg.putAll(settings.getContents());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this._cfg;
	}

	/**
	 * Order matters: configuration first, because logging, mail settings and the database all read
	 * it, then the database, and _Gconf.load() only once the connection is up. If loading fails,
	 * _cfg is null and the method ends up returning false.
	 */
	private boolean initCfgAndLog(ConfigurationBean configurationBean) {
		try {
			this._cfg = loadConfigurationFromWsm(configurationBean);
			this._Gconf = this._cfg;
			this.initLog();
			this.mailSettings = this.getMailSettings();
			if (this.initDb()) {
				this._Gconf.load();
				return true;
			}
			this._log.error("Impossible to initialize application");
			return false;
		}
		catch (Exception e) {
			this._log.error("Error during initialization: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Moves a mailed file into mail.storedir under the same name; when no directory is set, the
	 * rename fails or anything throws, the file is deleted instead, so it never stays in the
	 * working directory to be sent again.
	 */
	private void storeMailOutput(final String filePath) {
		final File actualFile = new File(filePath);
		try {
			final String storedir = this._Gconf.getProperty("mail.storedir", null);
			if (storedir != null) {
				final File newFile = new File(storedir, actualFile.getName());
				if (!actualFile.renameTo(newFile)) {
					this._log.warn("Unable to save file in [" + storedir + "]");
					actualFile.delete();
				}
				else {
					this._log.info("File saved in " + newFile.getPath());
				}
			}
			else {
				this._log.info("can't store files cause storedir is not defined " + storedir);
				actualFile.delete();
			}
		}
		catch (Exception e) {
			this._log.error(e);
			this._log.info("delete file " + e);
			actualFile.delete();
		}
	}

	/**
	 * Only the first enabled channel is used, checked in this order: FTP, HTTP, HR Portal web
	 * service, e-mail, shell. With none enabled the method returns true, so runTransfer treats the
	 * send as successful.
	 */
	private boolean send(final String dirFile) {
		final boolean ftpFlag = this._Gconf.getBoolProperty("transaction.useftp", false);
		final boolean httpFlag = this._Gconf.getBoolProperty("send.transaction.GPWEB.enable", false);
		final boolean hRPortalFlag = this._Gconf.getBoolProperty("send.transaction.HRPortal.enable", false);
		if (ftpFlag) {
			this._log.info("sending via Ftp");
			return this.executeFtp(dirFile);
		}
		if (httpFlag) {
			this._log.info("sending via Http");
			return this.executeHttp(dirFile);
		}
		if (hRPortalFlag) {
			this._log.info("sending via WebService");
			return this.executeWebServices(dirFile);
		}
		// The POP helper is purged and stored before sending and stored again at the end, so
		// attachment records added by executeEmail are saved even when the POP check fails.
		if (this._Gconf.getBoolProperty("transaction.useemail", false)) {
			final AxsCheckPOP axsCheckPOP = new AxsCheckPOP(this._log, this._Gconf);
			axsCheckPOP.purge();
			axsCheckPOP.store();
			boolean ok = this.executeEmail(dirFile, axsCheckPOP);
			// The POP3 check runs only if sending succeeded and transaction.check.pop is on; the
			// warning mail and follow-up mail run only if the POP3 check succeeds.
			if (ok && this._Gconf.getBoolProperty("transaction.check.pop", false)) {
				ok = axsCheckPOP.executePop3();
				if (ok) {
					axsCheckPOP.executeWarningEmail();
					ok = axsCheckPOP.executeEmail();
				}
			}
			axsCheckPOP.store();
			return ok;
		}
		// For the shell channel, false is returned only when shell.cmd is missing.
		if (this._Gconf.getBoolProperty("transaction.useshell", false)) {
			final String shellCmd = this._Gconf.getProperty("shell.cmd");
			if (shellCmd == null) {
				this._log.error("Configuration error: property \"transaction.shellCmd\" not specified");
				return false;
			}
			this.executeShell(shellCmd, dirFile);
		}
		return true;
	}

	/**
	 * SFTP takes precedence over FTPS, and FTPS over plain FTP, when more than one flag is set.
	 */
	private boolean executeFtp(String dirFile) {
		this._log.info("sending via Ftp");
		IFtpClient ftpClient;
		if (this._Gconf.getBoolProperty("ftp.sftp.enable", false)) {
			this._log.info("sending via (S)FTP");
			String fileKnownHosts = _cfg.getProperty("ftp.sftp.KnownHosts", null);
			// Without ftp.sftp.pathname.private.key a relative default key path is used, resolved
			// against the process working directory.
			String fileRsaKey = _cfg.getProperty("ftp.sftp.pathname.private.key", "../../../ea/customKeys/id_rsa");
			String fileRsaKeyPassword = _cfg.getProperty("ftp.sftp.pathname.private.key.password", "");
			ftpClient = new JschSftpWrapper(null, fileKnownHosts, fileRsaKey, fileRsaKeyPassword);
		} else {
			if (this._Gconf.getBoolProperty("ftp.ftps.enable", false)) {
				this._log.info("sending via FTP(S)");
				boolean implicitSsl = this._Gconf.getBoolProperty("ftp.ftps.implicit", false);
				ftpClient = new JakartaFtpsWrapper(implicitSsl);
			}
			else {
				this._log.info("sending via FTP");
				ftpClient = new axs.util.ftp.JakartaFtpWrapper();
			}
		}
		FtpManager ftpManager = new FtpManager(this._cfg, this._log, this._Gconf, ftpClient);
		// With a parent thread the secure variant is given that thread; otherwise the plain
		// executeFtp is used.
		return (parentThread != null) ? ftpManager.secureExecuteFtp(dirFile, this.parentThread) : ftpManager.executeFtp(dirFile);
	}

	private boolean executeHttp(final String dirFile) {
		try {
			final HttpSendTransitFile hstf = new HttpSendTransitFile(this._Gconf, dirFile, this._log);
			return hstf.sendFileViaHttp();
		}
		catch (Exception e) {
			this._log.error("Impossibile portare a compimento la sessione http", e);
			return false;
		}
	}

	/**
	 * Sends only if the HR Portal object configured under the settings' id passes
	 * checkObjectConfigurator; otherwise it logs at debug level and returns false. Any exception
	 * is logged and yields false.
	 */
	private boolean executeWebServices(final String dirFile) {
		try {
			HrPortalBean hrpObjSettings = HrPortalConnection.getHrPortalObjectSettings(null);
			WebServicesTransitClient transitClient = new WebServicesTransitClient(this._Gconf, dirFile, this._log, hrpObjSettings);
			if (HrPortalStatusUtils.checkObjectConfigurator(hrpObjSettings.getId(), null)) {
				String federateERMString = hrpObjSettings.getFederateERMString();
				this._log.info("HR_PORTAL APPLICATION LIST =" + federateERMString);
				isNewSendTransitMethod(federateERMString);
				return transitClient.manageFileTransitToSend();
			}
			this._log.debug("HR Portal Object is not reachable. Can't send file via ws to HrPortal");
			return false;
		}
		catch (Exception e) {
			this._log.error("Impossibile portare a compimento la sessione http", e);
			return false;
		}
	}

	/**
	 * Parses the federation answer as lines of "|"-separated fields and, for a line whose first
	 * field is ERM, reads the fourth field as the release number; a parse error is logged and true
	 * is returned.
	 */
	private boolean isNewSendTransitMethod(String hrPortalApplicationName) {
		try {
			String[] lineApplication = hrPortalApplicationName.split("\n");
			for (int i = 0; i < lineApplication.length; i++) {
				String[] infoApplication = lineApplication[i].split("\\|");
				if (infoApplication[0].equalsIgnoreCase("ERM")) {
					int releaseVersion = Integer.parseInt(infoApplication[3]);
					if (releaseVersion > 8000) {
						return true;
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			this._log.error("Impossible to translate federete answer", e);
			return true;
		}
	}

	/**
	 * Runs the command once per entry of the adjusted directory, one after another, each time
	 * passing the bare entry name as the only argument and waiting for it to finish.
	 */
	private boolean executeShell(final String cmd, final String secureDir) {
		this._log.debug("working dir before adjust = " + secureDir);
		final String safedir = SysUtils.adjustPath(secureDir);
		this._log.info("working dir =  " + safedir);
		final String[] array = new File(safedir).list();
		boolean ret = true;
		if (array != null) {
			for (int ctrli = 0; ctrli < array.length; ++ctrli) {
				final String[] command = new String[2];
				command[0] = cmd;
				command[1] = array[ctrli];
				this._log.info("Executing shell \"" + command[0] + " " + command[1] + "\"");
				try {
					// exec with an array does not split on spaces, so a file name with spaces
					// reaches the command as one argument.
					Runtime.getRuntime().exec(command).waitFor();
				}
				catch (Exception e) {
					// One failing entry marks the result false but the loop carries on with the
					// remaining entries.
					ret = false;
					this._log.error("Cannot execute line \"" + command[0] + " " + command[1] + "\"", e);
				}
			}
		}
		else {
			ret = false;
			this._log.error("Bad workdir: \"" + safedir + "\"");
		}
		return ret;
	}

	/**
	 * Mails each regular file in the directory as its own message to every comma-separated address
	 * in mail.to, zipping it first unless mail.usezip is false or the name already ends in ".zip"
	 * (any case).
	 */
	private boolean executeEmail(final String dirFile, final AxsCheckPOP axsCheckPOP) {
		final String[] array = new File(dirFile).list();
		final String mailSubj = this._Gconf.getProperty("mail.subject", "Generazione Transaction.axs");
		final String mailToPar = this._Gconf.getProperty("mail.to");
		final String[] addressTo = mailToPar.split(",");
		if (array == null) {
			return true;
		}
		for (int ctrli = 0; ctrli < array.length; ++ctrli) {
			final File temp = new File(dirFile, array[ctrli]);
			// Stops at the first listed entry that no longer exists and returns true, leaving any
			// later entries for a later run.
			if (!temp.exists()) {
				return true;
			}
			if (!temp.isDirectory()) {
				String fSource = temp.getAbsolutePath();
				String fDest = fSource;
				MimeBodyPart mimePart = null;
				boolean useZip = true;
				try {
					useZip = this._Gconf.getBoolProperty("mail.usezip", true);
					// Example: "/work/TR1.axs" becomes "/work/TR1.axs.zip" and the original is
					// deleted after zipping; "/work/TR1.ZIP" is sent as it is.
					if (useZip && !fDest.substring(fDest.length() - 4, fDest.length()).equalsIgnoreCase(".zip")) {
						fDest += ".zip";
						this._log.info("ZIP compression from " + fSource + " to " + fDest);
						final FileZipper fZip = new FileZipper(fSource, fDest);
						fZip.zipFile(9, false);
						new File(fSource).delete();
					}
				}
				catch (Exception e) {
					this._log.error("Unable to zip file " + fSource, e);
					// A file that cannot be zipped is skipped and stays in the directory.
					continue;
				}
				try {
					mimePart = new MimeBodyPart();
					final FileDataSource f = new FileDataSource(fDest);
					final File fileForEmail = new File(fDest);
					// The attachment name is recorded in the POP helper so the later POP3 check
					// can match replies; a failure here is only logged and the mail is still sent.
					if(!axsCheckPOP.insertAttach(fileForEmail.getName())) {
						this._log.error("It was not possible to insert in memory information relate to attachment: " + fileForEmail.getName());
					}
					mimePart.setDataHandler(new DataHandler(f));
					mimePart.setFileName(fileForEmail.getName());
					this._log.info("Sending with " + this.mailSettings.getSendProtocol());
					final StringBuffer textMessage = new StringBuffer();
					textMessage.append("Export File\n\n");
					textMessage.append("Generated file in attachment << " + fileForEmail.getName() + " >>");
					final EmailSender emailSender = new EmailSender(this._Gconf, this._log, this.mailSettings);
					emailSender.sending(mailSubj, textMessage.toString(), addressTo, mimePart);
				}
				catch (Exception e) {
					this._log.error("Unable to send email", e);
					// On a send failure the file is not stored or deleted, so it remains in the
					// working directory.
					continue;
				}
				// After a successful send the file actually attached is moved away; with zipping
				// that is the .zip, since the source was already deleted.
				if(useZip) {
					this.storeMailOutput(fDest);
				}
				else {
					this.storeMailOutput(fSource);
				}
			}
		}
		return true;
	}
	
	private void cleanRunnable(int resultCode) {
		cleanWithNoExit(resultCode);
	}

	private void clean(int resultCode) {
		cleanWithNoExit(resultCode);
	}

	/**
	 * Safe to call more than once: the connection is closed only when set and is nulled in finally
	 * even if close throws. The logger is closed last, so nothing should be logged through this
	 * instance afterward.
	 */
	final void cleanWithNoExit(int resultCode) {
		try {
			if (this._dbConn != null) {
				this._log.debug("Closing DB connection...");
				this._dbConn.close();
			}
		}
		catch (Exception e) {
			this._log.error("Error closing DB connection: " + e);
		}
		finally {
			this._dbConn = null;
		}
		if (this._log != null) {
			this._log.debug("End process. (" + resultCode + ")");
			this._log.close();
		}
	}

	/**
	 * Builds the export file path inside transaction.workingdir and returns it absolute; null
	 * comes back only when the double-name edge or the date format cannot be applied.
	 */
	private String getOutFileName() {
		String ret = null;
		// Fixed mode is the default, because the default value "fixed" matches "FIXED"
		// case-insensitively.
		if ("FIXED".equalsIgnoreCase(this._Gconf.getProperty("transaction.filename.mode", "fixed"))) {
			ret = this._Gconf.getProperty("transaction.filename.fixed.filename", "Transaction.axs");
		}
		else {
			String ext = "";
			String fName = this._Gconf.getProperty("transaction.filename.variable.prefix", "TR");
			if (this._Gconf.getBoolProperty("transaction.filename.variable.doublename.enable", false)) {
				final SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
				final Date currDate = new Date();
				final Calendar actualDate = new GregorianCalendar();
				actualDate.setTime(currDate);
				try {
					final Date edgeDate = sdf.parse(this._Gconf.getProperty("transaction.filename.variable.doublename.edge", "1200"));
					final Calendar edgeDateCal = new GregorianCalendar();
					edgeDateCal.setTime(edgeDate);
					// The parsed edge time is moved onto today. Example: with edge 1200, a run at
					// 09:15 appends the first suffix and one at 12:00 or later the second.
					edgeDateCal.set(actualDate.get(Calendar.YEAR), actualDate.get(Calendar.MONTH), actualDate.get(Calendar.DAY_OF_MONTH));
					if (actualDate.getTimeInMillis() < edgeDateCal.getTimeInMillis()) {
						fName += this._Gconf.getProperty("transaction.filename.variable.doublename.first", "");
					}
					else {
						fName += this._Gconf.getProperty("transaction.filename.variable.doublename.second", "");
					}
				}
				catch (ParseException e) {
					this._log.fatal("Impossible to format double filename", e);
					return ret;
				}
			}
			String data = "";
			try {
				final String defDateFormat = "yyyyMMddHHmmss";
				final String dateFormat = this._Gconf.getProperty("transaction.filename.variable.datefmt", defDateFormat);
				final SimpleDateFormat date_format = new SimpleDateFormat(dateFormat);
				data = date_format.format(new Date(System.currentTimeMillis()));
			}
			catch (Exception e) {
				this._log.fatal("Impossible to format data in filename", e);
				return ret;
			}
			ext = this._Gconf.getProperty("transaction.filename.variable.extension");
			// Example: with prefix "TR", the default date format yyyyMMddHHmmss and extension
			// ".axs", the name is "TR", then 14 timestamp digits, then ".axs"; with the red-ribbon
			// policy "_1" comes before ".axs".
			if (!this.useRedRibbonFilenamePolicy) {
				ret = fName + data + ext;
			}
			else {
				ret = fName + data + "_" + RedRibbonFilenamePolicyCount + ext;
			}
		}
		final File out = new File(this._Gconf.getProperty("transaction.workingdir", "."), ret);
		this._log.info("Output export file will be: " + out.getPath());
		return out.getAbsolutePath();
	}

	/**
	 * Returns 00:00:00.000 at the start of the current day, not the coming midnight.
	 */
	private long getMidNightLine() {
		// run_filter uses this instant as a cutoff, so transits from today are left for a later
		// run.
		final Calendar midnightDate = Calendar.getInstance();
		midnightDate.set(Calendar.HOUR_OF_DAY, 0);
		midnightDate.set(Calendar.MINUTE, 0);
		midnightDate.set(Calendar.SECOND, 0);
		midnightDate.set(Calendar.MILLISECOND, 0);
		this._log.info("Midnight deadLine set to " + midnightDate.getTime().toString());
		return midnightDate.getTimeInMillis();
	}

	/**
	 * Handles one group of transits sharing a loop key: it writes at most one entry line (the
	 * first entry, in list order, whose export is non-null) and at most one exit line (the last
	 * such exit, found by scanning backwards). Every entry or exit with a non-null export line is
	 * marked exported, even those not written, so they are not picked up again. An empty group
	 * returns false without touching the output.
	 */
	private boolean manageTransitTable(final PrintStream finalOut, final Vector v) throws Exception {
		boolean checkEntry = false;
		boolean checkExit = false;
		boolean okMissionExport = false;
		if (v.size() <= 0) {
			return false;
		}
		for (int ctrli = 0; ctrli < v.size(); ++ctrli) {
			final TransitInterface tranzito = (TransitInterface) v.get(ctrli);
			if (tranzito.isEntry()) {
				final String linea = tranzito.export();
				if (linea != null) {
					if (!checkEntry) {
						this._log.info("Transaction selected for export " + linea);
						finalOut.print(linea);
						// The terminator defaults to CRLF; a lone CR is used only when addcrlf is
						// false and addcr is left on or true.
						if (this._Gconf.getBoolProperty("transaction.addcrlf", true)) {
							finalOut.print("\r\n");
						}
						else if (this._Gconf.getBoolProperty("transaction.addcr", true)) {
							finalOut.print('\r');
						}
						++this.exportedCount;
						checkEntry = true;
						okMissionExport = true;
					}
					// In flow mode the row is marked for this flow number; otherwise it is marked
					// exported unless transaction.updateexported is false.
					if(isExportWithFlow()) {
						tranzito.setCurrentExportedMultiFlow(this._dbConn, this.flowNumber, true);
					}
					else if (this._Gconf.getBoolProperty("transaction.updateexported", true)) {
						tranzito.setCurrentExported(this._dbConn, true);
					}
				}
			}
		}
		// Backward scan, so for a group holding exits at 12:00 and 17:00 in that order only the
		// 17:00 exit is written.
		for (int ctrli = v.size() - 1; ctrli >= 0; ctrli--) {
			final AxsTransit tranzito = (AxsTransit) v.get(ctrli);
			if (!tranzito.isEntry()) {
				final String linea = tranzito.export();
				if (linea != null) {
					if (!checkExit) {
						this._log.info("Transaction selected for export " + linea);
						finalOut.print(linea);
						if (this._Gconf.getBoolProperty("transaction.addcrlf", true)) {
							finalOut.print("\r\n");
						}
						else if (this._Gconf.getBoolProperty("transaction.addcr", true)) {
							finalOut.print('\r');
						}
						++this.exportedCount;
						checkExit = true;
						okMissionExport = true;
					}
					if(isExportWithFlow()) {
						tranzito.setCurrentExportedMultiFlow(this._dbConn, this.flowNumber, true);
					}
					else if (this._Gconf.getBoolProperty("transaction.updateexported", true)) {
						tranzito.setCurrentExported(this._dbConn, true);
					}
				}
			}
		}
		// Clearing the vector lets run_filter start collecting the next key's group in the same
		// object.
		v.clear();
		return okMissionExport;
	}

	/**
	 * A new bean of the configured class is created for every row, because run_filter keeps the
	 * beans of a group until the group is written. The class needs an accessible no-argument
	 * constructor; null is returned when it cannot be found, created or accessed.
	 */
	private TransitInterface getTransitBean() {
		final String beanClassName = this._Gconf.getProperty("transaction.beanclass", "axs.export.CustomBean");
		Class c = null;
		TransitInterface t = null;
		try {
			c = Class.forName(beanClassName);
		}
		catch (ClassNotFoundException e) {
			this._log.fatal("Unable to find Bean class " + beanClassName + ". (ClassNotFoundException)");
			return t;
		}
		try {
			t = (TransitInterface) c.newInstance();
		}
		catch (InstantiationException e) {
			this._log.fatal("Unable to load Bean class " + beanClassName + ". (InstantiationException)");
			return t;
		}
		catch (IllegalAccessException e) {
			this._log.fatal("Unable to access Bean class " + beanClassName + ". (IllegalAccessException)");
			return t;
		}
		t.setConfig(this._Gconf);
		return t;
	}

	/**
	 * Delegates the whole export to AxsDbTransfert for the current flow number and stores its
	 * result text in the static field. The returned value is the transfer's flag, which
	 * runTransfer stores as noTimbr.
	 */
	private boolean run_with_transfer(final long windowTimeBack) {
		this._log.info("Starting transfer process...");
		final AxsDbTransfert aTransfert = new AxsDbTransfert(this._log, this._Gconf, this._dbConn, this.flowNumber);
		final boolean fOk = aTransfert.executeTransfert(windowTimeBack);
		resultOnLogEvent = aTransfert.getResultString();
		if (!fOk) {
			this._log.debug("No transaction has been exported");
		}
		if (aTransfert.isFlag()) {
			return true;
		}
		return false;
	}

	/**
	 * "First and last transaction" export: rows from transaction.data.selectstmt are read in query
	 * order, filtered, and grouped by consecutive equal loop keys; each group is passed to
	 * manageTransitTable. Rows sharing a key but not adjacent in the result form separate groups,
	 * so the query should order by that key.
	 */
	private String run_filter(final String fName, final long windowTimeBack) {
		String resultsForThisTransaction = null;
		this._log.info("\"First and Last Transaction\" filter will be used");
		this.noTimbr = false;
		PrintStream out = null;
		final Vector transitTable = new Vector();
		final long midnight = this.getMidNightLine();
		ResultSet rs = null;
		PreparedStatement readSt = null;
		boolean skip = false;
		final String selectst = this._Gconf.getProperty("transaction.data.selectstmt");
		this._log.debug("Data will be read with sql command [" + selectst + "]");
		this.exportedCount = 0;
		try {
			String lastChiave = null;
			Object chiave = null;
			if (this._Gconf.getBoolProperty("transaction.crypt", false)) {
				// The file is opened in append mode, encrypted with the configured key when
				// transaction.crypt is on; unlike run, it is opened even if nothing is exported.
				final DesOutPutStream sWriter = new DesOutPutStream(new FileOutputStream(fName, true), this._Gconf.getProperty("transaction.crypt.key"));
				out = new PrintStream(sWriter.getWriter());
			}
			else {
				out = new PrintStream(new FileOutputStream(fName, true), true);
			}
			readSt = this._dbConn.prepareStatement(selectst);
			rs = readSt.executeQuery();
			while (rs.next()) {
				final TransitInterface currTr = this.getTransitBean();
				// init returns true for rows the bean wants skipped; the two checks below only add
				// more reasons to skip.
				skip = currTr.init(rs);
				if (!skip && currTr.getEventTimeStamp() >= midnight) {
					this._log.info("I skip a transaction more recent than current midnight.");
					skip = true;
				}
				final Calendar actualDate = Calendar.getInstance();
				// With windowTimeBack 0 the limit is now, so only transits stamped at or after the
				// current moment fall here; with 900000 ms, transits from the last 15 minutes are
				// held back. The id column is read only to log such a row.
				final long limitTime = actualDate.getTimeInMillis() - windowTimeBack;
				if (!skip && currTr.getEventTimeStamp() >= limitTime) {
					this._log.info("Ignoro un transito più recente del windows time back. Id transit = " + rs.getInt("id"));
					skip = true;
				}
				if (!skip) {
					chiave = currTr.getLoopKey();
					if (lastChiave == null) {
						lastChiave = (String) chiave;
					}
					// A key change closes the previous group before the current row starts the new
					// one.
					if (!lastChiave.equals(chiave)) {
						this.manageTransitTable(out, transitTable);
						lastChiave = (String) chiave;
					}
					transitTable.add(currTr);
				}
			}
			// The last group has no following key change, so it is flushed here.
			if (transitTable.size() > 0) {
				this.manageTransitTable(out, transitTable);
			}
			resultsForThisTransaction = "Number of exported transactions: " + this.exportedCount;
			this._log.info(resultsForThisTransaction);
			// The flag is based on lines written, so groups whose export lines are all null count
			// as nothing exported.
			if (this.exportedCount == 0) {
				this.noTimbr = true;
			}
			else {
				this.noTimbr = false;
			}
		}
		catch (Exception ex) {
			this._log.error("Exception while executing export", ex);
		}
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (readSt != null) {
					readSt.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) {
				this._log.warn("Exception while closing database cursors", e);
			}
		}
		return resultsForThisTransaction;
	}

	/**
	 * Plain export: every row from the configured select statement (restricted to the flow number
	 * in flow mode) that the bean does not skip and that is older than the window is written as
	 * one line, and marked exported as it is written.
	 */
	private String run(final String fName, final long windowTimeBack) {
		String outputLine = null;
		long limitTime = 0L;
		if (windowTimeBack > 0L) {
			final Calendar actualDate = Calendar.getInstance();
			limitTime = actualDate.getTimeInMillis() - windowTimeBack;
			this._log.info("Filter transitTime apllied.transits after: " + new Timestamp(limitTime) + " will not be taken into account");
		}
		else {
			this._log.info("Will be exported all transits");
		}
		this.noTimbr = false;
		PrintStream out = null;
		ResultSet rs = null;
		PreparedStatement readSt = null;
		int numbAxsexport = 0;
		boolean skip = false;
		DesOutPutStream sWriter = null;
		String selectst = this._Gconf.getProperty("transaction.data.selectstmt");
		this._log.debug("Data will be read with the following sql command [" + selectst + "]");
		try {
			selectst = this.manageFlowNumQuery(selectst);
			boolean checkFile = false;
			readSt = this._dbConn.prepareStatement(selectst);
			rs = readSt.executeQuery();
			while (rs.next()) {
				final TransitInterface currTr = this.getTransitBean();
				skip = currTr.init(rs);
				int skipSql = 0;
				// When a window is set the select must return an event_timestamp column; this
				// check uses the raw column rather than the bean's timestamp.
				if (windowTimeBack > 0L && rs.getTimestamp("event_timestamp").getTime() >= limitTime) {
					this._log.info("Ignoro un transito più recente del windows time back. Id transit = " + rs.getInt("id"));
					++skipSql;
				}
				if (!skip && skipSql == 0) {
					// The output file is opened lazily on the first row that passes the filters,
					// so a run where no row passes creates no file.
					if (!checkFile) {
						if (this._Gconf.getBoolProperty("transaction.crypt", false)) {
							sWriter = new DesOutPutStream(new FileOutputStream(fName, true), this._Gconf.getProperty("transaction.crypt.key"));
							out = new PrintStream(sWriter.getWriter());
						}
						else {
							out = new PrintStream(new FileOutputStream(fName, true), true);
						}
						checkFile = true;
					}
					final String exportLine = currTr.export();
					if (exportLine != null) {
						out.print(exportLine);
						// Terminator priority: CRLF by default, CR if addcrlf is false, LF only if
						// both are false, and nothing if all three are false.
						if (this._Gconf.getBoolProperty("transaction.addcrlf", true)) {
							out.print("\r\n");
						}
						else if (this._Gconf.getBoolProperty("transaction.addcr", true)) {
							out.print('\r');
						}
						else if (this._Gconf.getBoolProperty("transaction.addlf", true)) {
							out.print('\n');
						}
						if(isExportWithFlow()) {
							currTr.setCurrentExportedMultiFlow(this._dbConn, this.flowNumber, true);
						}
						else if (this._Gconf.getBoolProperty("transaction.updateexported", true)) {
							currTr.setCurrentExported(this._dbConn, true);
						}
						++numbAxsexport;
					}
				}
			}
			// The optional trailer is added only when something was exported, right-aligned to the
			// configured length and written without a line terminator. Example: 42 rows, length 7,
			// pad " ", prefix "T" gives "T" followed by five spaces and "42".
			if (numbAxsexport > 0) {
				if (this._Gconf.getBoolProperty("transaction.totalrecord", false)) {
					final String strPadStart = this._Gconf.getProperty("transaction.totalrecord.prefix", "T");
					final String strPadString = this._Gconf.getProperty("transaction.totalrecord.pad", " ");
					final char strPadChar = strPadString.charAt(0);
					final int strLen = this._Gconf.getIntProperty("transaction.totalrecord.length", 7);
					out.print(this.getFmtTotalString(Integer.toString(numbAxsexport), strLen, 1, strPadChar, strPadStart));
					this._log.debug("Added record with total number of transaction: " + this.getFmtTotalString(Integer.toString(numbAxsexport), strLen, 1, strPadChar, strPadStart));
				}
				out.close();
			}
			outputLine = "Exported transactions: " + numbAxsexport;
			this._log.info(outputLine);
			if (numbAxsexport == 0) {
				this.noTimbr = true;
			}
			else {
				this.noTimbr = false;
			}
		}
		catch (Exception e) {
			this._log.error("Exception during export ", e);
		}
		finally {
			if (out != null) {
				out.close();
			}
			try {
				if (readSt != null) {
					readSt.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) {
				this._log.warn("Exception while closing database cursors ", e);
			}
		}
		return outputLine;
	}

	/**
	 * In flow mode appends a flow_num condition. Example with flow 2: "select * from q where
	 * exported=0" gets " and flow_num=2", and "select * from q" gets " where flow_num=2". The test
	 * is a case-insensitive search for "where" anywhere in the text.
	 */
	private String manageFlowNumQuery(String selectst) {
		if(this.isExportWithFlow()) {
			this._log.debug("Query before getting flow.num " + selectst);
			if(StringUtils.isInStringIgnoreCase(selectst, "where")) {
				selectst += " and flow_num=" + this.flowNumber;
			}
			else {
				selectst += " where flow_num=" + this.flowNumber;
			}
			this._log.info("Query after getting flow.num " + selectst);
		}
		return selectst;
	}

	/**
	 * Runs the optional pre-export SQL. False comes back only when that SQL fails and
	 * transaction.sourceData.preExport.onError.exit is true; in every other case the export goes
	 * on.
	 */
	private boolean preExportOperation() {
		final String updatePreExportSt = this._cfg.getProperty("transaction.sourceData.preExportStm", "");
		try {
			if (updatePreExportSt != null && updatePreExportSt.length() > 0) {
				this._log.info("Executing pre-Export query : " + updatePreExportSt);
				final Statement s = this._dbConn.createStatement();
				s.execute(updatePreExportSt);
				s.close();
				this._log.debug("Executing done");
			}
			else {
				this._log.debug("No pre-Export query");
			}
		}
		catch (SQLException e) {
			this._log.error("Exception while executing preExport query", e);
			if (!this._cfg.getBoolProperty("transaction.sourceData.preExport.onError.exit", false)) {
				this._log.debug("Continue trasfer process");
				return true;
			}
			this._log.debug("Exit from transfer process..");
			return false;
		}
		return true;
	}

	/**
	 * Runs the optional post-export SQL; errors are logged only and never stop the run.
	 */
	private void postExportOperation() {
		final String updatePostExportSt = this._cfg.getProperty("transaction.sourceData.postExportStm", "");
		try {
			if (updatePostExportSt != null && updatePostExportSt.length() > 0) {
				this._log.debug("Executing post-Export query : " + updatePostExportSt);
				final Statement s = this._dbConn.createStatement();
				s.execute(updatePostExportSt);
				s.close();
				this._log.debug("Executing done");
			}
			else {
				this._log.debug("No post-Export query");
			}
		}
		catch (SQLException e) {
			this._log.error("Exception while executing post-Export query", e);
		}
	}

	/**
	 * Pads str to fmtSize characters with fmtChar and puts strStart in front. Alignment 0 pads on
	 * the right, 1 on the left, and any other value returns null. Example: ("7", 3, 0, '0', "T")
	 * gives "T700".
	 */
	private String getFmtTotalString(final String str, final int fmtSize, final int fmtAlign, final char fmtChar, final String strStart) {
		final char[] padding = new char[fmtSize];
		Arrays.fill(padding, fmtChar);
		final String strPadding = new String(padding);
		switch (fmtAlign) {
			case 0: {
				return strStart + str + strPadding.substring(str.length());
			}
			case 1: {
				return strStart + strPadding.substring(0, fmtSize - str.length()) + str;
			}
			default: {
				return null;
			}
		}
	}

	/**
	 * Runs transaction.data.delstmt as it is; exceptions propagate, and runTransfer logs them.
	 */
	private void deleteAllExported() throws Exception {
		final String deleteAllExportedSt = this._Gconf.getProperty("transaction.data.delstmt");
		final PreparedStatement pstmt = this._dbConn.prepareStatement(deleteAllExportedSt);
		this._log.debug("Exported transaction data will be deleted with command [" + pstmt.toString() + "]");
		pstmt.execute();
		pstmt.close();
	}

	/**
	 * Transfer mode (transaction.runWithTransfer) lets AxsDbTransfert do the work; otherwise a
	 * file is built, sent and optionally purged from the queue. Both paths read the flow number
	 * after the pre-export SQL, handle the no-transactions flag, run the post-export SQL and the
	 * POST script. A failing POST script returns its error text instead of the result.
	 */
	private String runTransfer(final long windowTimeBack) {
		if (this._Gconf.getBoolProperty("transaction.runWithTransfer", false)) {
			if (this.preExportOperation()) {
				flowNumber = StringConvertUtils.getIntFromString(this._cfg.getProperty("transaction.flow.number"), this._log);
				this.noTimbr = this.run_with_transfer(windowTimeBack);
				this.manageNoTransactions(this._log);
				this.postExportOperation();
				try {
					final int returnValue = runCommandPrePostImport(POST_SCRIPT, this);
					this._log.debug("Script return value =" + returnValue);
				}
				catch (IOException e) {
					final String value = "========Error while launching script Post import======== " + e;
					this._log.debug(value);
					return value;
				}
			}
		}
		else {
			this._log.info("Starting export procedure");
			final String fName = this.getOutFileName();
			// Without a file name the instance is cleaned right away, closing the connection and
			// logger, and null is returned.
			if (fName == null) {
				this.clean(-1);
				return null;
			}
			if (this.preExportOperation()) {
				flowNumber = StringConvertUtils.getIntFromString(this._cfg.getProperty("transaction.flow.number"), this._log);
				if (this._Gconf.getBoolProperty("transaction.runWithFilter", false)) {
					resultOnLogEvent = this.run_filter(fName, windowTimeBack);
				}
				else {
					resultOnLogEvent = this.run(fName, windowTimeBack);
				}
				final String tempSecuredir = this._Gconf.getProperty("transaction.workingdir", ".");
				this._log.debug("transaction.workingdir before adjust = " + tempSecuredir);
				final String secureDir = SysUtils.adjustPath(tempSecuredir);
				this._log.debug("transaction.workingdir = " + secureDir);
				// The whole working directory is sent, not just fName, so every file in it is
				// handled by the chosen channel.
				final boolean ok = this.send(secureDir);
				if (ok) {
					try {
						// Queue rows are deleted only after a successful send, only when
						// transaction.deleteexported is on, and never in flow mode.
						if (this._Gconf.getBoolProperty("transaction.deleteexported", false)) {
							if(!this.isExportWithFlow()) {
								this.deleteAllExported();
							}
						}
					}
					catch (Exception e) {
						this._log.error("Unable to delete exported transactions from queue");
					}
				}
				this.manageNoTransactions(this._log);
				this.postExportOperation();
				try {
					final int returnValue = runCommandPrePostImport(POST_SCRIPT, this);
					this._log.debug("Script return value =" + returnValue);
				}
				catch (IOException e) {
					final String value = "========Error while launching script Post import======== " + e;
					this._log.debug(value);
					return value;
				}
			}
			this._log.info("End of export process.");
		}
		return resultOnLogEvent;
	}

	/**
	 * Writes the flag file only after a run flagged as empty and only if timbratureAssentiFilePath
	 * is an existing directory; otherwise it just logs.
	 */
	private void manageNoTransactions(final MyLogger logger) {
		if (!this.noTimbr) {
			return;
		}
		final String proposedPath = this._Gconf.getProperty("timbratureAssentiFilePath", ".");
		logger.debug("timbratureAssentiFilePath before adjust = " + proposedPath); 
		final String noTimbrePath = SysUtils.adjustPath(proposedPath);
		logger.info("timbratureAssentiFilePath = " + noTimbrePath);
		if (FileUtils.isDirectory(noTimbrePath)) {
			createNoTimbratureFlag(noTimbrePath, this._Gconf.getProperty("timbratureAssentiFileName", "NoTimbrature.axs"), logger);
		}
		else {
			logger.error("The directory [" + noTimbrePath + "] doesn't exist");
		}
	}

	/**
	 * Two optional clean-ups of the queue before export: removing duplicate transactions in the
	 * same minute for the same user, using SQL Server syntax when DBManager reports it, and
	 * running a custom filter query. An enabled custom filter with a blank query is logged and
	 * skipped.
	 */
	private void applyQueueFilter()  throws SQLException {
		 TransactionQueueCleaner itr = new TransactionQueueCleaner(this._log, this._cfg, this._dbConn);
		if (_cfg.getBoolProperty("filterQueue.doubleminute.enabled", false)) {
			_log.debug("Filter description: Double transaction in same minute for same user will be removed from queue.");
			itr.cleanFromDoubleInMinute(DBManager.isSQLServer());
		}
		if(_cfg.getBoolProperty("filterQueue.customQueryFilter.enabled", false)) {
			String query = _cfg.getProperty("filterQueue.customQueryFilter.query", "");
			if (query.trim().length() == 0) {
				_log.error("\"customQueryFilter\" enabled but no query specified in \"filterQueue.customQueryFilter.query\": no custom filter will be applied.");
			}
			else {
				itr.executeCustomQueryFilter( query.trim());
			}
		}
	}

	/**
	 * The cycle runs on a new instance, whose parentThread is null. Every exit path calls
	 * cleanRunnable: -1 for init or PRE-script failures, 0 on completion and -2 for an unexpected
	 * exception.
	 */
	@Override
	public void run() {
		final Export ex = new Export();
		try {
			if (!ex.initCfgAndLog(null)) {
				ex._log.error("Unable to initialize application.");
				ex.cleanRunnable(-1);
				return;
			}
			ex._log.debug("Export initialization completed.");
			int returnValue;
			try {
				returnValue = runCommandPrePostImport(PRE_SCRIPT, ex);
			}
			catch (Exception e) {
				ex._log.debug("========Error while launching script pre Import======== " + e);
				ex.cleanRunnable(-1);
				return;
			}
			// The exit switch defaults to "true"; any PRE script output on its error stream
			// (returnValue above 0) then aborts the run before the queue filter and export.
			if (Boolean.valueOf(ex._cfg.getProperty("commandPath.PreElaboration.onError.exit", "true")) && returnValue > 0) {
				ex._log.debug("Exit- Found errors during pre-elaboration command");
				ex.cleanRunnable(-1);
				return;
			}
			ex._log.debug("Script return value =" + returnValue);
			if (ex._cfg.getBoolProperty("filterQueue.enabled", false)) {
				ex._log.info("Queue filter enabled.");
				ex.applyQueueFilter();
			}
			// The window must be computed before runTransfer, since both export paths use it to
			// hold back recent transits.
			final long windowTimeBack = ex.runFilterOnTransits();
			ex.runTransfer(windowTimeBack);
			ex.cleanRunnable(0);
		}
		catch (Exception e) {
			if (ex._log != null) {
				ex._log.error("Exception during export execution: " + e.getMessage(), e);
			}
			ex.cleanRunnable(-2);
		}
	}

	/**
	 * Scheduler entry point: initializes a new instance from the given bean, or the default
	 * configuration when it is null, runs one cycle and always cleans up. It returns the static
	 * result text, which stays at its previous value if initialization fails.
	 */
	public static String run(ConfigurationBean configurationBean, SchedulerStatus status, Thread parentThread) {
		final Export ex = new Export(parentThread);
		try {
			if (!ex.initCfgAndLog(configurationBean)) {
				ex._log.error("Unable to initialize application.");
				ex.cleanRunnable(-1);
			} else {
				ex._log.debug("Export initialization completed.");
				resultOnLogEvent = ex.runTransfer();
				ex.cleanRunnable(0);
			}
		}
		catch (Exception e) {
			if (ex._log != null) {
				ex._log.error("Exception during export execution: " + e.getMessage(), e);
			}
			ex.cleanRunnable(-2);
		}
		return resultOnLogEvent;
	}

	/**
	 * Loads the default *EXPORT_CFG configuration from WSM and opens the database, as a scheduled
	 * run does.
	 */
	public boolean initCfg(boolean loopMode) {
		return this.initCfgAndLog(null);
	}

	/**
	 * One export run on an initialized instance: PRE script, queue filter, transfer-time filter,
	 * export or transfer, send, POST script. Returns the result text.
	 */
	public String runTransfer() {
		int returnValue;
		try {
			// An exception from the PRE script returns its text as the result and skips the rest
			// of the run; this instance is not cleaned here.
			returnValue = runCommandPrePostImport(PRE_SCRIPT, this);
		}
		catch (Exception e) {
			final String value = "========Error while launching script pre Import======== " + e;
			this._log.debug(value);
			return value;
		}
		// Same exit rule as run(): with the default "true", one or more error-stream lines from
		// the PRE script end the run.
		if (Boolean.valueOf(this._cfg.getProperty("commandPath.PreElaboration.onError.exit", "true")) && returnValue > 0) {
			this._log.debug("Exit- Found errors during pre-elaboration command");
			return "Exit- Found errors during pre-elaboration command";
		}
		this._log.debug("Script return value =" + returnValue);
		if (this._cfg.getBoolProperty("filterQueue.enabled", false)) {
			this._log.info("Queue filter enabled.");
			try {
				this.applyQueueFilter();
			}
			catch (SQLException e) {
				this._log.error("Exception during export execution: " + e.getMessage(), e);
				return null;
			}
		}
		// The transfer-time filter is applied and its window computed right before the export that
		// uses it.
		return this.runTransfer(this.runFilterOnTransits());
	}

	/**
	 * Runs the PRE or POST command from the configuration and returns how many lines it wrote to
	 * its error stream; with no command configured it returns 0. Runtime.exec with a single string
	 * splits the command on whitespace.
	 */
	private static int runCommandPrePostImport(final String typeCommand, final Export ex) throws IOException {
		int errorLines = 0;
		String line = "";
		String command = "";
		if (typeCommand.equals(PRE_SCRIPT)) {
			command = ex._cfg.getProperty("commandPath.PreElaboration", "");
		}
		else if (typeCommand.equals(POST_SCRIPT)) {
			command = ex._cfg.getProperty("commandPath.PostElaboration", "");
		}
		ex._log.debug("======== Command path [" + command + "]");
		if (command != null && command.length() > 0) {
			ex._log.info("======== Starting " + typeCommand + " Process Command ========");
			final Process p = Runtime.getRuntime().exec(command);
			final BufferedReader errStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Standard output is read by its own thread while the error stream is read here, so a
			// script filling either pipe is not blocked.
			final IOException[] outError = new IOException[1];
			final Thread outReader = new Thread() {
				public void run() {
					try {
						String outLine;
						while ((outLine = input.readLine()) != null) {
							ex._log.info(" Line =  " + outLine);
						}
					}
					catch (IOException e) {
						outError[0] = e;
					}
				}
			};
			outReader.start();
			// each line written on the error stream counts as an error
			while ((line = errStream.readLine()) != null) {
				ex._log.error(line);
				++errorLines;
			}
			try {
				// Joining ensures all standard output has been logged before the streams are
				// closed; an interrupt is re-flagged on the current thread instead of being
				// swallowed.
				outReader.join();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A read error on standard output is rethrown here, so callers see it as an
			// IOException.
			if (outError[0] != null) {
				throw outError[0];
			}
			input.close();
			errStream.close();
			ex._log.debug("======== End Pre Process Command ========");
		}
		else {
			ex._log.info("======== No " + typeCommand + " Process Command to run========");
		}
		return errorLines;
	}

	/**
	 * When transfer-time control is enabled, applies the filter on queued transits and returns the
	 * window in milliseconds that the export uses to hold back recent transits; otherwise the
	 * window is 0.
	 */
	private long runFilterOnTransits() {
		long windowTimeBack = 0L;
		if (this._Gconf.getBoolProperty("filter.transfer.time.control.enabled", false)) {
			this._log.info("Applico il filtro transfer time ai transiti ");
			final AxsDbTransfert aTransfert = new AxsDbTransfert(this._log, this._Gconf, this._dbConn, this.flowNumber);
			aTransfert.applyTransferTimeControlFilterOnTransits();
			windowTimeBack = this.getMaxTranfertTimeFromTo(aTransfert, this._log);
		}
		// Logged in whole minutes: 900000 ms shows as 15, and anything under a minute as 0.
		this._log.info("Window time back to apply = " + windowTimeBack / 60000L + " minutes");
		this._log.debug("--------------------------------------------------");
		return windowTimeBack;
	}

	/**
	 * Takes the first value the map's values iterator returns; an empty map, a null value or any
	 * other failure is logged and gives 0.
	 */
	private long getMaxTranfertTimeFromTo(final AxsDbTransfert aTransfert, final MyLogger logger) {
		long longReturn = 0L;
		try {
			final Collection values = aTransfert.getTimeFromTo().values();
			final Iterator iterator = values.iterator();
			longReturn = (Long) iterator.next();
		}
		catch (Exception e) {
			logger.error("error while getMaxTranfertTimeFromTo " + e);
			return 0L;
		}
		return longReturn;
	}

	/**
	 * Overwrites the flag file with one line holding the current time as yyyy/MM/dd HH:mm:ss
	 * followed by " No Timbrature " and CRLF; any error only makes it return false.
	 */
	private static boolean createNoTimbratureFlag(final String secureDirPath, final String fileName, final MyLogger logger) {
		try {
			logger.debug("No transaction was exported, file created: " + SysUtils.adjustPath(secureDirPath + "/" + fileName));
			final File tempFile = new File(secureDirPath);
			final String absPath = tempFile.getAbsolutePath() + File.separator + fileName;
			final PrintStream printStream = new PrintStream(new FileOutputStream(absPath, false), true);
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			final long currentTime = System.currentTimeMillis();
			final Timestamp timestamp = new Timestamp(currentTime);
			final String timestampStr = sdf.format(timestamp);
			printStream.print(timestampStr + " No Timbrature ");
			printStream.print("\r\n");
			printStream.close();
			return true;
		}
		catch (Exception exception) {
			return false;
		}
	}

	public AxsListenerUnique getListenerUnique() {
		return this.listenerUnique;
	}

	public void setListenerUnique(final AxsListenerUnique listenerUnique) {
		this.listenerUnique = listenerUnique;
	}

	/**
	 * Flow mode depends on the last value read into flowNumber, so before runTransfer reads it
	 * this reflects the previous run or 0.
	 */
	public boolean isExportWithFlow() {
		return this.flowNumber > 0;
	}
}
