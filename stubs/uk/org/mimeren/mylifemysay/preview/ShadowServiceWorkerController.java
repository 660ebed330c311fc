// Stand-in for the phone's WebView provider and WebView package, which Robolectric lacks: the real
// BridgeActivity asks ServiceWorkerController for the WebView provider in Bridge.loadWebView and
// reads the installed WebView package in Bridge.isMinimumWebViewInstalled.
package uk.org.mimeren.mylifemysay.preview;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  static final class Stub extends ServiceWorkerController {
    volatile ServiceWorkerClient client;
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
  }

  private static final Stub INSTANCE = new Stub();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }

  /** Reports an installed WebView package, as a phone with a current WebView does. */
  static void installWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(info);
  }
}
