// Replacement for the maker's settings: the image export configuration (tag IMAGES_EXPORT_CFG).
package axs.gui.util;

import axs.wsm.beans.ConfigurationBean;

/*
 * Keys (default):
 *   images.export.enabled (false)
 *   images.folder (images)                      working folder the images are written to
 *   images.store.folder (images/sent)           where files go after an FTP upload
 *   images.lastupdate (1970-01-01 00:00:00)     yyyy-MM-dd HH:mm:ss; images updated after it are exported
 *   images.date.format (yyyyMMdd)               date prefix of the file names
 *   images.extension (.jpg)                     .jpg, .png, ...
 *   images.user.type (INTERNAL_USER)            INTERNAL_USER or EXTERNAL_USER
 *   images.page.size (100)                      images read per page
 *   images.filename.field (identifier)          user property giving the file name
 *   images.filename.cut.position (0)            leading characters of that field dropped
 *   images.filename.names (false)               put LAST.FIRST. in the file name
 *   images.jpeg.quality (85)                    percent
 *   images.jpeg.dpi (72)
 *   images.archive.enable (false)
 *   images.hrportal.enable (false)
 *   images.ftp.enable (false)
 *   images.ftp.host (localhost)
 *   images.ftp.port (0)                         0 = protocol default (21, 990 implicit FTPS, 22 SFTP)
 *   images.ftp.user ()
 *   images.ftp.password ()
 *   images.ftp.dir (.)                          remote directory
 *   images.ftp.passive (true)
 *   images.ftp.date.in.name (true)              false drops the name up to the first '-'
 *   images.ftp.ftps.enable (false)
 *   images.ftp.ftps.implicit (false)
 *   images.ftp.sftp.enable (false)
 *   images.ftp.sftp.knownhosts ()               known_hosts file; set = host key checked
 *   images.ftp.sftp.private.key ()
 *   images.ftp.sftp.private.key.password ()
 *   images.command.pre ()                       command run before the export
 *   images.command.pre.exit.on.error (false)
 *   images.command.post ()                      command run after the export
 *   images.command.logger.enable (false)        log the commands' output
 */
public class ImagesExportSettings extends ConfigurationSettings
{
	public static final String CFG_SETTINGS_NAME = "IMAGES_EXPORT_CFG";

	public ImagesExportSettings()
	{
		super(CFG_SETTINGS_NAME);
	}

	public ImagesExportSettings(ConfigurationBean bean)
	{
		this();
		load(bean);
	}

	public boolean isImagesExportEnabled()
	{
		return getBool("images.export.enabled", false);
	}

	public String getImagesFolder()
	{
		return get("images.folder", "images");
	}

	public String getImagesStoreFolder()
	{
		return get("images.store.folder", "images/sent");
	}

	public String getImagesLastUpdate()
	{
		return get("images.lastupdate", "1970-01-01 00:00:00");
	}

	public void setLastUpdate(String lastUpdate)
	{
		getContents().setProperty("images.lastupdate", lastUpdate);
	}

	public String getFormatDate()
	{
		return get("images.date.format", "yyyyMMdd");
	}

	public String getFileEstension()
	{
		return get("images.extension", ".jpg");
	}

	public String getUserType()
	{
		return get("images.user.type", "INTERNAL_USER");
	}

	public String getImagesPageOffset()
	{
		return get("images.page.size", "100");
	}

	public String getFileNameField()
	{
		return get("images.filename.field", "identifier");
	}

	public String getCutCharacterPosition()
	{
		return get("images.filename.cut.position", "0");
	}

	public boolean isSurnameNameInNameFile()
	{
		return getBool("images.filename.names", false);
	}

	public int getJpegEncodeQuality()
	{
		return getInt("images.jpeg.quality", 85);
	}

	public int getJpegEncodeDPI()
	{
		return getInt("images.jpeg.dpi", 72);
	}

	public boolean isArchiveEnabled()
	{
		return getBool("images.archive.enable", false);
	}

	public boolean isExportImagesHRPortalEnable()
	{
		return getBool("images.hrportal.enable", false);
	}

	public boolean isFtpTransferEnabled()
	{
		return getBool("images.ftp.enable", false);
	}

	public String getFtpHost()
	{
		return get("images.ftp.host", "localhost");
	}

	public int getFtpPort()
	{
		return getInt("images.ftp.port", 0);
	}

	public String getFtpUser()
	{
		return get("images.ftp.user", "");
	}

	public String getFtpPwd()
	{
		return get("images.ftp.password", "");
	}

	public String getFtpTargetDir()
	{
		return get("images.ftp.dir", ".");
	}

	public boolean isFtpPassiveMode()
	{
		return getBool("images.ftp.passive", true);
	}

	public boolean isFtpPasteDateInTheName()
	{
		return getBool("images.ftp.date.in.name", true);
	}

	public boolean isFtpFtpsEnabled()
	{
		return getBool("images.ftp.ftps.enable", false);
	}

	public boolean isFtpFtpsImplicit()
	{
		return getBool("images.ftp.ftps.implicit", false);
	}

	public boolean isSftpEnabled()
	{
		return getBool("images.ftp.sftp.enable", false);
	}

	public String getSftpKnownHost()
	{
		return get("images.ftp.sftp.knownhosts", "");
	}

	public String getSftpPathNamePrivateKey()
	{
		return get("images.ftp.sftp.private.key", "");
	}

	public String getSftpPathNamePrivateKeyPassword()
	{
		return get("images.ftp.sftp.private.key.password", "");
	}

	public String getCommandPathPreElaboration()
	{
		return get("images.command.pre", "");
	}

	public boolean getCommandPathPreElaborationOnErrorExit()
	{
		return getBool("images.command.pre.exit.on.error", false);
	}

	public String getCommandPathPostElaboration()
	{
		return get("images.command.post", "");
	}

	public boolean isCommandPathEnableScriptLogger()
	{
		return getBool("images.command.logger.enable", false);
	}
}
