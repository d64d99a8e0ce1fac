/*
 * A bound service that creates a single SessionSyncAdapter for the whole process and hands the
 * adapter's binder to the sync framework.
 */
package app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android's sync framework the adapter that uploads the pending data.
 */
public class SyncService extends Service {
  private static final Object lock = new Object();
  /**
   * The field is static so the adapter outlives any one service instance, and package-private so
   * the tests can call onPerformSync on it directly.
   */
  static SessionSyncAdapter syncAdapter;

  @Override
  public void onCreate() {
    super.onCreate();
    // The lock stops two onCreate calls from each building an adapter.
    synchronized (lock) {
      if (syncAdapter == null) {
        syncAdapter = new SessionSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }
}
