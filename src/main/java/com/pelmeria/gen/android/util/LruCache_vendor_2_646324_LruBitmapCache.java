/*
 * Builds an android.util.LruCache keyed and valued by Object, taking each entry's size from
 * Runtime.callJSMethod.
 */
package com.pelmeria.gen.android.util;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

public class LruCache_vendor_2_646324_LruBitmapCache extends android.util.LruCache<java.lang.Object, java.lang.Object> implements NativeScriptHashCodeProvider{

	public LruCache_vendor_2_646324_LruBitmapCache(int param_0){
		super(param_0);

		Runtime.initInstance(this);
	}

	protected int sizeOf(java.lang.Object param_0, java.lang.Object param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Object retValue = Runtime.callJSMethod(this, "sizeOf", int.class, args);
		// LruCache compares the sum of these sizes against the constructor's maxSize. With maxSize
		// 4096 and every entry sized 1024, the fifth put evicts the least recently used entry; a
		// null result throws when unboxed.
		return (Integer) retValue;
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object p0) {
		return super.equals(p0);
	}
}
