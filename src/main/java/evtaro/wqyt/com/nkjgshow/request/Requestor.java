package evtaro.wqyt.com.nkjgshow.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the app. The system property "shop.server" (for example
 * http://127.0.0.1:8080), when set, takes the place of every URL's scheme and host.
 */
public class Requestor {
    private static Requestor sRequestor;
    private final RequestQueue mQueue;

    private Requestor(Context context) {
        // The application context keeps this long-lived queue from holding on to an activity.
        mQueue = Volley.newRequestQueue(context.getApplicationContext(),
                new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String url) {
                        String server = System.getProperty("shop.server");
                        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
                    }
                }));
    }

    public static synchronized Requestor getInstance(Context context) {
        if (sRequestor == null) {
            sRequestor = new Requestor(context);
        }
        return sRequestor;
    }

    public void addRequest(Request request) {
        mQueue.add(request);
    }

    public void clearRequest(Object tag) {
        mQueue.cancelAll(tag);
    }
}
