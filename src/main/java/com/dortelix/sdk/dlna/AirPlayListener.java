package com.dortelix.sdk.dlna;

  public class AirPlayListener implements MdnsServiceListener {
  
  /** Logging subsystem tag **/
  private static final Class<?> logTag = AirPlayListener.class;
  
  public AirPlayListener() 
  {
    XmlUtils.getLogger(logTag).info("AirPlay listener started.");
  }
  
  @Override
  public void serviceAdded(MdnsServiceEvent event) {
    XmlUtils.getLogger(logTag).info("Service added: " + event);
    final ServiceDescriptor airPlayDevice = event.getInfo() != null &&
        event.getInfo().getInetAddress() != null ? event.getInfo() :
          event.getBrowser().getServiceDescriptor(event.getType(), event.getName());

    AirPlay.airPlayFound = true;
    AirPlay.addDevice(new AirPlayDevice(event.getName(), airPlayDevice.getInetAddress(), airPlayDevice.getPort()));
  }
  
  @Override
  public void serviceRemoved(MdnsServiceEvent event) {
    XmlUtils.getLogger(logTag).info("Service removed: " + event);
    final ServiceDescriptor airPlayDevice = event.getInfo() != null &&
        event.getInfo().getInetAddress() != null ? event.getInfo() :
          event.getBrowser().getServiceDescriptor(event.getType(), event.getName());

    AirPlay.removeDevice(new AirPlayDevice(event.getName(), airPlayDevice.getInetAddress(), airPlayDevice.getPort()).getId());
  }
  
  @Override
  public void serviceResolved(MdnsServiceEvent event) {
    XmlUtils.getLogger(logTag).info("Service resolved...");
  }
}
