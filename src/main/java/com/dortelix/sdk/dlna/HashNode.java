/*
 * A linked node holding a hash code, a value and the next node.
 */
package com.dortelix.sdk.dlna;

final class HashNode {

    int hash;
    Object value;
    HashNode next;

    HashNode() { }

}
