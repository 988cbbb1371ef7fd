package axs.export;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Flusso in uscita cifrato DES con la chiave di configurazione (transaction.crypt.key).
 * Il file prodotto si decifra con DesInputStream e la stessa chiave.
 */
public class DesOutPutStream
{
	private final OutputStream _writer;

	public DesOutPutStream(OutputStream out, String key) throws Exception
	{
		_writer = new CipherOutputStream(out, DesInputStream.getCipher(Cipher.ENCRYPT_MODE, key));
	}

	/** Il flusso cifrato: va chiuso per scrivere l'ultimo blocco. */
	public OutputStream getWriter()
	{
		return _writer;
	}
}
