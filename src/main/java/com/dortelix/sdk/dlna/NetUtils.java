/*
 * Static helpers for the package: init captures the app's Resources and a default base directory,
 * the stream openers read a local file or an HTTP URL and report a byte count, and the rest
 * prepend a fixed header to a stream, render stack traces as text and pass a serialized object
 * through a Message. Resources is static state set only by init, and getObject reads only what
 * putObject wrote.
 */
package com.dortelix.sdk.dlna;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class NetUtils {

    public static String baseDir = null;
    private static Resources resources = null;

    public static void init(Context context) {
        resources = context.getResources();
        // baseDir is defaulted only while null, so a setBaseDir made before init is kept; the
        // trailing slash lets file names be appended directly.
        if (baseDir == null) {
            baseDir = context.getFilesDir().getAbsolutePath() + "/";
        }
        new BitmapFactory.Options().inScaled = false;
    }

    public static void setBaseDir(String dir) {
        baseDir = dir;
    }

    public static RegistrationResponse<InputStream, Integer> openStream(String url) throws FileNotFoundException, IOException, URISyntaxException {
        // Uses the HttpClient path with a 10000 ms read and 3000 ms connect timeout.
        return openStreamWithTimeouts(url, true, 10000, 3000);
    }

    /**
     * readTimeout is the read/socket timeout and connectTimeout the connect timeout, both in ms. A string
     * starting with "/" is opened as a local file and never touches the network.
     */
    public static RegistrationResponse<InputStream, Integer> openStreamWithTimeouts(String url, boolean useHttpClient, int readTimeout, int connectTimeout)
            throws FileNotFoundException, IOException, URISyntaxException {
        RegistrationResponse<InputStream, Integer> result = new RegistrationResponse<>(0);
        // For a local path the size comes from available() whenever status is not already
        // positive.
        if (url.startsWith("/")) {
            result.data = new FileInputStream(url);
            if (result.status <= 0) {
                result.status = result.data.available();
            }
            return result;
        }
        if (useHttpClient) {
            // This branch reads no content length, so status comes from available() below;
            // BufferedHttpEntity keeps a non-repeatable body in memory, so that count is usually
            // the full body.
            HttpGet request = new HttpGet(new URI(url));
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, readTimeout);
            HttpResponse response = new DefaultHttpClient(params).execute(request);
            result.data = new BufferedHttpEntity(response.getEntity()).getContent();
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.connect();
            // getContentLength gives -1 when no length is sent, which falls back to available();
            // for a network stream that may count only the bytes already buffered.
            result.status = connection.getContentLength();
            result.data = connection.getInputStream();
        }
        if (result.status <= 0) {
            result.status = result.data.available();
        }
        return result;
    }

    /**
     * The result yields a fixed 10-byte header, four set bytes then six zeros, followed by the
     * caller's stream; closing it closes the wrapped stream too.
     */
    public static InputStream prependId3Header(InputStream paramInputStream) {
        byte[] arrayOfByte = new byte[10];
        arrayOfByte[0] = 73;
        arrayOfByte[1] = 68;
        arrayOfByte[2] = 51;
        arrayOfByte[3] = 4;
        for (int i = 4; i < 10; ++i) {
            arrayOfByte[i] = 0;
        }
        List localArrayList = new ArrayList(2);
        localArrayList.add(new ByteArrayInputStream(arrayOfByte));
        localArrayList.add(paramInputStream);
        return new SequenceInputStream(Collections.enumeration(localArrayList));
    }

    public static String getStackTraceString(Throwable paramThrowable) {
        // Null is returned only if writeStackTrace reports an IOException; the writer is closed
        // either way.
        String result = null;
        PrintWriter localPrintWriter = null;
        try {
            StringWriter localStringWriter = new StringWriter();
            localPrintWriter = new PrintWriter(localStringWriter);
            writeStackTrace(paramThrowable, localPrintWriter);
            result = localStringWriter.toString();
        } catch (IOException ioe) {
            // the result stays null
        } finally {
            if (localPrintWriter != null)
                localPrintWriter.close();
        }
        return result;
    }

    private static void writeStackTrace(Throwable paramThrowable, PrintWriter paramPrintWriter) throws IOException {
        // Layout: the throwable's toString, one tab-and-@ line per frame, then "Caused by: " and
        // the same layout for the cause, recursing once per link in the chain.
        paramPrintWriter.println(paramThrowable.toString());
        StackTraceElement[] arrayOfStackTraceElement = paramThrowable.getStackTrace();
        int i = arrayOfStackTraceElement.length;
        for (int j = 0; j < i; j++)
            paramPrintWriter.println("\t@ " + arrayOfStackTraceElement[j]);
        Throwable localThrowable = paramThrowable.getCause();
        if (localThrowable != null) {
            paramPrintWriter.println("Caused by: ");
            try {
                writeStackTrace(localThrowable, paramPrintWriter);
            } catch (IOException ioe) {
                // ignored
            }
        }
    }

    /**
     * Replaces the message's whole data bundle. payload must be Java-serializable, or
     * writeObject throws. getObject must read the same "s" key.
     */
    public static void putObject(Message message, Object payload) throws IOException {
        Bundle bundle = new Bundle();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(payload);
        // Closing flushes the object stream's buffer into the byte array; reading the bytes before
        // this could give a truncated stream.
        out.close();
        bundle.putString("s", StringCodec.encode(bytes.toByteArray()));
        message.setData(bundle);
    }

    public static Object getObject(Message message) throws IOException, ClassNotFoundException {
        Bundle bundle = message.getData();
        String encoded = bundle.getString("s");
        // Reverses putObject: the "s" string is decoded by StringCodec back to bytes and
        // deserialized; the caller casts the result.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(StringCodec.decode(encoded)));
        return in.readObject();
    }

    public static String getString(int paramInt) {
        // resources is null until init runs; paramInt is an Android string resource id.
        return resources.getString(paramInt);
    }
}
