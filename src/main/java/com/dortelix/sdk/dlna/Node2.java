package com.dortelix.sdk.dlna;

final class Node2 {

    int hash;
    Object value;
    Node2 next;

    Node2() { }

}
