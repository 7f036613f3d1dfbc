/*
 * Lets the user enter a start and a destination, then either shows a transit route from Google
 * Maps in an embedded WebView or, in the other mode, builds a driving or walking directions URL
 * and hands it back to the caller. The mode string from the launching intent picks the analytics
 * page, the title and whether the drive/walk radio group is visible. Text watchers enable the
 * search button only while both fields hold text, and search() hides the inputs, loads the route
 * page in mode "0" and enables the other buttons. The return button ends the activity with a URL
 * in the result intent built in onCreate, or leaves that intent cancelled with "0".
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;

/**
 * 乗換検索
 *
 */
public class TransitActivity extends BaseActivity {
	/**
	 * Set only by search(); the return button treats null as no search having been made yet.
	 */
	WebView wv;
	ParamUtil param = ParamUtil.getParams();
	
	EditText transitFromText;
	EditText transitToText;
	Button   captureButton;
	Button   searchButton;
	Button   returnButton;
	/**
	 * Created by search() or by the first page start, whichever comes first, and dismissed when a
	 * page finishes loading.
	 */
	private ProgressDialog progressDialog;
	private Intent         returnIntent;
	/**
	 * Mode taken from the intent: "0" is the transit web mode and any other value the directions
	 * mode; the code compares only against "0" and "1".
	 */
	private String         transitMode;
	/**
	 * Category sent with each button event in this activity, chosen from the mode in onCreate.
	 */
	private String trackerCategory = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // WEBモード(=0)・・・乗換モード(gmaps)
        // モード指定があれば使う
        transitMode = this.getIntent().getStringExtra(this.getString(R.string.intent_key_transit_mode));
        // 未指定の場合は規定値(=0)
        if (transitMode == null || ((transitMode != null) && (transitMode.length() == 0))) {
        	// A missing or empty extra falls back to "0", so the later equals() calls never see
        	// null.
        	transitMode = "0";
        }
        // ウェブ解析モードを設定
        if (transitMode.equals("0")) {
            // Mode "0" reports under /Transit, and any other value, e.g. "1", under /Direction.
            initGoogleAnalytics("/Transit");
            trackerCategory = "Transit";
        } else {
            initGoogleAnalytics("/Direction");
            trackerCategory = "Direction";          
        }

        // create return intent
        returnIntent = new Intent();
        // The result defaults to cancelled with the update extra "0", so leaving by any path other
        // than the return button reports no update.
        returnIntent.putExtra(this.getString(R.string.intent_key_edit_update), "0");
        setResult(Activity.RESULT_CANCELED, returnIntent);
        
        // window feature
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // nomal
        setContentView(R.layout.transit);
        // title
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        // The custom title layout can only be attached because requestWindowFeature ran before
        // setContentView; the title text then follows the mode.
        TextView title = (TextView) findViewById(R.id.window_title);
        if (transitMode.equals("0")) {
        	title.setText(R.string.transit_title_transit);
        } else {
        	title.setText(R.string.transit_title_directions);
        }

        // capture button
  		captureButton = (Button) findViewById(R.id.transit_capture);
  		// Capture starts disabled and invisible; search() enables it only in mode "1", and this
  		// class does not change its visibility.
  		captureButton.setEnabled(false);
  		captureButton.setVisibility(Button.INVISIBLE);

  		// search button
  		searchButton = (Button) findViewById(R.id.transit_search);
  		// Search and return both start disabled: the text watchers enable search, and search()
  		// enables return.
  		searchButton.setEnabled(false);
        
  		// return button
  		returnButton = (Button) findViewById(R.id.transit_return);
        returnButton.setEnabled(false);

  		// if input text was changing
        transitFromText = (EditText) findViewById(R.id.transit_from_text);
        // Both watchers apply one rule: search is enabled once both fields hold text, and clearing
        // either field disables all three buttons, so a finished search has to be repeated before
        // return works again.
        transitFromText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String from = transitFromText.getText().toString();
				String to   = transitToText.getText().toString();
				if (from != null && (from != null && from.length() > 0) && 
					to != null && (to != null && to.length() > 0)) {
					searchButton.setEnabled(true);
	    		} else {
	    			captureButton.setEnabled(false);
					searchButton.setEnabled(false);
					returnButton.setEnabled(false);
	    		}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
        });
        
        // if input text was changing
        transitToText = (EditText) findViewById(R.id.transit_to_text);
        // Same check as the watcher on the start field, so an edit in either field updates the
        // buttons.
        transitToText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String from = transitFromText.getText().toString();
				String to   = transitToText.getText().toString();
				if (from != null && (from != null && from.length() > 0) && 
					to != null && (to != null && to.length() > 0)) {
					searchButton.setEnabled(true);
	    		} else {
	    			captureButton.setEnabled(false);
					searchButton.setEnabled(false);
					returnButton.setEnabled(false);
	    		}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
        });

        // create radio button
        LinearLayout ll = (LinearLayout)findViewById(R.id.transit_radio);
        RadioGroup rg = (RadioGroup) findViewById(R.id.transit_radio_group);
        RadioButton bt1 = (RadioButton) findViewById(R.id.transit_radio_drive);
        RadioButton bt2 = (RadioButton) findViewById(R.id.transit_radio_walk);
        // Driving is preselected; its checked state decides dirflg when the return button builds
        // the directions URL.
        rg.check(R.id.transit_radio_drive);
        rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
		        RadioButton selectedRadioButon = (RadioButton) findViewById(checkedId);
		        selectedRadioButon.isChecked();
			}
        });
        // hide radio , when transitMode == 0
        if (transitMode.equals("0")) {
        	// In transit mode the travel choice does not apply because the URL uses dirflg=r, so
        	// the whole radio block is removed from the layout.
        	bt1.setVisibility(RadioButton.GONE);
        	bt2.setVisibility(RadioButton.GONE);
        	rg.setVisibility(RadioGroup.GONE);
            ll.setVisibility(LinearLayout.GONE);
        }
        
        // setup capture button
        captureButton = (Button) findViewById(R.id.transit_capture);
        // Each button listener logs an event under the mode's category before acting.
        captureButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/capture");
        		capture();
        	}
        });
        
        // setup search button
        searchButton = (Button) findViewById(R.id.transit_search);
        searchButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/search");
        		search();
        	}
        });

        // setup return button
        returnButton = (Button) findViewById(R.id.transit_return);
        returnButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/return");
        		// WEBモード
        		if (transitMode.equals("0")) {
                	// Transit mode returns the URL the WebView currently shows, so a link followed
                	// after the search is what the caller gets; no WebView yet, or no URL, keeps
                	// the cancelled result.
                	if (wv == null) {
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();
                	} else {
                		String currentUrl = wv.getUrl();
                		if ((currentUrl == null) || ((currentUrl != null) && (currentUrl.length() == 0))) {
                            setResult(Activity.RESULT_CANCELED, returnIntent);
                            finish();
                		} else {
                			// Replaces the "0" placeholder under the same key, and RESULT_OK tells
                			// the caller to use it.
                			returnIntent.putExtra(TransitActivity.this.getString(R.string.intent_key_edit_update), currentUrl);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                		}
                	}
        		// 経路検索モード
        		} else {
        			String fromAddress = transitFromText.getText().toString();
        			if (fromAddress == null || (fromAddress != null && fromAddress.length() == 0)) {
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();
        			}
        			String toAddress = transitToText.getText().toString();
        			if (toAddress == null || (toAddress != null && toAddress.length() == 0)) {
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();
        			}
    		        // Directions mode needs no WebView: the URL comes from the typed addresses and
    		        // the radio choice. For example, drive checked with "Shin Osaka" to "Kyoto"
    		        // gives ...&f=d&dirflg=d&saddr=Shin+Osaka&daddr=Kyoto, and walk gives
    		        // dirflg=w.
    		        RadioButton r = (RadioButton) findViewById(R.id.transit_radio_drive);
    		        boolean f = r.isChecked(); 
    		        String url = "http://www.google.co.jp/maps?" + 
						 "hl=ja" +
						 "&ie=UTF8" +
						 "&f=d" +
						 "&dirflg=" + ((f) ? "d" : "w") +
						 "&saddr=" + URLEncoder.encode(fromAddress) +
						 "&daddr=" + URLEncoder.encode(toAddress);
        			returnIntent.putExtra(TransitActivity.this.getString(R.string.intent_key_edit_update), url);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
        		}
        	}
        });
    }

    /**
     * capture
     */
    private void capture() {
    	// Saves the current rendering of the result WebView to the device image store and confirms
    	// with a toast; if no bitmap can be had, only a log line is written.
    	Log.d("freeml", "capture start");
    	
    	WebView wv_base = (WebView)findViewById(R.id.transit_webview);
        // The drawing cache has to be enabled before getDrawingCache() can return a bitmap, and it
        // can still be null, for example before the view has been laid out.
        wv_base.setDrawingCacheEnabled(true);
        Bitmap bitmap = wv_base.getDrawingCache();

        if (bitmap == null) {
        	Log.d("freeml", "can't capture ");
			return;
        }

        // The image is stored with an empty title and description.
        MediaStore.Images.Media.insertImage(this.getContentResolver() , bitmap, "", "");        
		Toast.makeText(this, getString(R.string.save_map_complete), Toast.LENGTH_LONG).show();
    
		Log.d("freeml", "capture end");
    }
    
    /**
     * search
     */
    private void search() {
     	// Both fields are checked again although the button is only enabled when both are filled;
     	// the first empty one gets focus and its own error toast, and nothing else changes.
     	String from = transitFromText.getText().toString();
		if (from == null || (from != null && from.length() == 0)) {
			transitFromText.requestFocus();
			Toast.makeText(this, getString(R.string.transit_from_error), Toast.LENGTH_LONG).show();
			return;
		}
     	String to = transitToText.getText().toString();
		if (to == null || (to != null && to.length() == 0)) {
			transitToText.requestFocus();
			Toast.makeText(this, getString(R.string.transit_to_error), Toast.LENGTH_LONG).show();
			return;
		}
		
    	// The keyboard is closed for both fields before they are taken out of the layout.
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(transitFromText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(transitToText.getWindowToken(), 0);

    	// The input rows are hidden so the WebView gets the screen; nothing in this class shows
    	// them again.
    	LinearLayout ll_from = (LinearLayout)findViewById(R.id.transit_from);
    	TextView tv_from = (TextView) findViewById(R.id.transit_from_title);
    	LinearLayout ll_to   = (LinearLayout)findViewById(R.id.transit_to);
    	TextView tv_to = (TextView) findViewById(R.id.transit_to_title);
    	tv_from.setVisibility(TextView.GONE);
    	transitFromText.setVisibility(EditText.GONE);
    	ll_from.setVisibility(LinearLayout.GONE);
    	tv_to.setVisibility(TextView.GONE);
    	transitToText.setVisibility(EditText.GONE);
        ll_to.setVisibility(LinearLayout.GONE);
		
        LinearLayout ll = (LinearLayout)findViewById(R.id.transit_radio);
        RadioGroup rg = (RadioGroup) findViewById(R.id.transit_radio_group);
        RadioButton bt1 = (RadioButton) findViewById(R.id.transit_radio_drive);
        RadioButton bt2 = (RadioButton) findViewById(R.id.transit_radio_walk);
        if (!transitMode.equals("0")) {
        	bt1.isChecked();
        }
        // The radio block is hidden after a search in both modes.
        bt1.setVisibility(RadioButton.GONE);
        bt2.setVisibility(RadioButton.GONE);
        rg.setVisibility(RadioGroup.GONE);
        ll.setVisibility(LinearLayout.GONE);
        
    	// Stores the WebView in the field that the return button reads to decide whether a search
    	// happened.
    	wv = (WebView)findViewById(R.id.transit_webview);
    	wv.setVisibility(WebView.VISIBLE);
        // JavaScript plus the overview and wide-viewport settings let the maps page run and zoom
        // out to fit the screen width.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        if (transitMode.equals("0")) {
		    try {
		        // dirflg=r requests public transit; e.g. from "Shibuya" to "Ueno" this loads
		        // ...&f=d&dirflg=r&saddr=Shibuya&daddr=Ueno.
		        String url = "http://www.google.co.jp/maps?" + 
							 "hl=ja" +
							 "&ie=UTF8" +
							 "&f=d" +
							 "&dirflg=r" +
							 "&saddr=" + URLEncoder.encode(from) +
							 "&daddr=" + URLEncoder.encode(to);
		        wv.loadUrl(url);
		        wv.requestFocus();
				// The dialog is created only if none exists, the same check onPageStarted makes,
				// so one load does not open two dialogs.
				if (progressDialog == null) {
		            progressDialog = new ProgressDialog(wv.getContext());
		            progressDialog.setMessage(getResources().getString(R.string.loading));
		            progressDialog.show();
				}

		    } catch (Exception e ) {
		    	// A failure while building or loading is only printed, and the buttons below are
		    	// enabled anyway.
		    	e.printStackTrace();
		    }
		}
        // Only mode "1" enables capture, while search and return become usable in both modes.
        if (transitMode.equals("1")) {
			captureButton.setEnabled(true);
		}
        searchButton.setEnabled(true);
        returnButton.setEnabled(true);

        // At each page start the loading dialog is shown if none exists yet, and at each page
        // finish it is dismissed if it is showing.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	if (progressDialog == null) {
    	            progressDialog = new ProgressDialog(view.getContext());
    	            progressDialog.setMessage(getResources().getString(R.string.loading));
    	            progressDialog.show();
            	}
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            	if (progressDialog.isShowing()) {
            		progressDialog.dismiss();
            	}
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calls through with no extra handling, so when this callback is delivered the activity
        // keeps its current view state instead of being recreated.
        super.onConfigurationChanged(newConfig);
    }
}
