/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio inside the space
 * the measure specs allow, optionally capped by a fraction of a named ancestor's size. The
 * constructor reads the constraint flags, ancestor id and ratios from XML attributes once.
 * onMeasure works out the content space, narrows it by the ancestor, then scales the drawable and
 * passes EXACTLY specs on to ImageView's own measuring.
 */
package material.manele.manele.dutacristian;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// constraints is a bit set: 0x01 fits width, 0x02 fits height, and 3 sets both; the
		// default 0 sets neither, so the view measures like a plain ImageView.
		int cons = a.getInt(R.styleable.AspectRatioImageView_constraints, 0);
		this.fitWidth = (cons & 0x01) == 0x01;
		this.fitHeight = (cons & 0x02) == 0x02;
		// -1 means no ancestor is named; both ratios default to 1.0, and while both stay 1.0 the
		// ancestor lookup is skipped even when an id is set.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		// The limits are content sizes, so padding is taken off here and added back when the final
		// specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// Find out the maximum allowed dimensions from the given parent, if one was given.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// Walks up the hierarchy until it finds the ancestor with the matching id, and stops
			// at the first parent that is not a View.
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A fixed positive layout width wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured width is used instead. For
						// example, lp.width 400, widthRatio 0.5 and padding 20 give a cap of 180.
						double parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
						double maxParentWidth = parentWidth * widthRatio - paddingHorizontal;

						double maxParentHeight;
						if (lp.height > 0) {
							maxParentHeight = lp.height * heightRatio - paddingVertical;
						} else {
							maxParentHeight = parentView.getMeasuredHeight() * heightRatio - paddingVertical;
						}

						// A cap can only shrink the limit, never enlarge it, and a cap of zero or
						// less, as from an ancestor not yet measured, is ignored.
						if (maxParentWidth > 0 && maxWidth > maxParentWidth) {
							maxWidth = maxParentWidth;
						}

						if (maxParentHeight > 0 && maxHeight > maxParentHeight) {
							maxHeight = maxParentHeight;
						}
					}

					break;
				}

				parent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report zero or a negative value and fall
				// back to normal measuring.
				if (w > 0 && h > 0) {
					double ratioW = Math.abs(maxWidth / w);
					double ratioH = Math.abs(maxHeight / h);
					// The smaller factor keeps both sides within the limits: 200x100 into 300x300
					// gives factors 1.5 and 3, so 1.5 is used and the result is 300x150.
					double ratio = Math.min(ratioW, ratioH);
					w *= ratio;
					h *= ratio;
					w += 0.5; // Round up or down, depending on remainder.
					h += 0.5;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) w + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) h + paddingVertical, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					double h = drawable.getIntrinsicHeight();

					// The width spec passes through unchanged and only the height follows the
					// ratio: a 300 limit with a 200x100 drawable gives 150.5, which truncates to
					// 150.
					h = maxWidth * h / w;
					h += 0.5; // Round up or down, depending on remainder.

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) h + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					double w = drawable.getIntrinsicWidth();

					// This mirrors the width case: a 300 height limit with a 100x200 drawable
					// gives a width of 150.
					w = maxHeight * w / h;
					w += 0.5; // Round up or down, depending on remainder.

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) w + paddingHorizontal, MeasureSpec.EXACTLY),
							heightMeasureSpec);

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
