/*
 * Sorts variants by descending maxBandwidth: compare(800, 1200) gives 400, so 1200 comes first.
 */
package com.dortelix.sdk.dlna;

import java.util.Comparator;

final class PlaylistComparator implements Comparator<VariantStream> {

	@Override
	public final int compare(VariantStream variant, VariantStream other) {

		return other.maxBandwidth - variant.maxBandwidth;
	}
}
