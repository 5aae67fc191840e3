package com.galvovia.larix.streaming

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Layout that maintains a specific width:height aspect ratio.
 * When scaling the output of a camera, it's important that the width:height ratio of the source
 * match the width:height ratio of the layout doing the scaling, or the result will be stretched.
 */
open class AspectFrameLayout : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * A value of -1 means no ratio is set. onMeasure only adjusts when the ratio is positive, so
     * -1 or 0 pass the parent's specs through unchanged.
     */
    private var mTargetAspect = -1.0 // initially use default window size

    /**
     * Sets the desired aspect ratio.  Value is width / height.
     */
    fun setAspectRatio(aspectRatio: Double) {
        // Negative ratios are rejected. Zero is accepted but, like the initial value, turns off
        // resizing.
        if (aspectRatio < 0) {
            throw IllegalArgumentException()
        }
        // Layout is requested only on a real change, so setting the same ratio again costs no
        // extra measure pass.
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var mutWidthMeasureSpec = widthMeasureSpec
        var mutHeightMeasureSpec = heightMeasureSpec

        if (mTargetAspect > 0) {
            val initialWidth = MeasureSpec.getSize(mutWidthMeasureSpec)
            val initialHeight = MeasureSpec.getSize(mutHeightMeasureSpec)

            val horizPadding = paddingLeft + paddingRight
            val vertPadding = paddingTop + paddingBottom

            // Get the width/height with padding removed.
            var width = initialWidth - horizPadding
            var height = initialHeight - vertPadding

            val viewAspectRatio = width.toDouble() / height
            // Example: target 16/9 ≈ 1.778 and a 1000x1000 content area (ratio 1.0) give a
            // difference of 0.778. That is positive, so height becomes 1000 / 1.778 = 562.
            val aspectDifference = mTargetAspect / viewAspectRatio - 1

            // Within 1%, the original specs and their modes are kept as given.
            if (Math.abs(aspectDifference) < 0.01) {
              // Aspect ratio was correct, leave width & height unmodified.
            } else {
              if (aspectDifference > 0) {
                // Image is too tall. Keep the width and set the height
                // to match the existing width and the desired aspect ratio.
                height = (width / mTargetAspect).toInt()
              } else {
                // Image is too wide. Keep the height and set the width
                // to match the existing height and the desired aspect ratio.
                width = (height * mTargetAspect).toInt()
              }
              // Padding is added back because measure specs cover the whole view, not just the
              // content area.
              width += horizPadding
              height += vertPadding
              // EXACTLY forces FrameLayout to take this size whatever mode the parent gave.
              mutWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
              mutHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            }
        }

        // Call the normal FrameLayout.onMeasure()
        super.onMeasure(mutWidthMeasureSpec, mutHeightMeasureSpec)
    }

    companion object {
        private const val TAG = "AFL"
    }
}
