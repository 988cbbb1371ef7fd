/*
 * Holds the request body of the run call: six string fields that JAXB binds directly, in propOrder
 * order, inside a root element of an anonymous type. The proxy fills them from the interface
 * method's arguments with the same element names.
 */
package localhost.ws.usws_fwbztsendstamps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mUserName",
    "mPassword",
    "mCompany",
    "panmacter",
    "pidsystem",
    "pstamps"
})
@XmlRootElement(name = "usws_fwbztsendstamps_Run")
public class UswsFwbztsendstampsRun {

    // The first three element names use underscores, unlike the fields; all six are marked
    // required in the schema mapping, while the setters accept null unchecked.
    @XmlElement(name = "m_UserName", required = true)
    protected String mUserName;
    @XmlElement(name = "m_Password", required = true)
    protected String mPassword;
    @XmlElement(name = "m_Company", required = true)
    protected String mCompany;
    // The last three map lower-case fields onto the mixed-case elements pANMACTER, pIDSYSTEM and
    // pSTAMPS; propOrder lists the field names, while the accessors follow the element names, as
    // in getPANMACTER.
    @XmlElement(name = "pANMACTER", required = true)
    protected String panmacter;
    @XmlElement(name = "pIDSYSTEM", required = true)
    protected String pidsystem;
    @XmlElement(name = "pSTAMPS", required = true)
    protected String pstamps;

    public String getMUserName() {
        return mUserName;
    }

    public void setMUserName(String value) {
        this.mUserName = value;
    }

    public String getMPassword() {
        return mPassword;
    }

    public void setMPassword(String value) {
        this.mPassword = value;
    }

    public String getMCompany() {
        return mCompany;
    }

    public void setMCompany(String value) {
        this.mCompany = value;
    }

    public String getPANMACTER() {
        return panmacter;
    }

    public void setPANMACTER(String value) {
        this.panmacter = value;
    }

    public String getPIDSYSTEM() {
        return pidsystem;
    }

    public void setPIDSYSTEM(String value) {
        this.pidsystem = value;
    }

    public String getPSTAMPS() {
        return pstamps;
    }

    public void setPSTAMPS(String value) {
        this.pstamps = value;
    }

}
