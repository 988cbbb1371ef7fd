/*
 * Declares the remote run operation as a Java method that a JAX-WS proxy implements. A call sends
 * the ten arguments wrapped in one UswsFwbterminalsRun element and returns the string taken from
 * the return element of UswsFwbterminalsRunResponse. XmlSeeAlso points JAXB at ObjectFactory, so
 * both wrapper classes are known when the proxy builds its binding context.
 */
package localhost.ws.usws_fwbterminals;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://usws_fwbterminals.ws.localhost/", name = "usws_fwbterminalsWS")
@XmlSeeAlso({ObjectFactory.class})
public interface UswsFwbterminalsWS {

    // Each WebParam name has to equal the element name of the matching field in the request
    // wrapper, including the m_ prefix on the first three, because the wrapper is what carries the
    // values on the wire.
    @WebResult(name = "return", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
    @RequestWrapper(localName = "usws_fwbterminals_Run", targetNamespace = "http://usws_fwbterminals.ws.localhost/", className = "localhost.ws.usws_fwbterminals.UswsFwbterminalsRun")
    @WebMethod(operationName = "usws_fwbterminals_Run")
    @ResponseWrapper(localName = "usws_fwbterminals_RunResponse", targetNamespace = "http://usws_fwbterminals.ws.localhost/", className = "localhost.ws.usws_fwbterminals.UswsFwbterminalsRunResponse")
    public String uswsFwbterminalsRun(
        @WebParam(name = "m_UserName", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String mUserName,
        @WebParam(name = "m_Password", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String mPassword,
        @WebParam(name = "m_Company", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String mCompany,
        @WebParam(name = "codiceAmbiente", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String codiceAmbiente,
        @WebParam(name = "applicativo", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String applicativo,
        @WebParam(name = "codiceTracciato", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String codiceTracciato,
        @WebParam(name = "codiceImpianto", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String codiceImpianto,
        @WebParam(name = "postazione", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String postazione,
        @WebParam(name = "nomeFile", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String nomeFile,
        @WebParam(name = "file", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
        String file);

}
