package com.dortelix.sdk.dlna;

import android.webkit.MimeTypeMap;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

public class MediaUtils {
	static {
		new SimpleDateFormat("dd/MM/yyyy");
	}
	private static final Class<?> selfClass = MediaUtils.class;

	/**
	 * Expects "h:m:s" with fractional seconds allowed; "01:02:03.5" gives 3600 + 120 + 3 = 3723,
	 * and the fraction is dropped. Bad numbers or a null string log a warning and return 0.
	 */
	public static int parseTime(String timeStr) {
    	int timeValue = 0;

    	try {
        	String[] tokens = timeStr.split(":");

        	int hours = Integer.parseInt(tokens[0]);
        	int minutes = Integer.parseInt(tokens[1]);
        	Float seconds = Float.valueOf(Float.parseFloat(tokens[2]));
        	
        	timeValue = hours*3600 + minutes*60 + seconds.intValue();
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
        	XmlUtils.getLogger(selfClass).warn("Strange format: " + timeStr);
        } catch (NullPointerException ex) {
        	XmlUtils.getLogger(selfClass).warn("NPE");
        }
    	
        return timeValue;
    }
    
    /**
     * Inverse of parseTime for whole seconds: 3723 gives "01:02:03". Hours are not wrapped at 24,
     * so 90000 gives "25:00:00".
     */
    public static String formatTime(int time) {
        String h = String.format("%02d", time/(3600));
        
        time %= 3600;
        String m = String.format("%02d", time/60);
        
        String s = String.format("%02d", time%60);
        
        return h + ":" + m + ":" + s;
    }
    
    /**
     * The URL extension wins over the MIME type; the result is null when neither yields one.
     */
    public static String getItemExtension(ZappoTVMediaItem mi) {
    	String url = mi.getURI();
    	String mimeType = mi.getMIMEType();

    	// try to guess extension from URL
    	String ext = getFileExtension(url);

    	// maybe can guess from mime type instead?
    	if (ext == null) {
    		ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    	}

    	return ext;
    }

    /**
     * Common file extensions and their associated MIME types.
     */
    private static Hashtable<String, String> MIME_TYPES = new Hashtable<String, String>();
    
    static {
    	// image formats
    	MIME_TYPES.put("jpg", "image/jpeg");
    	// Keys must stay lowercase because getFileExtension lowercases the URI before lookup.
    	MIME_TYPES.put("jpeg", "image/jpeg");
    	MIME_TYPES.put("png", "image/png");
    	MIME_TYPES.put("tiff", "image/tiff");
    	MIME_TYPES.put("jp2", "image/jpeg2000");
    	MIME_TYPES.put("bmp", "image/bmp");
    	MIME_TYPES.put("gif", "image/gif");
    	
    	// audio formats
    	MIME_TYPES.put("mp3", "audio/mpeg");
    	MIME_TYPES.put("m4a", "audio/mp4");
    	MIME_TYPES.put("wma", "audio/x-ms-wma");
    	MIME_TYPES.put("wav", "audio/x-wav");
    	
    	// video formats
    	MIME_TYPES.put("mp4", "video/mp4");
    	MIME_TYPES.put("m4v", "video/mp4");
    	MIME_TYPES.put("mov", "video/quicktime");
    	MIME_TYPES.put("avi", "video/x-msvideo");
    	MIME_TYPES.put("wmv", "video/x-ms-wmv");
    	MIME_TYPES.put("mpg", "video/mpeg");
    	MIME_TYPES.put("mpeg", "video/mpeg");
    	MIME_TYPES.put("asf", "video/x-ms-asf");
    	MIME_TYPES.put("flv", "video/flv");
    	MIME_TYPES.put("mkv", "video/x-matroska");
    }
     
    /**
     * A MIME type already on the item is kept, except that "video/3gpp" is reported as
     * "video/mp4". Only a missing type triggers resolution.
     */
    public static String getMimeType(ZappoTVMediaItem mi,  boolean remote) {
		String mimeType = mi.getMIMEType();
		if (mimeType == null) {
			mimeType = resolveMimeType(mi, remote);
		} else if ("video/3gpp".equals(mimeType)) {
			mimeType = "video/mp4";
		}
		
		return mimeType;
    }
    
    /**
     * Order is: local table, then the server's Content-Type, then sniffing the stream (remote
     * items only), then Android's map. The first non-null result stops the search, and the 3gpp
     * remap applies to whichever step produced it.
     */
    private static String resolveMimeType(ZappoTVMediaItem mi,  boolean remote) {
    	String mimeType = null;

    	// first, look for the extension in our list
    	String uri = mi.getURI();
    	String extension = getFileExtension(uri);
    	if (extension != null) {
    		mimeType = MIME_TYPES.get(extension);
    	}
    	
    	// if a remote item could not be resolved yet, use the web server to figure out its properties
    	if (remote && mimeType == null) {
    		// check content-type reported by remote server
    		String contentType = Scanner.getHeaderField(uri, "Content-Type");
    		mimeType = normalizeMimeType(mi, contentType);

    		// if mime type could not be resolved, try looking at stream contents
        	if (mimeType == null) {
        		try {
        			// Open and read failures are swallowed so resolution can go on to Android's
        			// map.
        			mimeType = guessMimeFromStream(NetUtils.openStream(uri).data);
        		} catch (FileNotFoundException ex) {
        		} catch (IOException ex) {
        		} catch (URISyntaxException ex){
				}
        	}
    	}

    	// last ditch attempt to resolve unknown mime type
        if (mimeType == null) {
        	mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        
        if ("video/3gpp".equals(mimeType)) {
			mimeType = "video/mp4";
        }
        
        return mimeType;
    }
    
    /**
     * The match ignores case and can occur anywhere in the header, so
     * "application/vnd.apple.mpegurl; charset=utf-8" matches. A matching item is also retyped as
     * VIDEOSTREAM, a side effect on the item.
     */
    private static String normalizeMimeType(ZappoTVMediaItem mi, String mimeType) {
    	// playlist and generic stream types are treated as video streams
    	if (mimeType.toLowerCase().matches(".*(application\\/vnd\\.apple\\.mpegurl|audio\\/mpegurl|application\\/x-mpegurl|audio\\/x-mpegurl|application\\/octet-stream).*")) {
    		try {
	    		// Samsung and LG renderers get video/mp4, all others the DLNA transport stream type
	    		if (DlnaController.getDeviceName().equalsIgnoreCase("SamsungTV") || 
	    				DlnaController.getDeviceName().equalsIgnoreCase("LGDLNATV")) {
	    			mimeType = "video/mp4";
	    		} else {
	    			mimeType = "video/vnd.dlna.mpeg-tts"; 
	    		}
    		} catch (Exception ex) {
    			// Any failure while reading the device name falls back to video/mp4.
    			mimeType = "video/mp4"; 
    		}
    		
    		// mark the item as a video stream
    		mi.setType(ZappoTVMediaItem.MediaType.VIDEOSTREAM);
    	}

    	return mimeType;
    }
    
    private static String guessMimeFromStream(InputStream stream) {
		// Marks before sniffing so the bytes read can be rewound. URLConnection only sniffs
		// streams that support mark and returns null for the rest.
		stream.mark(1024);

		String mimeType = null;
        try {
			mimeType = URLConnection.guessContentTypeFromStream(stream);
		} catch (IOException ex) {
		}
        
        if (stream.markSupported()) {
            try {
				stream.reset();
			} catch (IOException ignore) {}
        }
        
        return mimeType;
    }
    
    // Falls back to the text after the last period when Android finds no extension;
    // anything longer than five characters is not taken as an extension.
    public static String getFileExtension(String uri) {
    	// Lowercasing first makes "video.MKV" yield "mkv" for the table lookup.
    	uri = uri.toLowerCase();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if ((extension == null) || (extension.length() <= 0)) {
        	int lastPeriod = uri.lastIndexOf('.');

        	if (lastPeriod < 0) {
                extension = null;
            } else {
                // get the extension
            	extension = uri.substring(lastPeriod + 1);
                // For example, "clip.backup1" would yield "backup1", which is seven characters and
                // so gives null.
                if (extension.length() > 5) {
                	extension = null;
                }
            }
        }
        
        return extension;
    }

    /**
     * Returns the SHA-1 hash of the ISO-8859-1 bytes of the string as lowercase hex,
     * or null if hashing fails.
     */
    public static String sha1Hex(String text)
    {
            try
            {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");

                    // ISO-8859-1 encodes every char as exactly one byte, with unmappable ones
                    // becoming '?', so the char count equals the byte count.
                    md.update(text.getBytes("iso-8859-1"), 0, text.length());

                    byte[] sha1hash = md.digest();

                    StringBuffer resultString = new StringBuffer();

                    for (int i = 0; i < sha1hash.length; i++)
                    {
                            int mark = 0;

                            // high nibble first, then low nibble
                            int number = (sha1hash[i] >>> 4) & 0xf;

                            // Runs exactly twice, with mark at 0 and then 1. Adding 48 maps 0-9 to
                            // '0'-'9', and adding 87 maps 10-15 to 'a'-'f', so 0xAB becomes "ab".
                            do
                            {
                                    if ((number >= 0) && (number <= 9))
                                            resultString.append(((char)(number + 48)));
                                    else
                                            resultString.append(((char)(number + 87)));

                                    number = sha1hash[i] & 0xf;

                            } while (mark++ < 1);
                    }

                    return resultString.toString();
            }
            catch (Exception ex)
            {
		XmlUtils.getLogger(selfClass).error(NetUtils.getStackTraceString(ex));
            }

            return null;
    }

    public static void queueItems(List<ZappoTVMediaItem> items, int index, String rendererUdn, String customTag) {
		// use the selected renderer
    	ZappoTVController2.getInstance().selectRenderer(rendererUdn);

		// send the items
		ZappoTVController2.getInstance().controller.watch(items, index, customTag);
    }
    
    /**
     * Placeholder image item pointing at the default splash image.
     */
    public static DidlItem createDefaultItem() {
    	DidlItem defaultItem = new DidlItem(SplashSequence.SplashImage.DEFAULT.url, ZappoTVMediaItem.MediaType.IMAGE);
		defaultItem.setTitle("Mediacast");
		return defaultItem;
    }
}
