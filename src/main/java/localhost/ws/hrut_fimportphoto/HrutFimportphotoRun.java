package localhost.ws.hrut_fimportphoto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java per anonymous complex type.
 * 
 * <p>Il seguente frammento di schema specifica il contenuto previsto contenuto in questa classe.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="m_UserName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="m_Password" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="m_Company" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="pPHOTOB64" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="pIDIDENTIFP" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="pIDSUBJECT" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="pIDCOMPANY" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mUserName",
    "mPassword",
    "mCompany",
    "pphotob64",
    "pididentifp",
    "pidsubject",
    "pidcompany"
})
@XmlRootElement(name = "hrut_fimportphoto_Run")
public class HrutFimportphotoRun {

    @XmlElement(name = "m_UserName", required = true)
    protected String mUserName;
    @XmlElement(name = "m_Password", required = true)
    protected String mPassword;
    @XmlElement(name = "m_Company", required = true)
    protected String mCompany;
    @XmlElement(name = "pPHOTOB64", required = true)
    protected String pphotob64;
    @XmlElement(name = "pIDIDENTIFP", required = true)
    protected String pididentifp;
    @XmlElement(name = "pIDSUBJECT", required = true)
    protected String pidsubject;
    @XmlElement(name = "pIDCOMPANY", required = true)
    protected String pidcompany;

    /**
     * Recupera il valore della proprietÓ mUserName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMUserName() {
        return mUserName;
    }

    /**
     * Imposta il valore della proprietÓ mUserName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMUserName(String value) {
        this.mUserName = value;
    }

    /**
     * Recupera il valore della proprietÓ mPassword.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMPassword() {
        return mPassword;
    }

    /**
     * Imposta il valore della proprietÓ mPassword.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMPassword(String value) {
        this.mPassword = value;
    }

    /**
     * Recupera il valore della proprietÓ mCompany.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMCompany() {
        return mCompany;
    }

    /**
     * Imposta il valore della proprietÓ mCompany.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMCompany(String value) {
        this.mCompany = value;
    }

    /**
     * Recupera il valore della proprietÓ pphotob64.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPPHOTOB64() {
        return pphotob64;
    }

    /**
     * Imposta il valore della proprietÓ pphotob64.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPPHOTOB64(String value) {
        this.pphotob64 = value;
    }

    /**
     * Recupera il valore della proprietÓ pididentifp.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPIDIDENTIFP() {
        return pididentifp;
    }

    /**
     * Imposta il valore della proprietÓ pididentifp.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPIDIDENTIFP(String value) {
        this.pididentifp = value;
    }

    /**
     * Recupera il valore della proprietÓ pidsubject.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPIDSUBJECT() {
        return pidsubject;
    }

    /**
     * Imposta il valore della proprietÓ pidsubject.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPIDSUBJECT(String value) {
        this.pidsubject = value;
    }

    /**
     * Recupera il valore della proprietÓ pidcompany.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPIDCOMPANY() {
        return pidcompany;
    }

    /**
     * Imposta il valore della proprietÓ pidcompany.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPIDCOMPANY(String value) {
        this.pidcompany = value;
    }

}
