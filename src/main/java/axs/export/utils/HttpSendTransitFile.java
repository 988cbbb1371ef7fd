/*
 * Uploads every regular file of a working directory as a multipart POST to a configured GPWEB URL
 * and archives each accepted file. The constructor reads all settings once. sendFileViaHttp then
 * reuses six shared form fields and adds one file part per request. It judges the HTTP status with
 * checkIfResultIsInArray and, on success, calls storeOutputFixed, which moves the file under a
 * timestamped name. sendFileViaHttp rewrites the working directory field and storeOutputFixed
 * later reads it, so that call order matters.
 */
package axs.export.utils;

import axs.export.GenericConfigurator;
import axs.export.MyLogger;
import axs.util.SysUtils;

import java.io.File;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * classe che gestisce l'invio di un file tramite http alla
 * nuova piattaforma ( da testare da spostare in nuova libreria )
 */
public class HttpSendTransitFile {

    private MyLogger logger;
    static int timeout=2000;
    static int maxLen=2000;
    static String fileNames="tmp.txt";

    private GenericConfigurator gConf;
    boolean sovrascrivi;
    String url;
    String clientScope;
    String terminalCode;
    String terminalGroup;
    String password;
    String user;
    String transactionsFileType;
    String filePath;
    String wrkDir;//directory

    //valori passati
    boolean  proxyEnable;
    String  proxyHost;
    int proxyPort;
    String proxyUser;
    String proxyPassword;
    String resultOk;
    String resultMessageArray[];
    int sslCertificatePolicy;
    /**
     * This value of the SSL certificate policy property makes the sender accept any server
     * certificate; the default 0 leaves normal checking in place.
     */
    final int SSLIGNORE=1;


   // Constructors
    /**
     * Costruttore della classe
     * @param gc GenericConfigurator
     */
    public HttpSendTransitFile(GenericConfigurator gc,String workingDir,MyLogger logger) {

        gConf = gc;
        sovrascrivi = gConf.getBoolProperty("send.transaction.GPWEB.overwrite", true);
        url = gConf.getProperty("send.transaction.GPWEB.url");
        clientScope = gConf.getProperty("send.transaction.GPWEB.clientScope");
        terminalCode = gConf.getProperty("send.transaction.GPWEB.terminalCode");
        terminalGroup = gConf.getProperty("send.transaction.GPWEB.terminalGroup");
        password = gConf.getProperty("send.transaction.GPWEB.password");
        user = gConf.getProperty("send.transaction.GPWEB.user");
        transactionsFileType = gConf.getProperty("send.transaction.GPWEB.transactionsFileType");
        wrkDir=workingDir;
        this.logger= logger;
        //proxy
        proxyEnable=gConf.getBoolProperty("send.transaction.GPWEB.proxy.enable",false);
        proxyHost=gConf.getProperty("send.transaction.GPWEB.proxy.host");
        proxyPort=gConf.getIntProperty("send.transaction.GPWEB.proxy.port",0);
        proxyUser=gConf.getProperty("send.transaction.GPWEB.proxy.user");
        proxyPassword=gConf.getProperty("send.transaction.GPWEB.proxy.password");
        // Accepted status codes come as a comma-separated list, split here once; with the default
        // "200,202", both 200 and 202 count as success.
        resultOk=gConf.getProperty("send.transaction.GPWEB.result.code.ok","200,202");
        resultMessageArray=resultOk.split(",");
        sslCertificatePolicy=gConf.getIntProperty("send.transaction.GPWEB.policy.ssl.certificate",0);

    }



    public boolean sendFileViaHttp(){

        logger.debug("Gpweb working dir before adjust = "+wrkDir);
        wrkDir=  SysUtils.adjustPath(wrkDir);
        logger.info("Gpweb workingdir =  "+wrkDir);
        File dir = new File(wrkDir);
        
        // list() gives null when the path is not a readable directory, and then the whole send
        // reports false before any request is made.
        String[] children = dir.list();
        if (children == null) return false;
        logger.debug("Found "+children.length+" to send" );
        try {
            // The six text fields are built once and shared by every file's request; nulling
            // transfer encoding and content type keeps those headers off each part, so the fields
            // arrive as plain form fields.
            StringPart spart1 = new StringPart("ClientScope",clientScope);
            spart1.setTransferEncoding(null);
            spart1.setContentType(null);
            logger.debug("ClientScope = "+clientScope);
            StringPart spart2 = new StringPart("TerminalCode",terminalCode);
            spart2.setTransferEncoding(null);
            spart2.setContentType(null);
            logger.debug("TerminalCode = "+terminalCode);
            StringPart spart3= new StringPart("terminalGroup",terminalGroup);
            spart3.setTransferEncoding(null);
            spart3.setContentType(null);
            logger.debug("TerminalGroup = "+terminalGroup);
            StringPart spart4= new StringPart("Password",password);
            spart4.setTransferEncoding(null);
            spart4.setContentType(null);
            StringPart spart5= new StringPart("User",user);
            spart5.setTransferEncoding(null);
            spart5.setContentType(null);
            StringPart spart6= new StringPart("TransactionsFileType",transactionsFileType);
            spart6.setTransferEncoding(null);
            spart6.setContentType(null);
            logger.debug("TransactionsFileType = "+transactionsFileType);

            for (int i=0; i<children.length; i++) {
                logger.debug("Sending file "+children[i]);
                File f = new File(wrkDir,children[i]);
                // Subdirectories are skipped; only files directly in the working directory are
                // sent.
                if (f.isDirectory()){
                	logger.debug("This is a directory. skip");
                	continue;
                }
                String pathname=f.getAbsolutePath();
                logger.info("Start HTTP session for ["+pathname+"]");
                logger.info("with name ["+f.getName()+"]");
                //ignore ssl if it is required
                 if (this.sslCertificatePolicy==SSLIGNORE){
                     logger.debug("Ignore Ssl");
                    try{
                       Protocol.unregisterProtocol("https");
                       Protocol.registerProtocol("https",new Protocol("https",new  EasySSLProtocolSocketFactory(),443));
                     }
                     catch (GeneralSecurityException e){
                            logger.error("Error skipping certificate auth = "+e);
                     }
                 }
                 // Each file gets a new client; when the proxy is enabled, its host and
                 // credentials are set on that client before the request.
                 HttpClient httpclient = new HttpClient();
                 logger.debug("Http Url to call = "+url);
                 PostMethod filePost = new PostMethod(url);
                  if (proxyEnable){
                     logger.debug("Proxy Authentication enabled! Parameters are: PROXYHOST="+proxyHost+", PROXYPORT="+proxyPort+", PROXYUSER="+proxyUser+", PROXYPASSWORD=****")  ;
                     AuthScope a=new AuthScope(proxyHost,proxyPort);
                     UsernamePasswordCredentials cred= new UsernamePasswordCredentials(proxyUser,proxyPassword);
                     httpclient.getHostConfiguration().setProxy(proxyHost,proxyPort);
                     httpclient.getState().setProxyCredentials(a,cred);
                 }
                 // Use the FilePart class to represent a file to upload. FilePart
                 // requires the name of the form parameter and the actual file to
                 // upload.
      try{

         FilePart spart7 = new FilePart("Transactions",f);
         spart7.setTransferEncoding(null);
         Part[] parts = {spart1,spart2,spart3,spart4,spart5,spart6,spart7};
         filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
         // executeMethod returns the HTTP status, which alone decides success; the response body
         // is only logged.
         int response =httpclient.executeMethod(filePost);
         String message=(filePost.getResponseBodyAsString());
         logger.debug("RESULT VALUE = "+response);
         logger.debug(message);
         //if result is ok
         boolean success=checkIfResultIsInArray(response);
         if (success){
              logger.info("File sucesfully sent (result = "+response+")");
              // Only accepted files are moved away; a rejected or failed file stays in the working
              // directory and is sent again by the next call. When no store directory is
              // configured, even accepted files stay.
              storeOutputFixed(children[i]);
            }
         else{
            logger.error("Can't send file. Result code = "+response);
         }

            }
            catch (Exception e){
            	// A failure for one file is logged and the loop goes on with the next one; the
            	// finally block releases the connection in either case.
            	logger.error("Execption while calling post method "+e.getMessage());
            }
            finally {
            	filePost.releaseConnection();
            }
          }
         // Returns true once the loop ends, whatever the outcome of each file; false comes only
         // from a missing directory listing or an exception outside the per-file try.
         return true; 
           }
        catch (Exception e){
        	logger.error("Errore in configurazione "+e);
        	return false;
        }
    }


 /**
  * Parses the configured codes in order and returns at the first match. Any parse error is caught
  * and yields false, so later codes are not tried. For example, "200, 202" leaves " 202" with a
  * leading space, which fails to parse.
  */
 private boolean checkIfResultIsInArray(int result){
  try{


    for (int i=0;i<resultMessageArray.length;i++){
        int code=Integer.parseInt(resultMessageArray[i]);
        if (code== result){
        	logger.debug("Result ok found ="+resultMessageArray[i]);
          return  true;
        }
    }
  return false;
  }
  catch (Exception e){
    logger.error("Error while checkIfResultIsInArray "+e);
    return false;
  }



 }


 /**
  * Metodo che sposta il file inviato nella directory di storico.
  * @param fileName nome del file inviato
  */
 private void storeOutputFixed(String fileName){
  logger.debug("Storing file name = "+fileName);
  String storeDir;
  String originPath=wrkDir;
  // Without the storedir property the file is left in place; a failed renameTo only logs a warning
  // and likewise leaves the file to be sent again.
  storeDir = gConf.getProperty("send.transaction.GPWEB.storedir", null);
  String newName= getBackUpFileName(fileName);
   if (storeDir != null) {
            File from = new File(originPath, fileName);
            File to = new File(storeDir, newName);
            if (!from.renameTo(to)) {
                logger.warn("Cannot store file in directory [" + storeDir + "]");
            } else {
                logger.info("File moved to " + to.getPath());
            }
        }
 }

 private String getBackUpFileName(String fileName){
  // The suffix is an underscore plus year, month, day, hour and minute, so a file of the same name
  // stored twice in one minute gets the same target name.
  SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HHmm");
  String date = df.format(new Date(System.currentTimeMillis()));
  return fileName+"_"+date;
}




}
