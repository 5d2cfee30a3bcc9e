/*
 * Builds a MetricAffectingSpan whose measuring and drawing hooks each forward the TextPaint to
 * Runtime.callJSMethod by method name, with instances registered through Runtime.initInstance.
 */
package com.pelmeria.gen.android.text.style;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

public class MetricAffectingSpan_vendor_2_865059_BaselineAdjustedSpanImpl extends android.text.style.MetricAffectingSpan implements NativeScriptHashCodeProvider{

	public MetricAffectingSpan_vendor_2_865059_BaselineAdjustedSpanImpl(){
		super();

		Runtime.initInstance(this);
	}

	public void updateMeasureState(android.text.TextPaint param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		// Called when text is measured; paint changes made here should match those made in
		// updateDrawState, or measured and drawn text can differ.
		Runtime.callJSMethod(this, "updateMeasureState", void.class, args);
	}

	public void updateDrawState(android.text.TextPaint param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "updateDrawState", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object p0) {
		return super.equals(p0);
	}
}
