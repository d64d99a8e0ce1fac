/*
 * Robolectric tests of SessionSyncAdapter uploading the pending NativeSync entries to a local
 * SyncServer. They check counters and deletions when uploads succeed, kept entries when they fail,
 * the sync framework path through MainActivity and SyncService, and MainActivity.syncData running
 * off the caller's thread. Each test starts a fresh server and stops it afterwards.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import backend.SyncServer;
import br.com.melvotec.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionSyncAdapterTest {
  /**
   * The prefix of the page's own settings keys, such as serverUrl and sessionToken.
   */
  public static final String KEYS = "br.com.melvotec.mobile.web.client.MelvotecDispatcher.";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The same MELVOTEC_DB store that MainActivity.setItem writes.
   */
  private final SharedPreferences prefs = context.getSharedPreferences("MELVOTEC_DB", Context.MODE_PRIVATE);
  private SyncServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the server take a free port, which is read back through port().
    server = new SyncServer(0);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** The page's pending entries and one unrelated key, with serverUrl at the backend stand-in. */
  public static void pending(SharedPreferences prefs, SyncServer server) {
    // NativeSync2 is written before NativeSync1, yet the first test expects {"a":1} to upload
    // first. commit writes at once, so the sync that follows sees the entries.
    prefs.edit().putString(KEYS + "serverUrl", "http://localhost:" + server.port() + "/")
        .putString("NativeSync2", "{\"b\":2}").putString("NativeSync1", "{\"a\":1}").putString("other", "x").commit();
  }

  @Test
  public void uploadsEachEntryDropsItAndTakesTheNewToken() {
    pending(prefs, server);
    final SessionSyncAdapter.SyncCounters counters = SessionSyncAdapter.syncPendingData(context, prefs);
    // Three entries are counted, the two uploaded entries are deleted, and no I/O error is
    // counted.
    assertEquals(3, counters.entries);
    assertEquals(2, counters.deletes);
    assertEquals(0, counters.ioExceptions);
    assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":2}"), server.uploads());
    // Only the NativeSync keys go. The unrelated key stays, and a session token from the server is
    // stored.
    assertFalse(prefs.contains("NativeSync1") || prefs.contains("NativeSync2"));
    assertTrue(prefs.contains("other"));
    assertNotNull(prefs.getString(KEYS + "sessionToken", null));
  }

  @Test
  public void failuresKeepTheEntries() {
    pending(prefs, server);
    // An empty entry makes its upload fail, so it is counted as one I/O error and kept unchanged.
    prefs.edit().putString("NativeSync1", "").commit();
    SessionSyncAdapter.SyncCounters counters = SessionSyncAdapter.syncPendingData(context, prefs);
    assertEquals(1, counters.ioExceptions);
    assertEquals("", prefs.getString("NativeSync1", null));

    // With the server gone, NativeSync1 is the entry that is left.
    server.stop();
    counters = SessionSyncAdapter.syncPendingData(context, prefs);
    // The ping and the upload of the entry that is left fail.
    assertEquals(2, counters.ioExceptions);
    // Failed uploads delete nothing.
    assertEquals(0, counters.deletes);
    assertTrue(prefs.contains("NativeSync1"));

    // With no serverUrl and no entries, the sync counts nothing at all.
    prefs.edit().clear().commit();
    counters = SessionSyncAdapter.syncPendingData(context, prefs);
    assertEquals(0, counters.entries + counters.ioExceptions + counters.deletes);
  }

  @Test
  public void syncFrameworkRunsTheAdapterOfSyncService() {
    pending(prefs, server);
    // MainActivity adds the account and turns its sync on.
    Robolectric.buildActivity(MainActivity.class).setup();
    final Account account = AccountManager.get(context).getAccountsByType("br.com.melvotec.account")[0];
    assertTrue(ContentResolver.getSyncAutomatically(account, "br.com.melvotec.sync"));
    final SyncService service = Robolectric.buildService(SyncService.class).create().get();
    assertNotNull(service.onBind(null));
    final SyncResult result = new SyncResult();
    // Calls the adapter directly with a null provider client; its stats must match the counters of
    // the first test.
    SyncService.syncAdapter.onPerformSync(account, Bundle.EMPTY, "br.com.melvotec.sync", null, result);
    assertEquals(3, result.stats.numEntries);
    assertEquals(2, result.stats.numDeletes);
    assertEquals(0, result.stats.numIoExceptions);
  }

  @Test
  public void mainActivitySyncsOffTheCallingThread() throws Exception {
    pending(prefs, server);
    final AtomicReference<Thread> reader = new AtomicReference<>();
    // The proxy records the first thread that calls any SharedPreferences method, then forwards
    // the call to the real prefs.
    final SharedPreferences watched = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SharedPreferences.class}, (proxy, method, args) -> {
          reader.compareAndSet(null, Thread.currentThread());
          return method.invoke(prefs, args);
        });
    // syncData returns before uploading, so the test waits for both uploads before checking which
    // thread read the prefs.
    MainActivity.syncData(context, watched);
    awaitUploads(server, 2);
    assertNotSame(Thread.currentThread(), reader.get());
  }

  public static void awaitUploads(SyncServer server, int count) throws InterruptedException {
    // Polls up to 100 times with 50 ms between polls, about 5 seconds, then asserts the count.
    for (int i = 0; i < 100 && server.uploads().size() < count; i++)
      Thread.sleep(50);
    assertEquals(count, server.uploads().size());
  }
}
