package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extends the ImageView class and provides fine-grained control over how the 
 * image resizes. The TypedArray attribute named AspectRatioImageView supports 
 * these configuration parameters: rules (0|1|2|3), ratioParent (reference), and 
 * horizontal and vertical ratios (a % in decimal form). The values for the rules 
 * params are as follows: 0 = no rules, 1 = match width, 2 = match height.  When 
 * rules for both width and height are specified, they are OR'd together (e.g. 1 | 2 = 3).
 * The 'ratioParent' parameter is a reference to the parent element that the
 * image's max width and height should be based on.  If none is specified no
 * ratio calculations are made and the image's intrinsic width and height are 
 * used.  If a parent is specified, the ratio parameters are also used.
 */
public class AspectRatioImageView extends android.widget.ImageView 
{
	/**
	 * Set when bit 1 of the rules value is on; a rules value of 3 sets both this and matchHeight.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{	
		super(context, attrs, defStyle);

		// Apply any fine-grained scaling rules
		TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_rules, 0) & 1) == 1; 
		this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_rules, 0) & 2) == 2; 
		// -1 means no ratio parent, and onMeasure then skips the ancestor search.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		// Both ratios default to 1.0; with both at 1.0 the ratio parent is ignored even if one is
		// given.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_verticalRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Height and width available to ImageView not including padding
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Content box: the spec size minus padding, which can go negative when padding is larger
		// than the spec size.
		double hSize = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double vSize = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// If a view and ratio were provided, find the ratio parent and base
		// max width and max height on the ratio parent
		if (this.ratioParentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
		{
			// Starts at the direct parent, so the view's own id is never matched.
			View view = (View) this.getParent();
			
			// Walk up the parents until the ratio parent is found
			while (view != null)
			{
				if (view.getId() == this.ratioParentId)
				{
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null)
					{
						// Get parent's max size and apply size ratio
						double parentHSize = lp.width > 0 ? 
								(lp.width * this.widthRatio - hPadding) : 
								(view.getMeasuredWidth() * this.widthRatio - hPadding);
						// A positive layout size is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the measured size. Example:
						// width 400, ratio 0.5, padding 20 gives 180.
						double parentVSize = lp.height > 0 ? 
								(lp.height * this.heightRatio - vPadding) : 
								(view.getMeasuredHeight() * this.heightRatio - vPadding);
					
						// Set max size
						if (parentVSize > 0 && vSize > parentVSize) vSize = parentVSize;
						// A cap of zero or less is skipped, as when the parent has not been
						// measured yet.
						if (parentHSize > 0 && hSize > parentHSize) hSize = parentHSize;
					}
					// Stops at the nearest ancestor with the id, so an outer view with the same id
					// is never used.
					view = null;
				}
				else
				{
					view = (View) view.getParent();
				}
			}
		}
		
		Drawable image = getDrawable();
		if (image != null)
		{
			// rules 3 (match width and height)
			if (this.matchWidth && this.matchHeight)
			{
				double iWidth = image.getIntrinsicWidth();
				double iHeight = image.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, and those are measured normally.
				if (iWidth > 0 && iHeight > 0)
				{
					// Scale by the smaller factor so the image fits both bounds. Example: 200x100
					// into 300x300 gives factors 1.5 and 3, so 300x150.
					double minRatio = Math.min(Math.abs(hSize / iWidth), Math.abs(vSize / iHeight));
					
					iWidth = iWidth * minRatio;
					iHeight = iHeight * minRatio;
	
					// Adding 0.5 before the cast rounds to the nearest pixel. Padding is added
					// back because the spec covers the whole view. EXACTLY makes super use these
					// sizes as given.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(iWidth + 0.5) + hPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(iHeight + 0.5) + vPadding, MeasureSpec.EXACTLY);
					
					// Measure the image (setMeasuredDimension only called in super().onMeasure)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// rules 1 (match width)
			else if (this.matchWidth)
			{
				double iWidth = image.getIntrinsicWidth();
				
				if (iWidth > 0)
				{	
					// Get to the factor from ratio, but not in the last step to not
					// to be subject to any rounding as much as possible
					double iHeight = image.getIntrinsicHeight();
	
					// Height follows the available width at the image's aspect. Example: width 300
					// and image 200x100 give 150. The width spec is left as passed in.
					iHeight = hSize * iHeight / iWidth;
	
					iHeight = iHeight + 0.5;
					
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)iHeight + vPadding, MeasureSpec.EXACTLY);
	
					// Measure the image (setMeasuredDimension only called in super().onMeasure)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// rules 2 (match height)
			else if (this.matchHeight)
			{
				double iHeight = image.getIntrinsicHeight();
				
				if (iHeight > 0)
				{	
					// Get to the factor from ratio, but not in the last step to not
					// be subject to any rounding as much as possible
					double iWidth = image.getIntrinsicWidth();
	
					// Width follows the available height at the image's aspect. Example: height
					// 150 and image 200x100 give 300. The height spec is left as passed in.
					iWidth = vSize * iWidth / iHeight;
	
					iWidth = iWidth + 0.5;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)iWidth + hPadding, MeasureSpec.EXACTLY);
	
					// Measure the image (setMeasuredDimension only called in super().onMeasure)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			// 0 or default
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}	
}
