// Stand-in for the host server's (WSM) audit event: one row of the audit_log table.
package axs.wsm.descriptor;

public class LogEvent
{
	private byte code;
	private String object;
	private int objectType;
	private String description;
	private byte[] payload;

	public static LogEvent createLogEvent(byte code)
	{
		LogEvent e = new LogEvent();
		e.code = code;
		return e;
	}

	public byte getCode() { return code; }
	public String getObject() { return object; }
	public void setObject(String object) { this.object = object; }
	public int getObjectType() { return objectType; }
	public void setObjectType(int objectType) { this.objectType = objectType; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public byte[] getPayload() { return payload; }
	public void setPayload(byte[] payload) { this.payload = payload; }
}
