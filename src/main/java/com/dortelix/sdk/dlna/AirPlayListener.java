/*
 * Turns mDNS AirPlay service events into changes to AirPlay's device list. An added service
 * becomes an AirPlayDevice built from its name, address and port. A removed one is dropped by the
 * ID that the same address and port hash to. Resolve events are only logged.
 */
package com.dortelix.sdk.dlna;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

  public class AirPlayListener implements ServiceListener {
  
  /** Logging subsystem tag **/
  private static final Class<?> logTag = AirPlayListener.class;
  
  public AirPlayListener() 
  {
    XmlUtils.getLogger(logTag).info("AirPlay listener started.");
  }
  
  @Override
  public void serviceAdded(ServiceEvent event) {
    XmlUtils.getLogger(logTag).info("Service added: " + event.getName() + "." + event.getType());
    // Uses the event's own info when it already has an address; otherwise asks the JmDNS instance
    // for it by type and name.
    final ServiceInfo airPlayDevice = event.getInfo() != null &&
        event.getInfo().getInetAddress() != null ? event.getInfo() :
          event.getDNS().getServiceInfo(event.getType(), event.getName());

    AirPlay.airPlayFound = true;
    AirPlay.addDevice(new AirPlayDevice(event.getName(), airPlayDevice.getInetAddress(), airPlayDevice.getPort()));
  }
  
  @Override
  public void serviceRemoved(ServiceEvent event) {
    XmlUtils.getLogger(logTag).info("Service removed: " + event.getName() + "." + event.getType());
    final ServiceInfo airPlayDevice = event.getInfo() != null &&
        event.getInfo().getInetAddress() != null ? event.getInfo() :
          event.getDNS().getServiceInfo(event.getType(), event.getName());

    // The new device is built only for its ID, which depends on address and port alone, so it
    // matches the entry that serviceAdded stored.
    AirPlay.removeDevice(new AirPlayDevice(event.getName(), airPlayDevice.getInetAddress(), airPlayDevice.getPort()).getId());
  }
  
  @Override
  public void serviceResolved(ServiceEvent event) {
    XmlUtils.getLogger(logTag).info("Service resolved...");
  }
}
