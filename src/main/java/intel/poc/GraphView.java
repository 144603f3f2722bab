package intel.poc;

import android.content.Context;
import android.webkit.WebView;

import java.util.UUID;

/**
 * WebView that hosts one chart page. The graph id is handed to the page in its URL, and the page
 * names itself by it when it reports back through the JavascriptBridge.
 */
public class GraphView extends WebView {

    private UUID graphId;

    public GraphView(Context context) {
        super(context);
    }

    public UUID getGraphId() {
        return graphId;
    }

    public void setGraphId(UUID graphId) {
        this.graphId = graphId;
    }
}
