/*
 * Builds a gesture listener that hands fling and down events to Runtime.callJSMethod and returns
 * the Boolean it gets back to GestureDetector.
 */
package com.pelmeria.gen.android.view;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

public class GestureDetector_SimpleOnGestureListener_vendor_2_632239_SwipeGestureListenerImpl extends android.view.GestureDetector.SimpleOnGestureListener implements NativeScriptHashCodeProvider{

	public GestureDetector_SimpleOnGestureListener_vendor_2_632239_SwipeGestureListenerImpl(){
		super();

		Runtime.initInstance(this);
	}

	public boolean onFling(android.view.MotionEvent param_0, android.view.MotionEvent param_1, float param_2, float param_3) {
		java.lang.Object[] args = new Object[4];
		args[0] = param_0;
		args[1] = param_1;
		args[2] = param_2;
		// The two velocities, in pixels per second along x and y, are boxed to Float after the two
		// MotionEvents: the initial down and the move that ended the fling.
		args[3] = param_3;
		Object retValue = Runtime.callJSMethod(this, "onFling", boolean.class, args);
		return ((Boolean) retValue).booleanValue();
	}

	public boolean onDown(android.view.MotionEvent param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Object retValue = Runtime.callJSMethod(this, "onDown", boolean.class, args);
		return ((Boolean) retValue).booleanValue();
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object p0) {
		return super.equals(p0);
	}
}
