/*
 * A final class with no fields or methods, only a package-private constructor.
 */
package com.dortelix.sdk.dlna;

public final class Constants {

    Constants() {
    }
}
