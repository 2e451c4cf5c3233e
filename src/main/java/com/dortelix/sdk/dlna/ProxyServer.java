/*
 * Runs as a listener thread that binds a server socket on a free port and publishes that port in
 * the static field. Each accepted socket becomes a ProxyConnection, numbered from 1, tracked in a
 * concurrent set and run on a fixed pool of 10 threads. stopProxy sets the stop flag, shuts down
 * the pool, closes every tracked connection and closes the server socket. Closing the socket makes
 * the blocked accept throw and ends run. The constructor also gives ProxyConnection a new, empty
 * URL map.
 */
package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Accepts proxy connections on a free port and runs each one as a ProxyConnection on the thread pool.
 */
public class ProxyServer extends Thread {

    private static final Class<?> TAG = ProxyServer.class;

    /**
     * Holds -1 until the socket is bound, and is reset to -1 when the bind fails.
     */
    public static int port = -1;
    private ServerSocket serverSocket;

    /**
     * Checked only between accepts; a blocked accept ends when stopProxy closes the server socket.
     */
    private boolean stopped = false;

    private Set<ProxyConnection> connections;

    private ThreadPoolExecutor executor;

    public ProxyServer() {
        // Backed by a ConcurrentHashMap, so connections can be added from this thread while other
        // threads iterate or remove.
        connections = new MapBackedSet<ProxyConnection>(new ConcurrentHashMap<ProxyConnection, Boolean>());

        this.setName("ProxyListener | Thread");
        // Replaces the static map on ProxyConnection every time a ProxyServer is constructed.
        ProxyConnection.urlByKey = new ConcurrentHashMap<String, String>();
    }

    @Override
    public void run() {
        int connectionCounter = 1;
        try {
            // findFreePort probes by opening and closing a socket, so another process can take the
            // port before the bind on the next line.
            port = Scanner.findFreePort();
            try {
                serverSocket = new ServerSocket(port);
            }
            catch (BindException e) {
                // The probed port was taken before the bind: nothing listens, so no port is published.
                XmlUtils.getLogger(TAG).error(NetUtils.getStackTraceString(e));
                port = -1;
                return;
            }

            XmlUtils.getLogger(TAG).debug("Proxy Started on: " + Scanner.getLocalIp() + ":" + port);

            // 10 core and 10 maximum threads with an unbounded queue: at most 10 connections are
            // served at once, and the rest wait in the queue.
            executor = new ThreadPoolExecutor(10, 10, 50000, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>());

            while (!stopped) {
                Socket socket = serverSocket.accept();
                XmlUtils.getLogger(TAG).debug("Incomming connection no " + connectionCounter);
                ProxyConnection connection = new ProxyConnection(socket, connectionCounter);
                // A connection is removed only by clearConnections or closeConnectionsFor, never
                // when it finishes by itself.
                connections.add(connection);
                executor.execute(connection);
                connectionCounter++;
                }
        } catch (SocketException e) {
            // accept throws SocketException when stopProxy closes the socket, so this path is the
            // normal shutdown.
            XmlUtils.getLogger(TAG).debug("Server socket closed");
        } catch (Exception e) {
            XmlUtils.getLogger(TAG).error(NetUtils.getStackTraceString(e));
        } finally {
            // shutdown accepts no new tasks but lets running and queued connections finish.
            if (executor != null)
                executor.shutdown();
        }

        XmlUtils.getLogger(TAG).debug("End listener");
    }

    public final void stopProxy() {
        XmlUtils.getLogger(TAG).debug("Stopping proxy");

        try {
            stopped = true;
            try {
                // Each step has its own NullPointerException catch: if stopProxy runs before run
                // created the executor or socket, the remaining steps still execute.
                executor.shutdown();
                } catch (NullPointerException e) {
                }
            try {
                clearConnections();
                } catch (NullPointerException e) {
                }
            try {
                serverSocket.close();
                } catch (NullPointerException e) {
                }
        } catch (IOException e) {
            XmlUtils.getLogger(TAG).error(NetUtils.getStackTraceString(e));
        }
    }

    // Clear connections
    public final void clearConnections() {
        XmlUtils.getLogger(TAG).debug("Clearing connections");
        // Exceptions from individual closes are ignored, so one failing connection does not stop
        // the others from closing.
        synchronized (connections) {
            for (ProxyConnection conn : connections) {
                try {
                    conn.close();
                } catch (Exception e1) {
                }
            }
            connections.clear();
        }
    }

    public final void closeConnectionsFor(DidlItem resource) {
        synchronized (connections) {
            for (ProxyConnection conn : connections) {
                // Removing while iterating is allowed here because the ConcurrentHashMap key set's
                // iterator is weakly consistent and throws no ConcurrentModificationException.
                if (conn.isRequestFor(resource)) {
                    try {
                        conn.close();
                        connections.remove(conn);
                    } catch (Exception e) {
                    }
                }
            }
        }
        XmlUtils.getLogger(TAG).debug("Clearing connection: failed");
    }

    /**
     * A Set view over a Map whose keys are the elements and whose values are always TRUE. Its
     * thread safety is that of the backing map.
     */
    static final class MapBackedSet<E> extends AbstractSet<E> implements Set<E>, Serializable {
        private final java.util.Map<E,Boolean> map;
        private transient Set<E> keySet;

        MapBackedSet(java.util.Map<E,Boolean> map) {
            // Only an empty map is accepted, so the set starts with no elements.
            if (!map.isEmpty()) {
                throw new IllegalArgumentException("Map is non-empty");
            }
            this.map = map;
            keySet = map.keySet();
            }

        @Override
        public final void clear() {
            map.clear(); }

        @Override
        public final int size() {
            return map.size(); }

        @Override
        public final boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public final boolean contains(Object o) {
            return map.containsKey(o); }

        @Override
        public final boolean remove(Object o) {
            // add never stores null, so a non-null previous value means the element was present.
            return map.remove(o) != null;
        }

        @Override
        public final boolean add(E o) {
            // put returns null only when the key was absent, so add reports true only for a new
            // element.
            return map.put(o, Boolean.TRUE) == null;
        }

        @Override
        public final Iterator<E> iterator() {
            // The key set's iterator removes from the backing map as well.
            return keySet.iterator();
        }

        @Override
        public final Object[] toArray() {
            return keySet.toArray(); }

        @Override
        public final <T> T[] toArray(T[] a) {
            return keySet.toArray(a); }

        @Override
        public final String toString() {
            return keySet.toString(); }

        @Override
        public final int hashCode() {
            return keySet.hashCode(); }

        @Override
        public final boolean equals(Object o) {
            return o == this || keySet.equals(o); }

        @Override
        public final boolean containsAll(Collection<?> c) {
            return keySet.containsAll(c);
        }

        @Override
        public final boolean removeAll(Collection<?> c) {
            return keySet.removeAll(c);
        }

        @Override
        public final boolean retainAll(Collection<?> c) {
            return keySet.retainAll(c);
        }
    }

}
