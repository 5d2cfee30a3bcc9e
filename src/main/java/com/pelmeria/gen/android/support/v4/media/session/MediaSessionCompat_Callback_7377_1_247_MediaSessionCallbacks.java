/*
 * Forwards every MediaSessionCompat.Callback event it overrides to Runtime.callJSMethod. The
 * target is named by the overridden method's own name, and the arguments are packed into an Object
 * array in declaration order. Each override passes void.class as the expected result and discards
 * whatever comes back, so nothing flows back to the media session from these calls. Construction
 * registers the instance with Runtime first, and hashCode__super and equals__super give outside
 * callers the inherited Object identity methods.
 */
package com.pelmeria.gen.android.support.v4.media.session;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

public class MediaSessionCompat_Callback_7377_1_247_MediaSessionCallbacks extends android.support.v4.media.session.MediaSessionCompat.Callback implements NativeScriptHashCodeProvider{

	public MediaSessionCompat_Callback_7377_1_247_MediaSessionCallbacks(){
		super();

		// Runs after super(), so Runtime receives an instance whose superclass part is already
		// built; each later callback passes this same object to Runtime.callJSMethod.
		Runtime.initInstance(this);
	}

	public void onCommand(java.lang.String param_0, android.os.Bundle param_1, android.os.ResultReceiver param_2)  {
		java.lang.Object[] args = new Object[3];
		args[0] = param_0;
		args[1] = param_1;
		args[2] = param_2;
		// The ResultReceiver is passed through untouched, so any reply to the command must be sent
		// by whatever handles the forwarded call, not by this method.
		Runtime.callJSMethod(this, "onCommand", void.class, args);
	}

	public void onPrepare() {
		// Zero-argument callbacks still pass an empty array rather than null, keeping the argument
		// shape the same for every call.
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onPrepare", void.class, args);
	}

	public void onPrepareFromMediaId(java.lang.String param_0, android.os.Bundle param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onPrepareFromMediaId", void.class, args);
	}

	public void onPrepareFromSearch(java.lang.String param_0, android.os.Bundle param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onPrepareFromSearch", void.class, args);
	}

	public void onPrepareFromUri(android.net.Uri param_0, android.os.Bundle param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onPrepareFromUri", void.class, args);
	}

	public void onPlay() {
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onPlay", void.class, args);
	}

	public void onPlayFromMediaId(java.lang.String param_0, android.os.Bundle param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onPlayFromMediaId", void.class, args);
	}

	public void onPlayFromSearch(java.lang.String param_0, android.os.Bundle param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onPlayFromSearch", void.class, args);
	}

	public void onPlayFromUri(android.net.Uri param_0, android.os.Bundle param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onPlayFromUri", void.class, args);
	}

	public void onSkipToQueueItem(long param_0) {
		java.lang.Object[] args = new Object[1];
		// The long is autoboxed to a Long when stored, so an id of 42 arrives as Long 42 in the
		// array.
		args[0] = param_0;
		Runtime.callJSMethod(this, "onSkipToQueueItem", void.class, args);
	}

	public void onPause() {
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onPause", void.class, args);
	}

	public void onSkipToNext() {
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onSkipToNext", void.class, args);
	}

	public void onSkipToPrevious() {
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onSkipToPrevious", void.class, args);
	}

	public void onFastForward() {
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onFastForward", void.class, args);
	}

	public void onRewind() {
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onRewind", void.class, args);
	}

	public void onStop() {
		java.lang.Object[] args = new Object[0];
		Runtime.callJSMethod(this, "onStop", void.class, args);
	}

	public void onSeekTo(long param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onSeekTo", void.class, args);
	}

	public void onSetRating(android.support.v4.media.RatingCompat param_0)  {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onSetRating", void.class, args);
	}

	/**
	 * Both onSetRating overloads forward under the single name onSetRating; only the array length,
	 * one or two, tells them apart on the receiving side.
	 */
	public void onSetRating(android.support.v4.media.RatingCompat param_0, android.os.Bundle param_1)  {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onSetRating", void.class, args);
	}

	public void onSetCaptioningEnabled(boolean param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onSetCaptioningEnabled", void.class, args);
	}

	public void onSetRepeatMode(int param_0) {
		java.lang.Object[] args = new Object[1];
		// Repeat mode arrives as a plain int and is boxed to Integer; the value is forwarded
		// without any range check.
		args[0] = param_0;
		Runtime.callJSMethod(this, "onSetRepeatMode", void.class, args);
	}

	public void onSetShuffleMode(int param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onSetShuffleMode", void.class, args);
	}

	public void onCustomAction(java.lang.String param_0, android.os.Bundle param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		Runtime.callJSMethod(this, "onCustomAction", void.class, args);
	}

	public void onAddQueueItem(android.support.v4.media.MediaDescriptionCompat param_0) {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onAddQueueItem", void.class, args);
	}

	public void onAddQueueItem(android.support.v4.media.MediaDescriptionCompat param_0, int param_1) {
		java.lang.Object[] args = new Object[2];
		args[0] = param_0;
		args[1] = param_1;
		// Like onSetRating, the two onAddQueueItem overloads share one name and differ only by
		// argument count; the int index here becomes an Integer as the second element.
		Runtime.callJSMethod(this, "onAddQueueItem", void.class, args);
	}

	public void onRemoveQueueItem(android.support.v4.media.MediaDescriptionCompat param_0)  {
		java.lang.Object[] args = new Object[1];
		args[0] = param_0;
		Runtime.callJSMethod(this, "onRemoveQueueItem", void.class, args);
	}

	/**
	 * Calls the superclass hashCode directly, skipping any override reached through this class, so
	 * callers can get the inherited hash.
	 */
	public int hashCode__super() {
		return super.hashCode();
	}

	/**
	 * Same as hashCode__super but for equals, giving the inherited comparison of this object with
	 * p0.
	 */
	public boolean equals__super(java.lang.Object p0) {
		return super.equals(p0);
	}
}
