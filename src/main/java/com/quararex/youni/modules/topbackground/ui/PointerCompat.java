/*
 * Gives touch code one set of static calls for looking up pointer index, pointer id and y in a
 * MotionEvent. The static initializer picks one PointerImpl per class load by SDK level. The
 * multi-pointer variant forwards to the MotionEvent methods, and the legacy variant treats pointer
 * 0 as the only pointer. getActionPointerIndex does its own bit extraction and does not go through
 * the chosen variant.
 */
package com.quararex.youni.modules.topbackground.ui;

import android.os.Build;
import android.view.MotionEvent;

public final class PointerCompat {

	public static int getActionPointerIndex(MotionEvent event) {
		// Masks the pointer index bits out of the action and shifts them down; a plain
		// ACTION_DOWN, whose action value is 0, yields index 0.
		return ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}
	
	public static int findPointerIndex(MotionEvent event, int pointerId) {
		return impl.findPointerIndex(event, pointerId);
	}
	
	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return impl.getPointerId(event, pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return impl.getY(event, pointerIndex);
	}
	
	static interface PointerImpl {
		
		int findPointerIndex(MotionEvent event, int pointerId);
		
		int getPointerId(MotionEvent event, int pointerIndex);
		
		float getY(MotionEvent event, int pointerIndex);
	}

	/**
	 * Assigned in the static block before any static method of the class can run, so the
	 * forwarding methods see a chosen variant.
	 */
	static PointerImpl impl;
	
	static {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.ECLAIR) {
            impl = new HoneycombPointerImpl();
        } else {
            impl = new LegacyPointerImpl();
        }
    }
    
    static final class HoneycombPointerImpl implements PointerImpl {

		@Override
		public final int findPointerIndex(MotionEvent event,
				int pointerId) {
			return event.findPointerIndex(pointerId);
		}

		@Override
		public final int getPointerId(MotionEvent event, int pointerIndex) {
			return event.getPointerId(pointerIndex);
		}

		@Override
		public final float getY(MotionEvent event, int pointerIndex) {
			return event.getY(pointerIndex);
		}
    	
    }

    static final class LegacyPointerImpl implements PointerImpl {

		@Override
		public final int findPointerIndex(MotionEvent event, int pointerId) {
			// Pointer id 0 maps to index 0, and any other id returns -1, the same not-found value
			// MotionEvent.findPointerIndex uses.
			return pointerId == 0 ? 0 : -1;
		}

		@Override
		public final int getPointerId(MotionEvent event, int pointerIndex) {
			// Any index other than 0 throws, so callers on this path may ask only for the first
			// pointer.
			if (pointerIndex != 0) {
	            throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
			}
			return 0;
		}

		@Override
		public final float getY(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return event.getY();
		}
    	
    }

}
