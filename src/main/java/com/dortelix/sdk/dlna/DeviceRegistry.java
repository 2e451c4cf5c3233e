package com.dortelix.sdk.dlna;

import java.util.concurrent.ConcurrentHashMap;

/** The renderers by UDN; safe to read while discovery adds or removes. */
public class DeviceRegistry<K, V> extends ConcurrentHashMap<K, V> {
}
