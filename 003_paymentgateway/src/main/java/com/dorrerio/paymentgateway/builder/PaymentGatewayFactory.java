/*
 * Supplies one shared payment gateway: the static field is filled when the class loads with a
 * DefaultPaymentGatewayImpl around a new DefaultPaymentProviderImpl, and the public getter returns
 * it as is. Only when the field reads null does the getter fall into a synchronized method that
 * builds a fresh pair and stores it.
 */
package com.dorrerio.paymentgateway.builder;

import com.dorrerio.paymentgateway.gateway.PaymentGateway;
import com.dorrerio.paymentgateway.gateway.impl.DefaultPaymentGatewayImpl;
import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;
import com.dorrerio.paymentgateway.provider.impl.DefaultPaymentProviderImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a factory class, used to get DefaultPaymentGatewayImpl object.
 */
public class PaymentGatewayFactory {
  static PaymentGateway<ProviderResponse, ProviderRequest> paymentGateway =
      new DefaultPaymentGatewayImpl(new DefaultPaymentProviderImpl());
  
  private final static Logger logger = LogManager.getLogger(PaymentGatewayFactory.class);

  private PaymentGatewayFactory() {
  }

  public static PaymentGateway<ProviderResponse, ProviderRequest> getPaymentgatewayInstance() {
    if (paymentGateway != null) {
      return paymentGateway;
    } else
      return getPaymentGateway();
  }

  /**
   * If construction throws, the trace is printed, null is returned and the field stays null, so
   * the next call tries again.
   */
  private static synchronized PaymentGateway<ProviderResponse, ProviderRequest> getPaymentGateway() {
    try {
      logger.info("PaymentGateway initiated ..");
      paymentGateway = new DefaultPaymentGatewayImpl(new DefaultPaymentProviderImpl());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return paymentGateway;
  }
}
