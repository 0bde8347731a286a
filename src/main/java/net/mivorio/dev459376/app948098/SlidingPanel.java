/*
 * A LinearLayout that reads a duration attribute (300 ms when absent) and loads a fade animation
 * when it is created. A listener hides the panel when an animation it is attached to ends.
 * SavedState carries an int visibility through a Parcel so the panel's visibility can be restored.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	// Hides the panel once an animation has finished
	Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE removes the panel from layout as well as from view, so the siblings reflow.
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		// The duration falls back to 300 ms.
		duration = arr.getInt(R.styleable.SlidingPanel_duration, 300);

		arr.recycle();

		// Loaded once per instance, so each panel reuses the same Animation object.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState {
		int visibility;

		private SavedState(Parcel in) {
			super(in);
			// Must read in the same order writeToParcel writes: the superclass state first, then
			// visibility.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
