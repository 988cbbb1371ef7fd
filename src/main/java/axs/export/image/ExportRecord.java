/*
 * Abstract base for one export record: subclasses fill it and render it as a row, while the base
 * keeps the id, the event timestamp and the ignore and skip flags.
 */
package axs.export.image;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

public 
abstract class ExportRecord
{       
    protected boolean _ignore;
    protected boolean _skip;
    protected String _reason; 
    protected Properties _cfg;
    
    private int id;
    private Timestamp eventTimestamp;
    
    public abstract boolean init(ResultSet rset);
    
    public Timestamp getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(Timestamp eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }
    
    public abstract String getExportRow();
    
    public boolean ignore()
    {
        return _ignore;
    }
    
    /**
     * Ignore and skip share the single _reason field, so whichever setter runs last decides the
     * reason text.
     */
    public void setIgnore(boolean value, String reason)
    {
        _ignore = value;
        _reason = reason;
    }
    
    public boolean skip()
    {
        return _skip;
    }
    
    public void skip(boolean value, String reason)
    {
        _reason = reason;
        _skip = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public abstract String toString();
        
   
}
