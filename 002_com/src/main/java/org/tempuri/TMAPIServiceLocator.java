/*
 * Apache Axis service locator that builds stubs for the TMAPI basic HTTP binding. The endpoint
 * address starts from the tmapi.url system property or a built-in default and can be changed
 * before stubs are created. The binding getters and both getPort methods create a fresh
 * BasicHttpBinding_ITMAPIServiceStub bound to this locator and tagged with the WSDD service name.
 * setEndpointAddress accepts only the one known port name.
 */
package org.tempuri;

public class TMAPIServiceLocator extends org.apache.axis.client.Service implements org.tempuri.TMAPIService {
	/**
	 * The address field initialiser reads tmapi.url when the locator is constructed, so the
	 * property must be set before then to take effect.
	 */
	public TMAPIServiceLocator() {
	}

	public TMAPIServiceLocator(org.apache.axis.EngineConfiguration config) {
		super(config);
	}

	public TMAPIServiceLocator(String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
		super(wsdlLoc, sName);
	}

	// Use to get a proxy class for BasicHttpBinding_ITMAPIService
	private String BasicHttpBinding_ITMAPIService_address = System.getProperty("tmapi.url", "https://b2bie.ticketmastergiftcard.com/TMCardPortalService.svc");

	/**
	 * Reports the address future stubs will use; stubs already created keep the URL they were
	 * built with.
	 */
	public String getBasicHttpBinding_ITMAPIServiceAddress() {
		return BasicHttpBinding_ITMAPIService_address;
	}

	// The WSDD service name defaults to the port name.
	private String BasicHttpBinding_ITMAPIServiceWSDDServiceName = "BasicHttpBinding_ITMAPIService";

	/**
	 * Used as the port name on every stub this locator creates.
	 */
	public String getBasicHttpBinding_ITMAPIServiceWSDDServiceName() {
		return BasicHttpBinding_ITMAPIServiceWSDDServiceName;
	}

	public void setBasicHttpBinding_ITMAPIServiceWSDDServiceName(String name) {
		BasicHttpBinding_ITMAPIServiceWSDDServiceName = name;
	}

	/**
	 * A malformed address fails here as a ServiceException before any stub is built.
	 */
	public org.tempuri.ITMAPIService getBasicHttpBinding_ITMAPIService() throws javax.xml.rpc.ServiceException {
		java.net.URL endpoint;
		try {
			endpoint = new java.net.URL(BasicHttpBinding_ITMAPIService_address);
		} catch (java.net.MalformedURLException e) {
			throw new javax.xml.rpc.ServiceException(e);
		}
		return getBasicHttpBinding_ITMAPIService(endpoint);
	}

	/**
	 * An AxisFault while building the stub yields null rather than an exception, so callers such
	 * as the proxy must handle a null stub.
	 */
	public org.tempuri.ITMAPIService getBasicHttpBinding_ITMAPIService(java.net.URL portAddress)
			throws javax.xml.rpc.ServiceException {
		try {
			org.tempuri.BasicHttpBinding_ITMAPIServiceStub _stub = new org.tempuri.BasicHttpBinding_ITMAPIServiceStub(
					portAddress, this);
			_stub.setPortName(getBasicHttpBinding_ITMAPIServiceWSDDServiceName());
			return _stub;
		}
		catch (org.apache.axis.AxisFault e) {
			return null;
		}
	}

	/**
	 * Affects only stubs created afterwards, since each stub receives its URL at construction.
	 */
	public void setBasicHttpBinding_ITMAPIServiceEndpointAddress(String address) {
		BasicHttpBinding_ITMAPIService_address = address;
	}

	/**
        * For the given interface, get the stub implementation.
        * If this service has no port for the given interface,
        * then ServiceException is thrown.
        */
       public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
           // Any failure, including a malformed address, is wrapped in a ServiceException.
           try {
               // Accepts ITMAPIService or any subinterface of it; any other interface falls
               // through to the exception below.
               if (org.tempuri.ITMAPIService.class.isAssignableFrom(serviceEndpointInterface)) {
                   org.tempuri.BasicHttpBinding_ITMAPIServiceStub _stub = new org.tempuri.BasicHttpBinding_ITMAPIServiceStub(new java.net.URL(BasicHttpBinding_ITMAPIService_address), this);
                   _stub.setPortName(getBasicHttpBinding_ITMAPIServiceWSDDServiceName());
                   return _stub;
               }
           }
           catch (Throwable t) {
               throw new javax.xml.rpc.ServiceException(t);
           }
           // A null interface class reaches this point, because isAssignableFrom throws on null,
           // and the catch turns that into a ServiceException.
           throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
       }

       /**
        * For the given interface, get the stub implementation.
        * If this service has no port for the given interface,
        * then ServiceException is thrown.
        */
       public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
           // With no port name, the stub is chosen by interface alone.
           if (portName == null) {
               return getPort(serviceEndpointInterface);
           }
           String inputPortName = portName.getLocalPart();
           // Only the local part is compared, so the namespace of the requested QName is ignored.
           if ("BasicHttpBinding_ITMAPIService".equals(inputPortName)) {
               return getBasicHttpBinding_ITMAPIService();
           }
           else  {
               // An unknown port name still gets a stub if the interface matches, tagged with the
               // requested name instead of the default.
               java.rmi.Remote _stub = getPort(serviceEndpointInterface);
               ((org.apache.axis.client.Stub) _stub).setPortName(portName);
               return _stub;
           }
       }

       public javax.xml.namespace.QName getServiceName() {
           return new javax.xml.namespace.QName("http://tempuri.org/", "TMAPIService");
       }

       /**
        * Created on first call to getPorts and then reused.
        */
       private java.util.HashSet ports = null;

       /**
        * Lists the single port this service exposes, in the tempuri namespace.
        */
       public java.util.Iterator getPorts() {
           if (ports == null) {
               ports = new java.util.HashSet();
               ports.add(new javax.xml.namespace.QName("http://tempuri.org/", "BasicHttpBinding_ITMAPIService"));
           }
           return ports.iterator();
       }

       /**
        * Set the endpoint address for the specified port name.
        */
       public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException {
           
// The name must match exactly; any other value, including null, is rejected.
if ("BasicHttpBinding_ITMAPIService".equals(portName)) {
               setBasicHttpBinding_ITMAPIServiceEndpointAddress(address);
           }
           else
           { // Unknown Port Name
               // The port name is appended directly after the word Port with no separating space.
               throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
           }
       }

       /**
        * Set the endpoint address for the specified port name.
        */
       public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws javax.xml.rpc.ServiceException {
           // Only the local part of the QName is used; a null QName throws NullPointerException
           // here.
           setEndpointAddress(portName.getLocalPart(), address);
       }

}
