package axs.export;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Carries only the transaction id. The object is marked invalid when the id column cannot be read.
 */
public class TransitViewBean
{

  // id.
  private int id;

  private boolean validTransaction = true;

  // Riferimento al logger di sistema.
  private Logger _log = Logger.getLogger("axs.export.Export");

  /**
   * TransitViewBean - costruttore.
   * 
   * @param rs
   *          result set della singola transazione.
   */
  public TransitViewBean(ResultSet rs)
  {

    try
    {
      // id della transazione.
      this.id = rs.getInt("id");

    }
    catch (Exception ex)
    {
      _log.error("Transito non valido.", ex);
      // The error is logged and the object stays usable; callers check isValidTransaction.
      validTransaction = false;
    }
  } // costruttore.

  public String toString()
  {
    return "TRANSACTION " + "id= " + id;
  }

  public int getId()
  {
    return id;
  }

  public boolean isValidTransaction()
  {
    return validTransaction;
  }

  public void setValidTransaction(boolean validTransaction)
  {
    this.validTransaction = validTransaction;
  }

} // class
