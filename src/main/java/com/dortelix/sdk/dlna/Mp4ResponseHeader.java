/*
 * Builds a fixed HTTP 200 response header for MP4 content, then sets its DLNA content features
 * from the renderer profile flags.
 */
package com.dortelix.sdk.dlna;

public final class Mp4ResponseHeader
		extends HttpHeader
{
	public Mp4ResponseHeader()
	{
		super("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nAccept-Ranges: bytes\r\nETag: \"00000000\"\r\nLast-Modified: Tue, 25 Sep 2012 21:49:10 GMT\r\nContent-Length: 77777\r\nDate: Mon, 19 Nov 2012 15:36:41 GMT\r\nServer: Apache/2.0.61 (Unix)\r\n");
		this.isRequest = false;
		// Profiles flagged NoDLNACFInHeader get null content features, and all others get protocol
		// info for the header's content type.
		if (!RendererProfiles.isFlagSet("NoDLNACFInHeader"))
		{
			this.setContentFeatures(RendererProfiles.getDlnaProtocolInfo(getContentType()));
		}
		else
		{
			this.setContentFeatures(null);
		}
	}
}
