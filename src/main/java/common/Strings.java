/*
 * String resource ids for the app name, the web client's address, the write-settings prompt and
 * the Sentry DSN.
 */
package common;

import br.com.melvotec.R;

/**
 * The app's texts and settings.
 */
public final class Strings {
    public static final int appName = R.string.app_name;
    public static final int webUrl = R.string.web_url;
    public static final int writeSettingsMessage = R.string.write_settings_message;
    public static final int sentryDsn = R.string.sentry_dsn;

    private Strings() {
    }
}
