/*
 * Sends playback commands to the selected AirPlay receiver as hand-written HTTP/1.1 requests over
 * one static socket, which is opened lazily and reused across calls. Every public command except
 * showPhoto goes through sendRequest, which adds a Digest Authorization header when
 * AirPlay.credentials is set and then parses the reply in readResponse. readResponse stores the
 * realm and nonce from any WWW-Authenticate header in static fields that later digestAuth calls
 * read, so a challenge must be read before a digest can carry real values. Photos take a separate
 * path that streams bytes from the source URL into a PUT on the receiver.
 */
package com.dortelix.sdk.dlna;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;

public class AirPlayClient {

	private final static Class<?> logClass = AirPlayClient.class;
	/**
	 * Shared by every sendRequest call; it is reopened when null or closed, and set to null after
	 * an I/O failure so that the next call reconnects.
	 */
	private static Socket socket = null;

	/**
	 * The Digest challenge values last parsed by readResponse; both start null and are overwritten
	 * by each response that carries WWW-Authenticate.
	 */
	private static String realm = null;
	private static String nonce = null;

	public AirPlayClient() { }

	/**
	 * Closes the socket but leaves the field set; sendRequest reopens it because isClosed() then
	 * returns true. Errors while closing are ignored.
	 */
	public static void closeSocket() {
		if (socket!=null) {
			try {
				socket.close();
			}
			catch (IOException e) { }
		}			
	}
	
	/**
	 * The media URL is sent as the Content-Location line of the request body.
	 */
	public static AirPlayResponse play(final String mediaUrl) throws IOException {
		return sendRequest("POST", AirPlay.Action.Play.path, mediaUrl);    
	}

	public static AirPlayResponse showPhoto(final String photoUrl) throws IOException {    
		return uploadPhoto(photoUrl);    
	}

	/**
	 * The double is appended with its default string form, so a rate of 1 is sent as "1.0".
	 */
	public static AirPlayResponse setRate(final double rate) throws IOException {
		return sendRequest("POST", AirPlay.Action.Rate.path + rate, null);    
	}

	public static AirPlayResponse seek(final double position) throws IOException {
		return sendRequest("POST", AirPlay.Action.Seek.path + position, null);    
	}

	public static AirPlayResponse getState()  throws IOException {
		return sendRequest("GET", AirPlay.Action.State.path, null);    
	}

	public static AirPlayResponse stop()  throws IOException {
		return sendRequest("POST", AirPlay.Action.Stop.path, null);    
	}

	/**
	 * Connection and write failures are rethrown as RuntimeException, while a reply that cannot be
	 * parsed gives null from readResponse.
	 */
	private static AirPlayResponse sendRequest(final String method, final String path, final String contentLocation) {   
		final AirPlayDevice receiver = AirPlay.getSelected();

		if (socket==null||socket.isClosed()) {
			try {
				final InetAddress addr = receiver.getAddress();
				final int port = receiver.getPort();
				socket = new Socket(addr, port);
			}
			catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		try {
			InputStream inputStream = socket.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);		

			OutputStream outputStream = socket.getOutputStream();
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
			BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

			// Header lines end in a single "\n", and each request is written in one write call
			// followed by a flush.
			String request = String.format("%s %s HTTP/1.1\nUser-Agent: MediaControl/1.0\n", method, path);

			if (AirPlay.credentials != null) {
				request += "Authorization: ";
				request += digestAuth(AirPlay.credentials, method, path);
				request += "\n";
			}

			// Content-Length counts the characters of the body string, and the blank line before
			// the body ends the headers.
			if (contentLocation != null) {
				String body = "Content-Location: " + contentLocation + "\n";
				body += "Start-Position: 0,000000\n"; // start playback at position 0
				int contentLength = body.length();
				request += "Content-Length: " + contentLength + "\n\n";
				request += body;
			}
			// Without a body, this trailing newline is the blank line that ends the headers; with
			// a body, it follows the body.
			bufferedWriter.write(request + "\n");
			bufferedWriter.flush();
			return readResponse(bufferedReader);
		}
		catch (IOException e) {
			LogManager.logWarning(XmlUtils.getLogger(logClass), e);
			XmlUtils.getLogger(logClass).error("Error playing content: " + e.getMessage());
			// Closing and dropping the socket makes the next request open a new connection.
			closeSocket();
			socket = null;
			throw new RuntimeException(e.getMessage(), e);
		}
	}


	/**
	 * Returns an empty AirPlayResponse on success and null on any exception; the receiver's reply
	 * is only logged at debug level. The digest covers the fixed uri "/photo" and not the Photo
	 * action path.
	 */
	private static AirPlayResponse uploadPhoto(final String photoUrl) {
		final AirPlayDevice receiver = AirPlay.getSelected();

		String url = "http://" + receiver.getAddress().getHostAddress() + ":" + receiver.getPort() + AirPlay.Action.Photo.path;		
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		try {                     
			URL photoLink = new URL(photoUrl);
			urlConnection = (HttpURLConnection) photoLink.openConnection();
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setDoOutput(true);
			urlConnection.connect();
			// The source's declared length is forwarded unchanged as the PUT's Content-Length.
			long contentLength = urlConnection.getContentLength();
			inputStream = urlConnection.getInputStream();
			URL airplay = new URL(url);
			urlConnection = (HttpURLConnection)airplay.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("PUT");    

			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("User-Agent", "MediaControl/1.0");
			urlConnection.setRequestProperty("X-Apple-Transition", "None");
			urlConnection.setRequestProperty("Content-Length", contentLength+"");

			if (AirPlay.credentials != null)
				urlConnection.setRequestProperty("Authorization", digestAuth(AirPlay.credentials, "PUT", "/photo"));
			urlConnection.connect();

			OutputStream out = urlConnection.getOutputStream();
			int bytesRead = 0;

			byte[] buffer = new byte[133376];
			// Copies the source stream to the receiver chunk by chunk and flushes after each
			// chunk, until read returns -1.
			while ((bytesRead = inputStream.read(buffer)) != -1 ) {
				out.write(buffer, 0, bytesRead);
				out.flush();
			}
			out.flush();
			out.close();  

			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String l;
			while ((l = in.readLine()) != null) {
				XmlUtils.getLogger(logClass).debug("l: " + l);
			}
			in.close();

		} catch (Exception e) {
			LogManager.logWarning(XmlUtils.getLogger(logClass), e);
			XmlUtils.getLogger(logClass).error("Error playing photo: " + e.getMessage());
			// Releases the connection that failed, the source's or the receiver's.
			if (urlConnection != null) urlConnection.disconnect();
			return null;	

		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) { }
		}
		return new AirPlayResponse();    		
	}

	/**
	 * Reads header lines up to the first blank line, picks out Content-Length and any Digest
	 * challenge, and then reads the body. Header names are matched case-sensitively, so if no
	 * exact "Content-Length:" appears, the length stays 0 and no body is read.
	 */
	private static AirPlayResponse readResponse(final BufferedReader bufferedReader) {		
		try { 
			int totalRead = 0;
			int contentLength = 0;

			StringBuffer stringBuilder = new StringBuffer();
			String nextLine;


			while ((nextLine = bufferedReader.readLine()) != null && !(nextLine.trim().equals(""))) {
				stringBuilder.append(nextLine);
				stringBuilder.append("\n");
			}

			if (stringBuilder.indexOf("Content-Length:") != -1) {
				int index = stringBuilder.indexOf("Content-Length:");
				int endChunk = stringBuilder.indexOf("\n", index+"Content-Length:".length());
				String value = stringBuilder.substring(index+"Content-Length:".length(), endChunk).trim();
				contentLength = Integer.parseInt(value);
			}

			if (stringBuilder.indexOf("WWW-Authenticate:") != -1) {
				int realmIndex = stringBuilder.indexOf("realm=");
				int nonceIndex = stringBuilder.indexOf("nonce=");

				// The realm runs up to the next comma and the nonce runs to the end of its line,
				// with quotes stripped: a header reading Digest realm="r", nonce="n" gives r and
				// n.
				String newRealm = stringBuilder.substring((realmIndex+"realm=".length()), stringBuilder.indexOf(",", realmIndex)).trim().replace("\"", "");
				String newNonce = stringBuilder.substring((nonceIndex+"nonce=".length()), stringBuilder.indexOf("\n", nonceIndex+"nonce=".length())).trim().replace("\"", "");

				realm = newRealm;
				nonce = newNonce;
			}

			StringBuffer body = null;
			if (contentLength > 0) {
				body = new StringBuffer(contentLength);
				int charactersRead = 0;
				char[] cbuf = new char[1024];
				// Reads up to 1024 characters at a time and stops once totalRead reaches
				// contentLength, or when read returns -1.
				do {
					charactersRead = bufferedReader.read(cbuf);
					totalRead += charactersRead;
					body.append(cbuf, 0, charactersRead);
				} while (charactersRead != -1 && totalRead < contentLength);
			}    	    		
			return new AirPlayResponse(stringBuilder.toString(), body==null ? null : body.toString());
		}
		catch (Exception e) { 
			XmlUtils.getLogger(logClass).error("Error parsing response: " + e.getMessage());
			return null;
		}
	}	

	/**
	 * Computes the response as MD5(HA1:nonce:HA2), with HA1 = MD5("AirPlay:realm:password") and
	 * HA2 = MD5(verb:path), and a fixed username of AirPlay. A null path drops the uri field, but
	 * HA2 still hashes it.
	 */
	private static String digestAuth(String password, String verb, String path) {
		String uri = path != null ? "uri=\"" + path + "\", " : "";

		String ha1 = md5Hex("AirPlay:" + realm + ":" + password);
		String ha2 = md5Hex(verb + ":" + path);
		String response = md5Hex(ha1 + ":" + nonce + ":" + ha2);

		String authToken = "Digest username=\"AirPlay\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", " + uri + "response=\"" + response + "\"";
		return authToken;
	}

	/**
	 * Returns the 32-character lowercase hex form of the MD5 of the UTF-8 bytes, or null if MD5 is
	 * unavailable.
	 */
	private static String md5Hex(String data) {
		byte[] bytes = null;
		try { bytes = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException usee) { bytes = data.getBytes(); }

		final char[] hexArray = "0123456789abcdef".toCharArray();

		// MD5 gives 16 bytes, written as 32 hex characters
		String coded;

		MessageDigest md;
		try {
	    	md = MessageDigest.getInstance("MD5");
		    md.update(bytes);
		    byte[] hashValue = md.digest();	    
			char[] hexChars = new char[32];
			int pos = 0;
			for (int j = 0; j < 16; j++) {
				byte v = hashValue[j];
				// The byte becomes a sign-extended int, and the 0x0F mask keeps only its high
				// nibble, so 0xA3 writes 'a' here and '3' on the next line.
				hexChars[pos++] = hexArray[v >>> 4 & 0x0F];
				hexChars[pos++] = hexArray[v & 0x0F];
			}
			coded = new String(hexChars);
		}
		catch (Exception e) {
			XmlUtils.getLogger(logClass).error("", e);
			coded = null;
		}
	    return coded;
	}
	
}
