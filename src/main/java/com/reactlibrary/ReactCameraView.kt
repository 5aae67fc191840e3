/*
 * A layout that wraps a single SurfaceView and publishes the surface's availability through an Rx
 * subject. Consumers subscribe to surfaceHolder to get the holder when the surface is created and
 * an empty wrapper when it is destroyed. Layout is overridden so the surface always fills this
 * view's bounds.
 */
package com.reactlibrary

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.galvovia.larix.streaming.AspectFrameLayout
import com.galvovia.utils.OptionalWrapper
import com.galvovia.utils.wrapOptional

import io.reactivex.subjects.BehaviorSubject

class ReactCameraView : AspectFrameLayout {
    /**
     * Starts as an empty wrapper. Being a BehaviorSubject, it replays the latest state to each new
     * subscriber.
     */
    var surfaceHolder: BehaviorSubject<OptionalWrapper<SurfaceHolder>> = BehaviorSubject.createDefault<OptionalWrapper<SurfaceHolder>>(null.wrapOptional())
    var surfaceView: SurfaceView

    constructor(context: Context) : super(context) {
        surfaceView = SurfaceView(context)
        init()
    }

    /**
     * Constructor used when the view is inflated with XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        surfaceView = SurfaceView(context)
        init()
    }

    fun init() {
        // Each constructor calls init exactly once, so a single callback is registered and the
        // surface view is added once.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceHolder.onNext(holder.wrapOptional())
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                println("SurfaceHolder destroyed !")
                surfaceHolder.onNext(null.wrapOptional())
            }
        })
        this.addView(surfaceView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        println("onLayout(): changed: " + changed + ", left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom)
        println("onLayout(): childCount: " + childCount)
        println("onLayout(): ReactCameraView width: " + width)
        println("onLayout(): ReactCameraView height: " + height)
        // super is not called, so only the surface view is positioned, filling the full size. For
        // example, left 10 and right 310 give width 300.
        surfaceView.layout(0, 0, right - left, bottom - top)
    }
}
