package axs.export.webservices.client;

import axs.export.GenericConfigurator;
import axs.export.MyLogger;
import axs.export.utils.HrPortalConnection;
import axs.object.beans.HrPortalBean;
import axs.util.SysUtils;
import axs.util.classloader.ClassUtils;
import axs.utilities.proxy.AxsIgnoreSslCertificate;
import axs.utilities.proxy.AxsProxyAuthenticator;
import axs.utilities.proxy.AxsProxySelector;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ProxySelector;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import localhost.ws.usws_fwbterminals.UswsFwbterminalsWS;
import localhost.ws.usws_fwbterminals.UswsFwbterminalsWSService;

import org.apache.commons.io.FileUtils;

public class WebServicesTransitClient
{
	private static final String TIMEOUT_MSEC = "send.transaction.HRPortal.timeout.millisec";
	private static final int DEF_TIMEOUT_MSEC = 2000;
	
	/** Classe preposta alla gestione del LOG delle informazioni. */
	private MyLogger logger = null;
	/** Url End Pont */
	private String targetEndPoint = "http://localhost:80/HRtestWS/servlet/usws_fwbterminals";
	/** File di configurazione Server */
	private GenericConfigurator gConf;
	
	/** Application Code */
	private String application;
	/** RoomCode*/
	private String environmentCode;
	/** PlantCode */
	private String plantCode;
	/** Card CODE */
	private String cardCode;
	/** Company Code */
	private String company;
	/** Password */
	private String password;
	/** UserName */
	private String userName;
	/** File name */
	private String nomeFile;
	/** station */
	private String station;
	
	/** Flag di utilizzo del Proxy */
	private final boolean proxyEnable;
	/** Host name del Proxy da utilizzare */
	private String proxyHost;
	/** Port of Proxy to use */
	private int proxyPort;
	/** Username utilizzato per l'accesso al Proxy */
	private final String proxyUser;
	/** Password utilizzata per l'accesso al Proxy */
	private final String proxyPassword;
	/** Result to check */
	private String resultOk;
	/** Codice usato per testare la buona riuscita della spedizione */
	private String[] resultMessageArray;
	/** Working Directory */
	private String wrkDir;
	/** Timeout for Web service in milliseconds*/
	private final int timeoutMillisec;
	/** Prefix to add to the generated artifact */
	private String prefix;
	/** Suffix to add to the generated artifact */
	private String suffix;
	/** HR Portal Connection Object */
	private HrPortalBean hrPortalObjectSettings;
	
	/**
	 * Costruttore
	 * 
	 * @param gConf ServerConf da cui legge
	 * @param wrkDir Workind Directory
	 * 
	 * @param hrPortalObjectSettings
	 */
	public WebServicesTransitClient(GenericConfigurator gConf, String wrkDir, MyLogger logger, HrPortalBean hrPortalObjectSettings)
	{
		this.hrPortalObjectSettings = hrPortalObjectSettings;
		this.logger = logger;
		this.wrkDir = wrkDir;
		this.gConf = gConf;
		
		targetEndPoint = HrPortalConnection.getUrlToCallString(hrPortalObjectSettings);
		
		application  = this.gConf.getProperty("send.transaction.HRPortal.application", "ERM");
		environmentCode = this.gConf.getProperty("send.transaction.HRPortal.environmentCode", "000001");
		plantCode = this.gConf.getProperty("send.transaction.HRPortal.plantCode", "01");
		cardCode = this.gConf.getProperty("send.transaction.HRPortal.cardCode", "0000000000");
		company = hrPortalObjectSettings.getEnvironmentcode();
		password = hrPortalObjectSettings.getPassword();
		userName = hrPortalObjectSettings.getUserName();
		nomeFile = this.gConf.getProperty("send.transaction.HRPortal.fileName", "transiti.txt");
		station = this.gConf.getProperty("send.transaction.HRPortal.station", "");

		proxyEnable = hrPortalObjectSettings.isProxyEnabled();
		proxyHost = hrPortalObjectSettings.getProxyName();
		proxyPort = hrPortalObjectSettings.getProxyPort();
		proxyUser = hrPortalObjectSettings.getProxyUserName();
		proxyPassword = hrPortalObjectSettings.getProxyPwd();
		
		resultOk = this.gConf.getProperty("send.transaction.HRPortal.result.code.ok", "true");
		resultMessageArray = resultOk.split(",");
		
		prefix = this.gConf.getProperty("send.transaction.HRPortal.flow.prefix", "<![CDATA[");
		suffix = this.gConf.getProperty("send.transaction.HRPortal.flow.suffix", "]]>");

		timeoutMillisec = gConf.getIntProperty(TIMEOUT_MSEC, DEF_TIMEOUT_MSEC);
	}

	/**
	 * Manages the files inside the file transit.<br>
	 * For each file I call the method that creates and send the file, then do the backup of file 
	 * @return TRUE: the procedure is done, FALSE: something has gone wrong
	 */
	public boolean manageFileTransitToSend() {
		File fileWorkDir;
		logger.debug("Gpweb working dir before adjust = " + this.wrkDir);
		this.wrkDir = SysUtils.adjustPath(this.wrkDir);
		logger.info("Gpweb workingdir =  " + this.wrkDir);
		fileWorkDir = new File( this.wrkDir );
		if (!(fileWorkDir.exists() && fileWorkDir.isDirectory()))
		{
			logger.error("The directory [" + this.wrkDir + "] doesn't exist");
			return false;
		}
	
		String[] listFiles = fileWorkDir.list();
		logger.debug("Found "+listFiles.length+" files/directory");
		/* For each file store the items */
		for(String fileNameElement : listFiles)
		{
			File currentFile = new File(this.wrkDir, fileNameElement);
			if(!currentFile.isDirectory())
			{
				logger.debug("Sending file "+fileNameElement);
				//read file content to String
				try{
					String fileContent = FileUtils.readFileToString(currentFile);
			        
					//sending via web service (the backup is done by sendTransit)
					boolean isSent = sendTransit(fileContent, currentFile.getName());
					if(!isSent){
						logger.debug("Impossible to send Return. isSent = " + isSent);
						return false;
					}
				} catch(IOException e){
					logger.error("manageFileTransitToSend = " + e);
					return false;
				}
			}else{
				logger.debug("Skipping directory = " + currentFile.getName());
			}
		}
		return true;
	}

	public boolean sendTransit(String fileContent, String fileNameTransit) {
		logger.debug("SendTransit Client - sendTransit() has been called. "
				+ "Target EndPoint = " + this.targetEndPoint);

		try {
	        URL resource = ClassUtils.getResource("usws_fwbterminals.wsdl");
	        URL url = new URL(targetEndPoint);
	        logger.debug("Endpoint "+url);
	        QName qualifiedName = new QName("http://usws_fwbterminals.ws.localhost/", "usws_fwbterminalsWSService");
	      
	        if(this.proxyEnable){
	        	/* Configure users proxy */
				List proxyUrls = new ArrayList();
				proxyUrls.add(url);
	
				ProxySelector.setDefault(new AxsProxySelector(this.proxyHost, Integer.toString(this.proxyPort), proxyUrls));
				Authenticator.setDefault(new AxsProxyAuthenticator(this.proxyUser, this.proxyPassword));
			} else
			{
				logger.debug("proxy configuration OFF");
			}

	    	UswsFwbterminalsWSService serviceSource = new UswsFwbterminalsWSService(resource, qualifiedName) ;
	    	UswsFwbterminalsWS aUswsFwbterminalsWSPort;
			aUswsFwbterminalsWSPort = serviceSource.getUswsFwbterminalsWSPort();
	        BindingProvider bp = (BindingProvider)aUswsFwbterminalsWSPort;// PORT
	        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, targetEndPoint);
	        
			// configuration Request Context timeout and authentication
			this.hrPortalObjectSettings.configurationRequestContext(bp, //
					this.timeoutMillisec);
			
			if(this.hrPortalObjectSettings.isSslPolicyIgnore()){
				logger.debug("Ignore Ssl");
				AxsIgnoreSslCertificate.ingoreSslCertificate();
			}
			logger.debug("application = " + application);
			logger.debug("roomCode = " + environmentCode);
			logger.debug("plantCode = " + plantCode);
			logger.debug("cardCode = " + cardCode);
			logger.debug("company = " + company);
			logger.debug("password = ****");
			logger.debug("userName = " + userName);
			logger.debug("nomeFile = " + nomeFile);
			logger.debug("station = " + station);
			
	        String resultStr = aUswsFwbterminalsWSPort.uswsFwbterminalsRun(userName, password, company, 
	    			     environmentCode,//roomCode, 
	    			     application, 
	    			     cardCode,//badge,
	    			     plantCode,//plantCode, 
	    			     station,//stazione,
	    			     nomeFile,//nomeFile,
	    			     prefix
	    					+ fileContent
	    					+ suffix);
	    	logger.debug("Sent via WEBSERVICE Result= "+resultStr);
	    	
	    	boolean isResultInArray = checkIfResultIsInArray(resultStr, fileNameTransit);
	    	if(isResultInArray){
				logger.debug("File sent .result = "+resultStr);
			}else{
				logger.error("Can't send file. Result code = "+resultStr);
				return false;
			}
			storeOutputFixed(fileNameTransit);
	        return true;
        
		} catch (Exception e){
			logger.error("Send Transit WebServices error = " + e);		
			return false;
		}
	}


	/**
	 * Verify Result if is inside array otherwise cannot send file
	 * 
	 * @param resultStr Result from webService Method
	 * @return true ok, false otherwise
	 */
	private boolean checkIfResultIsInArray(String resultStr, String fileName)
	{
		int x;
		try {

			for (x = 0; x < resultMessageArray.length; ++x)
			{
				if (resultMessageArray[x].equals(resultStr))
				{
					logger.debug("Result ok found ="+resultMessageArray[x]);
					return true;
				}
			}

			logger.debug("Unable to send file ="+fileName);

			return false;
		} catch (Exception e) {

			logger.error("Error while checkIfResultIsInArray "+e);
			return true;
		}
	}

	/**
	 * Store file fixed in store dir
	 * 
	 * @param fileName File Name
	 */
	private void storeOutputFixed(String fileName) 
	{
		logger.debug("Storing file name = "+fileName);
		String storeDir = gConf.getProperty("send.transaction.HRPortal.storedir", null);
		logger.info("send.transaction.HRPortal.storedir = "+ storeDir);
		
		if (storeDir == null)
			return;

		if (!axs.util.file.FileUtils.isDirectory(storeDir))
		{
			logger.error("The directory [" + storeDir + "] doesn't exist");
			return;
		}

		/* Construct the paths of file input and file store */
		String outStoreFile = getBackUpFileName(fileName);
		File fInFile = new File(this.wrkDir, fileName);
		File fOutStoreFile = new File(storeDir, outStoreFile);

		/* Move the file into the folder */
		if (!fInFile.renameTo(fOutStoreFile))
		{
			logger.warn("Cannot store file in directory [" + storeDir + "]");		
			return;
		}
		logger.info("File moved to "+fOutStoreFile.getPath());
	}

	/**
	 * Generate Back up File Name 
	 * 
	 * @param fileName 
	 * @return fileName content it 
	 * */	
	private String getBackUpFileName(String fileName) {
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy_MM_dd_HHmm");
		return fileName+"_"+dateTimeFormat.format(new Date(System.currentTimeMillis()));
	}
	
}
