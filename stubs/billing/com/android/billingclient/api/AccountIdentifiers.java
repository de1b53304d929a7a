/* Part of the Play billing stand-in (see BillingClient). */
package com.android.billingclient.api;

public final class AccountIdentifiers {
  private final String obfuscatedAccountId;

  AccountIdentifiers(final String obfuscatedAccountId) {
    this.obfuscatedAccountId = obfuscatedAccountId;
  }

  public String getObfuscatedAccountId() {
    return obfuscatedAccountId;
  }
}
