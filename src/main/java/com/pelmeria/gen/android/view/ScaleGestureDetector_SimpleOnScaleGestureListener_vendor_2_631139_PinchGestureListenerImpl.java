/*
 * Builds a ScaleGestureDetector listener that sends begin, scale and end callbacks to
 * Runtime.callJSMethod and hands the boolean results of the first two back to the detector.
 */
package com.pelmeria.gen.android.view;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

public class ScaleGestureDetector_SimpleOnScaleGestureListener_vendor_2_631139_PinchGestureListenerImpl extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener implements NativeScriptHashCodeProvider{

	public ScaleGestureDetector_SimpleOnScaleGestureListener_vendor_2_631139_PinchGestureListenerImpl(){
		super();

		Runtime.initInstance(this);
	}

	public boolean onScale(android.view.ScaleGestureDetector param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Object retValue = Runtime.callJSMethod(this, "onScale", boolean.class, args);
		// Returning false tells the detector this step was not handled, so it keeps accumulating
		// span change and the next scale factor covers the combined movement.
		return ((Boolean) retValue).booleanValue();
	}

	public boolean onScaleBegin(android.view.ScaleGestureDetector param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Object retValue = Runtime.callJSMethod(this, "onScaleBegin", boolean.class, args);
		// A false result makes the detector ignore the rest of this pinch, so onScale and
		// onScaleEnd are not called for it.
		return ((Boolean) retValue).booleanValue();
	}

	public void onScaleEnd(android.view.ScaleGestureDetector param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onScaleEnd", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object p0) {
		return super.equals(p0);
	}
}
