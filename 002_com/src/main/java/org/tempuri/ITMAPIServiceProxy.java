/*
 * Wraps an Axis stub for the TMAPI service behind the same interface and keeps its endpoint
 * address in step with the stub. Construction asks TMAPIServiceLocator for a stub and either
 * pushes a given endpoint into it or reads the stub's default back. Each service method
 * initialises the stub again if it is still null and then forwards the request unchanged.
 */
package org.tempuri;

import java.rmi.RemoteException;

public class ITMAPIServiceProxy implements org.tempuri.ITMAPIService {
  private String _endpoint = null;
  private org.tempuri.ITMAPIService iTMAPIService = null;

  public ITMAPIServiceProxy() {
    _initITMAPIServiceProxy();
  }

  public ITMAPIServiceProxy(String endpoint) {
    _endpoint = endpoint;
    _initITMAPIServiceProxy();
  }

  /**
   * A ServiceException from the locator, such as for a malformed configured address, is swallowed,
   * which leaves the stub null, and later calls run this method again.
   */
  private void _initITMAPIServiceProxy() {
    try {
      iTMAPIService = (new org.tempuri.TMAPIServiceLocator()).getBasicHttpBinding_ITMAPIService();
      if (iTMAPIService != null) {
        // An endpoint given to the constructor overrides the stub's address; otherwise the stub's
        // own address is copied back so getEndpoint reports it.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)iTMAPIService)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)iTMAPIService)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }

  public String getEndpoint() {
    return _endpoint;
  }

  /**
   * The new address reaches the current stub only if one exists; otherwise it is applied when a
   * later initialisation runs.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (iTMAPIService != null)
      ((javax.xml.rpc.Stub)iTMAPIService)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }

  /**
   * Hands out the underlying stub, creating it first when an earlier attempt left it null.
   */
  public org.tempuri.ITMAPIService getITMAPIService() {
    if (iTMAPIService == null)
      _initITMAPIServiceProxy();
    return iTMAPIService;
  }

  /**
   * Retries stub creation here so a proxy whose first initialisation failed can still recover on a
   * later call.
   */
  public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPISendGiftResponse sendGift(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPISendGiftRequest request) throws RemoteException{
    if (iTMAPIService == null)
      _initITMAPIServiceProxy();
    return iTMAPIService.sendGift(request);
  }

  public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetGiftStatusResponse getGiftStatus(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetGiftStatusRequest request) throws RemoteException{
    if (iTMAPIService == null)
      _initITMAPIServiceProxy();
    return iTMAPIService.getGiftStatus(request);
  }

  public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIIssueCodeResponse issueCode(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIIssueCodeRequest request) throws RemoteException{
    if (iTMAPIService == null)
      _initITMAPIServiceProxy();
    return iTMAPIService.issueCode(request);
  }

  public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetAvailableProductsResponse getAvailableProducts(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetAvailableProductsRequest request) throws RemoteException{
    if (iTMAPIService == null)
      _initITMAPIServiceProxy();
    return iTMAPIService.getAvailableProducts(request);
  }

  public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model_Card.TMAPIBalanceCheckCardResponse balanceCheckCard(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model_Card.TMAPIBalanceCheckCardRequest request) throws RemoteException{
    if (iTMAPIService == null)
      _initITMAPIServiceProxy();
    return iTMAPIService.balanceCheckCard(request);
  }


}
