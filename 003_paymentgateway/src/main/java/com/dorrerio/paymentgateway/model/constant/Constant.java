package com.dorrerio.paymentgateway.model.constant;

import com.stripe.Stripe;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The Stripe settings, read from paymentgateway.properties on the classpath; a system property of
 * the same name wins. stripe.apiBase, when set, is the address the Stripe API is called at.
 */
public final class Constant {

  public static final String STRIPE_SECRET_KEY;
  public static final String STRIPE_PUBLIC_KEY;

  static {
    Properties settings = new Properties();
    try (InputStream in = Constant.class.getResourceAsStream("/paymentgateway.properties")) {
      if (in != null) {
        settings.load(in);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    STRIPE_SECRET_KEY = setting(settings, "stripe.secretKey");
    STRIPE_PUBLIC_KEY = setting(settings, "stripe.publicKey");
    String apiBase = setting(settings, "stripe.apiBase");
    if (apiBase != null && !apiBase.isEmpty()) {
      Stripe.overrideApiBase(apiBase);
    }
  }

  private Constant() {
  }

  private static String setting(Properties settings, String key) {
    return System.getProperty(key, settings.getProperty(key));
  }
}
