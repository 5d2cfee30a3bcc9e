/*
 * Builds a ClickableSpan whose onClick and updateDrawState both forward to Runtime.callJSMethod by
 * name, with the single argument boxed in an array. Runtime.initInstance registers each new
 * instance, and the __super methods expose the inherited hashCode and equals.
 */
package com.pelmeria.gen.android.text.style;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

public class ClickableSpan_vendor_2_866221_ClickableSpanImpl extends android.text.style.ClickableSpan implements NativeScriptHashCodeProvider{

	public ClickableSpan_vendor_2_866221_ClickableSpanImpl(){
		super();

		Runtime.initInstance(this);
	}

	public void onClick(android.view.View param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onClick", void.class, args);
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
