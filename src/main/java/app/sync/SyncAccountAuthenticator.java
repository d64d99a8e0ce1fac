/*
 * Minimal account authenticator. addAccount and confirmCredentials return null. editProperties,
 * getAuthToken, getAuthTokenLabel, updateCredentials and hasFeatures each throw
 * UnsupportedOperationException. So the account type can exist, but it never issues tokens or
 * edits credentials.
 */
package app.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

public class SyncAccountAuthenticator extends AbstractAccountAuthenticator {

  public SyncAccountAuthenticator(Context context) {
    super(context);
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    // Throwing reports the operation as unsupported instead of returning an empty Bundle.
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
      String authTokenType, String[] features, Bundle options) {
    // A null Bundle is returned and response is never called.
    return null;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
      Bundle options) {
    return null;
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options)  {
    // No auth tokens are issued for any account or token type.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
  {
    throw new UnsupportedOperationException();
  }

}
