/*
 * JAX-RPC service view of the TMAPI service that supplies its binding's address and stubs for the
 * default or a given URL.
 */
package org.tempuri;

public interface TMAPIService extends javax.xml.rpc.Service {
    public String getBasicHttpBinding_ITMAPIServiceAddress();

    public org.tempuri.ITMAPIService getBasicHttpBinding_ITMAPIService() throws javax.xml.rpc.ServiceException;

    public org.tempuri.ITMAPIService getBasicHttpBinding_ITMAPIService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
