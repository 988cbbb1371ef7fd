/*
 * Parses a string to int, returning 0 for empty input, or when parsing fails after logging the
 * error.
 */
package axs.export.utils;

import axs.export.MyLogger;
import axs.util.StringUtils;

public class StringConvertUtils extends StringUtils {
	
	public static int getIntFromString(String baseString, MyLogger log){
		int finalInt = 0;
		try {
			if (isEmptyString(baseString)) return 0;
			finalInt = Integer.parseInt(baseString);
		} catch (Exception e) {
			log.error("getIntFromString ", e);
		}
		return finalInt;
	}
}
