/*
 * Adapts an Animatable to PlaceNameLookup's start and stop, choosing by kind: kind 0 calls the
 * Animatable directly, and any other kind casts it to vector.AnimatableVector first.
 */
package drawable;

import android.graphics.drawable.Animatable;

import transition.PlaceNameLookup;

public final class AnimatableWrapper extends PlaceNameLookup
{
	public final Animatable animatable;
	public final int kind;

	public AnimatableWrapper(final Animatable animatable, final int kind) {
		this.kind = kind;
		this.animatable = animatable;
	}

	@Override
	public final void start()
	{
		switch (kind)
		{
		case 0:
			animatable.start();
			return;
		// Any nonzero kind needs animatable to be a vector.AnimatableVector, or the cast throws
		// ClassCastException.
		default:
			((vector.AnimatableVector) animatable).start();
			return;
		}
	}

	@Override
	public final void stop()
	{
		switch (kind)
		{
		case 0:
			animatable.stop();
			return;
		default:
			((vector.AnimatableVector) animatable).stop();
			return;
		}
	}
}
