/*
 * Lists the request and response wrapper classes of the run operation so JAXB can find them
 * through this registry.
 */
package localhost.ws.usws_fwbterminals;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public UswsFwbterminalsRun createUswsFwbterminalsRun() {
        return new UswsFwbterminalsRun();
    }

    public UswsFwbterminalsRunResponse createUswsFwbterminalsRunResponse() {
        return new UswsFwbterminalsRunResponse();
    }

}
