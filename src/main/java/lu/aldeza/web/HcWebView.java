/*
 * A WebView configured for one Service page, acting as the native side of that page's JavaScript
 * bridge. The constructor enables JavaScript and storage, exposes HcWebViewInterface as "Android",
 * and installs HcWebChromeClient and HcWebViewClient. It also tags the user agent and splits the
 * service's authorized domains. Other methods push data into the page through executeJavaScript,
 * using callback names stored by the setters, and redirect to other services through the hosting
 * HcActivity. Preferences whose keys carry the cityAppStorage prefix are exposed as a JSON object.
 * context must be an HcActivity for back handling, refresh and redirect.
 */
package lu.aldeza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.web.AbstractWebView;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.dev.BuildConfig;
import lu.aldeza.model.Service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView used in Habscht application
 *
 */
public class HcWebView extends AbstractWebView {

	private final static String TAG = "HcWebView";
	private final static int DEBUG_FLAG = 0;
	/**
	 * Preference keys starting with this prefix are treated as page storage, and getStorage strips
	 * it from the keys it returns.
	 */
	private final String STORAGE_PREFIX = "cityAppStorage";


	//-------------------------------------------------------
	// FIELDS
	//-------------------------------------------------------
	private HcWebViewClient webViewClient;
	private HcWebChromeClient videoChromeClient;
	private Context context;

	/**
	 * Name of the page's JavaScript success function. It must be set before
	 * callSuccessCallbackMethod, which passes it to executeJavaScript unchanged.
	 */
	private String successCallbackMethod;
	private String errorCallbackMethod;

	/**
	 * Starts true. setOnline also updates the WebView's network flag, and refresh does nothing
	 * while this is false.
	 */
	private boolean isOnline = true;
	private boolean isLocalized = false;

	/**
	 * Set by the page. "YES" or "NO" override back handling; any other value, including the
	 * initial empty string, falls back to the WebView history.
	 */
	private String canGoBack = "";
	
	// Service used to load the webview
	private Service service;

	/**
	 * The urlToRedirectAfterLoad is stored when we redirect from a webservice to another.
	 */
	private String urlToRedirectAfterLoad;

	/**
	 * The list of authorized domains for the app
	 */
	private List<String> authorizedDomains;

	//-------------------------------------------------------
	// CONSTRUCTOR
	//-------------------------------------------------------
	public HcWebView( Context context, Service service ) {
		super( context );
		this.context = context;
		this.service = service;
		Log.d( TAG, "Initializing WebView..." );

		// Enable JavaScript
		this.getSettings().setJavaScriptEnabled( true );

		// JavaScript interface exposed as "Android"
		this.addJavascriptInterface( new HcWebViewInterface( context, this ), "Android" );
		
		// Enable offline cache
		this.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
		this.getSettings().setAppCacheEnabled( true );

		// Enables other flags
		this.getSettings().setDatabaseEnabled( true );
		this.getSettings().setDomStorageEnabled( true );
		this.setScrollbarFadingEnabled( true );
		this.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );

        // We set custom webChromeClient for custom full video management
        this.videoChromeClient = new HcWebChromeClient( context, this );
        // Kept in a field so getVideoChromeClient can report whether a full-screen video is
        // playing.
        this.setWebChromeClient( this.videoChromeClient );
		
	    // Adds a webclient to the webView
		webViewClient = new HcWebViewClient( this );
		this.setWebViewClient( webViewClient );

		// The webview starts hidden
		this.setVisibility( View.INVISIBLE );

		// We add the application name as User-Agent
		String userAgent = this.getSettings().getUserAgentString();
		// Appends the flavor, version name and version code to the default agent, e.g. " | HOTCITY
		// Mobile App habscht Android Version=[x] Build=[y]", so servers can identify the app
		// build.
		this.getSettings().setUserAgentString( userAgent + " | HOTCITY Mobile App " + BuildConfig.FLAVOR + " Android Version=[" + BuildConfig.VERSION_NAME + "] Build=[" + BuildConfig.VERSION_CODE + "]");

		// Initialize the list of authorized domains
		this.initializeAuthorizedDomains();

		// Remote debugging of page contents is enabled only on API 19 and up, and only when the
		// app is built debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0) {
			this.setWebContentsDebuggingEnabled(true);
		}
	}

    //-------------------------------------------------------
	// GETTERS & SETTERS
	//-------------------------------------------------------
    public void setCanGoBack( String canGoBack ){
    	this.canGoBack = canGoBack;
    }


	public void handleBackAction( ) {
        // "YES" defers to back(). "NO" finishes the Activity through a post to the view's handler.
        // Anything else goes back in history, or finishes when the history is empty.
        if( "YES".equals( canGoBack ) ) {
            this.back();
        }
        else if( "NO".equals( canGoBack ) ) {
            this.getHandler().post( new Runnable() {
                @Override
                public void run() {
                    ( (HcActivity) context ).finish();
                }
            });
        }
        else {
            if (this.canGoBack()) {
                this.goBack();
            } else {
                ((HcActivity) context).finish();
            }
        }
	}

	
	/**
	 * Get storage for app
	 * @return json object with localStorage key/values
	 */
	public JSONObject getStorage() {
		Log.d( TAG , "Get storage for app");
		Log.d( TAG , "Initializing shared preferences" );
		JSONObject json = new JSONObject();
		String key = "";
		String value = null;
		try { 
			SharedPreferences mSharedPref = context.getSharedPreferences( DeviceConfigurationManager.buildAppPreference() , Context.MODE_PRIVATE );
			Map<String, ?> sharedPrefs = mSharedPref.getAll();
		    // Only prefixed keys are copied, e.g. cityAppStorageLocalNotification42 is returned as
		    // LocalNotification42. The String cast means a non-String value under a prefixed key
		    // throws ClassCastException, which is not caught here.
		    for( String keyPrefs : sharedPrefs.keySet() ) {
		    	if( keyPrefs != null && keyPrefs.startsWith( this.getStoragePrefix() ) ) {
			    	value = (String) sharedPrefs.get( keyPrefs );
			    	key =  keyPrefs.substring( STORAGE_PREFIX.length() ); // Removing prefix
					Log.d( TAG,"Element to return key= " + key + " value= " + value );
					json.put( key, value );
			    }
		    }
	    }
	    catch( JSONException e ) {
	    	Log.e( TAG, "JSON Exception - Error while trying to add new key/value to JSONObject." , e );
	    }
		return json;
	}

	
	/**
	 * Method called to refresh the webView content
	 */
	public void refresh( ) {
		Log.i( TAG, "Refreshing WebView..." );
		Log.d( TAG, "isOnline " + isOnline );
		// Posted to the view's thread, so callers on the JavaScript bridge thread can use it.
		this.post(new Runnable() {
			public void run() {
				if( isOnline ){
					((HcActivity) context).getCurrentWebView().loadUrl( "javascript:window.open( '" + service.getUrl() + "' )" );
					clearCache( true );
					loadUrl( "about:blank" );
					loadUrl( service.getUrl() );
				}
			}
		});
	}

	public void updatePosition(double latitude, double longitude, double altitude, double accuracy){
		// Passes the four values as strings to the page's updatePosition function.
		executeJavaScript("updatePosition", String.valueOf(latitude), String.valueOf(longitude), String.valueOf(altitude), String.valueOf(accuracy));
	}

	public void redirect( String serviceIdentifier, String actionType, String to ){
		Log.d( TAG, "Redirect method : " + serviceIdentifier + " Action: " + actionType + " Param: " + to );

		// Looks up the target service by identifier. This local variable shadows the service
		// field.
		Service service = ((HcActivity) context).retrieveMenuItemByServiceIdentifier( serviceIdentifier ).getService();
		String url = "";

		// With a service and an action type, the URL is built from "to". With a service but no
		// action type, the service opens at its default. Without a service, the page's error
		// callback receives code 500.
		if( service != null && actionType != null && ! actionType.isEmpty() ){

			StringBuilder sb = new StringBuilder();

			// "url" uses "to" verbatim as the target address.
			if( "url".equalsIgnoreCase( actionType ) ){
				sb.append( to );
			}
			else if( "path".equalsIgnoreCase( actionType ) ){
				sb.append( service.getUrl() );
				// Joins with exactly one slash. Base ".../a/" with "/b" drops the extra slash, and
				// base ".../a" with "b" inserts one, giving ".../a/b" either way.
				if( service.getUrl().endsWith("/") && to.startsWith( "/" ) ){
					to = to.substring( 1 );
				}
				else if( ! service.getUrl().endsWith("/") && ! to.startsWith( "/" ) ){
					sb.append( "/" );
				}
				sb.append( to );
			}
			else if( "function".equalsIgnoreCase( actionType ) ){
				// "function" runs "to" as script through a javascript: URL. The builder stays
				// empty, so url keeps this value.
				url = "javascript: " + to;
			}

			// An unknown action type leaves url empty, and displayApplication receives an empty
			// string.
			if( sb.length() > 0 ){
				url = sb.toString();
			}

			((HcActivity) context).displayApplication( serviceIdentifier, url );
		}
		else if( service != null ){
			((HcActivity) context).displayApplication( serviceIdentifier, null);
		}
		else{
			// Redirect to error page with error message
			String errorCode = "500";
			String errorMessage = "No service with identifier equals to " + serviceIdentifier + " found";
			callErrorCallbackMethod(errorCode, errorMessage);
		}
	}


	/**
	 * Call implemented success callback of the javascript
	 */
	public void callSuccessCallbackMethod( String data ) {
		// Passes "200" first, then data, to the stored success function.
		executeJavaScript( this.successCallbackMethod, "200", data );
	}

	/**
	 * Call implemented error callback js with error code and message
	 */
	public void callErrorCallbackMethod( String jsErrorCode, String jsErrorMessage ) {
	    executeJavaScript( this.errorCallbackMethod, jsErrorCode, jsErrorMessage );
	}

	public void callSimpleJavaScriptMethod( String methodName ) {
		executeSimpleJavaScript( methodName );
	}

	/**
	 * Callback function for the nfc reader.
	 * @param nfcReaderCallback value passed to the javascript callback
	 */
	public void nfcReaderCallback( String nfcReaderCallback ){
		// Calls the page's global nfcReaderCallback function with the given value.
		executeJavaScript( "nfcReaderCallback", nfcReaderCallback );

	}

	/**
	 * Initialize the list of the authorized domains
	 */
	private void initializeAuthorizedDomains() {
		// Without a service or a domain list, authorizedDomains stays null, and
		// getAuthorizedDomains returns null.
		if( this.service != null && this.service.getAuthorizedDomains() != null ){
			List<String> authorizedDomainsList = new ArrayList<String>();

			// Splits on commas and trims each token, e.g. "a.example, b.example" gives [a.example,
			// b.example]. StringTokenizer skips empty tokens between consecutive commas.
			StringTokenizer tokenizer = new StringTokenizer( this.service.getAuthorizedDomains(), "," );

			while( tokenizer.hasMoreTokens() ){
				authorizedDomainsList.add( tokenizer.nextToken().trim() );
			}

			authorizedDomains = authorizedDomainsList;
		}
	}

    /**
     * pause video javascript call
     */
    public void pauseVideos(){
		Log.d(TAG, "pauseVideos()");
        // Expects the page to define CityApp.pauseVideos; if it does not, the script fails only
        // inside the page.
        this.loadUrl("javascript: CityApp.pauseVideos();");
    }

    public String getStoragePrefix() {
        return STORAGE_PREFIX;
    }

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean online) {
		// Also updates the WebView's navigator online state, so the page can see whether the app
		// is online.
		this.setNetworkAvailable( online );
		this.isOnline = online;
	}
	
	public boolean isLocalized() {
		return isLocalized;
	}
	
	public void setLocalized(boolean localized) {
		this.isLocalized = localized;
	}

	public Service getService() {
		return service;
	}

	public List<String> getAuthorizedDomains() {
		return authorizedDomains;
	}

	public void setUrlToRedirectAfterLoad( String urlToRedirectAfterLoad) {
		this.urlToRedirectAfterLoad = urlToRedirectAfterLoad;
	}

	public String getUrlToRedirectAfterLoad() {
		return urlToRedirectAfterLoad;
	}

	public void setSuccessCallbackMethod( String successCallbackMethod ) {
		this.successCallbackMethod = successCallbackMethod;
	}

	public void setErrorCallbackMethod( String errorCallbackMethod ) {
		this.errorCallbackMethod = errorCallbackMethod;
	}

	public HcWebChromeClient getVideoChromeClient() {
		return videoChromeClient;
	}
}
