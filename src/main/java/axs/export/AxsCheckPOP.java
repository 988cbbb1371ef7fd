package axs.export;

import axs.util.SysUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Tracks exported files until a confirmation arrives over POP3. A file waits in the source
 * directory, moves to the not-confirmed directory once late, and moves to the confirmed directory
 * when a reply names it. Queue changes stay in memory until store() is called.
 */
public class AxsCheckPOP {
    /**
     * Every stored date uses this pattern and is parsed back with it. kk is the hour from 1 to 24,
     * and yy is a two-digit year.
     */
    private static final String DATE_FORMAT = "dd/MM/yy:kk:mm:ss:SS";
    /**
     * Kept as text because they are passed as strings to getHourAsLong and getDayAsLong.
     */
    private static final String HOURS_BEYOUND_CONTROL = "24";
    private static final String NUMBER_OF_GUARD_DAY   = "5";
    private static final int    MAX_NUMBER_OF_SEND    = 3;

    private MyLogger _log = null;
    private GenericConfigurator _cfg = null;
    private Attach _atch = null;
    private String _confirmedDir = null;
    private String _notConfirmedDir = null;
    private String _sourceDir = null;
    private String _hoursBeyoundControl = null;
    private String _numberOfGuardDays = null;
    private int _maxNumberOfSend = 0;

/**
 *   costruttore
 */
public AxsCheckPOP(MyLogger l, GenericConfigurator c) {
    l.debug("AxsCheckPOP.AxsCheckPOP()");
    _cfg = c;
    _log = l;
    init();
}


public void init() {
    _log.debug("AxsCheckPOP.init()");

    // inizializzo le variabili di conf.
    _atch = new Attach(_cfg.getProperty("transaction.check.workDir","c:/tmp/attach"));
    _hoursBeyoundControl = _cfg.getProperty("transaction.check.hoursBeyoundControl", HOURS_BEYOUND_CONTROL);
    _numberOfGuardDays = _cfg.getProperty("transaction.check.numberOfGuardDays", NUMBER_OF_GUARD_DAY);
    _maxNumberOfSend = _cfg.getIntProperty("transaction.check.maxNumberOfSend", MAX_NUMBER_OF_SEND);
    _sourceDir=_cfg.getProperty("mail.storedir", _cfg.getProperty("ftp.storedir","c:/tmp"));
    _log.debug("ftp.storedir before adjust " + _sourceDir);
    _sourceDir=SysUtils.adjustPath(_sourceDir);
    _log.info("ftp.storedir = " + _sourceDir);
    _confirmedDir = _cfg.getProperty("transaction.check.confirmedDir", "c:/tmp/confirmed");
    _log.debug("transaction.check.confirmedDir before adjust " + _confirmedDir);
    _confirmedDir = SysUtils.adjustPath(_confirmedDir);
    _log.debug("transaction.check.confirmedDir =" +_confirmedDir);
    _notConfirmedDir=_cfg.getProperty("transaction.check.notConfirmedDir", "c:/tmp/notconfirmed");
    _log.debug("transaction.check.notConfirmedDir before adjust =" + _notConfirmedDir);
    _notConfirmedDir= SysUtils.adjustPath(_notConfirmedDir);
    _log.debug("transaction.check.notConfirmedDir = " + _notConfirmedDir);
    // A failed load is only logged, and the queue then starts empty.
    _atch.load();
    _log.debug(_atch.getMessage());

} // init()



/**
 *   recupera il nome del file di attach e introduce nella coda la nuova informazione
 */
public boolean insertAttach(String attachName) {

    _log.debug("AxsCheckPOP.insertAttach()");
    boolean retVal = false;

    // verifico validità del nome dell'attach
    if (null != attachName) {
	String newName = attachName.trim();
	if (newName.length() != 0) {
	    // creazione della data corrente
	    String actualDate = getCurrentDate ();

	    // inserimento delle informazioni in memoria
	    _log.debug("Inserisco attach : nome (" + newName + ") data di inserimento (" + actualDate + ")");

	    // A name already queued is replaced, which resets its date and its send count to zero.
	    retVal = _atch.setUnit(new AttachUnit(newName,
					actualDate,
					0));

	    _log.debug(_atch.getMessage());
	} else {
	    _log.error("Il nome dell'attach è composto da una stringa vuota!");
	}
    } else {
	_log.error("Il nome dell'attach è composto da una stringa nulla (null)!");
    }
    return retVal;
}


public boolean deteleAttach(String name) {
    _log.debug("AxsCheckPOP.deteleAttach()");
    boolean retVal = false;

    // verifico validità del nome dell'attach
    if (null != name) {
	String attachName = name.trim();
	if (attachName.length() != 0) {
	    if (_atch.containsKey (attachName)) {
		_atch.remove(attachName);
		retVal = true;
		_log.debug("Rimosso l'attach " + attachName);
	    } else {
		_log.error("L'attach " + attachName + " non è contenuto in memoria!");
	    }
	} else {
	    _log.error("Il nome dell'attach è composto da una stringa vuota!");
	}
    } else {
	_log.error("Il nome dell'attach è composto da una stringa nulla (null)!");
    }
    return retVal;
}

public boolean load() {
    _log.debug("AxsCheckPOP.load()");
    boolean retVal = _atch.load();
    _log.debug(_atch.getMessage());
    return retVal;
}


public boolean store() {
    _log.debug("AxsCheckPOP.store()");
    boolean retVal = _atch.store();
    _log.debug(_atch.getMessage());
    return retVal;
}

public void incrementNumberOfSend(String key) {
    _log.debug("AxsCheckPOP.incrementNumberOfSend()");
    _atch.incrementNumberOfSend(key);
    _log.debug(_atch.getMessage());
}

public void purge() {
    _log.debug("AxsCheckPOP.purge()");
    if (!_atch.isEmpty()) {
	// creo una lista temporanea
	LinkedList deletionQueue = new LinkedList();
	// Keys to drop are collected first and removed after the loop. Removing from the map while
	// iterating its key set would throw ConcurrentModificationException.
	Iterator itr = _atch.keySet().iterator();
	// recupero la data corrente
	String actualDate = getCurrentDate();
	while (itr.hasNext()) {
	    String key = (String)itr.next();
	    AttachUnit unit = (AttachUnit)_atch.get(key);

	    /* verifica se l'attach è ancora valido o bisogna rispedire l'email
	       dovuta al mancato invio della conferma */
	    if (!verifyTimeRangeAsDays(actualDate, unit.getDate(), _numberOfGuardDays)
	    || unit.getSend() >= _maxNumberOfSend) {
		// An entry goes when it is older than the guard days or has been sent maxNumberOfSend
		// times. With 5 days, one stored 6 days ago is dropped. A count of 0 means the file never
		// left the source directory; otherwise executeWarningEmail has moved it to the
		// not-confirmed directory.
		if (unit.getSend() == 0) {
		    removeFile(_sourceDir, unit.getName());
		} else {
		    removeFile(_notConfirmedDir, unit.getName());
		}

		// metto in lista che va cancellato
		deletionQueue.add(key);

		_log.debug("Rimuovo l'attach (" + unit.getName() + ") memorizzato il (" + unit.getDate()
			    +") N° richiami (" + unit.getSend() + ")");
	    } // if (!verifyTimeRangeAsDays(actualDate, unit...
	} // while (itr.hasNext())

	// controllo di avere qualcosa da cancellare
	if (!deletionQueue.isEmpty()) {
	    // cancello
	    itr = deletionQueue.iterator();
	    while (itr.hasNext()) {
		String key = (String)itr.next();
		_atch.remove(key);
	    }
	} // if (!deletionQueue)
    } // if (!_atch.isEmpty())
}

public boolean executeWarningEmail() {
    boolean retVal = false;
    _log.debug("AxsCheckPOP.executeWarningEmail()");
    if (!_atch.isEmpty()) {

	// configurazione email
	String smtpHost  = _cfg.getProperty("transaction.check.smtp.host");
	String transportProtocol = _cfg.getProperty("transaction.check.transport.protocol", "smtp");
	String user      = _cfg.getProperty("transaction.check.user","");
	String password  = _cfg.getProperty("transaction.check.password","");

	// Only the exact string "true" switches to smtps.
	if (_cfg.getProperty("transaction.use.SSL", "false").equals("true")) {
	    transportProtocol = "smtps"; // nuova modalità comunicazioni protette
	}

	// These are the JVM-wide system properties, so the values stay set after this call. sendEmail
	// writes the same keys from its own settings.
	Properties props = System.getProperties();
	// If the host is not configured and getProperty returns null, setProperty throws
	// NullPointerException.
	props.setProperty("mail.smtp.host", smtpHost);
	props.setProperty("mail.transport.protocol", transportProtocol);
	props.setProperty("mail.user", user);
	props.setProperty("mail.password", password);

	Session session = Session.getInstance(props, null);
	session.setDebug(false);

	Iterator itr = _atch.keySet().iterator();
	// recupero la data corrente
	String actualDate = getCurrentDate();
	String message = "I seguenti attach risultano non essere stati ricevuti correttamente : \n\n";
	int entryNumber = 1;
	boolean sendWarning = false;
	while (itr.hasNext()) {
	    String key = (String)itr.next();
	    AttachUnit unit = (AttachUnit)_atch.get(key);

	    // An entry is late once the configured hours (default 24) have passed since insertion.
	    if (!verifyTimeRangeAsHours (actualDate, unit.getDate(), _hoursBeyoundControl)){
		// The count shown is the value after this pass's increment.
		String actualLog = "  (" + entryNumber + ") " + unit.getName() + "  spedito il " + unit.getDate() + "  n° richiami " + (unit.getSend() + 1);
		message += actualLog + "\n";
		_log.debug(actualLog);

		// sposto il file nella dir dei non confermati
		if (unit.getSend() == 0) {
		    // This is checked before the increment below. Only the first warning moves the file,
		    // and later ones find it already in the not-confirmed directory.
		    moveFile(_sourceDir, _notConfirmedDir, unit.getName());
		}

		// incrementa il numero di invii dell'attach
		unit.incrementaSend();
		// The count is raised in memory whether or not the mail below goes out.
		sendWarning = true;

		// imposto la nuova ricerca
		++ entryNumber;
	    } // if (!verifyTimeRangeAsHours...
	} // while (itr.hasNext())

	// When no entry is late, no mail is sent, and the call still reports success.
	if (sendWarning) {
	    try {
		Message msg = new MimeMessage(session); // oggetto del messaggio

		String from = _cfg.getProperty("transaction.check.from","Transaction@sender.example");
		String to = _cfg.getProperty("transaction.check.to");
		String subject = _cfg.getProperty("transaction.check.subject", "Warning Transaction.axs");

		_log.debug("Invio email a : ");
		_log.debug("     host     -> " + smtpHost);
		_log.debug("     protocol -> " + transportProtocol);
		_log.debug("     user     -> " + user);
		_log.debug("     password -> " + "****");
		_log.debug("     from     -> " + from);
		_log.debug("     to       -> " + to);
		_log.debug("     subject  -> " + subject);

		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
		msg.setSubject(subject);

		// crea il contenitore del messaggio
		Multipart mp = new MimeMultipart();

		// crea la prima parte dell' email, solo il testo
		MimeBodyPart p = new MimeBodyPart();
		p.setText(message);

		// composizione del messaggio
		mp.addBodyPart(p);

		msg.setContent(mp);
		msg.setSentDate(new Date());

		Transport.send (msg);
		retVal = true;
	    } catch (Exception e) {
		_log.error("Impossibile inviare la mail di warning!", e);
	    }
	} else {
	    retVal = true;
	}
    } else {
	_log.debug("Non ci sono attach memorizzati in attach.ser");
	retVal = true;
    }
    return retVal;
}

public boolean executeEmail() {
    _log.debug("AxsCheckPOP.executeEmail()");
    boolean retVal = true;
    Iterator itr = _atch.keySet().iterator();
    // recupero la data corrente
    String actualDate = getCurrentDate();
    while (itr.hasNext()) {
	String key = (String)itr.next();
	AttachUnit unit = (AttachUnit)_atch.get(key);

	// Reads the file from the not-confirmed directory, so it relies on executeWarningEmail having
	// moved a first-time late file there. Neither count nor date changes here, so each call
	// resends every late entry.
	if (!verifyTimeRangeAsHours (actualDate, unit.getDate(), _hoursBeyoundControl)){
	    retVal &= sendEmail(_notConfirmedDir + "/" + unit.getName());
	}
    } // while (itr.hasNext())
    return retVal;
}

public boolean executePop3() {
    boolean retVal = false;
    _log.debug("AxsCheckPOP.executePop3()");

    Properties props = System.getProperties();
    String popHost = _cfg.getProperty("transaction.check.pop3.host");
    String popProvider = _cfg.getProperty("transaction.check.pop3.provider", "pop3");
    String popUser = _cfg.getProperty("transaction.check.pop3.user");
    String popPsw = _cfg.getProperty("transaction.check.pop3.password");

    props.put("mail.pop3.host", popHost);

    _log.debug("Eseguo il POP da : ");
    _log.debug("     host     -> " + popHost);
    _log.debug("     provider -> " + popProvider);
    _log.debug("     user     -> " + popUser);
    _log.debug("     password -> " + (popPsw != null ? "****" : null));

    Store store = null;
    try {
	Session session = Session.getInstance(props, new PopupAuthenticator());
	store = session.getStore(popProvider);
	// With no arguments, connect takes the host from mail.pop3.host and asks PopupAuthenticator
	// for user and password.
	store.connect();
	Folder folder = store.getFolder("INBOX");
	// Read-write access is needed to flag messages as deleted.
	folder.open(Folder.READ_WRITE);
	Message messages[] = folder.getMessages();
	Part p = null;
	Multipart mp = null;
	_log.debug("     trovati " + messages.length + " messaggi" );

	for (int i = 0; i < messages.length; i++) {
	    Message m = messages[i];
	    Object o = m.getContent();
	    if (o instanceof Multipart) { // file attachment
		mp = (Multipart)o;
		if (mp.getCount() != 0) {
		    // array di file eliminabili
		    for (int j = 0; j < mp.getCount(); j++) {
			p = mp.getBodyPart(j);
			String disposition = p.getDisposition();
			// Parts without a disposition, such as plain body text inside a multipart, are
			// skipped.
			if ((disposition != null) && ((disposition.equals(Part.ATTACHMENT) ||
				(disposition.equals(Part.INLINE)))) ) {
			    String fileName = p.getFileName();
			    // recupero il nome del file e muovo il file nella nuova posizione
			    AttachUnit unit = _atch.getUnit(fileName);
			    if (null != unit) {
				if (unit.getSend() == 0) {
				    moveFile(_sourceDir, _confirmedDir, fileName);
				} else {
				    moveFile(_notConfirmedDir, _confirmedDir, fileName);
				} // if (!_atch.getUnit) ...
			    } // if (null != unit)
			    // cancello l'attach
			    deteleAttach(fileName);
			    _log.debug("Cancellato il riferimento all'attach : " + fileName);
			} // if ((disp != null) ...
		    } // for (int j = 0; j < mp.getCount(); j++)
		} // if (mp.getCount() != 0)
	    } // if (o instanceof Multipart)

	    // A plain-text reply confirms a file by quoting the <<name>> marker that sendEmail puts in
	    // its body, or the << name >> one of Export's mail, hence the trim.
	    if (o instanceof String) { // simple testual message
		String str = (String) o;
		// The opening marker is searched from the start and the closing one after it, so only the
		// first pair counts.
		int p1 = str.indexOf("<<", 0);
		int p2 = str.indexOf(">>", p1 + 2);
		if (p1 != -1 && p2 != -1) {
		    // recupero il nome del file
		    String attachName = str.substring(p1 + 2, p2).trim();

		    AttachUnit unit = _atch.getUnit(attachName);
		    _log.debug(_atch.getMessage());
		    if (null != unit) {
			// recupero il nome del file all'interno del messaggio
			if (unit.getSend() == 0) {
			    moveFile(_sourceDir, _confirmedDir, attachName);
			} else {
			    moveFile(_notConfirmedDir, _confirmedDir, attachName);
			} // if (!_atch.getUnit) ...
		    } // if (null != unit)
		    // cancello l'attach
		    deteleAttach(attachName);
		    _log.debug("Cancellato il riferimento all'attach : " + attachName);
		} // if (p1 != -1 && p2 != -1)
	    } // if (o instanceof String)

	    // cancella messaggio
	    m.setFlag(Flags.Flag.DELETED, true);
	}// for

	// true expunges every message flagged in the loop, processed or not. An exception before this
	// line skips the close, so flagged messages stay on the server.
	folder.close(true);					// cancella i messaggi
	store.close();

	// The queue changes made here are not saved; store() must follow.
	retVal = true;
    } catch (Exception e) {
	_log.fatal("Impossibile recuperare i messaggi dal server POP3",e);
	try { if (store != null) store.close(); } catch (Exception ign) { }
    }
    return retVal;
}


  /**
  * Converte le ore in long
  */
public long getHourAsLong(String hour) {
    // Gives -1 when hour is not a number.
    try {
	String basicDate = "19770301";
	int totalHours = Integer.parseInt(hour);
	int days = totalHours/24;
	int hours = totalHours%24;
	long retVal = 0;

	long currDate =  (new SimpleDateFormat("yyyyMMddHH")).parse(basicDate + "00").getTime();

	if (days != 0) {
	    retVal += getDayAsLong(Integer.toString(days));
	}

	return retVal + ((new SimpleDateFormat("yyyyMMddHH")).parse(basicDate + hours).getTime() - currDate);
    } catch (Exception e) {}
    return -1;
}


  /**
  * Converte i giorni in long
  */
private long getDayAsLong(String day) {
    // Days to milliseconds as a gap between two dates under lenient parsing. Day 00 rolls back to
    // 1977-02-28, so "5" gives 1977-03-05 minus that: 432,000,000 ms. Input that is not a number
    // gives -1.
    try {
	String basicDate = "197703";

	long currDate =  (new SimpleDateFormat("yyyyMMdd")).parse(basicDate + "00").getTime();

	return ((new SimpleDateFormat("yyyyMMdd")).parse(basicDate + day).getTime() - currDate);
    } catch (Exception e) {}
    return -1;
}

    /**
    * Converte la data in long
    */
private long getDateAsLong(String dateTime) {
    try {
	// A malformed or empty date gives -1, which makes the elapsed time huge and puts the entry
	// outside any window.
	return (new SimpleDateFormat(DATE_FORMAT)).parse(dateTime).getTime();
    } catch (Exception e) {
    }
    return -1;
}

    /**
    * Recupero la data corrente
    */
private String getCurrentDate() {
    String currentDate = null;
    try {
	currentDate = (new SimpleDateFormat(DATE_FORMAT)).format(Calendar.getInstance().getTime());
    } catch (Exception e) {}
    return currentDate;
}

   private boolean verifyTimeRangeAsDays(String today, String upgradeDate, String day) {
       boolean retVal = false;
       long len = getDayAsLong(day);
       // True only while the elapsed time is strictly under the window. With 5 days, 6 days
       // elapsed gives 6 − 5 > 0, so false. A window that fails to parse gives len -1, which
       // leaves every entry not dated in the future outside it.
       if (((getDateAsLong(today) - getDateAsLong(upgradeDate)) - len) < 0) retVal = true;
       return retVal;
   }

   private boolean verifyTimeRangeAsHours(String today, String upgradeDate, String hour) {
       boolean retVal = false;
       long len = getHourAsLong(hour);
       if (((getDateAsLong(today) - getDateAsLong(upgradeDate)) - len) < 0) retVal = true;
       return retVal;
   }


   /**
    * Permette lo spostamento del file
    *
    * @param filename il nome del file da spostare
    */
   private boolean moveFile (String from, String to, String filename) {
       boolean retVal = false;

       if (from != null && to != null && filename != null) {
	   if (from.length() != 0 && to.length() != 0 && filename.length() != 0) {
	       File file = new File(from + "/" + filename);
	       File dest = new File(to, filename);
	       // renameTo reports failure as false without an exception, for example when the source
	       // is missing or the move crosses file systems. Missing or empty arguments return false
	       // without a log line.
	       if (!(file.renameTo(dest))) {
		   _log.error("Impossibile salvare il file in [" + to + "]");
	       } else {
		   _log.debug("File salvato in " + dest.getPath());
		   retVal = true;
	       } // if (!...)
	   }
       }
       return retVal;
   }

   /**
    * Permette la cancellazione del file
    *
    * @param filename il nome del file da cancellare
    */
   public boolean removeFile(String fromDirectory, String filename) {
       boolean retVal = false;

       if (fromDirectory != null && filename != null) {
	   if (fromDirectory.length() != 0 && filename.length() != 0) {
	       File file = new File (fromDirectory + "/" + filename);
	       if (!(file.delete())) {
		   // Works even when no logger is set.
		   if (_log != null)
		       _log.error("Impossibile cancellare il file " + filename);
	       } else {
		   if (_log != null)
		       _log.debug("Cancellato il file " + filename);
		   retVal = true;
	       } // if (!...)
	   }
       }
       return retVal;
   }

   /**
    * invia il file in allegato
    * @param completeFileName nome completo del file da inviare
    * @return true : invio eseguito correttamente, altrimenti false
    */
   private boolean sendEmail(String completeFileName) {
       _log.debug("AxsCheckPOP.sendEmail()");
       boolean retVal = false;

       Properties props = System.getProperties();
       props.setProperty("mail.smtp.host", _cfg.getProperty("mail.smtp.host"));
       props.setProperty("mail.transport.protocol", _cfg.getProperty("mail.transport.protocol", "smtp"));
       props.setProperty("mail.user", _cfg.getProperty("mail.user", ""));
       props.setProperty("mail.password", _cfg.getProperty("mail.password", ""));

       // Uses the mail.* settings, which are separate from the transaction.check.* ones used for
       // warning mails.
       if (_cfg.getProperty("mail.use.SSL", "false").equals("true")) {
	   props.setProperty("mail.transport.protocol", "smtps"); // nuova modalità comunicazioni protette
       }

       Session session = Session.getInstance(props, null);
       session.setDebug(false);


       try {
	   Message msg = null;
	   _log.info("Creazione messaggio email da inviare su " + _cfg.getProperty("mail.smtp.host"));
	   _log.info("Spedizione su " + props.getProperty("mail.transport.protocol"));
	   msg = new MimeMessage(session); // oggetto del messaggio
	   msg.setFrom(new InternetAddress(_cfg.getProperty("mail.from","Transaction@sender.example")));
	   msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(_cfg.getProperty("mail.to"),false));
	   msg.setSubject(_cfg.getProperty("mail.subject", "Generazione Transaction.axs"));

	   // crea il contenitore del messaggio
	   Multipart mp = new MimeMultipart();
	   // crea la prima parte dell' email, solo il testo
	   MimeBodyPart tmbp = new MimeBodyPart(); // prima parte dell’email
	   // crea una seconda parte dell' email, l'allegato
	   MimeBodyPart fmbp = new MimeBodyPart(); // seconda parte dell’email
	   FileDataSource fds = new FileDataSource(completeFileName);
	   // Only the last path component is used, matching the queue keys. The <<name>> marker in the
	   // body is what executePop3 looks for in plain-text replies.
	   File txtFile = new File (completeFileName);

	   // idica il testo dell' email
	   tmbp.setText("Axs Transaction Export File\n\n" +
		    "In attach il file generato <<" + txtFile.getName() + ">>.");

	   // aggiunge il testo al contenitore
	   mp.addBodyPart(tmbp);

	   // aggiunge il file
	   fmbp.setDataHandler(new DataHandler(fds));
	   // The attachment carries the bare name too, so a reply returning it matches through
	   // getFileName.
	   fmbp.setFileName(txtFile.getName());

	   // aggiunge l'allegato
	   mp.addBodyPart(fmbp);

	   // composizione del messaggio
	   msg.setContent(mp);

	   msg.setSentDate(new Date());
	   Transport.send(msg);
	   retVal = true;

       } catch (Exception e) {
	   _log.error("Impossibile inviare l'email",e);
	   _log.debug("Impossibile inviare l'email",e);
       }
       return retVal;
   }

   /**
    * Supplies POP3 credentials from the configuration each time the session asks for them.
    */
   class PopupAuthenticator extends Authenticator {
     public PasswordAuthentication getPasswordAuthentication() {
       String username = _cfg.getProperty("transaction.check.pop3.user");
       String password = _cfg.getProperty("transaction.check.pop3.password");
       _log.debug("Autenticazione per : " + username + " --- " + "****");
       return new PasswordAuthentication(username, password);
     }
   }
}
