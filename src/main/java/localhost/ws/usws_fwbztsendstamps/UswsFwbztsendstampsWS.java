/*
 * Declares the remote run operation as a Java method that a JAX-WS proxy implements. Its six
 * arguments travel wrapped in one UswsFwbztsendstampsRun element, and the result is the string
 * from the return element of UswsFwbztsendstampsRunResponse. XmlSeeAlso makes ObjectFactory, and
 * through it both wrappers, known to JAXB.
 */
package localhost.ws.usws_fwbztsendstamps;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/", name = "usws_fwbztsendstampsWS")
@XmlSeeAlso({ObjectFactory.class})
public interface UswsFwbztsendstampsWS {

    // WebParam names have to equal the request wrapper's element names, such as pANMACTER rather
    // than the field name panmacter, and the parameter order matches its propOrder.
    @WebResult(name = "return", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
    @RequestWrapper(localName = "usws_fwbztsendstamps_Run", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/", className = "localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsRun")
    @WebMethod(operationName = "usws_fwbztsendstamps_Run")
    @ResponseWrapper(localName = "usws_fwbztsendstamps_RunResponse", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/", className = "localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsRunResponse")
    public String uswsFwbztsendstampsRun(
        @WebParam(name = "m_UserName", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
        String mUserName,
        @WebParam(name = "m_Password", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
        String mPassword,
        @WebParam(name = "m_Company", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
        String mCompany,
        @WebParam(name = "pANMACTER", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
        String panmacter,
        @WebParam(name = "pIDSYSTEM", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
        String pidsystem,
        @WebParam(name = "pSTAMPS", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
        String pstamps);

}
