/*
 * An ImageView that tints its drawable from a tint attribute, which may be a colour state list
 * resource or a plain colour. The attribute is read once in the constructors, and
 * drawableStateChanged re-applies the tint whenever the view state changes and the list is
 * stateful. The colour chosen for the current state is set as a colour filter.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * {@link android.widget.ImageView} that tints its drawable with a color state list attribute.
 */
public class TintableImageView extends ImageView {

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}

	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha but replaces its colour with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	/**
	 * Reads the tint attribute and applies it.
	 */
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context != null) {
			try {
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
					 R.styleable.TintableImageView, defStyleAttr, 0);

				// A resource id goes through AppCompatResources so that colour state list files
				// resolve. Otherwise the attribute is read as a literal colour.
				final int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (tintResId != 0) {
					tintList = AppCompatResources.getColorStateList(context, tintResId);
				} else {
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();

				// Applies the tint at once, so the first draw is already tinted.
				applyTint();
			} catch (Resources.NotFoundException resourceNotFoundException) {
				// just ignore
			}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// tintList is null until loadTintAttributes runs, so this also skips calls made before
		// then. Non-stateful lists need no re-application.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}

	private void applyTint() {
		if (tintList != null) {
			// A state with no matching colour yields transparent, which with SRC_IN makes the
			// image invisible.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}
}
