/*
 * IabHelper fills mPurchases directly from its own package; getAllPurchases hands out a copy, so
 * callers cannot change the held list.
 */
package com.alsalin.games.worldship.util;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user owns, as IabHelper.queryInventoryAsync found it.
 */
public class Inventory {
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
