// Stand-in for the host server's (WSM) image query: type, subtype, updated after, offset, limit.
package axs.wsm.data.query;

import java.sql.Timestamp;

public class ImageFilter
{
	private short imageType;
	private short imageSubtype;
	private Timestamp logLastUpdate;
	private int orderOffset;
	private int orderLimit;

	public short getImageType() { return imageType; }
	public void setImageType(short imageType) { this.imageType = imageType; }
	public short getImageSubtype() { return imageSubtype; }
	public void setImageSubtype(short imageSubtype) { this.imageSubtype = imageSubtype; }
	public Timestamp getLogLastUpdate() { return logLastUpdate; }
	public void setLogLastUpdate(Timestamp logLastUpdate) { this.logLastUpdate = logLastUpdate; }
	public int getOrderOffset() { return orderOffset; }
	public void setOrderOffset(int orderOffset) { this.orderOffset = orderOffset; }
	public int getOrderLimit() { return orderLimit; }
	public void setOrderLimit(int orderLimit) { this.orderLimit = orderLimit; }
}
