package localhost.ws.hrut_fimportphoto;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Ogni attivitÓ di comunicazione Web Service puÚ essere funzionalmente sintetizzata nello scambio di parametri
 *          tra un Programma Chiamante e l'avvio di un apposito Handler nell'ambiente della procedura.
 *          In generale, per ogni WS definito, Ŕ prevista un'apposita PKG nell'ambiente HR.
 *          Ogni WS consente di richiamare una sola funzione o procedura dell'apposito Package HR,
 *          gli identificativi di enviroinement e di funzione (che individuano la funzione HR da eseguire)
 *          sono compresi nel solo trace ID ed indicati in responsabilitÓ di sistema. Ogni WS presenta un
 *          singolo output con risultato positivo o negativo. Eventuali errori di programma derivano sempre
 *          da errori amministrativi relativi alla congruenza tra dati HR e richieste operate mediante il WS.
 *         
 */
@WebService(name = "hrut_fimportphotoWS", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface HrutFimportphotoWS {


    /**
     * hrut_fimportphoto: importazione della foto
     * 
     * @param mPassword
     * @param mUserName
     * @param mCompany
     * @param pphotob64
     * @param pidsubject
     * @param pidcompany
     * @param pididentifp
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "hrut_fimportphoto_Run")
    @WebResult(targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
    @RequestWrapper(localName = "hrut_fimportphoto_Run", targetNamespace = "http://hrut_fimportphoto.ws.localhost/", className = "localhost.ws.hrut_fimportphoto.HrutFimportphotoRun")
    @ResponseWrapper(localName = "hrut_fimportphoto_RunResponse", targetNamespace = "http://hrut_fimportphoto.ws.localhost/", className = "localhost.ws.hrut_fimportphoto.HrutFimportphotoRunResponse")
    public String hrutFimportphotoRun(
        @WebParam(name = "m_UserName", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
        String mUserName,
        @WebParam(name = "m_Password", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
        String mPassword,
        @WebParam(name = "m_Company", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
        String mCompany,
        @WebParam(name = "pPHOTOB64", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
        String pphotob64,
        @WebParam(name = "pIDIDENTIFP", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
        String pididentifp,
        @WebParam(name = "pIDSUBJECT", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
        String pidsubject,
        @WebParam(name = "pIDCOMPANY", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
        String pidcompany);

}
