package lu.aldeza.common.web;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import lu.aldeza.common.utils.StringUtils;

/**
 * WebView subclass that calls page JavaScript by loading "javascript:" URLs from a task posted to
 * the view's queue.
 */
public abstract class AbstractWebView extends WebView {

    private static final String TAG = "AdvancedWebView";

    /**
     * Bound to the looper of the thread that constructs the view, so posted calls run on that
     * thread.
     */
    private Handler handler = new Handler();

    public AbstractWebView(Context context) {
        super(context);
    }

    public void back() {
        // executeJavaScript posts again, so the page's back() runs one more queue turn after this
        // task.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                executeJavaScript("back");
            }
        });
    }

    /**
     * Executes a simple method without parameter as a JavaScript function of
     * the WebView.
     *
     * @param jsMethod The method to execute.
     */
    public void executeSimpleJavaScript(String jsMethod) {
        Log.d(TAG, jsMethod);
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + jsMethod);
            }
        });
    }

    /**
     * Executes a JavaScript function of the WebView.
     *
     * @param function   The name of the function to execute
     * @param parameters The parameter of the function
     */
    public void executeJavaScript(String function, String... parameters) {
        final String jsMethod = createJavaScriptFunction(function, parameters);
        Log.d(TAG, jsMethod);
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + jsMethod);
            }
        });
    }

    /**
     * Produces "name(p1,p2)" after StringUtils stringifies each parameter; null or empty
     * parameters give "name()", e.g. "back()".
     */
    private String createJavaScriptFunction(String function, String... parameters) {
        StringBuilder sb = new StringBuilder();
        sb.append(function).append("(");
        if (parameters != null)
            sb.append(StringUtils.join(StringUtils.stringifyParametersForJavaScript(parameters), ","));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns the field, not the attachment-bound handler, so back() has a handler even before the
     * view is attached.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }


}
