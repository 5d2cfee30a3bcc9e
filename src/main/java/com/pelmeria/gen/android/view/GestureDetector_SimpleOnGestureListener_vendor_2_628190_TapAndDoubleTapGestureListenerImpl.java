/*
 * Builds a GestureDetector.SimpleOnGestureListener that forwards single tap, long press and down
 * events to Runtime.callJSMethod by name and passes the returned Boolean back to the detector.
 * Other listener methods keep their inherited behaviour.
 */
package com.pelmeria.gen.android.view;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

public class GestureDetector_SimpleOnGestureListener_vendor_2_628190_TapAndDoubleTapGestureListenerImpl extends android.view.GestureDetector.SimpleOnGestureListener implements NativeScriptHashCodeProvider{

	public GestureDetector_SimpleOnGestureListener_vendor_2_628190_TapAndDoubleTapGestureListenerImpl(){
		super();

		Runtime.initInstance(this);
	}

	public boolean onSingleTapUp(android.view.MotionEvent param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Object retValue = Runtime.callJSMethod(this, "onSingleTapUp", boolean.class, args);
		// The result is unboxed with booleanValue, so the receiving side must return a Boolean; a
		// null result throws NullPointerException here.
		return ((Boolean) retValue).booleanValue();
	}

	public void onLongPress(android.view.MotionEvent param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onLongPress", void.class, args);
	}

	public boolean onDown(android.view.MotionEvent param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Object retValue = Runtime.callJSMethod(this, "onDown", boolean.class, args);
		// The detector reports this value as whether the down event was handled.
		return ((Boolean) retValue).booleanValue();
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object p0) {
		return super.equals(p0);
	}
}
