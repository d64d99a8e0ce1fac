package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import app.diagnostics.ContextInfoCollector;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

/**
 * Adaptador de sincronização que envia ao servidor os dados pendentes
 * gravados pelo aplicativo.
 */
public class SessionSyncAdapter extends AbstractThreadedSyncAdapter {
  // Contadores do resultado da sincronização.
  public static class SyncCounters {
    int entries;
    int ioExceptions;
    int deletes;
  }

  // Tag para logs de debug na output do LogCat.
  private static final String logTag = SessionSyncAdapter.class.getName();

  /**
   * Acessa o servidor para sincronizar os dados pendentes, se houverem.
   *
   * @param context Contexto de aplicativo que fornece acesso a recurso do
   *                sistema.
   * @param prefs   Preferências onde ficam os dados pendentes.
   */
  public static SyncCounters syncPendingData(Context context, SharedPreferences prefs) {
    // Keys are read once here; entries stored after this call wait for the next sync.
    final Map<String, ?> allPrefs = prefs.getAll();
    final Set<String> allKeys = allPrefs.keySet();
    final List<String> sorted_keys = new ArrayList<String>(allKeys);
    // Uploads go in lexical key order, so "NativeSync10" is sent before "NativeSync2".
    Collections.sort(sorted_keys, String::compareTo);
    String serverUrl = (String) allPrefs.get("br.com.melvotec.mobile.web.client.MelvotecDispatcher.serverUrl");
    final SyncCounters syncCounters = new SyncCounters();
    // Without a server URL nothing is sent and all counters stay zero.
    if (serverUrl == null) {
      Log.w(logTag, "Server URL not available (may WebView not fully initialized yet).");
      return syncCounters;
    }

    String mobileSessionToken = (String) allPrefs.get("br.com.melvotec.mobile.web.client.MelvotecDispatcher.sessionToken");
    String mobileRememberMeToken = (String) allPrefs.get("br.com.melvotec.mobile.web.client.MelvotecDispatcher.remembermeToken");
    String mobileVersionApp = (String) allPrefs.get("br.com.melvotec.mobile.web.client.MelvotecDispatcher.versionApp");
    // One event is reused for every report; each capture clears what an earlier one set.
    final SentryEvent event = new SentryEvent();
    event.setTag("x-mobile-session", mobileSessionToken);
    event.setTag("x-mobile-rememberme", mobileRememberMeToken);
    event.setTag("x-mobile-version", mobileVersionApp);

    // A failure here is only logged; pinging and uploading still go ahead.
    try {
      event.setExtras(ContextInfoCollector.collect(context));
    } catch (Exception e) {
      Log.e(logTag, null, e);
    }

    // Faz ping no servidor e atualiza o token da sessão caso o servidor
    // responda com outro.
    try {
      // serverUrl must end with a slash, because the path is appended with no separator.
      final URL url = new URL(serverUrl + "mobile/ping");
      final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("x-mobile-session", mobileSessionToken);
        connection.setRequestProperty("x-mobile-rememberme", mobileRememberMeToken);
        connection.setRequestProperty("x-mobile-version", mobileVersionApp);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        // A 200 counts toward entries, anything else toward ioExceptions; either way the uploads
        // below still run.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          Log.e(logTag, "Fail to ping server. Response: " + connection.getResponseMessage() + " (" + connection.getResponseCode() + ")");
          ++syncCounters.ioExceptions;
        } else {
          Log.i(logTag, "Ping successfully.");
          ++syncCounters.entries;
        }

        // The token is checked even when the ping did not return 200.
        if (updateSessionToken(prefs, connection)) {
          mobileSessionToken = prefs.getString("br.com.melvotec.mobile.web.client.MelvotecDispatcher.sessionToken", null);
        }
      } finally {
        connection.disconnect();
      }
    } catch (Exception e) {
      ++syncCounters.ioExceptions;
      Log.e(logTag, "Fail to ping server.", e);
    }

    for (final String key : sorted_keys) {
      //Catch any exception when submit request to server
      try {
        // Only keys prefixed "NativeSync" are uploads; other keys are skipped and not counted.
        if (!key.startsWith("NativeSync"))
          continue;

        // entries counts every upload attempt plus the ping.
        syncCounters.entries++;

        //Read content
        final String body = (String) allPrefs.get(key);

        final URL url = new URL(serverUrl + "mobile/sincronizar-segundo-plano");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
          connection.setDoOutput(true);
          connection.setRequestMethod("POST");
          connection.setRequestProperty("x-mobile-session", mobileSessionToken);
          connection.setRequestProperty("x-mobile-rememberme", mobileRememberMeToken);
          connection.setRequestProperty("x-mobile-version", mobileVersionApp);
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);

          // A null or non-String stored value ends in the generic catch below: counted, reported,
          // and the key kept.
          try (OutputStream out = connection.getOutputStream()) {
            final OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            writer.write(body);
            writer.flush();
          }

          // A non-200 keeps the key, so the entry is retried on the next sync.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String message = "Fail to submit data to server. Server response code: " + connection.getResponseCode();
            Log.e(logTag, message);
            Message sentryMessage = new Message();
            sentryMessage.setMessage(message);
            //Attempt to send it to Sentry
            event.setLevel(SentryLevel.ERROR);
            event.setTag("url", url.toString());
            event.setTag("body", body);
            event.setMessage(sentryMessage);
            event.setThrowable(null);
            Sentry.captureEvent(event);
            syncCounters.ioExceptions++;

            // Continue to loop with next entries.
            continue;
          } else {
            syncCounters.deletes++;
            // The key is removed only after a 200; apply writes to disk asynchronously.
            prefs.edit().remove(key).apply();
            Log.i(logTag, "Data submitted successfully: " + key);

            // A new token applies to the entries still to come in this pass.
            if (updateSessionToken(prefs, connection)) {
              mobileSessionToken = prefs.getString("br.com.melvotec.mobile.web.client.MelvotecDispatcher.sessionToken", null);
            }

            // Continue to loop with next entries.
            continue;
          }
        } finally {
          try {
            connection.disconnect();
          } catch (Exception e) {
            // Falhas ao desconectar são ignoradas.
          }
        }
      } catch (InterruptedIOException
               | SSLHandshakeException
               | UnknownHostException
               | SocketException networkException) {
        // Falha de rede ou de conexão.
        // Continue to loop with next entries.
        ++syncCounters.ioExceptions;
        // Network failures are counted and logged but not reported to Sentry; the key is kept.
        Log.e(logTag, null, networkException);
      } catch (Exception e) {
        // Exceção não relacionada à conexão.
        // Continue to loop with next entries.
        ++syncCounters.ioExceptions;
        Log.e(logTag, "Fail to submit data to server.", e);

        event.setLevel(SentryLevel.ERROR);
        event.setThrowable(e);
        event.setMessage(null);
        event.removeTag("url");
        event.removeTag("body");
        Sentry.captureEvent(event);
      }
    }
    return syncCounters;
  }

  /**
   * Verifica se o token guardado é o mesmo enviado pelo servidor na última
   * resposta e, se não for, guarda o novo.
   *
   * @param prefs      Preferências onde fica o token da sessão
   * @param connection Conexão
   */
  private static boolean updateSessionToken(SharedPreferences prefs, HttpURLConnection connection) {
    final String serverSentToken = connection.getHeaderField("x-mobile-session");
    final Map<String, ?> allPrefs = prefs.getAll();
    final String clientSentToken = (String) allPrefs.get("br.com.melvotec.mobile.web.client.MelvotecDispatcher.sessionToken");
    boolean tokenChanged = false;
    // With no stored token, the server value is stored and true returned even when it is null; a
    // null header never replaces an existing token.
    if (clientSentToken == null || (serverSentToken != null && !clientSentToken.equals(serverSentToken))) {
      // Atualiza o token da sessão.
      Log.d(logTag, "Session token changed.");
      prefs.edit().putString("br.com.melvotec.mobile.web.client.MelvotecDispatcher.sessionToken", serverSentToken).apply();
      tokenChanged = true;
    }
    return tokenChanged;
  }

  public static boolean hasNativeSyncData(SharedPreferences prefs) {
    boolean result = false;
    for (String key : prefs.getAll().keySet())
      if (key != null && key.startsWith("NativeSync")) {
        result = true;
        break;
      }
    return result;
  }

  /**
   * Cria o adaptador de sincronização.
   *
   * @param context           O contexto de aplicativo do adaptador.
   * @param autoInitialize    Repassado ao AbstractThreadedSyncAdapter.
   */
  public SessionSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  public void onPerformSync(Account account,
                            Bundle extras,
                            String authority,
                            ContentProviderClient provider,
                            SyncResult syncResult) {
    Context context = getContext();
    SharedPreferences prefs = context.getSharedPreferences("MELVOTEC_DB", Context.MODE_PRIVATE);
    SyncCounters syncCounters = syncPendingData(context, prefs);
    syncResult.stats.numEntries = syncCounters.entries;
    // A non-zero numIoExceptions marks the run as a soft error for the sync framework.
    syncResult.stats.numIoExceptions = syncCounters.ioExceptions;
    syncResult.stats.numDeletes = syncCounters.deletes;
  }
}
