/**
 * Places this package's JAXB-mapped XML elements in the service namespace, with local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://hrut_fimportphoto.ws.localhost/", elementFormDefault = XmlNsForm.QUALIFIED)
package localhost.ws.hrut_fimportphoto;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
