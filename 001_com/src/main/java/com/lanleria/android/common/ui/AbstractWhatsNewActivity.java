/*
 * Shows HTML from a subclass string resource in a WebView, then moves on when OK is pressed. The
 * boolean FINISH_ACTIVITY extra picks the mode. When it is set, the screen keeps its title bar and
 * OK simply closes it. Otherwise the screen runs full-screen, and OK sets the welcome-screen flag
 * and opens the subclass main class, if there is one.
 */
package com.lanleria.android.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.lanleria.android.common.R;

public abstract class AbstractWhatsNewActivity extends Activity {

    private final static String TAG = AbstractWhatsNewActivity.class.getSimpleName();
    
    public static String FINISH_ACTIVITY_PARAM_NAME = "FINISH_ACTIVITY";
    public static String FAKE_URL = "http://content.example";
    
    protected WebView webView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean finishActivity = getIntent().getBooleanExtra(FINISH_ACTIVITY_PARAM_NAME, false);

        if (!finishActivity) {
            // Window features must be requested before setupContentView sets the layout, which is
            // why this runs first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        setupContentView();
        
    	// Any layout supplied through setupContentView needs a webView id, because loadHtml uses
    	// the view without a null check.
    	webView = (WebView) findViewById(R.id.webView);
    	loadHtml();
        
        Button okButton = (Button) findViewById(R.id.ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    if (finishActivity || getMainClass() == null) {
                        finish();
                    } else {
                        startMainMenu(AbstractWhatsNewActivity.this);
                    }
                }
            });
        }
    }
    
    protected void loadHtml() {
    	String mimeType = "text/html";
    	String encoding = "utf-8";
    	String html = getResources().getString(getHTMLText());
    	// The base URL lets relative links in the HTML resolve against it; the empty last argument
    	// is the history URL.
    	webView.loadDataWithBaseURL(FAKE_URL, html , mimeType , encoding, "");
	}


	protected void setupContentView() {
    	setContentView(R.layout.whats_new);
	}

	protected void startMainMenu(final Activity context) {
        SplashActivity.setShowWelcomeScreen(context, true);
        Intent newIntent = new Intent();
        newIntent.setClass(context, getMainClass());
        context.startActivity(newIntent);
        
        // Finishing the passed activity keeps the what's-new screen off the back stack.
        context.finish();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always closes the screen without starting the main class.
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    protected abstract int getHTMLText();
    protected abstract Class<? extends Activity> getMainClass();
}
