/*
 * getInvoiceHistory puts a List of these rows in its response data, one for each invoice the
 * history returns, each with ids, the amount, the status and links.
 */
package com.dorrerio.paymentgateway.model.response;

/**
 * One invoice of a customer's invoice history.
 */
public class Invoices {

  private String invoiceId;
  private String custId;
  /**
   * In the smallest currency unit, the same as Stripe's amount due: 30.00 USD is 3000 here. The
   * test compares it directly with Invoice.getAmountDue.
   */
  private Long amountDue;
  private Long createdDate;
  private String status;
  private String invoiceLink;
  private String receiptLink;

  public String getInvoiceId() {
    return invoiceId;
  }

  public void setInvoiceId(String invoiceId) {
    this.invoiceId = invoiceId;
  }

  public String getCustId() {
    return custId;
  }

  public void setCustId(String custId) {
    this.custId = custId;
  }

  public Long getAmountDue() {
    return amountDue;
  }

  public void setAmountDue(Long amountDue) {
    this.amountDue = amountDue;
  }

  public Long getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Long createdDate) {
    this.createdDate = createdDate;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getInvoiceLink() {
    return invoiceLink;
  }

  public void setInvoiceLink(String invoiceLink) {
    this.invoiceLink = invoiceLink;
  }

  public String getReceiptLink() {
    return receiptLink;
  }

  public void setReceiptLink(String receiptLink) {
    this.receiptLink = receiptLink;
  }
}
