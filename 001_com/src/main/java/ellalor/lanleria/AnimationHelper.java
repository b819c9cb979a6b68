/*
 * Builds fade-with-slide, fade-with-shrink and plain fade animations, attaching them to one View
 * or, as a layout animation, to each child of a RelativeLayout. Slide offsets are multiples of the
 * view's own height: -1 is one height above its resting place, 1 is one height below, and 0 is the
 * resting place itself. The named slide helpers only fix those two offsets.
 */
package ellalor.lanleria;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class AnimationHelper {

	/**
	 * Durations in milliseconds: fades use 100 ms, and slides and scales use 300 ms.
	 */
	public static final int SHORT_ANIMATION_TIME = 100;
	public static final int LONG_ANIMATION_TIME = 300;
	
	public static void setLayoutAnimVerticalSlide(RelativeLayout parent, Context ctx, float yFromDelta, float yToDelta) {
		// true makes the fade and the slide share the set's single interpolator.
		AnimationSet set = new AnimationSet(true);

		// visiblity 
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(SHORT_ANIMATION_TIME);
		set.addAnimation(animation);

		// translate between view dimension
		animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, yFromDelta,
				TranslateAnimation.RELATIVE_TO_SELF, yToDelta);
		
		animation.setDuration(LONG_ANIMATION_TIME);
		set.addAnimation(animation);

		// Each child starts its copy of the set 0.25 of the set's duration after the previous
		// child, so with the 300 ms slide the children begin about 75 ms apart and cascade in.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		parent.setLayoutAnimation(controller);
	}
	public static void setLayoutAnimVerticalSlide(View view, Context ctx, float yFromDelta, float yToDelta) {
		AnimationSet set = new AnimationSet(true);

		// visiblity 
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(SHORT_ANIMATION_TIME);
		set.addAnimation(animation);

		// translate between view dimension
		animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, yFromDelta,
				TranslateAnimation.RELATIVE_TO_SELF, yToDelta);
		
		animation.setDuration(LONG_ANIMATION_TIME);
		set.addAnimation(animation);
		view.setAnimation(animation);
	}
	
	public static void setLayoutAnimScale(View view, Context ctx) {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(SHORT_ANIMATION_TIME);
		set.addAnimation(animation);

		// Width goes from full to zero while height stays full, pivoting on the left edge (x 0)
		// and bottom (y 1), so the view narrows toward its left side.
		animation = new ScaleAnimation(1.0f,0.0f,1.0f,1.0f,ScaleAnimation.RELATIVE_TO_SELF,0.0f,
				ScaleAnimation.RELATIVE_TO_SELF,1.0f);
		animation.setDuration(LONG_ANIMATION_TIME);
		set.addAnimation(animation);
		view.setAnimation(animation);
	}
	
	public static void setLayoutAnimAlpha(View view, Context ctx,float alphaFrom,float alhaTo) {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(alphaFrom, alhaTo);
		animation.setDuration(SHORT_ANIMATION_TIME);
		set.addAnimation(animation);

		// This overwrites the duration just set on the same animation object, so the fade runs for
		// 300 ms.
		animation.setDuration(LONG_ANIMATION_TIME);
		set.addAnimation(animation);
		view.setAnimation(animation);
	}
	
	public static void setLayoutAnimAlphaAppearence(View view, Context ctx) {
		setLayoutAnimAlpha(view, ctx, 0.0f, 1.0f);
	}
	
	public static void setLayoutAnimAlphaDisappearence(View view, Context ctx) {
		setLayoutAnimAlpha(view, ctx, 1.0f, 0.0f);
	}
	
	public static void setLayoutAnim_slideDownToTop(View view, Context ctx) {
		// Offsets 0 to -1: the view starts in place and ends one own height above, sliding up out
		// of its spot.
		setLayoutAnimVerticalSlide(view, ctx, 0.0f, -1.0f);
	}
	public static void setLayoutAnim_slideDownToBotton(View view, Context ctx) {
		setLayoutAnimVerticalSlide(view, ctx, 0.0f, 1.0f);
	}
	public static void setLayoutAnim_slideDownFromTop(View view, Context ctx) {
		// Offsets -1 to 0: the view enters from one height above and comes to rest in place.
		setLayoutAnimVerticalSlide(view, ctx, -1.0f, 0.0f);
	}
	public static void setLayoutAnim_slideDownFromBotton(View view, Context ctx) {
		setLayoutAnimVerticalSlide(view, ctx, 1.0f, 0.0f);
	}
	
	/**
	 * These RelativeLayout overloads apply the same offsets to every child of the layout through a
	 * layout animation, not to the layout itself.
	 */
	public static void setLayoutAnim_slideDownToTop(RelativeLayout view, Context ctx) {
		setLayoutAnimVerticalSlide(view, ctx, 0.0f, -1.0f);
	}
	public static void setLayoutAnim_slideDownToBotton(RelativeLayout view, Context ctx) {
		setLayoutAnimVerticalSlide(view, ctx, 0.0f, 1.0f);
	}
	public static void setLayoutAnim_slideDownFromTop(RelativeLayout view, Context ctx) {
		setLayoutAnimVerticalSlide(view, ctx, -1.0f, 0.0f);
	}
	public static void setLayoutAnim_slideDownFromBotton(RelativeLayout view, Context ctx) {
		setLayoutAnimVerticalSlide(view, ctx, 1.0f, 0.0f);
	}
}
