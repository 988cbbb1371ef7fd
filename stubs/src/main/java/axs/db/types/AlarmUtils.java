// Replacement for the maker's utility library: readable text of a pulse/alarm code.
package axs.db.types;

public class AlarmUtils
{
	public static String getAlarmString(short code)
	{
		switch (code) {
			case 415: return "415 IMAGE EXPORT STARTED";
			case 416: return "416 IMAGE EXPORT DONE";
			case 417: return "417 IMAGE EXPORT FAILED";
			default: return "ALARM " + code;
		}
	}
}
