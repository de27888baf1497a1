/*
 * Abstract callback for nfeDistDFeInteresse, holding an optional client object set at
 * construction, with result and error hooks that subclasses override.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

public abstract class NFeDistribuicaoDFeCallbackHandler {
    protected Object clientData;

    public NFeDistribuicaoDFeCallbackHandler(Object clientData) {
        this.clientData = clientData;
    }

    public NFeDistribuicaoDFeCallbackHandler() {
        this.clientData = null;
    }

    public Object getClientData() {
        return this.clientData;
    }

    /**
     * Both hooks are empty, so a subclass that does not override one ignores that outcome.
     */
    public void receiveResultnfeDistDFeInteresse( NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse result) {
    }

    public void receiveErrornfeDistDFeInteresse( Exception e) {
    }
}
