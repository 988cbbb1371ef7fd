/*
 * Exports user photos from the image store, either as files written to a configured folder or by
 * asking an HR portal service to import each photo, and can then upload the folder's files by FTP,
 * FTPS or SFTP and move them to a store folder. run(ConfigurationBean) loads the settings and
 * calls run(), which checks that the export is enabled and that FTP and HR portal export are not
 * combined with another export type, then runs the PRE command, the paged export, the file
 * transfer and the POST command in that order. The shared state is imagesSetting plus the fields
 * that initParameter copies from it, and runImageExporterForUserType reads those fields, so the
 * settings must be loaded first. When a page of images comes back empty, the current time is
 * stored in configBean as the new last update, so a later run only picks up images updated after
 * it.
 */
package axs.export.image;

import axs.client.WsmConnection;
import axs.db.types.AlarmUtils;
import axs.gui.util.ImagesExportSettings;
import axs.object.beans.HRPhotoResult;
import axs.util.SysUtils;
import axs.util.ftp.IFtpClient;
import axs.util.ftp.JakartaFtpWrapper;
import axs.util.ftp.JakartaFtpsWrapper;
import axs.util.ftp.JschSftpWrapper;
import axs.util.time.TimeDelta;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.beans.ImageBean;
import axs.wsm.controller.hr.HrPortal;
import axs.wsm.core.WSM;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.data.query.ImageFilter;
import axs.wsm.util.HrPortalStatusUtils;
import axs.xatlas.CriteriaHelper;
import axs.xatlas.ExternalUser;
import axs.xatlas.InternalUser;
import axs.xatlas.criterion.Criteria;
import axs.xatlas.criterion.ProjectionList;
import axs.xatlas.criterion.Projections;
import axs.xatlas.criterion.Query;
import axs.xatlas.criterion.Restrictions;
import axs.xatlas.dto.CriteriaResultsDTO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ProxySelector;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Can be handed to a thread as a Runnable, but run() dereferences imagesSetting at once, so that
 * field must already hold settings, as run(ConfigurationBean) arranges; if it is null, the
 * NullPointerException is caught in run() and reported with pulse 417.
 */
public class ImageExporterLauncher implements Runnable {
	/**
	 * Passed to every ImageRecord created during the export; the no-argument constructor leaves it
	 * null.
	 */
	private Properties properties;
	/**
	 * Passed to every ImageRecord and logged; nothing in this class sets it except setMode.
	 */
	private String mode;
	/**
	 * Default logger, replaced by the four-argument constructor or by setLogger.
	 */
	private Logger logger = Logger.getLogger("ImageExporter");
	public static final String NORMAL_MODE = "NORMAL-MODE";

	/**
	 * Settings that every method reads; filled by run(ConfigurationBean) either from the
	 * configuration cache or from the given bean.
	 */
	public ImagesExportSettings imagesSetting;
	/**
	 * Added to for every page read and never reset here, so repeated runs on one instance keep
	 * adding to the same total.
	 */
	public int countImage = 0;
	/**
	 * startTime, endTime and elaborationTotalLong are only set when the paging loop ends on an
	 * empty page, and they feed the total time logged there.
	 */
	public long startTime = 0;
	public long endTime = 0;
	public long elaborationTotalLong = 0;

	
	/**
	 * The fields from here to userType are copies of settings made by initParameter; their empty
	 * defaults only apply until run() reaches it.
	 */
	private String dateFormat = "";
	private String folder = "";
	private String lastUpdateString = "";
	private String imgExtension = "";
	private boolean isFtpEnabled = false;
	private boolean isArchiveEnabled = false;
	private boolean isHRPortalEnable = false;
	/**
	 * 28 selects internal users, 29 external users, and any other value falls to the internal-user
	 * query in both export paths.
	 */
	private short userType = 0;
	/**
	 * Only set when run(ConfigurationBean) receives a non-null bean; it is the bean into which the
	 * new last-update date is written and then persisted.
	 */
	private ConfigurationBean configBean;

	// PRE-POST Command
    private final static String PRE_SCRIPT = "PRE";
    private final static String POST_SCRIPT = "POST";
    

	/**
	 * Reads the cached configuration, passing a fresh ImagesExportSettings as the default; on
	 * RemoteException it prints the trace and returns fresh defaults instead of failing.
	 */
	private ImagesExportSettings loadConfiguration() {
		try {
			return (ImagesExportSettings) WSM.configurationCache().getConfiguration(ImagesExportSettings.CFG_SETTINGS_NAME, new ImagesExportSettings());
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return new ImagesExportSettings();
	}
	
	/**
	 * Must run before runImageExporterForUserType, which builds file names and the query filter
	 * from these copies rather than from imagesSetting.
	 */
	private void initParameter(){
		dateFormat = imagesSetting.getFormatDate();
		folder = imagesSetting.getImagesFolder();
		lastUpdateString = imagesSetting.getImagesLastUpdate();
		imgExtension = imagesSetting.getFileEstension();
		isFtpEnabled = imagesSetting.isFtpTransferEnabled();		
		isArchiveEnabled = imagesSetting.isArchiveEnabled();
		isHRPortalEnable = imagesSetting.isExportImagesHRPortalEnable();
		setUserType(getUserTypeFromString(imagesSetting.getUserType()));
	}
	
	// maps the configured user type name to its image type code (28 internal, 29 external, 0 otherwise)
	private short getUserTypeFromString(String userType) {
		int imageType = 0;
		// Both names are compared case-insensitively, so "internal_user" also gives 28; a null
		// userType throws NullPointerException here, which run() catches and reports as a failure.
		if(userType.equalsIgnoreCase("INTERNAL_USER")) {
			imageType = 28;
		}
		
		if(userType.equalsIgnoreCase("EXTERNAL_USER")) {
			imageType = 29;
		}
		
		return (short)imageType;	
	}

	/**
	 * Leaves properties null and keeps the default logger; the caller must set imagesSetting or
	 * use run(ConfigurationBean).
	 */
	public ImageExporterLauncher() {
		
	}

	/**
	 * Only the properties and the logger are kept; the connection and data source arguments are
	 * not stored.
	 */
	public ImageExporterLauncher(WsmConnection wsm, DataSource ds, Properties p, Logger logger) {
		this.properties = p;
		this.logger = logger;
	}
	
	/**
	 * A null config means the settings come from the configuration cache; otherwise they are
	 * loaded from the given bean, which is also kept so the new last-update date can be written
	 * back into it.
	 */
	public void run(ConfigurationBean config) {
		// load configuration
		
		if(config == null) {
			imagesSetting = loadConfiguration();
		} else {
			configBean = config;			
			imagesSetting = new ImagesExportSettings();
			imagesSetting.load(configBean);
		}
		run();
	}
	
	/**
	 * Returns false only when the on-error-exit setting is true and the PRE command did not report
	 * success, which includes the case where it threw; in every other case the export continues.
	 */
	private boolean runCommandPreExport() {
		
		boolean scriptExecuted = false;
		
		PrePostCommandImageExporter prePostCommandImageExporter = new PrePostCommandImageExporter(logger, imagesSetting);

		try {
			scriptExecuted = prePostCommandImageExporter.runCommandPrePostExportImage(PRE_SCRIPT);
		} catch (Exception e){
			logger.debug("========Error while launching script pre Import======== " + e);
		}
		// With on-error-exit off, a failed or throwing PRE command is only logged at debug level
		// and the export still proceeds.
		if (imagesSetting.getCommandPathPreElaborationOnErrorExit()) {
			if(!scriptExecuted){
				logger.debug("EXIT ! Found errors during pre-elaboration command");
				return false;
			}
		}
		
		return true;
	} 
	
	/**
	 * Returns true whenever the command call does not throw, whatever scriptExecuted is; run()
	 * ignores the result, so a failed POST command never changes the outcome.
	 */
	private boolean runCommandPostExport() {
		boolean scriptExecuted = false;

		PrePostCommandImageExporter prePostCommandImageExporter = new PrePostCommandImageExporter(logger, imagesSetting);

		try {
			scriptExecuted = prePostCommandImageExporter.runCommandPrePostExportImage(POST_SCRIPT);
			logger.debug("scriptExecuted "+scriptExecuted);
			return true;
		} catch (Exception e){
			logger.debug("========Error while launching script Post import======== " + e);
			return false;
		}
	} 

	
	/**
	 * Order matters: settings are copied, export types are checked, the PRE command runs before
	 * any image is written, the transfer runs after the images are written, and the POST command
	 * runs last; any Throwable stops the sequence and sends pulse 417 instead of 416.
	 */
	@Override
	public void run() {
		
		// Sent before the enabled check, so even a disabled or rejected run emits this start pulse
		// while emitting neither 416 nor 417.
		sendPulseEvent((short) 415);
		
		try 
		{
			logger.debug("..loading configuration");
			
			// check if is enabled
			if(imagesSetting.isImagesExportEnabled() == false) {
				logger.info("Image Exporter not enabled - set property 'images.export.enabled = true' ");
				return;
			} // end if      

			initParameter();
			
			// FTP together with archive or HR portal stops the run; for example FTP on and archive
			// on returns here, while archive alone or no export type at all passes on to local
			// file export.
			if(isFtpEnabled && isArchiveEnabled || isFtpEnabled && isHRPortalEnable){
				logger.info("..Ftp and others export type can't be enabled at the same time. You must Select just one");
				return;
			}
			
			// HR portal together with archive or FTP stops the run, so HR portal export only runs
			// with both of the others off.
			if(isHRPortalEnable && isArchiveEnabled || isFtpEnabled && isHRPortalEnable){
				logger.info("..HRPortal and others export type can't be enabled at the same time. You must Select just one");
				return;
			}
			
			if(!runCommandPreExport()) {
				return;
			}
		
			logger.debug("Image folder before adjust = "+folder);
			folder = SysUtils.adjustPath(folder);
			logger.info("Image working folder = "+folder);
			
			// Stops before any export when no HR portal bean exists or its status check fails; the
			// same checks are repeated inside the paging method and for each image.
			if(isHRPortalEnable) {
				hrPortalBean = getHrPortalObjectSettings();
				
				if(hrPortalBean == null) {
					logger.error("Hr Portal not found. Exit!");
					return;
				}
				
				if(HrPortalStatusUtils.checkObjectConfigurator(hrPortalBean.getId(), logger) == false) {
					logger.error("Hr Portal status not ok. Exit!");
					return;
				}
			}
			
			runImageExporterForUserType(userType);		
			
			// The folder is sent once before paging starts, inside runImageExporterForUserType,
			// and again here, so files left from an earlier run and the newly written files both
			// get uploaded.
			manageSendFile();
			
			runCommandPostExport();
			
			sendPulseEvent((short) 416);
			
			logger.info("END PROCESS");
			
		} catch (Throwable t) {
			logger.error("Unable to perform run()", t);
			sendPulseEvent((short) 417);
		} 
	}
		
	/**
	 * Failures are logged and swallowed so that a pulse that cannot be sent never ends the export
	 * or hides its real result.
	 */
	private void sendPulseEvent(short code) {
		try { WSM.notifyPulseEvent(code); } catch (Throwable t) {
			logger.error("Unable to perform sendPulseEvent("+AlarmUtils.getAlarmString(code)+")", t);
		}		
	}
		
	/**
	 * Reloaded by getHrPortalObjectSettings at each HR portal checkpoint and read by the proxy
	 * check in the paging method.
	 */
	private ExtHrPortalBean hrPortalBean;
	
	/**
	 * Takes the first bean the collection's iterator returns; returns null when the collection is
	 * empty or the read throws RemoteException, and callers treat null as HR portal missing.
	 */
	protected ExtHrPortalBean getHrPortalObjectSettings() {
		
		ExtHrPortalBean hrPortalBean = new ExtHrPortalBean();
		
		try {
			Collection hrPortalBeanCollection = DaoAbstractFactory.getContainerfactory().hrPortal().readBeanAll();
			Iterator hrPortalBeanIterator = hrPortalBeanCollection.iterator();
			if(hrPortalBeanCollection.size() == 0) {
				logger.error("hrPortal bean missing");
				return null;
			}
			
			hrPortalBean = (ExtHrPortalBean)hrPortalBeanIterator.next();
		} catch(RemoteException re) {
			logger.error("Could not load hrPortal bean", re);
			return null;
		}
		
		return hrPortalBean;
	}
	
	/**
	 * This pages through images of the given type with subtype 1 and a log update after
	 * lastUpdateString. With pageSize 50, the offsets run 0, 50, 100 and so on until a page comes
	 * back empty or a page cannot be read.
	 */
	private void runImageExporterForUserType(short userType) {
		// exporting images
		startTime = System.currentTimeMillis();
		logger.debug("RUN IMAGES EXPORTER..Mode: "+getMode()+ " usertype = "+imagesSetting.getUserType());

		String fileNameFieldValue = "";
		String lastname = "";
		String firstname = "";
		// A page size that is not a number throws NumberFormatException before anything is
		// written; run() catches it and sends pulse 417.
		int pageSize = Integer.parseInt(imagesSetting.getImagesPageOffset());

		int pageOffset = 0;		


		// The same fixed pattern both parses the stored last-update date and formats the new one,
		// so the stored value stays readable by the next run.
		SimpleDateFormat dateLogUpdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Pattern from the settings, used only for the date prefix of local file names.
		SimpleDateFormat imageDateFormat = new SimpleDateFormat(dateFormat);

		manageSendFile();
		
		if(isHRPortalEnable) {
			hrPortalBean = getHrPortalObjectSettings();
			if(hrPortalBean == null) {
				logger.error("Hr Portal not found. Exit!");
				return;
			}
			
			if(HrPortalStatusUtils.checkObjectConfigurator(hrPortalBean.getId(), logger) == false) {
				logger.error("Hr Portal status not ok. Exit!");
				return;
			}
			
		}
		
		ImageFilter imageFilter = new ImageFilter();
		imageFilter.setImageType(userType);
		logger.debug("Searching image; last update = "+lastUpdateString);

		while (true) {
			Date date;
			Criteria criteria;
			try {
				
				// The same stored date is parsed for each page; if it cannot be parsed, the method
				// returns without exporting anything and without storing a new date.
				imageFilter.setLogLastUpdate(new Timestamp(dateLogUpdateFormat.parse(lastUpdateString).getTime())); 
				
				imageFilter.setImageSubtype((short)1);
				imageFilter.setOrderOffset(pageOffset);
				imageFilter.setOrderLimit(pageSize);							
				
			} catch (ParseException pe) {
				logger.error("Error imageFilter = " + pe);
				if(isHRPortalEnable && hrPortalBean.isProxyEnabled()){
					ProxySelector.setDefault(ProxySelector.getDefault());
				}
				
				return;
			}

			try {
							
						
				// A RemoteException here ends the whole export without storing a new last-update
				// date, so the next run starts again from the old date.
				Collection images = DaoAbstractFactory.getContainerfactory().image().readBean(imageFilter);

				Iterator imageIterator = images.iterator();
									
				logger.debug("Numero di immagini lette (CON PAGINAZIONE="+pageSize+") = " + images.size());
				countImage += images.size();

				// Paging only ends on an empty page; with page size 50 and 120 matching images the
				// pages hold 50, 50, 20 and then 0, and only that last empty read stores the
				// current time as the new last update and logs the total of 120.
				if (images.size() == 0) {
					date = new Date();
					logger.debug("Setto la data di logUpdate superiore a quella odierna " + dateLogUpdateFormat.format(date));
					
					ImagesExportSettings newImagesExportSettings =  new ImagesExportSettings(this.configBean);  
					newImagesExportSettings.setLastUpdate(dateLogUpdateFormat.format(date));	
					
					newImagesExportSettings.store(this.configBean);
					// The new date is put into configBean and then written through the
					// configuration DAO; without this write the next run would export the same
					// images again.
					DaoAbstractFactory.getContainerfactory().configuration().writeBean(this.configBean);
					
					endTime = System.currentTimeMillis();
					elaborationTotalLong = (endTime - startTime);

					// elaboration of images Total Time 
					TimeDelta timeTaken = new TimeDelta(elaborationTotalLong);
					logger.info("IMMAGINI ESPORTATE = "+countImage+" - TOTAL TIME ="+timeTaken.toString());

					logger.info(".....EXPORT IMAGE DONE");
					
					return;
				}

				// Makes ImageIO keep its stream buffers in memory instead of creating temporary
				// cache files on disk.
				ImageIO.setUseCache(false);
				
				while (imageIterator.hasNext()) {

					try {
						// A new ImageRecord is made for each image, carrying the properties and
						// the mode, and it supplies the pixels through getImage.
						ImageRecord imageRecord = new ImageRecord(getProperties());
						imageRecord.setMode(getMode());

						ImageBean image = (ImageBean) imageIterator.next();
						logger.debug(" Leggo l'IMG (ID) - " + image.getId());
						
						// In HR portal mode no file is written; if the portal status check fails
						// partway through a page, the method returns at once and no new
						// last-update date is stored.
						if(isHRPortalEnable) {
							hrPortalBean = getHrPortalObjectSettings();
							if(HrPortalStatusUtils.checkObjectConfigurator(hrPortalBean.getId(), logger) == false) {
								logger.debug("Exit");
								return;
							}
							
							useWS(hrPortalBean.getId(), image, userType, imageRecord);
							
						} else {
						
							// Picks the external-user entity for type 29 and the internal-user
							// entity otherwise, then asks for the user whose image id matches this
							// image.
							if(userType == 29) { // Extern User
								criteria = Query.criteriaFor(ExternalUser.class);
							
							} else {
								criteria = Query.criteriaFor(InternalUser.class);
							
							}
					
							criteria.add(Restrictions.isNotNull("image"));
							criteria.add(Restrictions.eq("image.id", new Integer(image.getId())));
							criteria.addOrder(Query.asc("lastname")).addOrder(Query.asc("firstname"));
			
							// create the projectionList
							ProjectionList pl = Projections.projectionList();
			
							// The column order (id, configured file-name field, lastname,
							// firstname) is what the index reads below depend on.
							pl.add(Projections.id());
							pl.add(Projections.property(imagesSetting.getFileNameField()));
							pl.add(Projections.property("lastname"));
							pl.add(Projections.property("firstname"));
							
							criteria.setProjection(pl);
							// Only one result row is requested, so when several users share the
							// image, the first in lastname and firstname order names the file.
							criteria.setPageSize(1);
							Iterator projectionsResult = CriteriaHelper.findByCriteria(criteria, null).iterator();
			
							if(projectionsResult != null) {
								Object[] projectionResult = ((CriteriaResultsDTO)projectionsResult.next()).getColumns();
								// fileNameFieldValue receives column 1, the value of the configured
								// file-name field.
								fileNameFieldValue = projectionResult[1].toString();
								lastname = (String) projectionResult[2];
								firstname = (String) projectionResult[3];
							} // end if    
			
														
							// get date of image
							String dateFilePart = "";
							Date imgDate = null;
							// The log update date is preferred and the insert date is the
							// fallback, so an edited photo is named by its latest change.
							if (image.getLogUpdate() != null) {
								imgDate = image.getLogUpdate(); 
								dateFilePart = imageDateFormat.format(imgDate);
							} else {
								imgDate = image.getLogInsert();
								dateFilePart = imageDateFormat.format(imgDate);
							}
								
							
							// get image filename part
							String filename = "";
							// That many leading characters are dropped from the field value, so
							// the value 000123 with a cut position of 2 gives 0123; a cut position
							// past the value's length throws, and the per-image catch logs it and
							// skips the image.
							int cutPosition = Integer.parseInt(imagesSetting.getCutCharacterPosition());
	
	
								
							// build path
							StringBuffer path = new StringBuffer();		
							
							path.append(folder);
							// The date prefix and its dash are written only when archive is off;
							// with FTP on, archive is always off, and sendFile cuts the name at
							// the first dash unless pasting the date is enabled, giving a local
							// name such as <date>-LAST.FIRST.0123.jpg.
							if(!isArchiveEnabled){
								path.append(dateFilePart).append("-");
							}
							
							if (imagesSetting.isSurnameNameInNameFile()) {
								// Spaces become underscores and the name part is written only when
								// both names are non-null; otherwise the file is named by the
								// field value alone.
								if(lastname != null && firstname != null) {
									path.append(lastname.replace(' ', '_')).append(".").append(firstname.replace(' ', '_')).append(".");						
								}
							}
							
							
							path.append(fileNameFieldValue.substring(cutPosition, fileNameFieldValue.length())).append(imgExtension);
							filename = path.toString();
							logger.debug("writing IMG " + filename);
		
							BufferedImage bufferedImage = imageRecord.getImage(image);
												
							try {
								// The writer format comes from the extension setting: null means
								// jpg and a leading dot is removed, so ".jpg" selects the JPEG
								// branch with its quality and DPI settings.
								String formatName = imagesSetting.getFileEstension();							
								
								if(formatName == null){
									formatName = "jpg";
								}
								
								if(formatName.startsWith("."))
									formatName = formatName.substring(1);
								
								if(formatName.equalsIgnoreCase("jpg")) {
									
									logger.debug("Jpeg quality "+imagesSetting.getJpegEncodeQuality() +" dpi "+imagesSetting.getJpegEncodeDPI());
																
									JPEGImageWriteParam param = new JPEGImageWriteParam(null);
									param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
								    // The quality setting is a percentage, so 85 gives a
								    // compression quality of 0.85.
								    param.setCompressionQuality(imagesSetting.getJpegEncodeQuality() / 100F);                 
								    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();	    

						        	ImageOutputStream ios = ImageIO.createImageOutputStream(new File(filename));
						        	writer.setOutput(ios);
			
							        ImageTypeSpecifier imageType = new ImageTypeSpecifier(bufferedImage);

							        IIOMetadata data = writer.getDefaultImageMetadata(imageType, param);
							        setDPI(data,imagesSetting.getJpegEncodeDPI());
							        
							        writer.write(null, new IIOImage(bufferedImage, null, data), param);

							        writer.dispose();	
								    ios.close();
									
								} else {
								    // Formats other than jpg use ImageIO's default writer
								    // settings, so quality and DPI are not applied to them.
								    ImageIO.write(bufferedImage, formatName, new File(filename));
								}
							} catch (Exception e) {
								// A failed write only logs this message and the loop moves on to
								// the next image, so the page still counts as done.
								logger.error("Error Writing Bufferd Image. Does it exist folder " + folder + "  ? ERROR = " + e);
							}
						}
					} catch (Exception e) {
						logger.error("Error Writing IMG (Criteria) " + e);
					}
				}

				// The offset always advances by a full page once the page has been processed, even
				// when single images failed.
				pageOffset = pageOffset + pageSize;

			} catch (RemoteException re) {
				logger.error("ERRORE MENTRE SCRIVO IL FILE " + re.getMessage());
				return;
			}
		}
	} // end method
	
	/**
	 * Chooses the client from the settings: SFTP, built with known host, private key path and key
	 * password when a known host is set and with its plain constructor otherwise; then FTPS with
	 * the implicit flag; then plain FTP. Any exception is logged at debug level only and never
	 * reaches run().
	 */
	private void manageSendFile() {
		//manage transfer....
		try {
			logger.debug("-------- FTP TRANSFER = " + imagesSetting.isFtpTransferEnabled() + "\n");
			if (imagesSetting.isFtpTransferEnabled()) {// send to ftp host
				if (imagesSetting.isSftpEnabled()) { //JSCH SFTP is Enabled
					logger.debug(" Sending via (S)FTP mode ");
					String knownHost = imagesSetting.getSftpKnownHost();
					if ((knownHost != null) && (knownHost.length()>0)) {
						
						String pathNamePrivateKey = imagesSetting.getSftpPathNamePrivateKey();
						
						String pathNamePrivateKeyPassword = imagesSetting.getSftpPathNamePrivateKeyPassword();
						JschSftpWrapper jschsftpWrapper = new JschSftpWrapper(this.logger, knownHost, pathNamePrivateKey, pathNamePrivateKeyPassword);
						this.sendAllFiles(jschsftpWrapper);
					} else {
						JschSftpWrapper jschsftpWrapper =  new JschSftpWrapper(this.logger);
						this.sendAllFiles(jschsftpWrapper);
					}
				} else {

					if (imagesSetting.isFtpFtpsEnabled()) {
						logger.debug(" Sending via FTP(S) mode ");
						IFtpClient ftpClient = new JakartaFtpsWrapper(imagesSetting.isFtpFtpsImplicit());
						this.sendAllFiles(ftpClient);	
					} else {			
						logger.debug(" Sending via FTP mode ");
						IFtpClient ftpClient = new JakartaFtpWrapper();
						this.sendAllFiles(ftpClient);
					}
				}				
			} else {
				logger.debug("..Ftp Transer not enabled");
			} 
		} catch (Exception fe) {
			logger.debug("Error sending via FTP - " + fe.getMessage());
		} 				
	
	} 


	/**
	 * Returning true lets the caller go on quietly: that happens for entries that are not regular
	 * files, for empty files that were deleted, and for uploads that succeeded even when moving
	 * the file failed; false means the upload failed, an empty file could not be deleted, or an
	 * exception was thrown.
	 */
	private boolean sendFile(IFtpClient ftpClient, File file, String storeFolder, String imageFolder) {

		try {
			// check if file is normal file
			if (!file.isFile()) {
				logger.debug("JUMPING 'NOT-NORMAL' FILE: " + file.getName());
				return true;
			} 

			// check if file is non-empty
			if (file.length() <= 0) {
				if (file.delete() == true) {
					logger.debug("EMPTY FILE DELETED: " + file.getName());
					return true;
				} else {
					logger.error("UNABLE TO DELETE EMPTY FILE: " + file.getName());
					return false;
				}
			}	

			logger.info("Try to Send File: " + file.getName());						
			logger.debug("Managing file: " + file.getName() + "  ");

			boolean uploadFile = false;


			String fileNameFtp = file.getName();							
			if(imagesSetting.isFtpPasteDateInTheName() == false) {
			    // Drops everything up to and including the first dash, so "<date>-0123.jpg" is
			    // uploaded as "0123.jpg"; a name with no dash gives index -1 plus 1, which is 0,
			    // and keeps the whole name.
			    fileNameFtp = fileNameFtp.substring(file.getName().indexOf("-")+1, file.getName().length());
			}
			logger.debug("From locale: " + file.getPath() + " to " + fileNameFtp);
			uploadFile = ftpClient.uploadFile(file.getPath(), fileNameFtp);

			if(uploadFile == false) {
        		logger.error("UNABLE TO UPLOAD " + file.getPath());
        		return false;
        	} else {
        		logger.debug("Upload done. Moving file....");
        		// The local file is moved to the store folder only after a successful upload, so a
        		// file that failed to upload stays in the images folder and is tried again on the
        		// next transfer.
        		uploadFile  = this.moveFile(imageFolder , file.getName(), storeFolder);
        	    if(uploadFile == false) {
        	    	logger.error("UNABLE TO MOVE FILE " + file.getPath());
        	    	return true;
        	    }
        	    logger.debug("File moved.");
        	    logger.debug("Deleting file...");
        	    uploadFile = file.delete();
        	    // After a successful move the source path no longer exists, so the error below is
        	    // logged only when the file is still there.
        	    if(file.exists()) {
        	      	logger.error("UNABLE TO DELETE FILE " + file.getPath());
        	    }
        	    logger.debug("File deleted.");
        	}

			return true;

		} catch (Exception e) {
			logger.error("File " + file.getName() + " not Send:" + e.getMessage());
			return false;
		}

	}

	/**
	 * Returns false when the folder cannot be listed or the connection, binary mode or directory
	 * change fails, and true once every listed entry has been attempted, even if some of them
	 * failed.
	 */
	private boolean sendAllFiles(IFtpClient ftpClient ) {
		try {
			String host = imagesSetting.getFtpHost();
			String password  = imagesSetting.getFtpPwd();
			String user  = imagesSetting.getFtpUser();
			int port = imagesSetting.getFtpPort();							
			String path = imagesSetting.getFtpTargetDir();
			String storeFolder = imagesSetting.getImagesStoreFolder();
			String imageFolder = imagesSetting.getImagesFolder();
			
			logger.debug("Store folder before adjust = "+storeFolder);
			storeFolder = SysUtils.adjustPath(storeFolder);
			logger.info("Store Folder = "+storeFolder);
			
			logger.debug("Image folder before adjust = " + imageFolder);
			imageFolder = SysUtils.adjustPath(imageFolder);
			logger.info("Image folder = "+imageFolder);
			
			// start message
			logger.info("Starting sendAllFiles.... ");
			
			// The folder is listed from the raw setting, while each file path is built from the
			// adjusted imageFolder string.
			File imageFile = new File(imagesSetting.getImagesFolder());										

			String arrayFiles[] = imageFile.list();
			// File.list returns null when the path is not a directory or cannot be read, which is
			// reported here as a missing folder.
			if(arrayFiles == null) {				
				logger.error("folder "+imageFile + " doesn't exist. Exit from send files via ftp");
				return false;
			}

			// An empty folder returns success without opening a connection.
			if(arrayFiles.length <= 0) {				
				return true;
			}

			boolean success = false;

			try {

				success = ftpClient.connectAndLogin(host, user, password, port);
				if (success==false) {
					logger.error("UNABLE TO CONNECT!");
					return false;
				}
				
				//FTP Passive Mode
				ftpClient.setPassiveMode(imagesSetting.isFtpPassiveMode());
					
				//binary mode
				success = ftpClient.binary();
				if (success==false) {
					logger.error("UNABLE TO SET BINARY!");
					ftpClient.disconnect();
					return false;
				}			
				
				logger.debug("Ftp set in Passive and Binary Mode");
					

				success = ftpClient.changeWorkingDirectory(path);
				if (success==false) {
					logger.error("Unable to change remote directory");
					ftpClient.disconnect();
					return false;
				}
				logger.debug("Ftp Directory Change --> " + path);

				// A failed file is logged and the loop goes on with the next entry; the count in
				// the message includes the failed file itself.
				for (int i=0; i < arrayFiles.length; i++) {
					String pathNameFileToSend =imageFolder + arrayFiles[i];
					logger.debug("Percorso file da spedire ="+imageFolder+"\\" + arrayFiles[i]);
					success = this.sendFile(ftpClient, new File(pathNameFileToSend), storeFolder, imageFolder);
					if (success==false) {
						logger.error("ABORTING SEND FILE: " + imageFolder + arrayFiles[i] + " ---" + (arrayFiles.length-i) + " LEFT TO SEND");
					}
				}

				ftpClient.disconnect();

			} catch (Throwable t) {
				logger.error("Ftp Error.", t);
				ftpClient.disconnect();
				return false;
			}

			return true;
		} catch (Throwable t) {
			logger.error("Ftp Error.", t);
			return false;
		}
	} // end method
	
	/**
	 * Adds a trailing slash to both folders, creates the destination with mkdir, which makes only
	 * one missing level, and moves the file by renaming it; it returns false when the source is
	 * missing, the rename fails or an exception is thrown.
	 */
	private boolean moveFile(String sourceFolderName, String fileName, String destinationFolderName) {
		try {
			
			// verify source path
			String sourcePath = sourceFolderName;
			if (!sourcePath.endsWith("/")) {
				sourcePath += '/';
			}
			sourcePath += fileName;
			
			// verify destination path
			String destinationFolderPath = destinationFolderName;
			if (!destinationFolderPath.endsWith("/")) {
				destinationFolderPath += '/';
			}
			
			File archiveDir = new File(destinationFolderPath);
			if (!archiveDir.exists()) {
				archiveDir.mkdir();
			}
			
			String destinationPath = destinationFolderPath + fileName;
			
			// verify if files exist, if file exist move file from origin to destination
			boolean moved = false;
			File sourceFile = new File(sourcePath);
			if (sourceFile.exists()) {						
				logger.debug("File " + sourcePath + " exists. Going to copy to " + destinationPath + "....");
				File destinationFile = new File(destinationPath);
				if (!destinationFile.exists()) {
					logger.info("moved.." + sourcePath + " to " + destinationPath);
				} else {
					logger.info("overiding file " + sourcePath + " to " + destinationPath + "..");
				}				
				// When the destination already exists, whether renameTo replaces it depends on the
				// platform, so the overwrite message above does not guarantee that the file was
				// replaced.
				moved = sourceFile.renameTo(destinationFile);				
			}
	
			return moved;
		} catch (Exception e) {
			logger.error("Error Moving FILE to Archive" + e);
			return false;
		}
	}
	
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public short getUserType() {
		return userType;
	}

	/**
	 * initParameter overwrites this from the settings on every run, so a value set beforehand does
	 * not survive run().
	 */
	public void setUserType(short userType) {
		this.userType = userType;
	}
	
    /**
     * Reads the native JPEG metadata tree, writes the DPI into both density attributes of the JFIF
     * node with a resolution unit of 1 (dots per inch), and merges the tree back; 300 gives
     * Xdensity and Ydensity of "300".
     */
    private void setDPI(IIOMetadata metadata, int dpi)
			throws IIOInvalidTreeException {
	
		Element metadata_tree = (Element)metadata.getAsTree("javax_imageio_jpeg_image_1.0");
		

		Element el = (Element) metadata_tree.getElementsByTagName("app0JFIF").item(0);
	    el.setAttribute("Xdensity", Integer.toString(dpi) );
	    el.setAttribute("Ydensity", Integer.toString(dpi) );
	    el.setAttribute("resUnits", "1");
	    	    
	    metadata.mergeTree("javax_imageio_jpeg_image_1.0", metadata_tree);
	}
	
	/**
	 * Sends the user's photo to the HR portal through its remote service
	 */
	private void useWS(int hrPortalId, ImageBean image, int userType, ImageRecord imageRecord) {
		try {
			Criteria criteria;
			
			if (userType == 29) {
				// Extern User
				criteria = Query.criteriaFor(ExternalUser.class);
			} else {
				criteria = Query.criteriaFor(InternalUser.class);
			}
	
			// Finds the user whose image id matches this image; hasNext is checked below, so an
			// image with no matching user is skipped without any log.
			criteria.add(Restrictions.isNotNull("image"));
			criteria.add(Restrictions.eq("image.id", new Integer(image.getId())));
	
			// create the projectionList
			ProjectionList pl = Projections.projectionList();
			pl.add(Projections.property("idSubComp"));
			pl.add(Projections.property("userSubject"));
			criteria.setProjection(pl);
			criteria.setPageSize(1);
			Iterator projectionsResult = CriteriaHelper.findByCriteria(criteria, null).iterator();
	
			if (projectionsResult != null && projectionsResult.hasNext()) {
				String idCompany = "";
				String idSubject = "";
				Object[] projectionResult = ((CriteriaResultsDTO) projectionsResult.next()).getColumns();
				// Null columns become empty strings, and the call goes ahead when at least one of
				// the two ids is present.
				if (projectionResult[0] != null) {
					idCompany = projectionResult[0].toString();
				}
				if (projectionResult[1] != null) {
					idSubject = projectionResult[1].toString();
				}
	
				if (idCompany.isEmpty() && idSubject.isEmpty()) {
					logger.error("HRPortal: every fields are empy");
					return;
				}
	
				logger.info("HRPortal subjectId: " + idSubject + " companyId: " + idCompany);
				// The remote HR portal object is looked up by the portal bean's id; a null result
				// stops only this image.
				HrPortal hrPortal = (HrPortal) WSM.sops().getRemote(hrPortalId, (short) 255);
				if (hrPortal == null) {
					logger.error("HRPortal: error while retriving remote obiect");
					return;
				}
	
				HRPhotoResult result = hrPortal.setHRPhoto(idCompany, idSubject);
				logger.debug(result);
				// Codes 1 to 4 return before the success message is logged.
				switch (result.getCode()) {
					case 1:
						logger.error("Error while initializing service");
						return;
					case 2:
						logger.error("No system user with business relationship company " + idCompany + " and subject " + idSubject);
						return;
					case 3:
						logger.error("No image for user with business relationship company " + idCompany + " and subject " + idSubject);
						return;
					case 4:
						logger.error("HR error while importing photo for user with business relationship company " + idCompany + " and subject " + idSubject);
						return;
				}
	
				logger.info("Photo exported for user company " + idCompany + " and subject " + idSubject);
			}
		} catch (Exception e) {
			logger.error("Error while transfering image", e);
		}
	}

} // end class
