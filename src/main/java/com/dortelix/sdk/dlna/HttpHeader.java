package com.dortelix.sdk.dlna;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHeader
{
	private int headerCount;
	private boolean isGet;

	/**
	 * Row j holds the name of the HeaderName whose ordinal is j, plus its value, which stays null
	 * until parsed or set; getContentType and the setters depend on that ordinal indexing.
	 */
	String[][] headers;
	String protocol, requestPath, statusCode, statusText;

	boolean isRequest;
	private ArrayList<String> pragmas;

	/**
	 * Only these names are kept by parsing and written by toString; any other header in the input
	 * is dropped.
	 */
	enum HeaderName {
		HOST ("Host"), RANGE ("Range"), USERAGENT ("User-Agent"),
		CACHECONTROL ("Cache-Control"), ACCEPT ("Accept"), ACC_ENC ("Accept-Encoding"),
		CONN ("Connection"),
		GETCF ("GetContentFeatures.DLNA.ORG"), PROT_INFO ("DLNA-ProtocolInfo"), CF ("ContentFeatures.DLNA.ORG"),
		TRANSFERMODE ("TransferMode.DLNA.ORG"),
		MODDATE ("Last-Modified"), CTYPE ("Content-Type"),
		DATE ("Date"), EXP ("Expires"), ACC_RANGES ("Accept-Ranges"),
		CLENGTH ("Content-Length"),
		SERVER ("Server"),
		MIMEVERSION ("mime-version"),
		CRANGE ("Content-range");

		private String headerName;

		HeaderName (String s)
		{
			headerName = s;    
		}

		@Override
		public final String toString() {
			return headerName;    
		}
	}

	public HttpHeader() {
		headerCount = HeaderName.values().length;
		headers = new String[headerCount][2];

		int j = 0;
		for (HeaderName hn : HeaderName.values()) {
			// Rows are filled in values() order, so row index equals ordinal.
			headers[j++][0] = hn.toString();
		}

		pragmas = new ArrayList<String>();
		isRequest = true;              //default is a request
		isGet = true;
	}

	public HttpHeader(String s) {
		this();
		parseHeaders(s);
	}

	private void parseHeaders(String s) {
		// Parse requests
		Pattern requestPattern = Pattern.compile("(GET |HEAD )(.+)(HTTP.+)", Pattern.CASE_INSENSITIVE);
		Matcher regexMatcher = requestPattern.matcher(s);
		// For "HEAD /x HTTP/1.1", group 1 is "HEAD ", so isGet becomes false, requestPath becomes
		// "/x" after trimming, and protocol becomes "HTTP/1.1".
		if (regexMatcher.find()) {
			// Request
			requestPath = regexMatcher.group(2).trim();
			isGet =  regexMatcher.group(1).trim().equalsIgnoreCase("GET");
			protocol = regexMatcher.group(3).trim();
		}

		// Parse responses
		Pattern responsePattern = Pattern.compile("(HTTP.+ )([0-9]{3})( .+)", Pattern.CASE_INSENSITIVE);
		Matcher responseMatcher = responsePattern.matcher(s);
		// This runs after the request match, so when both match, protocol takes the response
		// value.
		if (responseMatcher.find()) {
			// Response
			protocol = responseMatcher.group(1).trim();
			statusCode = responseMatcher.group(2).trim();
			statusText = responseMatcher.group(3).trim();
		}

		// Special case pragma
		Pattern regexPragma = Pattern.compile("(^Pragma: )(.+$)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher m = regexPragma.matcher(s);
		while (m.find()) {
			pragmas.add(m.group(2).trim());
		}

		for (int j = 0; j < headerCount; j++) {
			String name = headers[j][0];
			// MULTILINE anchors ^ and $ at each line, so "Range: bytes=0-" yields "bytes=0-"; only
			// the first matching line is stored.
			Pattern regex = Pattern.compile("(^" + name + ":)(.+$)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher headerMatcher = regex.matcher(s);
			if (headerMatcher.find()) {
				headers[j][1] = headerMatcher.group(2).trim();
			}
		}      
	}

	@Override
	public String toString()
	{
		StringBuilder ss = new StringBuilder("");
		if (isRequest) {
			// Request
			if (isGet) {
				ss.append("GET");
			}
			else {
				ss.append("HEAD");
			}
			ss.append(" " + requestPath + " " + protocol + "\r\n");
		}
		else {
			//Response
			ss.append(protocol + " " + statusCode + " " + statusText + "\r\n");
		}

		// Headers are written in enum order, not input order, and null values are skipped.
		for (int i = 0; i < headerCount; i++) {
			String name = headers[i][0];
			String content = headers[i][1];
			if (content != null) {
				ss.append(name + ": " + content + "\r\n");
			}
		}

		for (String prag : pragmas) {
			ss.append("Pragma: " + prag + "\r\n");
		}

		// The empty line ends the header block.
		return ss.append("\r\n").toString();
	}

	public final String getContentType() {
		return headers[HeaderName.CTYPE.ordinal()][1];
	}

	public final void setContentType(String value) {
		headers[HeaderName.CTYPE.ordinal()][1] = value;
	}

	public final void setContentFeatures(String value) {
		headers[HeaderName.CF.ordinal()][1] = value;
	}
}
