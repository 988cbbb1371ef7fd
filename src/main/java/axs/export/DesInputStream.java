package axs.export;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Flusso in ingresso che decifra un file DES scritto da DesOutPutStream con la stessa chiave.
 */
public class DesInputStream
{
	private final String _fileName;
	private final String _key;

	public DesInputStream(String fileName, String key)
	{
		_fileName = fileName;
		_key = key;
	}

	/** Ritorna il flusso in chiaro, null se il file o la chiave non sono utilizzabili. */
	public InputStream getInputStream()
	{
		try
		{
			return new CipherInputStream(new FileInputStream(_fileName), getCipher(Cipher.DECRYPT_MODE, _key));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/** DES/ECB/PKCS5Padding; la chiave testuale e` portata a 8 byte (troncata o completata con zeri). */
	static Cipher getCipher(int mode, String key) throws Exception
	{
		byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 8);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
		return cipher;
	}
}
