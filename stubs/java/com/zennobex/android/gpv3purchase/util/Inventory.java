package com.zennobex.android.gpv3purchase.util;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Play billing client's inventory: the purchases owned. */
public class Inventory {
	final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
