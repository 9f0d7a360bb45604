/*
 * Remote interface for the TMAPI card portal service, with one request-response operation each for
 * sending a gift, checking gift status, issuing a code, listing available products and checking a
 * card balance. Each call may throw RemoteException when the remote call fails.
 */
package org.tempuri;

import java.rmi.RemoteException;

/**
 * Implemented by the Axis stub from TMAPIServiceLocator and by ITMAPIServiceProxy, which forwards
 * to that stub.
 */
public interface ITMAPIService extends java.rmi.Remote {
    public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPISendGiftResponse sendGift(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPISendGiftRequest request) throws RemoteException;
    public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetGiftStatusResponse getGiftStatus(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetGiftStatusRequest request) throws RemoteException;
    public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIIssueCodeResponse issueCode(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIIssueCodeRequest request) throws RemoteException;
    public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetAvailableProductsResponse getAvailableProducts(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetAvailableProductsRequest request) throws RemoteException;
    /**
     * Unlike the other operations, this one takes its request and response types from the Card
     * model package.
     */
    public org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model_Card.TMAPIBalanceCheckCardResponse balanceCheckCard(org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model_Card.TMAPIBalanceCheckCardRequest request) throws RemoteException;
}
