package com.pritarix.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that sizes itself to the aspect ratio of its drawable,
 * optionally limited relative to the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Read from the fit attribute as bit flags: value 1 sets fitWidth and value 2 sets fitHeight,
	 * so 3 sets both.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Synonym for AspectRatioImageView(context, attrs, 0).
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {

		super(context, attrs, defStyle);

		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// -1 means no reference ancestor, and onMeasure then skips the ancestor limit.
		relativeToId = array.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// Every field is read before the TypedArray is recycled, because it must not be used after
		// this call.
		array.recycle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(
			final int widthMeasureSpec, final int heightMeasureSpec) {

		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		// w and h are content sizes without padding. The padding is added back when the exact
		// specs are built.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// The ancestor is searched only if an id is set and at least one ratio differs from 1.
		if (relativeToId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {

			// limit the size by the ancestor view with the given id
			ViewParent parent = getParent();
			View referenceView;

			// Stops at the first ancestor with the matching id. If the root is reached without a
			// match, no limit is applied.
			while (parent instanceof View) {
				referenceView = (View) parent;
				if (referenceView.getId() == relativeToId) {
					final ViewGroup.LayoutParams layoutParams = referenceView
							.getLayoutParams();
					if (layoutParams != null) {
						// A positive explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the measured size is used instead, which may be 0 before
						// the first layout.
						final double referenceWidth = layoutParams.width > 0 ? layoutParams.width
								: referenceView.getMeasuredWidth();
						// With reference width 1000, ratio 0.5 and padding 20, the limit is 480.
						final double limitW = referenceWidth * widthRatio - paddingHorizontal;
						final double referenceHeight = layoutParams.height > 0 ? layoutParams.height
								: referenceView.getMeasuredHeight();
						final double limitH = referenceHeight * heightRatio - paddingVertical;
						// The limit only shrinks the size, never enlarges it. Limits of zero or
						// below are ignored.
						if (limitW > 0 && w > limitW) {
							w = limitW;
						}
						if (limitH > 0 && h > limitH) {
							h = limitH;
						}
					}
					break;
				}
				parent = parent.getParent();
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null) {

			if (fitWidth && fitHeight) {

				// resize to new w&h

				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so default measuring is used for
				// them.
				if (dw > 0 && dh > 0) {

					final double multW = w / dw;
					final double multH = h / dh;

					// only use smaller multiplier (showing full view)
					final double mult;
					// The smaller scale keeps the whole drawable inside w by h. A 200x100 drawable
					// in a 400x300 box gives scales 2 and 3, so it becomes 400x200.
					mult = Math.min(Math.abs(multW), Math.abs(multH));

					w = dw * mult;
					h = dh * mult;

					// write, restoring padding

					final int dimensionW = (int) (w + 0.5) + paddingHorizontal;
					final int dimensionH = (int) (h + 0.5) + paddingVertical;

					super.onMeasure(MeasureSpec.makeMeasureSpec(dimensionW,
							MeasureSpec.EXACTLY), MeasureSpec
							.makeMeasureSpec(dimensionH, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (fitWidth) {

				// resize to new w

				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();

				// Only the width must be positive. With w 300 and a 200x100 drawable, h becomes
				// 150.
				if (dw > 0) {

					// resize to fit new w

					h = w * dh / dw;

					// write, restoring padding

					final int dimensionH = (int) (h + 0.5) + paddingVertical;

					// The incoming width spec is kept; only the height is forced to EXACTLY.
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(dimensionH, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (fitHeight) {

				// resize to new h

				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();

				if (dh > 0) {

					// resize to fit new h

					w = h * dw / dh;

					// write, restoring padding

					final int dimensionW = (int) (w + 0.5) + paddingHorizontal;

					super.onMeasure(MeasureSpec.makeMeasureSpec(dimensionW,
							MeasureSpec.EXACTLY), heightMeasureSpec);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
