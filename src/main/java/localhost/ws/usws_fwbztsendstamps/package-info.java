/**
 * Qualifies every element here, local ones included, with the service namespace.
 */
@XmlSchema(namespace = "http://usws_fwbztsendstamps.ws.localhost/", elementFormDefault = XmlNsForm.QUALIFIED)
package localhost.ws.usws_fwbztsendstamps;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
