/*
 * Numbers RGB values 0, 1, 2 in first-seen order, using the current size as each new code.
 */
package com.norbetix.util.image;

import java.util.HashMap;

public class UniqMap extends HashMap {
	public Integer getUniq(int rgb) {
		if (!containsKey(rgb))
			put(rgb, size());

		return (Integer) get(rgb);
	}

}
