/*
 * Checks that the callback classes pass Android framework callbacks on to handlers supplied
 * through Runtime.supply and hand the handlers' answers back to the framework. Each test registers
 * handlers with script, which append the method name and arguments to calls in order of arrival,
 * then drives real Android machinery under Robolectric (LruCache, a TextView with
 * LinkMovementMethod, a MediaSession, gesture detectors) and asserts on calls. Answers steer the
 * framework: sizes for the cache, booleans for gesture listeners, null where nothing is returned.
 * Only supplied names record, so calls holds no other framework callbacks.
 */
package com.pelmeria.gen.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.media.session.MediaSession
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallbackClassesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()

    /** The host side: supplies script methods [names] for [type] that record their calls and answer [result]. */
    private fun script(type: Class<*>, vararg names: String, result: (String, Array<Any?>) -> Any? = { _, _ -> true }) =
        names.forEach { name ->
            Runtime.supply(type, name) { _, args -> calls.add(name to args.toList()); result(name, args) }
        }

    private fun names() = calls.map { it.first }

    /**
     * A single-pointer event at (x, y) with no meta state, whose down time and event time are both
     * time.
     */
    private fun touch(action: Int, x: Float, y: Float, time: Long = SystemClock.uptimeMillis()) =
        MotionEvent.obtain(time, time, action, x, y, 0)

    @Test
    fun lruCacheEvictsByTheScriptSizes() {
        val type = LruCache_vendor_2_646324_LruBitmapCache::class.java
        // sizeOf answers the length of the value (args[1]); with a maximum of 10, a=6 and b=4 fill
        // the cache, and c=2 takes it to 12, so the least recently used entry, a, is evicted and
        // 4+2=6 remains.
        script(type, "sizeOf") { _, args -> (args[1] as String).length }
        val cache = LruCache_vendor_2_646324_LruBitmapCache(10)
        cache.put("a", "123456")
        cache.put("b", "1234")
        cache.put("c", "12")

        // sizeOf's first argument is the key, asked once per put, in put order.
        assertEquals(listOf("a", "b", "c"), calls.take(3).map { it.second[0] })
        assertNull(cache.get("a"))
        assertEquals(6, cache.size())
        // The __super methods reach Object's own hashCode and equals: the identity hash, and
        // equality with itself.
        assertEquals(System.identityHashCode(cache), cache.hashCode__super())
        assertTrue(cache.equals__super(cache))
    }

    @Test
    fun clickOnTheSpanReachesTheScript() {
        script(ClickableSpan_vendor_2_866221_ClickableSpanImpl::class.java, "onClick", "updateDrawState") { _, _ -> null }
        val span = ClickableSpan_vendor_2_866221_ClickableSpanImpl()
        // The fixed 400-pixel width and the measure and layout below give the TextView a text
        // layout, which LinkMovementMethod needs to map the touch at (5, 5) onto the span covering
        // all eight characters.
        val textView = TextView(context).apply { layoutParams = ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT) }
        textView.text = SpannableString("tap here").apply { setSpan(span, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        textView.layout(0, 0, 400, textView.measuredHeight)

        textView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5f, 5f))
        textView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5f, 5f))
        // Drawing the view is what makes the span receive updateDrawState with a TextPaint.
        textView.draw(Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)))

        // onClick receives the TextView as its only argument.
        assertEquals(listOf<Any?>(textView), calls.first { it.first == "onClick" }.second)
        assertTrue(calls.any { it.first == "updateDrawState" && it.second[0] is TextPaint })
    }

    @Test
    fun paintStateSetByTheScriptStaysOnThePaint() {
        // The handler changes the paint it is given; the asserts show the change stays on the
        // caller's TextPaint, 4 when measuring and 7 when drawing.
        script(MetricAffectingSpan_vendor_2_865059_BaselineAdjustedSpanImpl::class.java, "updateMeasureState", "updateDrawState") { name, args ->
            (args[0] as TextPaint).baselineShift = if (name == "updateMeasureState") 4 else 7
            null
        }
        val span = MetricAffectingSpan_vendor_2_865059_BaselineAdjustedSpanImpl()
        val measured = TextPaint().also { span.updateMeasureState(it) }
        val drawn = TextPaint().also { span.updateDrawState(it) }

        assertEquals(4, measured.baselineShift)
        assertEquals(7, drawn.baselineShift)
        assertEquals(listOf("updateMeasureState", "updateDrawState"), names())
    }

    @Test
    fun transportControlsAndCommandsReachTheScript() {
        val type = MediaSessionCompat_Callback_7377_1_247_MediaSessionCallbacks::class.java
        // onSetRating is supplied but never triggered, so it is absent from the expected list.
        script(type, "onPlay", "onPause", "onSkipToNext", "onSeekTo", "onCustomAction", "onCommand", "onSetRating") { _, _ -> null }
        val session = MediaSessionCompat(context, "example")
        session.setCallback(MediaSessionCompat_Callback_7377_1_247_MediaSessionCallbacks())
        session.isActive = true
        val extras = Bundle().apply { putString("id", "7") }

        // The media session service's part: a controller's calls reach the session through its callback binder.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }
            .get(session.mediaSession)
        // Takes the first public method of that name; the stub's methods take the package name and
        // two numbers, here 1 and 1000, ahead of their own arguments.
        fun system(name: String, vararg args: Any?) = stub.javaClass.methods.first { it.name == name }
            .invoke(stub, context.packageName, 1, 1000, *args)
        system("onPlay")
        system("onPause")
        // The session's onNext reaches the script as onSkipToNext.
        system("onNext")
        system("onSeekTo", 42_000L)
        system("onCustomAction", "like", extras)
        // The third argument of onCommand is passed as null.
        system("onCommand", "refresh", extras, null)
        // Idling the main looper lets the session's posted callbacks run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("onPlay", "onPause", "onSkipToNext", "onSeekTo", "onCustomAction", "onCommand"), names())
        // onSeekTo gets only the position, 42000 ms, as a Long.
        assertEquals(listOf<Any?>(42_000L), calls[3].second)
        assertEquals("like", calls[4].second[0])
        assertEquals("7", (calls[4].second[1] as Bundle).getString("id"))
        assertEquals("refresh", calls[5].second[0])
        session.release()
    }

    private fun pinch(detector: ScaleGestureDetector) {
        val start = SystemClock.uptimeMillis()
        // Two finger pointers with ids 0 and 1.
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, time: Long, spread: Float, count: Int = 2): MotionEvent {
            // Pointers sit at 200 − spread and 200 + spread on the line y = 200, so they are twice
            // spread apart.
            val coords = Array(count) { MotionEvent.PointerCoords().apply { x = 200f + if (it == 0) -spread else spread; y = 200f } }
            return MotionEvent.obtain(start, start + time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // The first finger goes down alone at x = 100, the second joins with pointer index 1
        // encoded in the action, the distance grows from 200 to 300 to 380 in 10 ms steps, and the
        // second finger lifts; the growing distance is what gives scale factors above 1.
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 100f, 1))
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100f))
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 150f))
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 190f))
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 190f))
    }

    @Test
    fun pinchReachesTheScriptAndItsAnswersSteerTheDetector() {
        val type = ScaleGestureDetector_SimpleOnScaleGestureListener_vendor_2_631139_PinchGestureListenerImpl::class.java
        var begin = true
        val factors = mutableListOf<Float>()
        script(type, "onScaleBegin", "onScale", "onScaleEnd") { name, args ->
            if (name == "onScale") factors.add((args[0] as ScaleGestureDetector).scaleFactor)
            // onScaleBegin answers begin; onScale and onScaleEnd answer true.
            if (name == "onScaleBegin") begin else true
        }
        val listener = ScaleGestureDetector_SimpleOnScaleGestureListener_vendor_2_631139_PinchGestureListenerImpl()
        pinch(ScaleGestureDetector(context, listener))
        assertEquals("onScaleBegin", names().first())
        assertTrue(names().contains("onScale"))
        assertEquals("onScaleEnd", names().last())
        assertTrue(factors.any { it > 1f })

        calls.clear()
        begin = false
        pinch(ScaleGestureDetector(context, listener))
        // When onScaleBegin answers false the detector starts no scale, so onScale and onScaleEnd
        // never come, though onScaleBegin may be asked again on later moves.
        assertTrue(names().all { it == "onScaleBegin" })
    }

    @Test
    fun tapAndLongPressReachTheScript() {
        val type = GestureDetector_SimpleOnGestureListener_vendor_2_628190_TapAndDoubleTapGestureListenerImpl::class.java
        script(type, "onDown", "onSingleTapUp", "onLongPress") { _, _ -> true }
        val detector = GestureDetector(context, GestureDetector_SimpleOnGestureListener_vendor_2_628190_TapAndDoubleTapGestureListenerImpl())
        val down = touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        detector.onTouchEvent(down)
        // Lifting 50 ms after the down makes a tap: onSingleTapUp follows onDown, which received
        // the very event passed in.
        detector.onTouchEvent(touch(MotionEvent.ACTION_UP, 10f, 10f, down.downTime + 50))
        assertEquals(listOf("onDown", "onSingleTapUp"), names())
        assertEquals(listOf<Any?>(down), calls[0].second)

        calls.clear()
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, 10f))
        // Holding the down for two seconds of main-looper time lets the detector's long-press
        // message run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("onDown", "onLongPress"), names())
    }

    @Test
    fun swipeReachesTheScriptWithBothEventsAndVelocities() {
        val type = GestureDetector_SimpleOnGestureListener_vendor_2_632239_SwipeGestureListenerImpl::class.java
        script(type, "onDown", "onFling") { _, _ -> true }
        val detector = GestureDetector(context, GestureDetector_SimpleOnGestureListener_vendor_2_632239_SwipeGestureListenerImpl())
        val down = touch(MotionEvent.ACTION_DOWN, 10f, 100f)
        detector.onTouchEvent(down)
        // The pointer travels 290 pixels along x in 20 ms with y fixed, so the fling's x velocity
        // is far above 1000 pixels per second and its y velocity is 0.
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150f, 100f, down.downTime + 10))
        val up = touch(MotionEvent.ACTION_UP, 300f, 100f, down.downTime + 20)
        detector.onTouchEvent(up)

        assertEquals(listOf("onDown", "onFling"), names())
        val fling = calls[1].second
        // onFling's arguments are the down event, the up event, then the x and y velocities; the
        // events are compared by their x positions.
        assertEquals(down.x, (fling[0] as MotionEvent).x)
        assertEquals(up.x, (fling[1] as MotionEvent).x)
        assertTrue(fling[2] as Float > 1000f)
        assertEquals(0f, fling[3] as Float)
    }
}
