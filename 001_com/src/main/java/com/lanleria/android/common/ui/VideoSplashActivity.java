/*
 * A splash variant that plays a raw video resource and moves on when the video finishes instead of
 * after a timer, since its delay is -1 and its image animation does nothing.
 */
package com.lanleria.android.common.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.widget.VideoView;

import com.lanleria.android.common.R;

public class VideoSplashActivity extends BaseSplashActivity {

	@Override
	protected boolean beforeSetContent() {
		return false;
	}

	@Override
	protected int getContentViewId(){
    	return R.layout.video_splash;
    }

	@Override
	protected void startAnimation() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base onCreate has already set video_splash, so the view can be found here; without
		// it, only a tap moves the screen on.
		VideoView videoView = (VideoView)findViewById(R.id.splashVideo);
		if(videoView != null){
			String uriPath = "android.resource://" + getPackageName() + "/raw/" + R.raw.splash_video;
	        videoView.setVideoURI(Uri.parse(uriPath));
	        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// obtainMessage() uses what 0, the same code that skip and onDestroy remove.
					Message message = handler.obtainMessage();
	                handler.sendMessage(message);					
				}
			});
	        videoView.start();
		}
	}
	
	@Override
	protected long getSplashScreenDelay(){
		return -1;
	}

}
