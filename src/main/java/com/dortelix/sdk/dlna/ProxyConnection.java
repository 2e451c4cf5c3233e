package com.dortelix.sdk.dlna;

import android.os.SystemClock;
import android.util.Log;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.dlna.HttpHeader.HeaderName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one client connection on its own thread: it resolves the requested key to a registered
 * video stream or a stored URL, relays the data, and can rewrite the response header with DLNA
 * fields.
 */
public class ProxyConnection extends Thread {

    public static java.util.Map<String,String> urlByKey = new ConcurrentHashMap<String,String>();                  // stream key -> source url
    private static final Class<?> logClass = ProxyConnection.class;
    private volatile String requestPath = null;
    private Socket clientSocket;
    private Socket relaySocket;
    private volatile String resolvedUrl = null;
    private InputStream relayInput = null;
    private int connectionId = -1;

    private Integer bytesSent = 0;
    private final Object bytesLock = new Object();
    private int totalBytes = 0;
    private long lastSampleTime = 1;
    private long startTime = 1;
    private ThroughputMonitor monitor = null;

    public ProxyConnection( Socket clientSocket, int id) {
        this.setName("ProxyConnection | Thread");
        this.clientSocket = clientSocket;
        connectionId = id;
    }

    /**
     * Builds the key a renderer requests from this proxy, e.g. "VIDEO__" plus the SHA-1 hex of the
     * URL plus ".mp4". Video and audio get fixed extensions, others take the URL's own, and none
     * is appended when that is null. The same URL and type always give the same key, so
     * registering again overwrites the entry with the same value.
     */
    public static String createStreamKey( String url, ZappoTVMediaItem.MediaType moduleType ){
        // Only the first "http:/" is stripped, leaving "/host:port/path"; run() relies on this
        // form when it splits the target.
        url = url.replaceFirst("^http:/","");

        StringBuilder s=new StringBuilder();
        String extension = null;
        switch( moduleType ){
            case VIDEO:
                extension = "mp4";
                break;
            case AUDIO:
                extension = "mp3";
                break;
            default:
                extension = MediaUtils.getFileExtension( url );
                break;
        }
        s.append(moduleType.toString()).append("__");
        s.append( MediaUtils.sha1Hex( url ));
        if( extension != null)
            s.append(".").append(extension);
        String key = s.toString();

        urlByKey.put( key, url);

        return key;
    }

    @Override
    public void run() {
        startTime = Calendar.getInstance().getTimeInMillis(); //for stats
        try {
            String header = "";
            XmlUtils.getLogger(logClass).info("(S"+connectionId+") Thread"); 
            
            byte [] buffer = new byte[800];    
            InputStream str = clientSocket.getInputStream();
            // The header may come in several reads and outgrow the buffer: read up to its blank line.
            String request = new String(readToBlankLine(str, buffer));
            Log.d("request",request);

            header = request.trim();

            HttpHeader baseIncoming = new HttpHeader( header);

            XmlUtils.getLogger(logClass).info("(S"+connectionId+") Parsed incoming header");
            
            // Drops the query and every slash, so "/VIDEO__ab12.mp4?x=1" becomes
            // "VIDEO__ab12.mp4", the form under which createStreamKey stores its keys.
            String url = baseIncoming.requestPath.split("\\?")[0];
            url = url.replaceAll( "/", "");
            requestPath = url;
            boolean videoStream = false;
            
            // Registered video streams take precedence over a urlByKey entry with the same key.
            String target = VideoStreams.lookupUrl(url); //videostreams; see where they are handled below
            if (target != null) {
                videoStream = true;
            } 
            else{
                target = urlByKey.get(url); //normal url, picture, mp3
            }
            
            // One retry after 500 ms. A second miss ends the request with a 404, except
            // "mp4init.mp4", which gets a fixed MP4 response.
            if (target == null) {   
                SystemClock.sleep(500); // wait a little and look the url up once more
                target = VideoStreams.lookupUrl(url); //videostreams; see where they are handled below
                if (target != null) {
                    videoStream = true;
                } 
                else{
                    target = urlByKey.get(url); //normal url, picture, mp3
                }

                if( target == null){
                    if( "mp4init.mp4".equals(url) )
                        deliverMP4InitResponse();
                    else
                        deliver404Response();
                    return;                    
                }
            }
            
            resolvedUrl = target;
            relayInput = null;
            boolean mp3  = false;
            boolean image = false;
                        
            if( !videoStream ) {               
                sendVideoStreamInfo();
                
                // The target came from urlByKey, which holds URLs with the leading "http:/"
                // removed, so "/h:8080/a/b.mp3" splits into "", "h:8080", "a", "b.mp3". parts[1]
                // is the host with an optional port (80 when absent), and the rest rebuilds the
                // path "/a/b.mp3".
                String[] parts = target.split("/");
                String host = parts[1];
                String tail = "";
                for (int i = 2; i < parts.length; i++) {
                    tail += "/" + parts[i];
                }
                int port = 80;
                int p = host.indexOf(":");
                if (p != -1) {
                    port = new Integer(host.substring(p + 1));
                    host = host.substring(0, p);
                }
                
                mp3 = target.endsWith(".mp3");

                // The relay request carries the client's own headers, with the path and Host
                // replaced, and Connection set to close: the relay is read to its end.
                baseIncoming.requestPath = tail;
                baseIncoming.headers[ HeaderName.HOST.ordinal()][1] = host;
                baseIncoming.headers[ HeaderName.CONN.ordinal()][1] = "close";
                
                String relayRequest = baseIncoming.toString();

                relaySocket = new Socket( host, port);
                XmlUtils.getLogger(logClass).info("(S"+connectionId+") Relay request");
                
                PrintStream tmpPs = new PrintStream(relaySocket.getOutputStream());               
                tmpPs.write( relayRequest.getBytes());
                tmpPs.flush(); 
                relayInput = relaySocket.getInputStream();
                
                //detect image type
                if(    !mp3
                    && (   target.endsWith(".jpeg")
                        || target.endsWith(".jpg")
                        || target.endsWith(".bmp")
                        || target.endsWith(".gif")
                        )
                    )
                {
                    image = true;
                }
                
                if( mp3){
                    relayInput = NetUtils.prependId3Header( relayInput);
                }
            }
            
            else{
                sendVideoStreamInfo();
                XmlUtils.getLogger(logClass).info("serving VideoStream, " + target);

                // Video streams are read from HlsInputStream rather than a socket, so relaySocket stays
                // null for them and close() skips it. HlsInputStream gives only the segments' bytes, so a
                // bare status line stands in for the relay's header, to be filled in below.
                relayInput = new SequenceInputStream(new ByteArrayInputStream("HTTP/1.1 200 OK\r\n\r\n".getBytes()), new HlsInputStream(target));
            }
                        
            relayInput = new DataInputStream( relayInput );

            // Video streams always get their header written; relayed URLs get theirs rewritten only
            // when the client sent the GETCF header. Otherwise the relay's bytes go out unchanged.
            boolean injectInfo = videoStream || baseIncoming.headers[ HeaderName.GETCF.ordinal()][1] != null;

            PrintStream out = new PrintStream(clientSocket.getOutputStream(), true);
                     
            if( injectInfo ){
                /* 1. Read header from relay input (where result is to be sent from)
                 * 2. Modify header and write to client socket
                 * 3. Copy data from relay input to client socket
                 */
                // 1
                int nr = 1000;
                
                byte [] buf = new byte[nr];
                
                // Reads of at most 1000 bytes until the relay's blank line ends its response header;
                // anything after it is body.
                buf = readToBlankLine(relayInput, buf);
                int res = buf.length;
                if (res == 0) {
                    throw new IOException("Relay closed before sending a response header");
                }
                
                int nrOfRestBytes = -1;
                byte [] headerBytes;
                {
                    byte [] restBytes;
                    byte [] seq = "\r\n\r\n".getBytes();
                    
                    // If no blank line is found, the whole read is taken as header and nothing as
                    // body. Example: res 300 and index 180 give headerLen 184 and 116 rest bytes.
                    // buf holds just the res bytes read, so a match never reaches past res; the min
                    // only clamps.
                    int index = indexOfSequence(buf, seq);   
                    int headerLen = index < 0 ? res : Math.min(index + seq.length, res);
                    
                    nrOfRestBytes = res - headerLen;
                    restBytes = new byte[ nrOfRestBytes ];
                    headerBytes = new byte[ headerLen ];
                    System.arraycopy(buf, 0, headerBytes, 0, headerBytes.length  );
                    System.arraycopy(buf, headerBytes.length, restBytes, 0, restBytes.length );
                    
                    String headerString = new String(headerBytes).trim();                   
                    XmlUtils.getLogger(logClass).info("(S"+connectionId+") Response: "+res+" bytes, header:"+headerBytes.length+" bytes, rest: "+restBytes.length+" bytes");
                    
                    HttpHeader inHeader = new HttpHeader(headerString);
                    inHeader.isRequest = false; // it is a reply
                    
                    // These defaults keep a valid "HTTP/1.1 200 OK" status line when the relay's
                    // header lacks one.
                    if( inHeader.protocol == null) inHeader.protocol = "HTTP/1.1";
                    if( inHeader.statusCode == null) inHeader.statusCode = "200";
                    if( inHeader.statusText == null) inHeader.statusText = "OK";
                    if( mp3 && inHeader.getContentType() == null ) inHeader.setContentType("audio/mpeg");
                    if( videoStream )if( inHeader.getContentType() == null )inHeader.setContentType( VideoStreams.getMimeType());
                    
                    // 2
                    
                    XmlUtils.getLogger(logClass).info("(S"+connectionId+") Relay header with injected dlna fields");
                    boolean hasDlnaFields;

                    // Images always get content features; other media get them unless the renderer
                    // profile sets NoDLNACFInHeader.
                    if( image 
                            ? false // Same treatment for mp3 and images atm.
                            : RendererProfiles.isFlagSet( "NoDLNACFInHeader"))
                        hasDlnaFields = false;
                    else 
                        hasDlnaFields = true;
                    
                    if( hasDlnaFields ){
                        if( videoStream )
                            inHeader.setContentFeatures( VideoStreams.getDlnaProfile( DlnaController.getDeviceName()));
                        else
                            inHeader.setContentFeatures( RendererProfiles.getDlnaProtocolInfo(inHeader.getContentType()));
                    } else {
                        inHeader.setContentFeatures( null);
                    }
                    // Transfer mode is always "Streaming", images included. The connection
                    // serves this one answer (the padding follows it), so it closes.
                    inHeader.headers[ HeaderName.TRANSFERMODE.ordinal()][1] = "Streaming";     
                    inHeader.headers[ HeaderName.CONN.ordinal()][1] = "close";
                     
                    String res1 = inHeader.toString();
                    Log.d("request",res1);
                    out.write(res1.getBytes());
                    
                    //3
                    
                    if( nrOfRestBytes > 0 ){ // Copy also rest bytes, not part of the header
                        XmlUtils.getLogger(logClass).info("(S"+connectionId+") Relay rest, bytes: " + nrOfRestBytes  );
                        
                        // The header read consumed these body bytes, so they must be written here,
                        // before the copy loop, or they are lost.
                        out.write(restBytes);
                    }
                }  
            }
            
            // The body is copied only for GET. For other methods such as HEAD the client gets at
            // most the rewritten header.
            if( header.toUpperCase().startsWith("GET")){
                XmlUtils.getLogger(logClass).info("(S"+connectionId+") Relay response data" );
                
                /* Copy data section
                 */
  
                startTime = Calendar.getInstance().getTimeInMillis();
                monitor = new ThroughputMonitor();
                monitor.start();

                byte [] buf = new byte [ 33344];
                int res = 0;
                
                while(( res = relayInput.read(buf))!= -1){
                    out.write(buf,0,res);
                    synchronized (bytesLock){
                        bytesSent += res;
                    }

                    totalBytes += res;
                }
                
                // pad the end of the stream with zero bytes
                for (int i = 0; i < 1024; i++) {
                    byte[] buffer2 = new byte[1024]; 
                    
                    for (int j = 0; j < buffer2.length; j++) {
                        buffer2[j] = 0x00;
                    }
                    out.write(buffer2);
                }
                
                // At this point 1024 writes of 1024 bytes have put 1 MiB of zeros after the
                // relayed data.
                out.flush();

                XmlUtils.getLogger(logClass).info("(S"+connectionId+") Transmitted total of " + totalBytes + " bytes"  );

                long timeToSend = Calendar.getInstance().getTimeInMillis();
                
                XmlUtils.getLogger(logClass).info("(S"+connectionId+") Send time: " +  ( timeToSend - startTime )/1000.0 + "s" );
		    
                monitor.running = false;
                
                relayInput.close();
                out.close();
            }
            else{
            	out.flush();
                relayInput.close();
            }
        }  catch (SocketException e) {
            XmlUtils.getLogger(logClass).info("(S"+connectionId+") Connection closed");
        } catch (Exception e) {
            XmlUtils.getLogger(logClass).error("(S"+connectionId+") Error: "+ NetUtils.getStackTraceString(e));
        } finally {
            if (monitor != null)
                monitor.running = false;
        }
    }

    /**
     * Removes the key from both registries so it can no longer be served, then closes the sockets
     * and the relay input. requestPath is set only after the request header is parsed, so before
     * that the registries are left as they are.
     */
    public final void close() throws IOException {
        if( requestPath != null) {
            urlByKey.remove( requestPath );
            VideoStreams.evictUrl( requestPath);
        }
        if( relaySocket != null)
            relaySocket.close();
        if( clientSocket != null)
            clientSocket.close();
        if( relayInput != null)
            relayInput.close();
    }
    
    // Reads through buf until what was read holds a blank line or the stream ends; returns all of it
    private static byte[] readToBlankLine(InputStream in, byte[] buf) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int n; indexOfSequence(read.toByteArray(), "\r\n\r\n".getBytes()) < 0 && (n = in.read(buf)) > 0; )
            read.write(buf, 0, n);
        return read.toByteArray();
    }

    // Knuth-Morris-Pratt search for seq in input, returns the start index or -1
    private static int indexOfSequence(byte[] input, byte[] seq) {
        // Precondition: seq is non-empty, since seq[0] is read. failure[i] is the length of the
        // longest proper prefix of seq[0..i] that is also its suffix. For "\r\n\r\n" it is 0, 0,
        // 1, 2, so a mismatch after "\r\n\r" resumes with one byte matched instead of restarting.
        int[] failure = new int[seq.length];
        int matched = 0;
        for (int i = 1; i < seq.length; i++) {
            while (matched > 0 && seq[matched] != seq[i]) {
                matched = failure[matched - 1];
            }
            if (seq[matched] == seq[i]) {
                matched++;
            }
            failure[i] = matched;
        }

        matched = 0;
        for (int i = 0; i < input.length; i++) {
            while (matched > 0 && seq[matched] != input[i]) {
                matched = failure[matched - 1];
            }
            if (seq[matched] == input[i]) {
                matched++;
            }
            if (matched == seq.length) {
                return i - seq.length + 1;
            }
        }
        return -1;
    }
    
    /**
     * True only once a target has been resolved and the URI equals it exactly; a null parameter or
     * URI gives false.
     */
    public final boolean isRequestFor( DidlItem item) {
        if( item != null){
            String uri = item.getURI();
            if( uri != null && uri.equals(resolvedUrl))
                return true;
        }
        return false;
    }
    
    private void deliver404Response() {
                try{
                    OutputStream o = clientSocket.getOutputStream();
                    PrintStream out = new PrintStream(o, true);

                    HttpHeader messageOut = new HttpHeader("HTTP/1.1 404 Not Found\r\n"
                        + "Content-Type: text/html; charset=utf-8\r\n");

                    messageOut.isRequest = false;
                    
                    out.write(messageOut.toString().getBytes());
                    
                    out.flush();
                    out.close();
                    
                } catch (IOException e){
                    XmlUtils.getLogger(logClass).warn("Eff-up in deliver404Response");
                }
    }

    private void deliverMP4InitResponse() {
        try{
            OutputStream o = clientSocket.getOutputStream();
            PrintStream out = new PrintStream(o, true);

            Mp4ResponseHeader messageOut = new Mp4ResponseHeader();
    
            out.write(messageOut.toString().getBytes());
            
            out.flush();
            out.close();                        
        } catch (IOException e){
            XmlUtils.getLogger(logClass).warn("Eff-up in deliverMP4InitResponse");
        }
    }

    private static void sendVideoStreamInfo() {
        try {
            ZappoTVController2.getInstance();
        } catch (Exception e) {
            XmlUtils.getLogger(logClass).warn("Eff-up in sendVideoStreamInfo");
        }       
    }
    
     /**
      * Every 2 s it logs the rate since the previous sample and the average since the copy began,
      * both in KiB per second, then resets the sample counter. It stops when run() clears running
      * after the copy loop, or when the copy fails.
      */
     final class ThroughputMonitor extends Thread {
        volatile boolean running = true;
    	
        @Override
        public final void run() {	
            
            while( running){
                long now = Calendar.getInstance().getTimeInMillis();
                
                double elapsed = ( now - lastSampleTime) / 1000.0;
                double throughput = bytesSent / 1024.0 / elapsed;
                
                double totalElapsed = ( now - startTime) / 1000.0;
                double totalThroughput = totalBytes / 1024.0 / totalElapsed;
                
                XmlUtils.getLogger(logClass).info(String.format("Proxy momentary throughput: %.2f kb/s, average throughput: %.2f kb/s", throughput, totalThroughput));
    		synchronized (bytesLock) {
                    bytesSent = 0;  
                    lastSampleTime = now;
                }
                
                SystemClock.sleep( 2000 );
            }
        }
    }
}
