package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortelix.sdk.service.ConnectionChangeReceiver;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tv.DlnaTv;

/** The rules discovery rests on: SSDP messages, descriptions, admission of renderers, network changes. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {

    private static String ssdp(String startLine, String... headers) {
        // Each line ends in CRLF, and an empty line closes the message, as SSDP's HTTP-style
        // framing requires.
        StringBuilder message = new StringBuilder(startLine).append("\r\n");
        for (String header : headers) message.append(header).append("\r\n");
        return message.append("\r\n").toString();
    }

    @Test
    public void searchAnswersAndAnnouncementsAddUpdateAndDropADevice() throws Exception {
        // The TV serves the description that tv.location() points to, so the control point can
        // read the device when it is added.
        DlnaTv tv = new DlnaTv("Den", "Lumen DMR-100", "feed0000-0000-4000-8000-000000000001").start(0);
        final List<String> events = new ArrayList<String>();
        ControlPointBase controlPoint = new ControlPointBase(new SsdpTransport(null), new DiscoveryListener[] {new DiscoveryAdapter() {
            @Override public void onDeviceAdded(RemoteDevice m) { events.add("added " + m.getIdentity().udn.value); }
            @Override public void onDeviceUpdated(RemoteDevice m) { events.add("updated"); }
            @Override public void onDeviceRemoved(RemoteDevice m) { events.add("removed"); }
        }}) {
            // With no network handler, only the strings passed to handle reach the control point.
            @Override protected NetworkHandler createHandler(Session session) { return null; }
        };
        String usn = "USN: uuid:feed0000-0000-4000-8000-000000000001::urn:schemas-upnp-org:device:MediaRenderer:1";
        String type = "urn:schemas-upnp-org:device:MediaRenderer:1";
        // The header names are lower case here; this answer must still add the device.
        controlPoint.handle(ssdp("HTTP/1.1 200 OK", "location: " + tv.location(), "st: " + type, usn.replace("USN:", "usn:")));
        // A 404 answer must add no event.
        controlPoint.handle(ssdp("HTTP/1.1 404 Not Found", "LOCATION: " + tv.location(), "ST: " + type, usn));
        // These two alives for a device already known give a single "updated" between them.
        controlPoint.handle(ssdp("NOTIFY * HTTP/1.1", "LOCATION: " + tv.location(), "NT: upnp:rootdevice", "NTS: ssdp:alive", usn));
        controlPoint.handle(ssdp("NOTIFY * HTTP/1.1", "LOCATION: " + tv.location(), "NT: " + type, "NTS: ssdp:alive", usn));
        // The byebye has no LOCATION; the USN alone identifies the device to remove.
        controlPoint.handle(ssdp("NOTIFY * HTTP/1.1", "NT: " + type, "NTS: ssdp:byebye", usn));
        controlPoint.shutdown();
        tv.stop();
        assertEquals(Arrays.asList("added feed0000-0000-4000-8000-000000000001", "updated", "removed"), events);

        DeviceMessage pending = device("d5", "MediaRenderer", "Lumen DMR-100", "AVTransport");
        DlnaController.getPendingDevices().put("d5", new RendererEntry<String, DeviceMessage, MediaSession>(pending, null));
        // Losing a device still pending takes it out of the pending map.
        new RendererDiscoveryListener().onDeviceLost(pending);
        assertTrue(DlnaController.getPendingDevices().isEmpty());
    }

    private static DeviceMessage device(String udn, String type, String model, String service) throws Exception {
        // The controlURL is relative, so it resolves against URLBase, as the expected control URL
        // shows.
        return DeviceMessage.parse(new RemoteDeviceIdentity(udn, new URL("http://127.0.0.1:9/description.xml")),
                "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase>http://127.0.0.1:8/base/</URLBase><device>"
                + "<deviceType>urn:schemas-upnp-org:device:" + type + ":1</deviceType><friendlyName>TV</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>" + model + "</modelName><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:" + service + ":1</serviceType><controlURL>" + service
                + "/control</controlURL></service></serviceList></device></root>");
    }

    @Test
    public void onlyMediaRenderersWithAvTransportAndAnAliasedModelAreAdmitted() throws Exception {
        BehindKeyCheck.startDirectory();
        // The admission below checks models against this directory list, which also gives the
        // model's proxy flag.
        DirectoryClient.getPlistByVersion("1");
        DlnaController.getDevices().clear();
        DeviceMessage lumen = device("d1", "MediaRenderer", "Lumen DMR-100", "AVTransport");
        assertEquals("MediaRenderer", lumen.getDeviceType().getTypeName());
        assertEquals("http://127.0.0.1:8/base/AVTransport/control", lumen.findService(new ServiceType("AVTransport")).controlUrl.toString());
        assertEquals("Stand-in", lumen.getDescriptor().getModelDetails().description);

        RendererDiscoveryListener.handleDeviceAdded(lumen);
        RendererDiscoveryListener.handleDeviceAdded(device("d2", "MediaRenderer", "Acme 1", "AVTransport"));
        RendererDiscoveryListener.handleDeviceAdded(device("d3", "MediaRenderer", "Lumen DMR-100", "RenderingControl"));
        RendererDiscoveryListener.handleDeviceAdded(device("d4", "MediaServer", "Lumen DMR-100", "ContentDirectory"));
        // Only d1 is admitted: d2's model is not listed, d3 has no AVTransport, and d4 is a
        // MediaServer.
        assertEquals(Collections.singleton("d1"), DlnaController.getDevices().keySet());
        assertTrue(DlnaController.getDevices().get("d1").session.getSticky()); // the directory's proxy=true for the model
        DlnaController.getDevices().clear();

        // The bag holds null values for udn and region; its copy must still be equal to it.
        PropertyBag bag = new PropertyBag("http://services.example", "addDeviceSDK").addProperty("udn", null);
        bag.put("lang", "en");
        bag.put("region", null);
        assertEquals(bag, bag.copy());
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        ((Element) doc.appendChild(doc.createElementNS("urn:a", "a:item"))).setAttributeNS("urn:b", "b:id", "1&2");
        String xml = XmlUtils.toXmlString(doc);
        // The & in the attribute must be written as &amp;, and the namespace of the b prefix must
        // be declared.
        assertTrue(xml, xml.contains(" b:id=\"1&amp;2\"") && xml.contains(" xmlns:b=\"urn:b\""));
    }

    @Test
    public void aChangeOfNetworkTypeIsHeardOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BehindKeyCheck.onWifi(context);
        // Scanner records Wi-Fi as the current type, so the switch to mobile below is a change.
        Scanner.updateNetworkType(context);
        final List<Integer> heard = new ArrayList<Integer>();
        ConnectionChangeReceiver receiver = new ConnectionChangeReceiver(heard::add, context);
        receiver.register();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The same change is broadcast twice; the second finds the type already recorded and is
        // not passed on.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so that the broadcasts are delivered before the receiver is
        // unregistered.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        receiver.unregister();
        assertEquals(Collections.singletonList(ConnectivityManager.TYPE_MOBILE), heard);
    }
}
