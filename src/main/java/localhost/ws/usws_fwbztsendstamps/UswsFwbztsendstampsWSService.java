/*
 * Creates client proxies for this package's run operation. A static block resolves a fixed WSDL
 * location once, when the class loads. The no-argument constructor uses that location with the
 * fixed service name, while the two-argument constructor lets the caller supply both. Either
 * getter then asks the JAX-WS Service for a proxy bound to the named port.
 */
package localhost.ws.usws_fwbztsendstamps;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "usws_fwbztsendstampsWSService", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/", wsdlLocation = "file:/C:/Branches/Head_/OrangeLinkWSM/src/usws_fwbztsendstamps.wsdl")
public class UswsFwbztsendstampsWSService
        extends Service {

    private static final URL USWSFWBZTSENDSTAMPSWSSERVICE_WSDL_LOCATION;
    /**
     * Declared before the static block, so it is already set when the catch branch logs; static
     * initializers run in textual order.
     */
    private final static Logger logger = Logger.getLogger(localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsWSService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            // getResource(".") may return null, but the spec below is absolute with its own file
            // scheme, so the resulting URL does not depend on this base.
            baseUrl = localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsWSService.class.getResource(".");
            url = new URL(baseUrl, "file:/C:/Branches/Head_/OrangeLinkWSM/src/usws_fwbztsendstamps.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'file:/C:/Branches/Head_/OrangeLinkWSM/src/usws_fwbztsendstamps.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        USWSFWBZTSENDSTAMPSWSSERVICE_WSDL_LOCATION = url;
    }

    public UswsFwbztsendstampsWSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public UswsFwbztsendstampsWSService() {
        super(USWSFWBZTSENDSTAMPSWSSERVICE_WSDL_LOCATION, new QName("http://usws_fwbztsendstamps.ws.localhost/", "usws_fwbztsendstampsWSService"));
    }

    /**
     *
     * @return
     *     returns UswsFwbztsendstampsWS
     */
    @WebEndpoint(name = "usws_fwbztsendstampsWSPort")
    public UswsFwbztsendstampsWS getUswsFwbztsendstampsWSPort() {
        // Asks the Service for a proxy of the named port that implements UswsFwbztsendstampsWS,
        // using the location and service name given at construction.
        return super.getPort(new QName("http://usws_fwbztsendstamps.ws.localhost/", "usws_fwbztsendstampsWSPort"), UswsFwbztsendstampsWS.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns UswsFwbztsendstampsWS
     */
    @WebEndpoint(name = "usws_fwbztsendstampsWSPort")
    public UswsFwbztsendstampsWS getUswsFwbztsendstampsWSPort(WebServiceFeature... features) {
        // Same as the getter above, but passes the given features on so they configure the
        // returned proxy.
        return super.getPort(new QName("http://usws_fwbztsendstamps.ws.localhost/", "usws_fwbztsendstampsWSPort"), UswsFwbztsendstampsWS.class, features);
    }

}
