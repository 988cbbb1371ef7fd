package localhost.ws.hrut_fimportphoto;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * Questo oggetto rappresenta il <code>Service</code> creato per la <code>port type</code>
 *          <code>hrutFimportphotoWS</code>.
 * 
 * Il seguente frammento di codice per questo Service serve a definire lo stub del <i>client</i>
 * per questo <code>Service</code>:
 * <pre>
 * HrutFimportphotoWSService ss = new HrutFimportphotoWSService(wsdlURL, SERVICE_NAME);
 * HrutFimportphotoWS port = ss.getHrutFimportphotoWSPort();  
 * {       
 * 		System.out.println("Invocazione servizio...");
 *		java.lang.String _return = port.hrutFimportphotoRun(...);
 * 		System.out.println("Valore di ritorno del servizio = " + _return);
 * }
 * </pre>
 * 
 * Oltre alla <code>port</code> relativa alla <code>port type</code> <code>hrutFimportphotoWS</code>,
 * Ŕ possibile usare un oggetto Executor per fare l'invocazione asincrona del servizio;
 * per quanto riguarda questo Service, pu˛ essere usato all'interno di un blocco <code>doPrivileged()</code> come nell'esempio:
 *
 * <pre>
 * ...
 * ExecutorService exec = Executors.newFixedThreadPool(1);
 * AccessControlContext acc = AccessController.getContext();
 * 
 * exec.submit(new PrivilegedAction() {
 * 		public Object run() {
 * 			// building service stub and port...
 *  		// HrutFimportphotoWSService service = new HrutFimportphotoWSService(...);
 *  		// HrutFimportphotoWS port = service.getHrutFimportphotoWSPort();
 *  		...
 *  		return null;
 *      }
 * }, acc);
 * </pre>
 * 
 * Il costruttore con il parametro <code>URL</code> corrisponde al cliente SOAP e richiede
 * che nel classpath sia presente una implementazione di JAX-WS andando a comunicare, tramite il protocollo SOAP,
 * alla destinazione servizio definita dalla WSDL.
 * Il cliente SOAP si invoca tramite il costruttore <code>HrutFimportphotoWSService(URL wsdlLocation)</code>
 * oppure <code>HrutFimportphotoWSService(URL wsdlLocation, QName serviceName)</code>,
 * utilizzando come parametro la posizione della WSDL di destinazione;
 * inoltre bisogna astrarre il cliente dalla <code>port type</code> usata per lo scambio di messaggi;
 * utilizzare <code>getPort(QName portName, Class&lt;T&gt; serviceEndpointInterface)</code> 
 * con <code>portName</code> di <code>&#x7b;http://hrut_fimportphoto.ws.localhost/&#x7d;hrut_fimportphotoWSPort</code>  
 * e <code>serviceEndpointInterface</code> codificato a <code>HrutFimportphotoWS.class</code>.
 * 
 */
@WebServiceClient(name = "hrut_fimportphotoWSService", targetNamespace = "http://hrut_fimportphoto.ws.localhost/", wsdlLocation = "file:/home/devuser/branches/R1.9.21/OrangeLinkWSM/src/hrut_fimportphoto.wsdl")
public class HrutFimportphotoWSService
    extends Service
{

    private final static URL HRUTFIMPORTPHOTOWSSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(localhost.ws.hrut_fimportphoto.HrutFimportphotoWSService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = localhost.ws.hrut_fimportphoto.HrutFimportphotoWSService.class.getResource(".");
            url = new URL(baseUrl, "file:/home/devuser/branches/R1.9.21/OrangeLinkWSM/src/hrut_fimportphoto.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'file:/home/devuser/branches/R1.9.21/OrangeLinkWSM/src/hrut_fimportphoto.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        HRUTFIMPORTPHOTOWSSERVICE_WSDL_LOCATION = url;
    }

    public HrutFimportphotoWSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public HrutFimportphotoWSService() {
        super(HRUTFIMPORTPHOTOWSSERVICE_WSDL_LOCATION, new QName("http://hrut_fimportphoto.ws.localhost/", "hrut_fimportphotoWSService"));
    }

    /**
     * 
     * @return
     *     returns HrutFimportphotoWS
     */
    @WebEndpoint(name = "hrut_fimportphotoWSPort")
    public HrutFimportphotoWS getHrutFimportphotoWSPort() {
        return super.getPort(new QName("http://hrut_fimportphoto.ws.localhost/", "hrut_fimportphotoWSPort"), HrutFimportphotoWS.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns HrutFimportphotoWS
     */
    @WebEndpoint(name = "hrut_fimportphotoWSPort")
    public HrutFimportphotoWS getHrutFimportphotoWSPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://hrut_fimportphoto.ws.localhost/", "hrut_fimportphotoWSPort"), HrutFimportphotoWS.class, features);
    }

}
