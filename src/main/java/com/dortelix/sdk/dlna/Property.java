package com.dortelix.sdk.dlna;

public final class Property extends Property2
{
}
