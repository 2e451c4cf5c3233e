package com.dortelix.sdk.dlna;

  public class AirPlayListener implements ScanListener {
  
  /** Logging subsystem tag **/
  private static final Class<?> logTag = AirPlayListener.class;
  
  public AirPlayListener() 
  {
    XmlUtils.getLogger(logTag).info("AirPlay listener started.");
  }
  
  @Override
  public void onScanStarted(Scan scan) {
    XmlUtils.getLogger(logTag).info("Service added: " + scan);
    final ServiceDescriptor airPlayDevice = scan.getHandler() != null &&
        scan.getHandler().getInetAddress() != null ? scan.getHandler() :
          scan.getRequest().getServiceDescriptor(scan.getName(), scan.getDescription());

    Device.airPlayFound = true;
    Device.addDevice(new Root(scan.getDescription(), airPlayDevice.getInetAddress(), airPlayDevice.getPort()));
  }
  
  @Override
  public void onScanFinished(Scan scan) {
    XmlUtils.getLogger(logTag).info("Service removed: " + scan);
    final ServiceDescriptor airPlayDevice = scan.getHandler() != null &&
        scan.getHandler().getInetAddress() != null ? scan.getHandler() :
          scan.getRequest().getServiceDescriptor(scan.getName(), scan.getDescription());

    Device.removeDevice(new Root(scan.getDescription(), airPlayDevice.getInetAddress(), airPlayDevice.getPort()).getId());
  }
  
  @Override
  public void onScanFailed(Scan scan) {
    XmlUtils.getLogger(logTag).info("Service resolved...");
  }
}
