/*
 * Holds one user's image for export. init copies identifiers and the image bytes from beans,
 * getExportRow builds a name prefix from them, and getImage decodes bytes into an RGB image. The
 * date and time text use patterns from the config Properties passed in.
 */
package axs.export.image;

import axs.util.image.ImageUtils;
import axs.wsm.beans.ImageBean;
import axs.wsm.beans.InternalUserBean;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Properties;

public 
class ImageRecord 
    extends ExportRecord
{   
    private String userIdentifier;
    private int company;
    private String csampersCode;
    private String mode;
    private int imageId;
    private byte blob[];
    
    public ImageRecord(Properties cfg)
    {
        mode = ImageExporterLauncher.NORMAL_MODE;
        _cfg = cfg;
        _reason = "No Reason Specified";
        _ignore = false;
        _skip = false;        
    }
    
    public String dateAsStr()
    {
        try {            
            // Uses yyyyMMdd when no pattern is configured; any failure, such as a null timestamp,
            // returns an empty string.
            SimpleDateFormat fmt = new SimpleDateFormat(_cfg.getProperty("fmt.date.output", "yyyyMMdd")); 
            return fmt.format(getEventTimestamp());
        }
        catch(Exception e){
            return "";
        }            
    }
    
    /**
     * Returns the skip flag, so true means the copy failed; fields set before the exception keep
     * their values.
     */
    public boolean init(InternalUserBean internalUser, ImageBean img)
    {
        try {
            this.setUserIdentifier(internalUser.getIdentifier());
            this.setId(internalUser.getId());
            
            this.setImageId(img.getId());
            this.setBlob(img.getBlob());            
        }
        catch(Exception e){
            _skip = true;  
            _reason = "EXCEPTION: " + e.getMessage();
        }
        
        return _skip;                    
    }

    @Override
    public boolean init(ResultSet rset)
    {
        // Reads nothing from the ResultSet and just reports the current skip flag.
        return _skip;                    
    }
            
    public String timeAsStr()
    {
        try {            
            // No default pattern: a missing key makes the SimpleDateFormat constructor throw, so
            // this returns null, unlike dateAsStr, which returns "".
            SimpleDateFormat fmt = new SimpleDateFormat(_cfg.getProperty("fmt.time.output")); 
            return fmt.format(getEventTimestamp());
        }
        catch(Exception e){
            return null;
        }            
    }        
    
    public int getCompany() {
        return company;
    }

    public void setCompany(int company) {
        this.company = company;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getCsampersCode() {
        return csampersCode;
    }

    public void setCsampersCode(String csampersCode) {
        this.csampersCode = csampersCode;
    }
    
    @Override
    public String getExportRow() 
    {
        StringBuffer row = new StringBuffer();
        
        // In NORMAL_MODE, identifier "U12" and image id 7 give "U12_7_"; any other mode gives an
        // empty string.
        if( this.getMode().equals(ImageExporterLauncher.NORMAL_MODE) ){
            row.append(getUserIdentifier() + "_");
            row.append(getImageId() + "_");
        }
        
        return row.toString();
    }

    @Override
    public String toString() 
    {
        return getExportRow();
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }   

    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }    
    
    public BufferedImage getImage(ImageBean imgBean)
    {
        // Drawn onto a TYPE_INT_RGB buffer, so any alpha channel is dropped; this relies on the
        // image being loaded, as getWidth(null) returns -1 otherwise.
        Image img = ImageUtils.getImage(imgBean.getBlob()).getImage();
        
        BufferedImage dest = new BufferedImage(img.getWidth(null), img.getHeight(null),
                                    BufferedImage.TYPE_INT_RGB);
        
        Graphics g = dest.createGraphics();
        g.drawImage(img, 0, 0, null); 
        g.dispose();   
        return dest;
    }
    
    /**
     * Same conversion as above, but from this record's own blob instead of a passed bean.
     */
    public BufferedImage getImage()
    {
        Image img = ImageUtils.getImage(getBlob()).getImage();
        
        BufferedImage dest = new BufferedImage(img.getWidth(null), img.getHeight(null),
                                    BufferedImage.TYPE_INT_RGB);
        
        Graphics g = dest.createGraphics();
        g.drawImage(img, 0, 0, null); 
        g.dispose();   
        return dest;
    } 
}
