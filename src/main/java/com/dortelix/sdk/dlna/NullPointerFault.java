/*
 * A final NullPointerException subtype that adds no members.
 */
package com.dortelix.sdk.dlna;

public final class NullPointerFault extends NullPointerException {
}
