/*
 * Serves one HcWebView and reads its state: the redirect URL stored by displayApplication and the
 * service's authorized domains. Each finished page shows the view and consumes the redirect. Each
 * link tap is checked first for a video path, then for a host outside the domains, before the web
 * view may load it.
 */
package lu.aldeza.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import lu.aldeza.activities.VideoActivity;

/**
 * Shows the page once loaded, follows a stored redirection, plays video links in VideoActivity
 * and opens links outside the service's authorized domains outside the app.
 */
public class HcWebViewClient extends WebViewClient {

    private static final String TAG = "HcWebViewClient";

    private HcWebView webView;

    public HcWebViewClient(HcWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.setVisibility(View.VISIBLE);

        String redirection = webView.getUrlToRedirectAfterLoad();
        if (redirection != null) {
            // Cleared before loading, so the redirect's own finish finds null and the redirect
            // happens only once.
            webView.setUrlToRedirectAfterLoad(null);
            webView.loadUrl(redirection);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // The path holds no query, so "clip.MP4?x=1" still ends in ".mp4" after lowercasing.
        String path = uri.getPath();

        if (path != null && path.toLowerCase().matches(".*\\.(mp4|m4v|3gp|webm|mkv|mov)")) {
            Log.d(TAG, "Video " + url);
            Intent intent = new Intent(view.getContext(), VideoActivity.class);
            intent.putExtra("uri", url);
            view.getContext().startActivity(intent);
            // True tells the web view not to load the link itself.
            return true;
        }

        List<String> domains = webView.getAuthorizedDomains();
        // A null or empty list allows every host, and URLs without a host are left to the web
        // view.
        if (domains != null && !domains.isEmpty() && uri.getHost() != null && !isAuthorized(uri.getHost(), domains)) {
            Log.d(TAG, "Outside the authorized domains " + url);
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        // False lets the web view load the link in place.
        return false;
    }

    private boolean isAuthorized(String host, List<String> domains) {
        for (String domain : domains) {
            if (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
