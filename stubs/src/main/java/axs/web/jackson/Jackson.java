// Replacement for the maker's utility library: Jackson mapper factory.
package axs.web.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

public class Jackson
{
	public static ObjectMapper newMapper()
	{
		return new ObjectMapper();
	}
}
