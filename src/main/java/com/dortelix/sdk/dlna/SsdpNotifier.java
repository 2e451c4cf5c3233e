/*
 * Builds an SSDP-style 200 OK announcement of a MediaRenderer at the given ip and port and sends
 * it once through the control point. The location URL gets a description path chosen by port, and
 * the USN embeds the port. The datagram goes to SSDP_PORT on ip, from the local address reported
 * by Scanner.
 */
package com.dortelix.sdk.dlna;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SsdpNotifier {

	private static final Class<?> owner = SsdpNotifier.class;

	public static void sendNotify(String ip, int port) {
		UpnpHeaders headers = new UpnpHeaders();
		headers.add("CACHE-CONTROL", "max-age=1802");
		headers.add("EXT", (String) null);

		String location = "http://" + ip + ":" + port;
		switch (port) {
		case 7676:
			location += "/smp_14_";
			break;
		case 37904:
			location += "/MediaRenderer1.xml";
			break;
		case 49153:
			location += "/nmrAVTransport.xml";
			break;
		case 52235:
			location += "/dmr/SamsungMRDesc.xml";
			break;
		case 52323:
			location += "/dmr.xml";
			break;
		case 55000:
			location += "/dmr/ddd.xml";
			break;
		}
		headers.add("LOCATION", location);
		headers.add("SERVER", "Linux/9.0 UPnP/1.0 PROTOTYPE/1.0");
		headers.add("ST", "urn:schemas-upnp-org:device:MediaRenderer:1");
		headers.add("USN", "uuid:aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaa" + port + "::urn:schemas-upnp-org:device:MediaRenderer:1");

		InetAddress group = null;
		InetAddress source = null;
		// A failed lookup is only logged, and the null address is still passed into the datagram.
		try {
			group = InetAddress.getByName(ip);
			source = InetAddress.getByName(Scanner.getLocalIp());
		} catch (UnknownHostException e) {
			XmlUtils.getLogger(owner).warn("", e);
		}
		UpnpOperation response = new UpnpResponse(200, "OK");
		response.httpMinorVersion = 1;

		OutgoingDatagram<UpnpOperation> packet = new OutgoingDatagram<UpnpOperation>(response, group, SsdpTransport.SSDP_PORT, source);
		packet.headers = headers;

		SendDatagramTask sendTask = new SendDatagramTask(DlnaController.controlPoint, packet);

		// run is called directly, so the send happens on the calling thread.
		sendTask.run();
	}
}
