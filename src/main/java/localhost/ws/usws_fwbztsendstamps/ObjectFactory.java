/*
 * Lists the request and response wrapper classes of this package's run operation so JAXB can find
 * them through this registry.
 */
package localhost.ws.usws_fwbztsendstamps;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public UswsFwbztsendstampsRun createUswsFwbztsendstampsRun() {
        return new UswsFwbztsendstampsRun();
    }

    public UswsFwbztsendstampsRunResponse createUswsFwbztsendstampsRunResponse() {
        return new UswsFwbztsendstampsRunResponse();
    }

}
