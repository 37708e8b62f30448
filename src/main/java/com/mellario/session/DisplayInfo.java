package com.mellario.session;

/**
 * The same dip helper as Density under another name: DisplayInfo.dip and DisplayInfo.metrics are
 * Density's.
 */
public final class DisplayInfo extends Density {

	/**
	 * Private, so nothing creates an instance; callers use the static dip inherited from Density.
	 */
	private DisplayInfo() {
	}
}
