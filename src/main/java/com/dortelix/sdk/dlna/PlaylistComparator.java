package com.dortelix.sdk.dlna;

import java.util.Comparator;

final class PlaylistComparator implements Comparator {

	@Override
	public final int compare(Object obj, Object obj2) {

		VariantStream play = (VariantStream) obj;
		VariantStream other = (VariantStream) obj2;

		// Descending by maxBandwidth: 800 sorts before 400. The subtraction overflows when the
		// difference exceeds the int range.
		return other.maxBandwidth - play.maxBandwidth;
	}
}
