/*
 * Holds a Purchase and an int count as plain public fields; only count has a getter and setter.
 */
package com.alsalin.games.worldship;

import com.alsalin.games.worldship.util.Purchase;

/**
 * An order in GooglePlayHelper's heartbeat queue, with the beats left before it is sent again.
 */
public class HeatBeatItem {
	public Purchase purchase;
	public int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
