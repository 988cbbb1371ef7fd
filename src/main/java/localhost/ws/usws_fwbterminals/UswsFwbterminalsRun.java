/*
 * Holds the request body of the run call: ten string fields that JAXB reads and writes directly,
 * in the element order fixed by propOrder, inside a root element of an anonymous type. The service
 * proxy fills it from the interface method's arguments, one field per parameter of the same
 * element name. Adding or renaming a field therefore has to be matched in propOrder and in the
 * interface's parameter list.
 */
package localhost.ws.usws_fwbterminals;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the fields themselves, so the getters and setters below take no
 * part in the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mUserName",
    "mPassword",
    "mCompany",
    "codiceAmbiente",
    "applicativo",
    "codiceTracciato",
    "codiceImpianto",
    "postazione",
    "nomeFile",
    "file"
})
@XmlRootElement(name = "usws_fwbterminals_Run")
public class UswsFwbterminalsRun {

    // The first three elements carry the underscore names m_UserName, m_Password and m_Company,
    // which differ from the Java field names, while propOrder lists the field names; the rest use
    // their field names unchanged.
    @XmlElement(name = "m_UserName", required = true)
    protected String mUserName;
    @XmlElement(name = "m_Password", required = true)
    protected String mPassword;
    @XmlElement(name = "m_Company", required = true)
    protected String mCompany;
    // Every element here is marked required in the schema mapping, yet the setters accept null
    // without any check.
    @XmlElement(required = true)
    protected String codiceAmbiente;
    @XmlElement(required = true)
    protected String applicativo;
    @XmlElement(required = true)
    protected String codiceTracciato;
    @XmlElement(required = true)
    protected String codiceImpianto;
    @XmlElement(required = true)
    protected String postazione;
    @XmlElement(required = true)
    protected String nomeFile;
    @XmlElement(required = true)
    protected String file;

    // Accessor names capitalize the leading m of the field name, as in getMUserName and
    // setMUserName.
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

    public String getCodiceAmbiente() {
        return codiceAmbiente;
    }

    public void setCodiceAmbiente(String value) {
        this.codiceAmbiente = value;
    }

    public String getApplicativo() {
        return applicativo;
    }

    public void setApplicativo(String value) {
        this.applicativo = value;
    }

    public String getCodiceTracciato() {
        return codiceTracciato;
    }

    public void setCodiceTracciato(String value) {
        this.codiceTracciato = value;
    }

    public String getCodiceImpianto() {
        return codiceImpianto;
    }

    public void setCodiceImpianto(String value) {
        this.codiceImpianto = value;
    }

    public String getPostazione() {
        return postazione;
    }

    public void setPostazione(String value) {
        this.postazione = value;
    }

    public String getNomeFile() {
        return nomeFile;
    }

    public void setNomeFile(String value) {
        this.nomeFile = value;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String value) {
        this.file = value;
    }

}
