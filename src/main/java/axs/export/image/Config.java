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
            
            boolean tmp = false;            
            Properties stp = new Properties();
            
            try {
                /*
                 * TODO:
                 * Provare a migliorare
                 */
                String sysPropFileName = getProperty("systemproperties.path", "/opt/axs/wsm/bin/system.properties");                
                sysPropFileName = SysUtils.adjustPath(sysPropFileName);
                
                InputStream sysStream = new FileInputStream(sysPropFileName);
                try {
                    stp.load(sysStream);
                } finally {
                    sysStream.close();
                }
                tmp = true;
            }
            catch(Exception e){
                stp.setProperty("database.jdbcDatabase", "");
                stp.setProperty("database.jdbcHost", "");
                stp.setProperty("database.password", "");
                stp.setProperty("database.userName", "");
            }
            
            if(tmp){
                setProperty("database.jdbcDatabase", stp.getProperty("database.jdbcDatabase", ""));
                setProperty("database.jdbcHost", stp.getProperty("database.jdbcHost", ""));
                setProperty("database.password", stp.getProperty("database.password", ""));
                setProperty("database.userName", stp.getProperty("database.userName", ""));
            }
            
            b_result = true;
        }
        catch(Exception e){
            b_result = false;
            System.err.println(e.getMessage() + " [ " + _fileName + " ]");
        }
        
        return b_result;
    }
    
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
