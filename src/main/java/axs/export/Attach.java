/*
 * Keeps AttachUnit records in a sorted map keyed by trimmed attachment name, and persists the
 * whole map with Java serialization to attach.ser under the directory given to the constructor.
 * store writes the map's current contents to that file and load replaces the contents from it.
 * Each public operation first resets the status text and then appends its outcome, so callers read
 * getMessage right after each call.
 */
package axs.export;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

class Attach extends TreeMap {
    public Attach(String absoluteDbPath) {
	_dbPath = absoluteDbPath;
	_msg = DF_MSG;
    }

    /**
     * Salva in memoria la coda
     */
    public boolean store() {
	_msg = "Attach.store() : ";
	boolean retVal = false;
	String fileName = _dbPath + "/" + DBNAME;
	FileOutputStream fos = null;
	try {
	    // recupero un dispositivo di uscita collegato al file omonimo
	    fos = new FileOutputStream(fileName);

	    // avvolgo il file in uno stream di oggetti
	    ObjectOutputStream oos = new ObjectOutputStream(fos);

	    // scrivo raw object
	    oos.writeObject(super.clone());

	    // chiudo lo stream
	    oos.close();
	    retVal = true;
	    _msg += "Salvate le informazioni in : " + fileName;
	} catch (IOException e) {
	    _msg += "Non è possibile salvare le informazioni in : " + fileName;
	} finally {
	    // Closing here also covers a failure while the object stream is being built or written.
	    try { if (fos != null) fos.close(); } catch (IOException ign) { }
	}
	return retVal;
    }

    /**
     * Recupera dalla memoria la coda precedentemente salvata
     */
    public boolean load() {
	_msg = "Attach.load() : ";
	boolean retVal = false;
	String fileName = _dbPath + "/" + DBNAME;
	FileInputStream fis = null;
	try {
	    // recupero un dispositivo di lettura collegato al file
	    fis = new FileInputStream(fileName);

	    // avvolgo il file in uno stream di oggetti
	    ObjectInputStream ois = new ObjectInputStream(fis);

	    // cancellato tutto quello presente nella mappa attuale
	    super.clear();

	    // recupero il oggetto
	    super.putAll((TreeMap) ois.readObject());

	    // chiudo lo stream
	    ois.close();

	    retVal = true;
	    _msg += "Caricate le informazioni da : " + fileName;
	} catch (IOException e) {
	    _msg += "Non è possibile leggere le informazioni da : " + fileName;
	} catch (ClassNotFoundException e2) {
	    _msg += "Non è possibile risolvere la classe TreeMap!";
	} finally {
	    try { if (fis != null) fis.close(); } catch (IOException ign) { }
	}
	return retVal;
    }

    public AttachUnit getUnit(String name) {
	_msg = "Attach.getUnit() : ";
	AttachUnit retVal = null;
	// An empty map returns null before the name is looked at, so a null name on an empty map gets
	// the empty-map message.
	if (!super.isEmpty()) {
	    if (name != null) {
		// Trimming matches the keys setUnit stores, so " a.txt " finds "a.txt".
		String newName = name.trim();
		if (super.containsKey(newName)) {
		    retVal = (AttachUnit) super.get(newName);
		} else {
		    _msg += "Non esiste nessuna informazione in memoria relativa al file : " + newName;
		}
	    } else {
		_msg += "Il nome dell'attach è composto da una stringa nulla (null)!";
	    }
	} else {
	    _msg += "Non esistono informazioni in memoria!";
	}
	return retVal;
    }

    public boolean setUnit(AttachUnit unit) {
	_msg = "Attach.setUnit() : ";
	boolean retVal = false;
	if (unit != null) {
	    // AttachUnit.getName turns a null name into "", so such a unit fails the length test
	    // below.
	    if (unit.getName() != null) {
		String key = unit.getName().trim();
		if (key.length() != 0) {
		    // A unit with an existing key replaces the earlier one, resetting its date and send
		    // count.
		    super.put(key, unit);
		    retVal = true;
		    _msg += "Inserita in memoria la cellula di informazione base relativa al file : " + key;
		} else {
		    _msg += "La cellula di informazione base è inconsistente!";
		}
	    } else {
		_msg += "La cellula di informazione base è inconsistente il nome del file è nullo (null)!";
	    }
	} else {
	    _msg += "La cellula di informazione base è nulla (null)!";
	}
	return retVal;
    }

    public void incrementNumberOfSend(String key) {
	_msg = "Attach.incrementNumberOfSend()";
	// getUnit overwrites the message set above, so a missing key leaves getUnit's text.
	AttachUnit unit = getUnit(key);
	if (unit != null) {
	    unit.incrementaSend();
	}
    }

    public String getMessage() { return _msg;}

    private static final String DBNAME = "attach.ser";
    private static final String DF_MSG = "";
    private String _msg = null;
    private String _dbPath = null;
}
