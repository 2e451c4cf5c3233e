/*
 * Plays an HLS video through the inherited ExoPlayer activity and requests VunglePub ads before
 * and during playback. onCreate reads a JSON string from the intent. parseMovieAd fills preroll,
 * postroll and a list of Midroll markers sorted by time, and configureTimer starts a Timer that
 * calls checkForAd every three seconds. checkForAd compares the player position with
 * currentMidRoll and currentMidRollIndex, moves them forward past crossed markers and back after a
 * backward seek, and calls playAd when a marker was crossed. onPause cancels the timer, onResume
 * replaces it when one exists, and both forward the lifecycle to VunglePub.
 */
package com.dorsaria.cinematix.view.player;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Midroll;
import com.dorsaria.cinematix.view.player.exoplayer.ExoPlayerActivity;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VungleWithHLSActivity extends ExoPlayerActivity {

    /**
     * Poll period in milliseconds for checkForAd, used as the Timer period in both configureTimer
     * and onResume.
     */
    private static final int VIDEO_TIMER = 3000;
    /**
     * Intent extra key under which the caller passes the video detail JSON that onCreate reads.
     */
    public static final String VIDEO_DETAIL_JSON = "video detail json";
    String videoDetailJsonString;
    /**
     * Preroll count from the ads JSON; onCreate only checks whether it is above zero and then
     * requests one ad.
     */
    int preroll;
    int postroll;
    final VunglePub vunglePub = VunglePub.getInstance();
    /**
     * Midroll markers with times in seconds, sorted ascending by parseMovieAd; checkForAd walks
     * them through currentMidRollIndex.
     */
    ArrayList<Midroll> midrolls = new ArrayList<Midroll>();
    /**
     * Next marker to wait for; it stays null when there are no midrolls, and checkForAd then does
     * nothing.
     */
    private Midroll currentMidRoll;
    private int currentMidRollIndex;
    /**
     * Created in configureTimer; java.util.Timer runs its tasks, and so checkForAd, on its own
     * background thread.
     */
    private Timer pollTimer;
    private int currentPosition;
    /**
     * Position in seconds at the previous poll. A drop of more than one second from it counts as a
     * backward seek; it is 0 until the first poll.
     */
    double previousPosition;


    /**** Vungle Integration in */
    // Listener for vungle ad events.
    private final EventListener vungleDefaultListener = new EventListener() {

        /**
         * This method informs the publisher respectively a cached ad is available
         * for the placement
         * @param isAdPlayable whether an ad is playable
         */
        @Override
        public void onAdPlayableChanged(final boolean isAdPlayable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        }

        @Override
        public void onAdUnavailable(String reason) {
        }

        /**
         * This method informs the publisher when the ad is being shown.
         */
        @Override
        public void onAdStart() {
        }

        /**
         * This method informs the publisher when the ad ended.
         */
        @Override
        public void onAdEnd(final boolean wasCallToActionClicked) {
        }

        /**
         * This method informs the publisher when the video ad is being shown or not.
         */
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

        }
    };

    /*
     * Second listener for vungle ad events.
     */
    private final EventListener vungleSecondListener = new EventListener() {
        @Override
        public void onAdPlayableChanged(final boolean isAdPlayable) {
            // Only logs the new playability state.
            Log.d("SecondListener", String
                    .format("This is a second event listener! Ad playability has changed, and is now: %s", isAdPlayable));
        }

        @Override
        public void onAdUnavailable(String reason) {

        }

        @Override
        public void onAdStart() {

        }

        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {

        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

        }
    };

    /**** Vungle Integration out */


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**** Vungle Integration in */
        vunglePub.init(this, "com.dorsaria.cinematix");

        // Two event listeners added here, to show that it is possible, but not necessary.
        vunglePub.setEventListeners(vungleDefaultListener, vungleSecondListener);

        videoDetailJsonString = getIntent().getStringExtra(VIDEO_DETAIL_JSON);

        // A malformed string is only logged, which leaves preroll at 0 and midrolls empty, so no
        // preroll plays and the poll finds no marker.
        try {
            //convert JSON String to JSON object
            JSONObject movieDetail = new JSONObject(videoDetailJsonString);
            parseMovieAd(movieDetail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run after parsing, because configureTimer takes the first sorted midroll as
        // currentMidRoll.
        configureTimer();

        if(preroll > 0) {
            playAd();
        }
    }

    /**
     * Starts polling at once (delay 0) and then every VIDEO_TIMER ms, and points currentMidRoll at
     * the earliest marker; with no midrolls currentMidRoll stays null.
     */
    private void configureTimer() {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                checkForAd();
            }
        }, 0, VIDEO_TIMER);

        if (midrolls.size() > 0) {
            currentMidRoll = midrolls.get(0);
            currentMidRollIndex = 0;
        }
    }

    private void playAd() {
        vunglePub.playAd();
    }
                          


    @Override
    public void onResume() {
        super.onResume();
        // Only a timer that configureTimer created is replaced. A cancelled java.util.Timer cannot
        // schedule again, so a new one is needed after onPause cancelled it.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    checkForAd();
                }
            }, 0, VIDEO_TIMER);
        }
        vunglePub.onResume();
    }

    /**
     * Expects movieDetail.ads to hold integer prerolls and postrolls and an object midrolls that
     * maps a time string in seconds to an ad count, e.g. {"300":1,"120":2} gives markers at 120
     * and 300 after sorting. A missing field ends the parse and keeps whatever was set before.
     */
    private void parseMovieAd(JSONObject movieDetail) {
        if (movieDetail != null) {
			/*
			 * Parsing Ad/Midroll information
			 */
            try {
                JSONObject ads = movieDetail.getJSONObject("ads");
                preroll = ads.getInt("prerolls");
                postroll = ads.getInt("postrolls");
                JSONObject midrollsJSON = ads.getJSONObject("midrolls");
                Log.i(null, "ads");
                Midroll midroll;
                Iterator<String> iterator = midrollsJSON.keys();
                while (iterator.hasNext()) {
                    midroll = new Midroll();
                    String time = iterator.next();
                    // Only JSONException is caught here, so a value that is not an int skips just
                    // that key.
                    try {
                        midroll.count = midrollsJSON.getInt(time);
                        midroll.time = Integer.parseInt(time);
                        midroll.played = false;
                        midrolls.add(midroll);

                    } catch (JSONException e) {
                    }
                }
                if (midrolls.size() > 0) {
                    // Sorting is what lets checkForAd treat list order as playback order.
                    Collections.sort(midrolls, new MidrollComparator());
                    Log.i(null, "sorted..");

                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vungle_with_hl, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class MidrollComparator implements Comparator<Midroll> {
        @Override
        public int compare(Midroll lhs, Midroll rhs) {
            // Orders markers by ascending time in seconds.
            return lhs.time - rhs.time;
        }
    }

    /**
     * Runs on the timer thread and decides on at most one playAd per poll.
     */
    private void checkForAd() {
        if (player != null) {
            // Milliseconds to seconds, e.g. 125400 ms gives 125.4.
            double floatPosition = 0.001 * player.getCurrentPosition();
            Boolean needToRequest = false;
            Log.i(null, "VVV : floatPosition : " + floatPosition);
            if (currentMidRoll != null) {
                // Each marker passed since the last poll sets needToRequest. Passing several still
                // gives one playAd call. The last one, once passed, stays current marked played.
                while (!currentMidRoll.played && floatPosition > (currentMidRoll.time)) {
                    needToRequest = true;
                    // Example with markers 60, 120, 180, current 120 and position 130: the index
                    // moves to 180, the scan below finds no earlier marker still ahead, and the
                    // while loop stops because 130 is not past 180.
                    if (currentMidRollIndex < (midrolls.size() - 1)) {
                        currentMidRollIndex++;
                        currentMidRoll = midrolls.get(currentMidRollIndex);
                        // Picks the first marker in list order that lies before the new current
                        // one and is still ahead of the position.
                        for (Midroll mid : midrolls) {
                            Log.i(null, "VVV VVVVVVVVVVVVVV: "  + floatPosition + " : " + currentMidRoll.time + " : " + mid.time);
                            if (currentMidRoll.time > mid.time
                                    && floatPosition < mid.time) {
                                currentMidRoll = mid;
                                break;
                            }
                        }

                    } else
                        currentMidRoll.played = true;
                }

                // Seeking backwards: re-arm the last marker if it is ahead again, and move back to the
                // first midroll still ahead
                if (previousPosition > 0.0
                        && (previousPosition - 1.0) > floatPosition) {
                    // The marker stays played only while the position is still past it, so seeking
                    // back before the last marker lets it fire again.
                    currentMidRoll.played = currentMidRoll.played && floatPosition > currentMidRoll.time;
                    // index follows the loop so that currentMidRollIndex matches the marker
                    // picked.
                    int index = 0;
                    // Example with markers 60, 120, 180, current 180 and a seek from 150 back to
                    // 50: 60 is before 180 and ahead of 50, so current becomes 60 at index 0.
                    for (Midroll mid : midrolls) {
                        if (currentMidRoll.time > mid.time
                                && floatPosition < mid.time) {
                            currentMidRoll = mid;
                            currentMidRollIndex = index;
                            break;
                        }
                        ++index;
                    }
                }
                // Stored on every poll, seek or not, so the next poll compares against this one.
                previousPosition = floatPosition;
                // A seek forward past several markers still gives a single ad.
                if (needToRequest) {
                    playAd();
                }
            }
        }
    }

    /**
     * Moves currentMidRoll back to the first marker that lies before it and is still ahead of the
     * position, without changing currentMidRollIndex; needs player and currentMidRoll to be set.
     */
    private void updateCurrentMidroll() {
        double floatPosition = 0.001 * player.getCurrentPosition();
        for (Midroll mid : midrolls) {
            if (currentMidRoll.time > mid.time && floatPosition < mid.time) {
                currentMidRoll = mid;
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops future polls, and the field keeps the dead Timer so that onResume knows
        // to create a new one.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
        }
        vunglePub.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the same two listeners that onCreate registered.
        vunglePub.removeEventListeners(vungleDefaultListener, vungleSecondListener);
        super.onDestroy();
    }
}
