/*
 * Runs a splash screen that hands off to a welcome or main activity. onCreate builds a Handler
 * whose message 0 calls startMainMenu. That message comes from a delayed send after
 * getSplashScreenDelay, from a tap on the splash layout through skip, or from subclasses.
 * startMainMenu picks the target, which class extras in the launching intent can override, starts
 * it and finishes. The stored splash type flips between image and video on each skip.
 */
package com.lanleria.android.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanleria.android.common.R;
import com.lanleria.android.common.ui.welcomescreen.ShowWelcomeScreenHelper;

import java.io.Serializable;

public abstract class BaseSplashActivity extends Activity {
    
	public static final int SPLASH_TYPE_IMAGE = 0;
	public static final int SPLASH_TYPE_VIDEO = 1;
	
	public static final String MAIN_ACTIVITY_CLASS_PARAM = "mainActivityClas";
	public static final String WELCOME_ACTIVITY_CLASS_PARAM = "welcomeActivityClass";

	protected Handler handler;
	protected Uri uri;
	
	private static final String SPLASH_TYPE_KEY = "splashTypeKey";
    
    /**
     * Returning true skips all setup in onCreate (no layout, timer or tap handler), which leaves
     * the subclass to send the handler message itself.
     */
    protected abstract boolean beforeSetContent();
    
    protected Uri getExtraUri(){
    	return null;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        uri = getExtraUri();
        // Every message, whatever its what value, starts the next activity; removeMessages(0) in
        // skip and onDestroy cancels pending ones.
        handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				startMainMenu();
			}
		};
		if(!beforeSetContent()){
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(getContentViewId());
	        
	        startAnimation();
	        
	        // A delay of -1 turns the timer off, as VideoSplashActivity does. Any other value,
	        // including 0, posts message 0 after that many milliseconds, so the default 2000 waits
	        // two seconds.
	        if(getSplashScreenDelay() != -1){
		        Message message = handler.obtainMessage(0);
		        handler.sendMessageDelayed(message, getSplashScreenDelay());
	        }
	        
	        // The layout must contain splashLayout as a RelativeLayout, because it is used without
	        // a null check.
	        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.splashLayout);
	        mainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skip();
				}
			});
		}
    }
    
    @Override
    protected void onDestroy() {
        // A splash left before its delay runs out starts nothing.
        handler.removeMessages(0);
        super.onDestroy();
    }
    
    protected int getContentViewId(){
    	return R.layout.splash;
    }

    protected long getSplashScreenDelay(){
    	return 2000L;
    }
    
	protected void startAnimation() {
		ImageView imageView = (ImageView) findViewById(R.id.splashImage);
        if(imageView != null){
	        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_object);
	        animation.reset();
	        imageView.clearAnimation();
	        imageView.startAnimation(animation);
        }		
	}

	protected void startMainMenu() {		
        Intent newIntent = new Intent();
      
        Class<? extends Activity> welcomeActivityClass = getWelcomeScreenActivityClass();
        // A class passed in the intent extras overrides the subclass default for that target.
        Serializable paramClass = getIntent().getSerializableExtra(WELCOME_ACTIVITY_CLASS_PARAM);
        if(paramClass != null){
        	welcomeActivityClass = (Class<? extends Activity>) paramClass;
        }
        
        // The welcome screen is chosen only when the flag says so and a class exists; the extra
        // URI is passed on only to the main activity.
        if (showWelcomeScreen() && welcomeActivityClass != null) {
            newIntent.setClass(this, welcomeActivityClass);
        } else {
            Class<? extends Activity> mainActivityClass = getMainActivityClass();
            paramClass = getIntent().getSerializableExtra(MAIN_ACTIVITY_CLASS_PARAM);
            if(paramClass != null){
            	mainActivityClass = (Class<? extends Activity>) paramClass;
            }
			newIntent.setClass(this, mainActivityClass);
            newIntent.setData(uri);
        }

        startActivity(newIntent);
        // Finishing removes the splash from the back stack so Back does not return to it.
        finish();
    }

    
    public boolean showWelcomeScreen() {
    	return ShowWelcomeScreenHelper.needShowWelcomeScreen("showWelcomeScreen_", this);
    }
    
    /**
     * Uses the same "showWelcomeScreen_" prefix as showWelcomeScreen, so both address the same
     * stored setting.
     */
    public static void setShowWelcomeScreen(Context context, Boolean showWelcomeScreen) {
    	ShowWelcomeScreenHelper.setShowWelcomeScreen("showWelcomeScreen_", context, showWelcomeScreen);
    }


	public Class<? extends Activity> getWelcomeScreenActivityClass() {
		return null;
	}
	
	public Class<? extends Activity> getMainActivityClass() {
		return null;
	}

	public void setSplashType(final int splashType){		
		Log.i("!!!", "set splash type = " + splashType);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SPLASH_TYPE_KEY, splashType);
		editor.commit();
	}
	
	public int getSplashType(){
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(SPLASH_TYPE_KEY, SPLASH_TYPE_IMAGE);
	}
	public void skip(){
		// Each tap toggles the stored type, 0 to 1 or 1 to 0, then replaces any pending timer
		// message with an immediate one.
		setSplashType(getSplashType() == SPLASH_TYPE_IMAGE ? SPLASH_TYPE_VIDEO : SPLASH_TYPE_IMAGE);
		handler.removeMessages(0);
		Message message = handler.obtainMessage(0);
        handler.sendMessage(message);
	}
}
