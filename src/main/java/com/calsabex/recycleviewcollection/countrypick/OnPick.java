/*
 * Listener interface that is called with the picked Country.
 */
package com.calsabex.recycleviewcollection.countrypick;

public interface OnPick {

	public void onPick(Country country);
	
}
