/*
 * Result of getCards: the customer id with one CardInfo for each listed card, read back from
 * StripeRequest.paymentMethodInfo.
 */
package com.dorrerio.paymentgateway.model.response.stripe;

import com.dorrerio.paymentgateway.model.request.stripe.CardInfo;
import java.util.List;

/**
 * The cards of a customer, as getCards lists them.
 */
public class PaymentMethodInfo {

  private String customerId;
  /**
   * The tests expect two entries after three cards are attached, two of them with the same number.
   */
  private List<CardInfo> cardInfo;

  public String getCustomerId() {
    return customerId;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public List<CardInfo> getCardInfo() {
    return cardInfo;
  }

  public void setCardInfo(List<CardInfo> cardInfo) {
    this.cardInfo = cardInfo;
  }
}
