/*
 * Plays an AnimationDrawable's frames by animating its currentIndex property with an
 * ObjectAnimator, from the first frame to the last or, when reversed, from the last to the first.
 * FrameInterpolator supplies both the timing and the total duration, and canReverse reports the
 * reversible flag passed in.
 */
package drawable;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;

import androidx.appcompat.widget.k0_2;

import transition.PlaceNameLookup;

public final class FrameAnimationTransition extends PlaceNameLookup
{
	public final boolean reversible;
	public final ObjectAnimator animator;

	public FrameAnimationTransition(final AnimationDrawable drawable, final boolean reversed, final boolean reversible)
	{
		final int frameCount = drawable.getNumberOfFrames();
		// With 5 frames, reversed runs from index 4 to 0; otherwise it runs from 0 to 4.
		final int start = reversed ? frameCount - 1 : 0;
		final int end = !reversed ? frameCount - 1 : 0;
		final FrameInterpolator interpolator = new FrameInterpolator(drawable, reversed);
		final ObjectAnimator animator = ObjectAnimator.ofInt(drawable,
			"currentIndex", new int[]{start, end});

		if (Build.VERSION.SDK_INT >= 18) {
			k0_2.h(animator);
		}
		animator.setDuration(interpolator.totalDuration);
		animator.setInterpolator(interpolator);
		this.reversible = reversible;
		this.animator = animator;
	}

	@Override
	public final void start()
	{
		animator.start();
	}

	@Override
	public final void reverse()
	{
		animator.reverse();
	}

	@Override
	public final void stop()
	{
		animator.cancel();
	}

	@Override
	public final boolean canReverse()
	{
		return reversible;
	}
}
