/*
 * Keeps a live HLS playlist current by re-fetching it on a background thread and indexing its
 * segments by media sequence number. The constructor starts the thread and blocks up to 12 seconds
 * for the first result, stopping the thread if none arrives. The wait between fetches follows the
 * last segment's duration, halved when the fetch equals the previous result, and the loop ends
 * once the playlist has an end list, is empty or lists variants. getItem polls until the requested
 * number falls inside the latest playlist's range.
 */
package com.dortelix.sdk.dlna;

import android.os.SystemClock;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class PlaylistRefresher
{
    private static final Class<?> logClass = PlaylistRefresher.class;
    /**
     * Accumulates segments from every fetch, so numbers that drop out of later playlists stay
     * retrievable; it is written by the refresh thread while callers read.
     */
    private final java.util.Map<Integer, PlaylistSegment> itemsById;
    volatile HlsMediaPlaylist result = null;
    /**
     * Zero makes the first fetch immediate; later set from the last segment's duration, or to 2500
     * ms after a fetch error.
     */
    private int retryDelay = 0;
    private String url;
    private RefreshThread refreshThread;
    private volatile boolean running;

    final class RefreshThread extends Thread
    {
        private PlaylistRefresher refresher;

        RefreshThread()
        {
            super();
            refresher = PlaylistRefresher.this;
        }

        @Override
        public final void run()
        {
            try
            {
                while(refresher.running)
                    try
                    {
                        XmlUtils.getLogger(logClass).info((new StringBuilder("Starting refresh after ")).append(refresher.retryDelay).toString());
                        // stop interrupts this sleep, which leaves the loop through the outer
                        // InterruptedException catch.
                        sleep(refresher.retryDelay);
                        HlsMediaPlaylist oldValue = refresher.result;
                        HlsMediaPlaylist newValue = PlaylistFetcher.fetchPlaylist(refresher.url);
                        sleep(1L);
                        boolean isEqual = newValue.equals(oldValue);
                        List<PlaylistSegment> itemsList = newValue.mediaList;

                        boolean continueUpdating = !newValue.endList &&
                                (itemsList.size() > 0) &&
                                !newValue.hasPlaylists();

                        if(continueUpdating) {
                            double retryDelayFactor = isEqual ? 0.5D : 1.0D;
                            // Example: a last segment of 6.0 s gives a 6000 ms wait, or 3000 ms if
                            // the new playlist equals the old one.
                            int newRetryDelay = (int)(retryDelayFactor * 1000D * itemsList.get(-1 + itemsList.size()).duration);
                            refresher.retryDelay = newRetryDelay;
                        }

                        // Segments first: readers look them up as soon as result is set.
                        for (PlaylistSegment playlistSegment : newValue.mediaList)
                        {
                            refresher.itemsById.put(playlistSegment.mediaSequenceNumber, playlistSegment);
                        }
                        refresher.result = newValue;

                        // An ended, empty or variant playlist is published once and then ends the
                        // loop.
                        refresher.running = continueUpdating;

                        continue;
                    }
                    catch(ParseException ex)
                    {
                        // Parse and I/O errors retry after 2.5 s and leave the current result in
                        // place.
                        refresher.retryDelay = 2500;
                        continue;
                    }
                    catch(IOException ex)
                    {
                        refresher.retryDelay = 2500;
                        continue;
                    } catch (NullPointerException ex) {
                        // A NullPointerException anywhere in a pass stops refreshing for good;
                        // result keeps its last value.
                        refresher.running = false;
                        ex.printStackTrace();
                    }
            }
            catch(InterruptedException e) { }
        }

    }

    PlaylistRefresher(String url)
    {
        this.url = url;
        running = true;
        // Waits up to 12 s for the first reading of the playlist.
        long endTime = System.currentTimeMillis() + 12000L;
        itemsById = new ConcurrentHashMap<Integer, PlaylistSegment>();
        refreshThread = new RefreshThread();
        refreshThread.start();
        // Polls every 80 ms and also stops waiting once the thread has turned running off.
        do {
            SystemClock.sleep(80L);
        } while (result == null && running && System.currentTimeMillis() < endTime);
        // After a timeout result stays null; callers must check it before getItem or
        // firstSequenceNumber, which dereference it.
        if(result == null) {
            stop();
        }
    }

    public final PlaylistSegment getItem(int index)
    {
        int lastIndex = -1;
        int listSize;
        PlaylistSegment returnItem;

        // Rechecks every 50 ms (not before the first check) until index is at most the last number
        // or the playlist ended. Example: sequence 100 with 5 segments covers 100 to 104, so index
        // 106 waits for later refreshes.
        do {
            if (lastIndex >= 0)
            {
                SystemClock.sleep(50L);
            }
            int startIndex = result.mediaSequenceNumber;
            listSize = result.mediaList.size();
            lastIndex = (startIndex + listSize - 1);
        } while (index > lastIndex && !result.endList);

        // Null when that number was never seen, such as one below the first fetch's sequence or
        // past the end of an ended playlist.
        returnItem = itemsById.get(index);
        return returnItem;
    }

    public final int firstSequenceNumber()
    {
        return result.mediaSequenceNumber;
    }

    public final void stop()
    {
        running = false;
        refreshThread.interrupt();
    }

}
