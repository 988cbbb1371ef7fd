package axs.export;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xmlrpc.WebServer;

public class AxsDecode
{
	//| Configuration
	private final String CONFIG_FILE = "decoder.properties";

	//| Log
	public static final String LOG_CLASS = "axs.export";

	//| Class Vars
	private GenConfig _cfg = null;
    private Logger _log = null;
    private PgSqlDatabase _dbObj = null;
    private Connection _dbConn = null;
    private String _destDir;
    private String xmlrpc_savePath;
    
    static class PopupAuthenticator extends Authenticator
    {
    	private final AxsDecode outer; 
    	PopupAuthenticator(AxsDecode outer)
    	{
    		this.outer = outer;
    	}
    	
    	// Carico Username & Password automaticamente.
    	// (L'obbiettivo del demone e` di andare avanti da solo).
	    public PasswordAuthentication getPasswordAuthentication()
	    {
	    	String uname = outer._cfg.getProperty("mail.user");
	    	String pwd   = outer._cfg.getProperty("mail.password");
	    	outer._log.debug("Auth With " + uname);
    	    
	    	return new PasswordAuthentication(uname, pwd);
	    }
    }
    
    /**
     * Inizializza l' Sistema di Log Configurando Log4j.
     * Il file di Configurazione e` passato nei paramentri Java.
     */
	private boolean initLog()
	{
	    try
	    {
	        PropertyConfigurator.configure(_cfg);
	        _log = Logger.getLogger(LOG_CLASS + ".Export");
	        _log.debug("Log Abilitato (" + LOG_CLASS + ".Export)");
	        
	        return true;
	    }
	    catch (Exception e)
	    {
	        return false;	
	    }
	}

	/**
	 * Esegue la connessione al Database.
	 * Viene Aperta la connessione e il riferimento alla sola tabella di Export.
	 * 
	 * @return Ritorna true o false in caso di errore.
	 */
	private boolean initDb()
	{
		try
		{
	   		_dbObj = new PgSqlDatabase(_cfg);
		    if (_dbObj.dbConnect() != 0)
		    {
		    	_log.fatal(_dbObj.getErrorMsg());
		    	return false;
		    }

		    _dbConn = _dbObj.getConnection();
		    _log.debug("Connessione Con Il Database OK.");
		    return true;
		}
		catch (Exception e)
		{
			_log.fatal("Connessione Con Il Database Fallita.", e);
		}

	    return false;		
	}
	
	/**
	 * Carica il file di configurazione.
	 * 
	 * @return Ritorna true in caso che il file e` correttamente formattato.
	 */
	private boolean initCfg()
	{
		try
		{
			String cfg = System.getProperty("cfgFile", CONFIG_FILE);
			
			_cfg = new GenConfig(cfg);
			_cfg.load();
			
			return true;
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Esegue la funzione di pulizia e naturalmente la disconnessione dal Dbms.
	 * 
	 * @param cause Errore di terminazione
	 * 0    - in caso di successo
	 * >  0 - in caso di errore
	 */
	private void clean(int cause)
	{
		_log.debug("Uscita. (" + cause + ")");
		
		try
		{
			if (_dbObj != null)
				_dbObj.close();
		}
		catch (Exception ign) { }
		
		_dbObj = null;
		_dbConn = null;
		
		System.exit(cause);
	}
	
	/**
	 * Salva un file allegato nel server pop3.
	 * 
	 * @param part Parte del messaggio contenete l'allegato
	 * @param targetDir Direcotry di destinazione
	 */
	private static String saveAttachment(Part part, String targetDir)
	{
		InputStream input = null;
		try
		{
			String filename = part.getFileName();
			File baseDir = new File(targetDir, "");
			
			//| Informazioni Sul File In Output...
			//| (le informazioni aggiornate alla fine dovrebbero essere corrette).
			File f = new File(targetDir, filename);
			input  = part.getInputStream();
			
			int count=0;
			// se il file esiste
		    while (f.exists())
	    	{
		    	count++;
		    	f = new File(targetDir, filename+"_"+count);
	    	}
		    checkInsideDir(baseDir, f);
		    
	        FileOutputStream output = new FileOutputStream(f);
	        
        	byte[] bytearr = new byte[512];
        	int len=0;
	        try
	        {
	            while ((len = input.read(bytearr)) != -1)
	                output.write(bytearr, 0, len);
	        }
	        catch (IOException exp)
	        {
	            throw exp;
	        }
	        finally 
	        {
	            input.close();
	            output.close();
	        }
		
	        return f.getAbsolutePath();
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			try { if (input != null) input.close(); } catch (IOException ign) { }
		}
		
		return null;
	}
	
	/**
	 * Verifica che il file indicato si trovi all'interno della directory base.
	 * 
	 * @param baseDir Directory base
	 * @param target File da verificare
	 * 
	 * @return Ritorna il file passato in target.
	 */
	private static File checkInsideDir(File baseDir, File target) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		
		if (!target.getCanonicalPath().startsWith(base))
			throw new IOException("Nome file non valido: " + target.getName());
		
		return target;
	}
	
	/**
     * Scarica gli allegati del messaggio.
     * 
     * @param storeDir Directory di destinazione
     * 
     * @return Ritorna i nomi dei file allegati salvati.
     */
	public Vector executePop3(String storeDir)
	{
		Vector fileNames = new Vector();
		Properties props = System.getProperties();
		
		props.put("mail.pop3.host", _cfg.getProperty("mail.pop3.host"));

		Authenticator auth = new PopupAuthenticator(this);
		Session session = Session.getDefaultInstance(props, auth);
		
		Store store = null;
		try
		{
			store = session.getStore(_cfg.getProperty("mail.provider", "pop3"));
			
			store.connect();
			Folder folder = store.getFolder("INBOX");
			folder.open(Folder.READ_WRITE);
			
			Message[] messages = folder.getMessages();
			
			for (int i = 0; i < messages.length; i++)
			{
				Message msg = messages[i];
				int before = fileNames.size();
				boolean failed = false;
				
				Object obj = msg.getContent();
				if (obj instanceof Multipart)
				{
					Multipart multipart = (Multipart) obj;
					
					if (multipart.getCount() != 0)
					{
						for (int j = 0; j < multipart.getCount(); j++)
						{
							Part p = multipart.getBodyPart(j);
		                    String disposition = p.getDisposition();

		                    if (disposition != null && (disposition.equals(Part.ATTACHMENT) || (disposition.equals(Part.INLINE))))
		                    {
		                    	String saved = saveAttachment(p, storeDir);
		                    	if (saved != null)
		                    		fileNames.add(saved);
		                    	else
		                    		failed = true;
		                    }
						}
					}
				}

				//| Un messaggio di cui nessun allegato e` stato salvato resta sul server.
				if (!failed || fileNames.size() > before)
					msg.setFlag(Flags.Flag.DELETED, true);
			}
			
        	folder.close(true);
        	store.close();
		}
		catch (Exception e)
		{
			_log.fatal("Impossibile recuperare i messaggi dal server POP3", e);
			try { if (store != null) store.close(); } catch (Exception ign) { }
		}
        
		return fileNames; 
	}

	/**
	 * Decripta il file.
	 * 
	 * @param fileName File Sorgente
	 * @param destDir Destinazione deve esistere la partizione
	 * @param append Decripta appendendo il risultato al file passato in fileName
	 * 
	 * @return Nome del file generato.
	 * 
	 * Ritorna null in caso di errore.
	 */
	private String executeDecript(String fileName, String destDir, boolean append)
	{
		//
		//| Apertura Sorgente/Destinazione 
		//| Cartella Predefinita => Temp
		File enc = new File(fileName);
		File dec = new File(destDir, enc.getName());
		
		//| Sorgente Crittografica
		DesInputStream dr = new DesInputStream(fileName, _cfg.getProperty("decoder.decrypt.key"));
		InputStream in = dr.getInputStream();
		if (in == null)
			return null;

		//
		//| Destinazione In Chiaro
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(dec, append);
			
			//| Si inizia la copia del file... 
			int readl = 0;
			
	        while ((readl = in.read()) != -1)
	        {
	            if (readl == -1)
	                break;
	            
	        	out.write(readl);
	        }
			
			in.close();
			out.close();
			enc.delete();
			
			return dec.getAbsolutePath();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { in.close(); if (out != null) out.close(); } catch (IOException ign) { }
		}
		
		return null;
	}

	/**
	 * Appende il file sorgente in quello di destinazione.
	 * 
	 * @param src File sorgente, generalmente un file temporaneo.
	 * @param dest Destinazione, file a cui devono essere aggiunte nuove righe.
	 */
	private void append(File src, File dest)
	{
		try
		{
			FileReader fr = new FileReader(src);
			FileWriter fw = new FileWriter(dest, true);
			
			int readl = 0;
			
	        while ((readl = fr.read()) != -1)
	        {
	            if (readl == -1)
	                break;
	            
	        	fw.write(readl);
	        }
			
			fr.close();
			fw.close();
			src.delete();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserisce il dato nel DataBase.
	 * 
	 * @param buf Riga da processare e inserire
	 * 
	 * @return true operazione andata a buon fine.
	 */
	private boolean insertInDb(String buf)
	{
    	AxsTransit cur = new AxsTransit(_cfg);

		if (cur.init(buf))
		{
			_log.debug("Sto Importando Il Transito " + cur.toString());
			return cur.insertInExportTable(_dbConn);
		}

		_log.error("Impossibile inserire il transito " + cur.toString());
		return false;
	}
	
	/**
	 * Trasforma il file passato in insert.
	 * 
     * @param fileName Nome File Di Partenza
	 */
	private void executeDb(String fileName)
	{
		int righe = 0;
		int imp   = 0;
		
		File inputF = new File(fileName); 
		BufferedReader br = null;
	    try
        {
            br = new BufferedReader(new FileReader(inputF));
            String buf;
            
            while ((buf = br.readLine()) != null)
            {
            	++righe;
            	_log.debug("Riga Letta dal File [" + buf + "]");
            	if (insertInDb(buf))
            		++imp;
            }

            br.close();
            _log.info("File Importato. Righe Trovate: " + righe + ". Righe Importate: " + imp); 
        }
        catch (FileNotFoundException e)
        {
            _log.error(e.getMessage(), e);
			e.printStackTrace();
        }
        catch (IOException e)
        {
            _log.error(e.getMessage(), e);
			e.printStackTrace();
        }
        finally
        {
        	try { if (br != null) br.close(); } catch (IOException ign) { }
        }
	}
	
	/**
     * Recupera la lista dei file da elaborare (da directory o da POP3).
     */
	private Vector getInputFiles()
	{
		Vector fileNames = null;
		
		_log.info("Inizio Procedura AxsDecode");
		
		if (_cfg.getBoolProperty("decoder.useDir", false))
		{
			_log.info("Apertura Directory");
			//| Gestione Directory Di Input...
			File dir = new File(_cfg.getProperty("decoder.useDir.dirName"));
        	fileNames = new Vector();
        	File tmp;
        	
			String fNames[] = dir.list();
						
			for (int i = 0; i < fNames.length; ++i)
			{
				tmp = new File(_cfg.getProperty("decoder.useDir.dirName"), fNames[i]);
				if (!tmp.isDirectory())
					fileNames.add(tmp.getAbsolutePath());
			}
		}
		else if (_cfg.getBoolProperty("decoder.email", false))
		{
			_log.info("Inizio Sessione POP3");
			//| Gestione Mail...
			fileNames = executePop3(_cfg.getProperty("decoder.email.tmpDir", "./tmp"));
		}
		
		return fileNames;
	}
	
	public void runXMLRPC()
	{
        _log.info("Inizio servizio XML-RPC");

        boolean paranoid = false;
        
        //! Recupero parametri da cfg
        int port = _cfg.getIntProperty("xmlrpc.port", 9090);
        xmlrpc_savePath = _cfg.getProperty("xmlrpc.savePath", "undef");
        if (xmlrpc_savePath.equals("undef")) 
        {
            if (_log != null) _log.error("Selezionare un path di salvataggio dei file per il servizio xml-rpc.");
            return;
        }
        
        // SERVER SOCKET
        WebServer webserver = null;
        try
        {
            webserver = new WebServer(port);
        }
        catch (Exception e)
        {
            if (_log != null) _log.error("Il servizio xml-rpc non parte sulla porta " + port);
            return;
        }
        
        if (paranoid)
        {
            webserver.setParanoid(true);
            webserver.acceptClient("192.168.0.*");      // Accept all IP addresses on ethernet connection
            webserver.denyClient("192.168.0.253");      // unless explicitly denied
        }
        else
        {
            webserver.setParanoid(false);
        }

        init();
        
      	//| Directory di salvataggio files
    	_destDir = _cfg.getProperty("decoder.out.saveToDir", "./");

        // ASSEGNAZIONE METODI
        webserver.addHandler("FileReceiver", this);
        webserver.addHandler("AxsDecode", this);

        _log.info("Servizio XML-RPC pronto");
	}
	
	public Integer saveFile(byte[] bytes, String name) 
        throws IOException 
    {
    	File file = checkInsideDir(new File(xmlrpc_savePath + "/"), new File(xmlrpc_savePath + "/" + name));
        if (file.exists())
        	_log.info("Overwriting file " + file);
        
        FileOutputStream f = new FileOutputStream(file);
        f.write(bytes);
        f.close();
        _log.info("Saved file " + file + " size = " + bytes.length);
        
        manageFile(file.getAbsolutePath());
        
        return new Integer(bytes.length);
    }    
	
	public Integer appendFile(byte[] bytes, int len, String name, int totalLen, boolean fromScratch) 
        throws IOException 
    {
    	File file = checkInsideDir(new File(xmlrpc_savePath + "/"), new File(xmlrpc_savePath + "/" + name));
    	if (fromScratch)
    		file.delete();
    	
        if (file.exists())
        	_log.info("Appending to file " + file);
        
        FileOutputStream f = new FileOutputStream(file, true);
        f.write(bytes, 0, len);
        f.close();
        file = new File(xmlrpc_savePath + "/" + name);
        _log.info("Saved file " + file + " size = " + file.length());
        
        // e' stato ricevuto tutto il file
        if (totalLen == file.length()) {
            _log.info("Completed file " + file);
        	manageFile(file.getAbsolutePath());
        }
        
        return new Integer(len);
    }	
	
	public boolean run()
	{
		boolean useXmlRpc =  _cfg.getBoolProperty("decoder.xmlrpc", false);
		
		if (useXmlRpc)
		{
			runXMLRPC();
			return false;
		}
		else
		{
			Vector fileNames = getInputFiles();
			
			if (fileNames == null || fileNames.size() == 0)
			{
		        if (_log != null)
		        	_log.error("Selezionare una tipologia di input nel file di config.");
		        return false;
			}
			
	        init();
	        
        	//| Directory di salvataggio files
        	_destDir = _cfg.getProperty("decoder.out.saveToDir", "./");

			String curFileName;
			//| Ripetizione x file in entrambe le modalita di recupero...
        	for (int k = 0; k<fileNames.size(); ++k)
        	{
				curFileName = (String)fileNames.get(k);
				
				manageFile(curFileName);
			}
			
        	_log.info("Fine Procedura di decode");
		}
		
		return true;
	}
	
	private void init()
	{
	    if (_cfg.getBoolProperty("decoder.out.useDb", false))
	    {
			if (!initDb())
			{
				if (_log != null)
					_log.error("Impossibile Stabilire La Connessione Con OrangeLink DB.");
				return;
			}
	    }
	}
	
	private void manageFile(String curFileName)
	{
	    //| Unzip se richiesto...
	    if (_cfg.getBoolProperty("decoder.unzip", false))
	    {
	    	_log.info("Inizio Sessione Unzip Per " + curFileName);
	    	
	        FileUnzipper funz = new FileUnzipper(curFileName, _log);
	        
	        if (funz.unzipFile(_cfg.getProperty("decoder.unzip.tmpDir", "."), true))
	        	curFileName = funz.getOutfileName();
	    }

	    //| Decrypt se richiesto...
        if (_cfg.getBoolProperty("decoder.decrypt", false))
        {
        	_log.info("Inizio Sessione Decript Per " + curFileName);
        	
        	curFileName = executeDecript(curFileName, _cfg.getProperty("decoder.decript.tmpDir"), false);
        	if (curFileName == null)
        		return;
        }

        //| DB se richiesto...
        if (_cfg.getBoolProperty("decoder.out.useDb", false))
        {
        	_log.info("Inizio Sessione Database Per " + curFileName);
        	
        	executeDb(curFileName);
        }

        //| Altrimenti lo si va sempre a spostare
        File moveMe = new File(curFileName);
        File moveTo = new File(_destDir, moveMe.getName());

        if (moveTo.exists())
        {
        	_log.info("Append del file " + moveMe.getAbsolutePath() + " in " + moveTo.getAbsolutePath());
        	append(moveMe, moveTo);
        }
        else
        {
        	_log.info("Sposto il file " + moveMe.getAbsolutePath() + " in " + moveTo.getAbsolutePath());
        	moveMe.renameTo(moveTo);
        }
    }
	
	/**
     * Main entry point per applicazione.
     */
	public static void main(String[] args)
	{
        AxsDecode app = new AxsDecode();
    
        if (!app.initCfg())
        {
        	System.err.println("Impossibile Inizializzare l'applicazione.");
        	System.exit(-1);
        }
        else if (!app.initLog())
        {
        	System.err.println("Impossibile Abilitare Il Log.");
        	System.exit(-2);
        }
        // eseguo
        else if (app.run())
        {
        	app.clean(0);
        }
	}
}
