/*
 * Shows a page behind a login: the stored email and password from ParamUtil and a target location
 * from the intent go into an auto-submitting HTML form, which the WebView loads and posts. The
 * intent extras also supply the window title and the label of the single options-menu item, which
 * closes the activity. Back and forward buttons move through the WebView history, a toast appears
 * at each page start, and activity start and stop are reported to Google Analytics.
 */
package jp.lanmezo.android.freeml;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;

/**
 * Web画面を表示
 *
 */
public class WebActivity extends BaseActivity {
	WebView webview;
	/**
	 * The generated login page, kept in a field after it has been loaded.
	 */
	String contents;
	/**
	 * Label for the single options-menu item, read from the intent in onCreate before the menu is
	 * built.
	 */
	String menuTitle;
	Button backButton;
	Button forwardButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        initGoogleAnalytics("/WebView");
        
        // window feature
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        // normal page
        setContentView(R.layout.web_view);
        
        // title
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        // getExtras() is used without a null check, so the launching intent has to carry extras;
        // location, web_title and menu_title are read from them.
        Bundle b = this.getIntent().getExtras();
        String location = b.getString("location");
        String title = b.getString("web_title");
        menuTitle = b.getString("menu_title");
        TextView tv = (TextView) findViewById(R.id.window_title);
        tv.setText(title);

        // get web content
        ParamUtil param = ParamUtil.getParams();
        String email    = param.getEmail();
        String password = param.getPassword();
        webview = (WebView)findViewById(R.id.webview);
    	// The page is built from the stored credentials and the location, then loaded as EUC-JP
    	// HTML with a null base URL; JavaScript must be on for its onLoad submit to run.
    	contents = getHTML(email, password, location);
        webview.getSettings().setJavaScriptEnabled(true);
    	// Toasts from the client are shown with the application context, not the activity.
    	webview.setWebViewClient(new FreemlWebViewClient(this.getApplicationContext()));
        webview.loadDataWithBaseURL(null, contents, "text/html", "EUC-JP", null);
        
        // back button
        backButton = (Button) findViewById(R.id.web_back);
        backButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		AnalyticsUtil.setupEvent(tracker, "WebView", "button", "/back");
                // Back and forward act only when the history allows it, so a tap at either end is
                // logged but does nothing else.
                if (webview.canGoBack() == true){
                	webview.goBack();
                }
        	}
        });

        // forward button
        forwardButton = (Button) findViewById(R.id.web_forward);
        forwardButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		AnalyticsUtil.setupEvent(tracker, "WebView", "button", "/forward");
                if (webview.canGoForward() == true){
                	webview.goForward();
                }
        	}
        });
    }
     
    /**
     * Builds a page that posts the login form on load and then opens the given location.
     */
    public String getHTML(String email, String password, String location) {
    	String html;
    	html  = "";
    	html += "<html lang=\"ja\">";
    	html += " <body onLoad=\"document.form.submit()\">";
    	html += "<form name=\"form\" id=\"form\" method=\"post\" action=\"https://www.freeml.com/ep.umzx/grid/General/node/SpLoginProcess\">";
    	// String.valueOf turns a null value into the text "null", and htmlEncode escapes quotes, <
    	// and & so the value stays inside its attribute; e.g. a&b becomes a&amp;b.
    	html += " <input type=\"hidden\" name=\"email\" id=\"email\" value=\"" + TextUtils.htmlEncode(String.valueOf(email)) + "\">";
    	html += " <input type=\"hidden\" name=\"password\" id=\"password\" value=\"" + TextUtils.htmlEncode(String.valueOf(password)) + "\">";
    	html += " <input type=\"hidden\" name=\"location\" id=\"locationl\" value=\"" + TextUtils.htmlEncode(String.valueOf(location)) + "\">";
    	html += " </form>";
    	html += "</body> </html>";
    	
    	return html;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds one item with id 0; any selection in onMenuItemSelected finishes the activity,
		// whatever the item.
		menu.add(0, 0, 0, menuTitle);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		finish();
		return true;
	}
	
	@Override
	protected void onStart() {
		  super.onStart();

		  // Google Analytics にこの Activity が開始されたことを報告 
		  GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
		 
	@Override
	protected void onStop() {
		super.onStop();
		  
		  // Google Analytics にこの Activity が停止されたことを報告
		  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * FreemlWebViewClient
	 *
	 */
	public class FreemlWebViewClient extends WebViewClient {
		private Context context;
		
		public FreemlWebViewClient(Context context) {
			this.context = context;
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap icon) {
	        // Shows the loading toast at each page start, both for the form page and for the pages
	        // that follow it.
	        Toast.makeText(context, R.string.loading, Toast.LENGTH_LONG).show();
	    }

	    /**
	     * Nothing happens when a page finishes; the toast simply runs out its long duration.
	     */
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    }

	}
}
