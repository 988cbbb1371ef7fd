/*
 * Wraps the run call's reply: one string element named return, which the proxy hands back as the
 * method result.
 */
package localhost.ws.usws_fwbterminals;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "_return"
})
@XmlRootElement(name = "usws_fwbterminals_RunResponse")
public class UswsFwbterminalsRunResponse {

    // return is a Java keyword, so the field takes an underscore and the annotation restores the
    // element name.
    @XmlElement(name = "return")
    protected String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }

}
