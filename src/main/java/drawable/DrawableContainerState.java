/*
 * Holds the shareable state of a DrawableContainer: its child drawables, the state set that
 * selects each child, and cached padding, size and opacity values. A state is either built fresh
 * or copied from a source state. A copy keeps children that have a ConstantState only as those
 * states, and getChild or inflateDeferredDrawables turns them back into mutated drawables when
 * needed. addChild appends a child and clears every cached value, so computeConstantSize must run
 * again before the constant sizes can be used. newDrawable wraps this state in a new
 * DrawableContainer.
 */
package drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.StateSet;

import collection.StateCache;
import collection.StateIndexCache;

public final class DrawableContainerState extends Drawable.ConstantState
{
	public boolean dither;
	public int numChildren;
	/**
	 * Density in dpi that the cached padding and sizes were measured for; the constructor always
	 * replaces the 160 set here.
	 */
	public int targetDensity = 160;
	public int changingConfigurations;
	public int childChangingConfigurations;
	public boolean checkedConstantState;
	public boolean canConstantState;
	public boolean variablePadding = false;
	public boolean constantSize = false;
	/**
	 * Maps a child index to the ConstantState of a child that has not been built yet; it is set to
	 * null once no deferred child is left.
	 */
	public SparseArray constantStates;
	public int layoutDirection;
	public boolean hasTint;
	public boolean hasTintMode;
	public final ContainerCallback callback;
	public Resources resources;
	/**
	 * stateSets[i] is the state set that selects drawables[i]; addChild grows both arrays together
	 * so their lengths stay equal.
	 */
	public int[][] stateSets;
	public StateCache stateCache;
	public StateIndexCache stateIndexCache;
	public Rect constantPadding;
	public boolean hasConstantPadding;
	public Drawable[] drawables;
	public boolean hasOpacity;
	public int opacity;
	public boolean hasStateful;
	public boolean computedConstantSize;
	public int constantWidth;
	public int constantHeight;
	public int constantMinimumWidth;
	public int constantMinimumHeight;
	public boolean mAutoMirrored;
	public boolean mHasColorFilter;
	public ColorFilter colorFilter;
	public int enterFadeDuration = 0;
	public int exitFadeDuration = 0;
	public ColorStateList tintList;
	public PorterDuff.Mode tintMode;

	/**
	 * Builds a fresh state when the source state is null and copies it otherwise; stateSets and
	 * both caches are shared with the source by reference, not copied.
	 */
	public DrawableContainerState(DrawableContainerState original, DrawableContainer owner, Resources res)
	{
		// Target density is res's densityDpi if res is given, else the source's targetDensity,
		// else 160; for example, a null res and a source at 320 give 320.
		int density = 160;
		this.dither = true;
		this.callback = owner;
		this.resources = res != null ? res : (original != null ? original.resources : null);
		int sourceDensity = original != null ? original.targetDensity : 0;
		int defaultDensity = ContainerCallback.densityDefault;
		if (res != null)
		{
			sourceDensity = res.getDisplayMetrics().densityDpi;
		}
		if (sourceDensity != 0)
		{
			density = sourceDensity;
		}
		this.targetDensity = density;
		if (original != null)
		{
			this.changingConfigurations = original.changingConfigurations;
			this.childChangingConfigurations = original.childChangingConfigurations;
			this.checkedConstantState = true;
			this.canConstantState = true;
			this.variablePadding = original.variablePadding;
			this.constantSize = original.constantSize;
			this.dither = original.dither;
			this.layoutDirection = original.layoutDirection;
			this.enterFadeDuration = original.enterFadeDuration;
			this.exitFadeDuration = original.exitFadeDuration;
			this.mAutoMirrored = original.mAutoMirrored;
			this.colorFilter = original.colorFilter;
			this.mHasColorFilter = original.mHasColorFilter;
			this.tintList = original.tintList;
			this.tintMode = original.tintMode;
			this.hasTint = original.hasTint;
			this.hasTintMode = original.hasTintMode;
			// Padding and sizes are pixel values at the source's density, so they are reused only
			// when the density is unchanged; otherwise they stay unset until recomputed.
			if (original.targetDensity == density)
			{
				if (original.hasConstantPadding)
				{
					this.constantPadding = new Rect(original.constantPadding);
					this.hasConstantPadding = true;
				}

				if (original.computedConstantSize)
				{
					this.constantWidth = original.constantWidth;
					this.constantHeight = original.constantHeight;
					this.constantMinimumWidth = original.constantMinimumWidth;
					this.constantMinimumHeight = original.constantMinimumHeight;
					this.computedConstantSize = true;
				}
			}

			if (original.hasOpacity)
			{
				this.opacity = original.opacity;
				this.hasOpacity = true;
			}

			if (original.hasStateful)
			{
				this.hasStateful = true;
			}

			// A child with a ConstantState is kept only as that state and its drawables slot stays
			// null, so each copy builds its own drawable; a child without one is shared as the
			// same object.
			Drawable[] origDrawables = original.drawables;
			this.drawables = new Drawable[origDrawables.length];
			this.numChildren = original.numChildren;
			SparseArray origStates = original.constantStates;
			// Cloning the map keeps the source's deferred entries apart from this copy's, since
			// getChild removes entries as it builds them.
			if (origStates != null)
			{
				this.constantStates = origStates.clone();
			} else
			{
				this.constantStates = new SparseArray<>(this.numChildren);
			}

			int count = this.numChildren;

			for (int i = 0; i < count; ++i)
			{
				Drawable child = origDrawables[i];
				if (child != null)
				{
					Drawable.ConstantState state = child.getConstantState();
					if (state != null)
					{
						this.constantStates.put(i, state);
					} else
					{
						this.drawables[i] = origDrawables[i];
					}
				}
			}
		} else
		{
			// A fresh state starts with room for ten children and none in use.
			this.drawables = new Drawable[10];
			this.numChildren = 0;
		}

		if (original != null)
		{
			this.stateSets = original.stateSets;
		} else
		{
			this.stateSets = new int[this.drawables.length][];
		}

		StateIndexCache indexCache;
		if (original != null)
		{
			this.stateCache = original.stateCache;
			indexCache = original.stateIndexCache;
		} else
		{
			this.stateCache = new StateCache();
			indexCache = new StateIndexCache();
		}

		this.stateIndexCache = indexCache;
	}

	/**
	 * Appends a drawable and returns its index. When the arrays are full, both grow by ten; for
	 * example, adding at position 10 makes them length 20. The child is mutated, hidden and hooked
	 * to the container's callback. The cached opacity, statefulness, padding and size and
	 * canConstantState are cleared, because the new child may change them.
	 */
	public final int addChild(final Drawable drawable)
	{
		final int position = numChildren;
		if (position >= drawables.length)
		{
			final int growSize = 10;
			final int newSize = position + growSize;
			Drawable[] copy1 = new Drawable[newSize];
			System.arraycopy(drawables, 0, copy1, 0, position);
			drawables = copy1;
			int[][] copy2 = new int[newSize][];
			System.arraycopy(stateSets, 0, copy2, 0, position);
			stateSets = copy2;
		}

		drawable.mutate();
		drawable.setVisible(false, true);
		drawable.setCallback(callback);
		drawables[position] = drawable;
		++numChildren;
		childChangingConfigurations |= drawable.getChangingConfigurations();
		hasOpacity = false;
		hasStateful = false;
		constantPadding = null;
		hasConstantPadding = false;
		computedConstantSize = false;
		canConstantState = false;
		return position;
	}

	/**
	 * True if any child can apply a theme, checking the built drawable where there is one and its
	 * deferred ConstantState where there is not.
	 */
	@Override public final boolean canApplyTheme()
	{
		int count = this.numChildren;
		Drawable[] children = this.drawables;

		for (int i = 0; i < count; ++i)
		{
			Drawable child = children[i];
			if (child != null)
			{
				if (child.canApplyTheme())
				{
					return true;
				}
			} else
			{
				Drawable.ConstantState state = (Drawable.ConstantState) this.constantStates.get(i);
				if (state != null && state.canApplyTheme())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds any deferred children first, then takes the largest intrinsic and minimum width and
	 * height over all children. Intrinsic values start at -1, so children with no intrinsic size
	 * leave -1, while minimums start at 0; for example, intrinsic widths 24 and 48 give 48.
	 */
	public final void computeConstantSize()
	{
		computedConstantSize = true;
		inflateDeferredDrawables();
		int childCount = numChildren;
		Drawable[] drawables = this.drawables;
		constantWidth = constantHeight = -1;
		constantMinimumWidth = constantMinimumHeight = 0;

		for (int i = 0; i < childCount; i++)
		{
			Drawable child = drawables[i];
			int intrinsicWidth = child.getIntrinsicWidth();
			if (intrinsicWidth > constantWidth) {
				constantWidth = intrinsicWidth;
			}
			int intrinsicHeight = child.getIntrinsicHeight();
			if (intrinsicHeight > constantHeight) {
				constantHeight = intrinsicHeight;
			}
			int minimumWidth = child.getMinimumWidth();
			if (minimumWidth > constantMinimumWidth) {
				constantMinimumWidth = minimumWidth;
			}
			int minimumHeight = child.getMinimumHeight();
			if (minimumHeight > constantMinimumHeight) {
				constantMinimumHeight = minimumHeight;
			}
		}
	}

	/**
	 * Create the drawable from its constant state.
	 */
	public final void inflateDeferredDrawables()
	{
		if (constantStates != null)
		{
			int n = constantStates.size();
			for (int i = 0; i < n; i++)
			{
				int pos = constantStates.keyAt(i);
				Drawable.ConstantState cs = (Drawable.ConstantState) constantStates.valueAt(i);
				Drawable dr = cs.newDrawable(resources);
				// The layout direction is passed on to the new drawable only from API 23 up.
				if (Build.VERSION.SDK_INT >= 23) {
					ButtonListener.setLayoutDirection(dr, layoutDirection);
				}
				dr = dr.mutate();
				dr.setCallback(callback);
				drawables[pos] = dr;
			}

			// Every entry is now built, so the map is dropped and later lookups read drawables
			// alone.
			constantStates = null;
		}
	}

	/**
	 * Returns the child at index, building it from its deferred ConstantState on first use and
	 * storing it in drawables; returns null if neither exists.
	 */
	public final Drawable getChild(int index)
	{
		Drawable result = drawables[index];
		if (result != null)
		{
			return result;
		}

		// Otherwise, create it from its constant state.
		if (constantStates != null)
		{
			int keyIndex = constantStates.indexOfKey(index);
			if (keyIndex >= 0)
			{
				Drawable.ConstantState cs = (Drawable.ConstantState) constantStates.valueAt(keyIndex);
				result = cs.newDrawable(resources);
				if (Build.VERSION.SDK_INT >= 23) {
					ButtonListener.setLayoutDirection(result, layoutDirection);
				}
				result = result.mutate();
				result.setCallback(callback);

				drawables[index] = result;

				// The built entry is removed so it is not built twice, and an emptied map becomes
				// null, as in inflateDeferredDrawables.
				constantStates.removeAt(keyIndex);
				if (constantStates.size() == 0)
				{
					constantStates = null;
				}
				return result;
			}
		}

		return null;
	}

	/**
	 * Returns the first child, in the order added, whose state set matches state, so earlier
	 * children win when several match; returns -1 if none match.
	 */
	public final int findStateSetIndex(int[] state) {
		final int[][] stateSets = this.stateSets;
		final int N = numChildren;
		for (int i = 0; i < N; i++)
		{
			if (StateSet.stateSetMatches(stateSets[i], state))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public final int getChangingConfigurations()
	{
		return changingConfigurations | childChangingConfigurations;
	}

	/**
	 * Each call wraps this same state object in a new DrawableContainer, with null resources here
	 * and res in the other overload.
	 */
	@Override
	public final Drawable newDrawable() {
		return new DrawableContainer(this, null);
	}

	@Override
	public final Drawable newDrawable(Resources res) {
		return new DrawableContainer(this, res);
	}
}
