// Part of the Robolectric host (see AppHost): Robolectric's own WebView loads no page and never calls
// its WebViewClient. This shadow has Robolectric's WebView shadow report each load as finished to the
// client (onPageStarted, onPageFinished), as a device's WebView does once the page has loaded.
// Named in robolectric.properties.
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

	public LoadingWebView() {
		performSuccessfulPageLoadClientCallbacks();
	}
}
