/*
 * Builds MainActivity once, takes the WebView as the first child of the content view, and prints
 * the URL it loaded and, for each of the two bridge names, the class of the object registered
 * under it.
 */
package br.com.melvotec;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric, and prints the page its WebView loaded and the bridges
 * it registered. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken to be child 0 of the content view, as MainActivityTest.page does.
        final ShadowWebView webView = shadowOf((WebView) content.getChildAt(0));
        System.out.println("Loaded: " + webView.getLastLoadedUrl());
        // A name with no interface is skipped, so the run prints rather than fails.
        for (String name : new String[] {"Ble", "Melvotec"})
            if (webView.getJavascriptInterface(name) != null)
                System.out.println("Bridge: " + name + " (" + webView.getJavascriptInterface(name).getClass().getSimpleName() + ")");
    }
}
