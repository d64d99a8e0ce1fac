/*
 * A bound service that builds the SyncAccountAuthenticator once in onCreate and returns that
 * authenticator's binder to every bind.
 */
package app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account framework the authenticator of the sync account.
 */
public class AuthenticatorService extends Service {
  private SyncAccountAuthenticator authenticator;

  @Override
  public void onCreate() {
    super.onCreate();
    authenticator = new SyncAccountAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The framework calls onCreate before onBind, so authenticator is already set here.
    return authenticator.getIBinder();
  }
}
