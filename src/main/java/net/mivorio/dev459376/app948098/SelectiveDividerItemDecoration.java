/*
 * Draws a divider drawable between RecyclerView items, but only before items that ask for one, and
 * adds margins around the first and last content items. getItemOffsets reserves the space and
 * onDraw paints the drawable into it. Both use isDividerVisible: a view holder that implements
 * Dividable decides for itself, and any other holder falls back to showDividerByDefault.
 * Orientation is fixed at construction and selects either vertical (top and bottom insets) or
 * horizontal (left and right insets) for every calculation.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/*
 * Selectively draw item dividers.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * View holders implement this interface to decide whether a divider is drawn before them.
	 */
	public interface Dividable {
		/**
		 * Returning true makes the decoration reserve space and draw a divider before this item,
		 * except at the first position.
		 */
		boolean isDividable();
	}

	private Drawable divider;

	private int orientation;
	private boolean showDividerByDefault;
	private boolean hasHeader;
	private int padding;
	private int offset;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// Uses the theme's android:listDivider drawable; its intrinsic height or width sets the
		// divider thickness.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		this.hasHeader = true;
		// Padding and offset start equal, so the first and last items and each divider gap all use
		// the same material_padding.
		this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		this.offset = this.padding;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		int itemCount = parent.getAdapter().getItemCount();

		int marginTop = 0;
		int marginBottom = 0;

		// With a header at position 0, content starts at position 1. With no header and one item,
		// position 0 matches this branch first, so it gets only the top margin.
		if (position == (hasHeader ? 1 : 0)) {
			marginTop = offset;
		} else if (position == (parent.getAdapter().getItemCount() - 1)) {
			marginBottom = offset;
		}

		// Position 0 never gets divider space, even if it is dividable. Example: vertical, a 2px
		// divider and padding = offset = 16 give position 1 (with a header) a top inset of 2 + 16
		// + 16 = 34.
		if (position > 0 && isDividerVisible(view, parent)) {
			marginTop += padding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				// In vertical mode the divider and margins go in the top inset and marginBottom in
				// the bottom inset. Horizontal mode uses left and right instead.
				outRect.set(0, divider.getIntrinsicHeight() + marginTop, 0, marginBottom);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + marginTop, 0, marginBottom, 0);
			}
		} else {
			// Items with no divider still get the first or last item margin.
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, marginTop, 0, marginBottom);
			} else {
				outRect.set(marginTop, 0, marginBottom, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// Starts at child index 1, so the first attached child (not adapter position 0) never
			// gets a divider, even after scrolling.
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Rounded translation makes the divider follow items as they animate.
					final int trans = (int) (child.getTranslationY() + 0.5f);
					final int top = child.getTop() - params.topMargin + trans;
					divider.setBounds(left, top, right, top + dividerHeight);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int trans = (int) (child.getTranslationX() + 0.5f);
					final int left = child.getLeft() - params.leftMargin + trans;
					final int right = left + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * Looks up the holder for an attached child view, so it works only for views currently laid
	 * out in the parent.
	 */
	private boolean isDividerVisible(View view, RecyclerView parent) {
		RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
		if (vh instanceof Dividable) {
			return ((Dividable) vh).isDividable();
		} else {
			return showDividerByDefault;
		}
	}
}
