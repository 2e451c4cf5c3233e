/*
 * Package-private enum naming two playlist formats, usable only within this package.
 */
package com.dortelix.sdk.dlna;

enum PlaylistType {
	M3U,
	M3U8;
}
