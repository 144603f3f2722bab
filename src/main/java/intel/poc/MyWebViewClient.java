package intel.poc;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the bridge when a chart page has finished loading. The page is named by the graph id
 * passed to it as assignUuid; a load without one is not announced.
 */
public class MyWebViewClient extends WebViewClient {

    private final JavascriptBridge bridge;

    public MyWebViewClient(JavascriptBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        String graphId = url == null ? null : Uri.parse(url).getQueryParameter("assignUuid");
        if (graphId != null) {
            bridge.pageComplete(graphId);
        }
    }
}
