/*
 * Properties loaded from a file path given at construction, with four database keys then overlaid
 * from a separate system properties file whose path the first file can set.
 * loadFromConfigurationBean instead replaces all contents with the text held in a
 * ConfigurationBean.
 */
package axs.export.image;

import axs.util.SysUtils;
import axs.wsm.beans.ConfigurationBean;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config 
    extends Properties 
{
    private static final long serialVersionUID = 1L;
    private String _fileName = null;
    
    public Config()
    {        
    }
    
    public Config(String fileName)
    {
        _fileName = fileName;
    }

    /**
     * Returns true whenever the main file was read; a failure on the system file does not count.
     * If the main file fails, the error goes to stderr with the file name and false is returned.
     */
    public boolean load()
    {
        boolean b_result = false;
                       
        try {                                    
            InputStream cfgStream = new FileInputStream(_fileName);
            try {
                load(cfgStream);
            } finally {
                cfgStream.close();
            }
            
            boolean sysPropsLoaded = false;            
            Properties sysProps = new Properties();
            
            try {
                /*
                 * TODO:
                 * Provare a migliorare
                 */
                String sysPropFileName = getProperty("systemproperties.path", "/opt/axs/wsm/bin/system.properties");                
                sysPropFileName = SysUtils.adjustPath(sysPropFileName);
                
                InputStream sysStream = new FileInputStream(sysPropFileName);
                try {
                    sysProps.load(sysStream);
                } finally {
                    sysStream.close();
                }
                sysPropsLoaded = true;
            }
            catch(Exception e){
                sysProps.setProperty("database.jdbcDatabase", "");
                sysProps.setProperty("database.jdbcHost", "");
                sysProps.setProperty("database.password", "");
                sysProps.setProperty("database.userName", "");
            }
            
            // When the system file could not be read, the defaults above stay in the local
            // sysProps only, and the database keys from the main file are left as they were.
            if(sysPropsLoaded){
                // A key absent from the system file is written as an empty string, replacing any
                // value the main file gave.
                setProperty("database.jdbcDatabase", sysProps.getProperty("database.jdbcDatabase", ""));
                setProperty("database.jdbcHost", sysProps.getProperty("database.jdbcHost", ""));
                setProperty("database.password", sysProps.getProperty("database.password", ""));
                setProperty("database.userName", sysProps.getProperty("database.userName", ""));
            }
            
            b_result = true;
        }
        catch(Exception e){
            b_result = false;
            System.err.println(e.getMessage() + " [ " + _fileName + " ]");
        }
        
        return b_result;
    }
    
    /**
     * A null bean or null contents leaves the current properties untouched; otherwise everything
     * is cleared first, so no key from an earlier load survives.
     */
    public void loadFromConfigurationBean(ConfigurationBean config) 
        throws IOException 
    {
        if( config != null ){
            if( config.getContents() != null ){
                InputStream istream = new ByteArrayInputStream(config.getContents().getBytes());
                clear();                
                load(istream);                
            }
        }
    }  
    
}
