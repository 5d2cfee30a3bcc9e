/*
 * Drives generated callback classes the way the framework would and prints every call they make
 * into script handlers. For each class, script registers one handler per method name through
 * Runtime.supply; the instance is then created and handed to a real Android object: LruCache,
 * spans in a TextView, a media session, or a scale or gesture detector. Each section registers its
 * handlers before it builds and drives its instance. Each handler prints its call, with arguments
 * shortened by describe, and returns the value its result lambda computes.
 */
package com.pelmeria.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmeria.Runtime
import com.pelmeria.gen.android.support.v4.media.session.MediaSessionCompat_Callback_7377_1_247_MediaSessionCallbacks
import com.pelmeria.gen.android.text.style.ClickableSpan_vendor_2_866221_ClickableSpanImpl
import com.pelmeria.gen.android.text.style.MetricAffectingSpan_vendor_2_865059_BaselineAdjustedSpanImpl
import com.pelmeria.gen.android.util.LruCache_vendor_2_646324_LruBitmapCache
import com.pelmeria.gen.android.view.GestureDetector_SimpleOnGestureListener_vendor_2_628190_TapAndDoubleTapGestureListenerImpl
import com.pelmeria.gen.android.view.GestureDetector_SimpleOnGestureListener_vendor_2_632239_SwipeGestureListenerImpl
import com.pelmeria.gen.android.view.ScaleGestureDetector_SimpleOnScaleGestureListener_vendor_2_631139_PinchGestureListenerImpl
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The callback classes' example: it plays the script runtime's part through the Runtime stand-in
 * (each script method prints its call), creates each class as the runtime would, and lets
 * Android's own objects drive it under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class CallbacksExample {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each handler passes the method name and arguments to result and returns its value, which is
     * true by default. The printed type name keeps only the part after the last underscore, so
     * LruCache_vendor_2_646324_LruBitmapCache prints as LruBitmapCache.
     */
    private fun script(type: Class<*>, vararg names: String, result: (String, Array<Any?>) -> Any? = { _, _ -> true }) =
        names.forEach { name ->
            Runtime.supply(type, name) { _, args ->
                result(name, args).also { println("[script] ${type.simpleName.substringAfterLast('_')}.$name(${args.joinToString { describe(it) }}) -> $it") }
            }
        }

    /**
     * MotionEvents print as their action name and x. Views, paints and detectors print only their
     * class name. Anything else prints through toString.
     */
    private fun describe(arg: Any?) = when (arg) {
        is MotionEvent -> "MotionEvent(${MotionEvent.actionToString(arg.actionMasked)} x=${arg.x})"
        is View, is TextPaint, is ScaleGestureDetector -> arg.javaClass.simpleName
        else -> arg.toString()
    }

    /**
     * Builds a one-pointer event at y = 10 whose down time equals its event time.
     */
    private fun touch(action: Int, x: Float, time: Long) = MotionEvent.obtain(time, time, action, x, 10f, 0)

    @Test
    fun run() {
        println("[host] LruCache of size 10")
        // sizeOf answers with the value's length, so the entries weigh 6, 4 and 2. a and b fill
        // the cache to 10, and adding c makes 12. LruCache then evicts the eldest entry, a, which
        // leaves b and c at size 6.
        script(LruCache_vendor_2_646324_LruBitmapCache::class.java, "sizeOf") { _, args -> (args[1] as String).length }
        val cache = LruCache_vendor_2_646324_LruBitmapCache(10)
        listOf("a" to "123456", "b" to "1234", "c" to "12").forEach { (key, value) -> cache.put(key, value) }
        println("[host] cache holds ${cache.snapshot().keys}, size ${cache.size()}")

        println("[host] spans in a TextView: click, draw, measure")
        // Both span methods return nothing, so their handlers answer null.
        script(ClickableSpan_vendor_2_866221_ClickableSpanImpl::class.java, "onClick", "updateDrawState") { _, _ -> null }
        // The first argument is the TextPaint, so both measuring and drawing see a baseline shift
        // of 4.
        script(MetricAffectingSpan_vendor_2_865059_BaselineAdjustedSpanImpl::class.java, "updateMeasureState", "updateDrawState") { _, args ->
            (args[0] as TextPaint).baselineShift = 4
            null
        }
        val textView = TextView(context).apply { layoutParams = ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT) }
        textView.text = SpannableString("tap here").apply {
            setSpan(ClickableSpan_vendor_2_866221_ClickableSpanImpl(), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is what turns a touch on a ClickableSpan into a call to its onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // The view is measured exactly 400 wide with unbounded height and then laid out at that
        // height, so the text has a layout that touches can hit.
        textView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        textView.layout(0, 0, 400, textView.measuredHeight)
        val now = SystemClock.uptimeMillis()
        // A down and up at x = 5, 50 ms apart, land inside "tap here", so the movement method
        // calls onClick on the up.
        textView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5f, now))
        textView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5f, now + 50))
        // Drawing onto a 400 by 100 bitmap makes the text layout call updateDrawState.
        textView.draw(Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)))
        // Called directly on a fresh paint, the handler's shift of 4 is what the next line reads
        // back.
        val paint = TextPaint().also { MetricAffectingSpan_vendor_2_865059_BaselineAdjustedSpanImpl().updateMeasureState(it) }
        println("[host] baselineShift after updateMeasureState: ${paint.baselineShift}")

        println("[host] media session: play, seek, custom action, command")
        script(MediaSessionCompat_Callback_7377_1_247_MediaSessionCallbacks::class.java, "onPlay", "onSeekTo", "onCustomAction", "onCommand") { _, _ -> null }
        val session = MediaSessionCompat(context, "example")
        session.setCallback(MediaSessionCompat_Callback_7377_1_247_MediaSessionCallbacks())
        // Reads the private mCbStub field of the framework session under the compat one. The
        // system delivers controller commands through its methods.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session.mediaSession)
        // Invokes the first public method with that name, passing the app's package name and the
        // ints 1 and 1000 ahead of the call's own arguments.
        fun system(name: String, vararg args: Any?) =
            stub.javaClass.methods.first { it.name == name }.invoke(stub, context.packageName, 1, 1000, *args)
        system("onPlay")
        // The seek position is 42 000 ms.
        system("onSeekTo", 42_000L)
        system("onCustomAction", "like", Bundle().apply { putString("id", "7") })
        system("onCommand", "refresh", Bundle(), null)
        // The stub dispatches through a handler, so the main looper is idled before release to let
        // the callbacks run.
        shadowOf(Looper.getMainLooper()).idle()
        session.release()

        println("[host] pinch")
        // The default result of true matters here: onScaleBegin has to answer true for the
        // detector to go on to onScale and onScaleEnd.
        script(ScaleGestureDetector_SimpleOnScaleGestureListener_vendor_2_631139_PinchGestureListenerImpl::class.java, "onScaleBegin", "onScale", "onScaleEnd")
        val scale = ScaleGestureDetector(context, ScaleGestureDetector_SimpleOnScaleGestureListener_vendor_2_631139_PinchGestureListenerImpl())
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Pointer 0 sits at 200 - spread and pointer 1 at 200 + spread, both at y = 200. With
        // spread 100 they are at 100 and 300, a span of 200. With spread 190 they are at 10 and
        // 390, a span of 380. With count 1 only pointer 0 is included.
        fun fingers(action: Int, time: Long, spread: Float, count: Int = 2) = MotionEvent.obtain(now, now + time, action, count, props,
            Array(count) { MotionEvent.PointerCoords().apply { x = 200f + if (it == 0) -spread else spread; y = 200f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        scale.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 0, 100f, 1))
        // The second finger goes down at pointer index 1, which sets the starting span of 200.
        scale.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100f))
        // The span grows to 380, a factor of 1.9, well past the slop, so the detector calls
        // onScaleBegin and then onScale.
        scale.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20, 190f))
        // Lifting the second finger ends the gesture with onScaleEnd.
        scale.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 190f))

        println("[host] tap, then long press")
        script(GestureDetector_SimpleOnGestureListener_vendor_2_628190_TapAndDoubleTapGestureListenerImpl::class.java, "onDown", "onSingleTapUp", "onLongPress")
        val taps = GestureDetector(context, GestureDetector_SimpleOnGestureListener_vendor_2_628190_TapAndDoubleTapGestureListenerImpl())
        val tap = SystemClock.uptimeMillis()
        taps.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, tap))
        taps.onTouchEvent(touch(MotionEvent.ACTION_UP, 10f, tap + 50))
        // Idling one second lets the double-tap timeout pass, so the tap is not paired with the
        // press that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // This down has no up. Idling two seconds lets the detector's delayed long-press message
        // run, which calls onLongPress.
        taps.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, SystemClock.uptimeMillis()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        println("[host] swipe")
        script(GestureDetector_SimpleOnGestureListener_vendor_2_632239_SwipeGestureListenerImpl::class.java, "onDown", "onFling")
        val swipes = GestureDetector(context, GestureDetector_SimpleOnGestureListener_vendor_2_632239_SwipeGestureListenerImpl())
        val swipe = SystemClock.uptimeMillis()
        // Going from x = 10 to x = 300 in 20 ms is fast enough for the up to report onFling.
        swipes.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, swipe))
        swipes.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150f, swipe + 10))
        swipes.onTouchEvent(touch(MotionEvent.ACTION_UP, 300f, swipe + 20))
    }
}
