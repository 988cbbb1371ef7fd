// Replacement for the maker's utility library: Java serialization helpers.
package axs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class CloneUtils
{
	public static byte[] serialize2byteArray(Object o)
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Cannot serialize " + o, e);
		}
	}
}
