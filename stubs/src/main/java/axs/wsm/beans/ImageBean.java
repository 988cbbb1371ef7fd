// Stand-in for the host server's (WSM) image bean: one row of the image table.
package axs.wsm.beans;

import java.sql.Timestamp;

public class ImageBean
{
	private int id;
	private short imageType;
	private short imageSubtype;
	private byte[] blob;
	private Timestamp logInsert;
	private Timestamp logUpdate;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public short getImageType() { return imageType; }
	public void setImageType(short imageType) { this.imageType = imageType; }
	public short getImageSubtype() { return imageSubtype; }
	public void setImageSubtype(short imageSubtype) { this.imageSubtype = imageSubtype; }
	public byte[] getBlob() { return blob; }
	public void setBlob(byte[] blob) { this.blob = blob; }
	public Timestamp getLogInsert() { return logInsert; }
	public void setLogInsert(Timestamp logInsert) { this.logInsert = logInsert; }
	public Timestamp getLogUpdate() { return logUpdate; }
	public void setLogUpdate(Timestamp logUpdate) { this.logUpdate = logUpdate; }
}
