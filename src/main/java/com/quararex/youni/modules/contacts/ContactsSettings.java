package com.quararex.youni.modules.contacts;

/**
 * Animation state shared by the contact picking views.
 */
public final class ContactsSettings {
	/**
	 * Fly-in animations of picked contacts now running (SelectedContactView); the strip clips its
	 * children again when the last one ends.
	 */
	public static int animationCount = 0;

	/**
	 * 1 while animations are on; AnimationFixedLinearLayout then keeps old systems redrawing.
	 */
	public static int animationEnabled = 1;

	private ContactsSettings() {
	}
}
