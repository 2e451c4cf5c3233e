/*
 * Lists ZappoTV renderers and starts TV playback on the one the user taps. Building the view
 * initializes the controller, registers a listener and starts a device search. The list is filled
 * from the renderers found so far and is rebuilt each time the listener reports a changed renderer
 * list. Tapping an entry stores that renderer in the application object and opens TVMediaActivity
 * with the movie and the renderer's UUID.
 */
package com.dorsaria.cinematix.view.zappo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Movie;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVRenderer;
import com.dortelix.sdk.dlna.BRecv;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

public class DeviceRendererActivityFragment extends Fragment {

    /**
     * Set by DeviceRendererActivity after the layout creates this fragment, and forwarded
     * unchanged to TVMediaActivity.
     */
    Movie movie;
    ListView listView;
    /**
     * The adapter is given this same list object, so list positions and renderers.get stay aligned
     * as long as populateRenderers replaces both together.
     */
    List<ZappoTVRenderer>  renderers;
    // The SDK holds its listeners weakly, so the fragment keeps this one.
    ZappoTVHandler zappoTVHandler;


    public DeviceRendererActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_renderer, container, false);

        listView = (ListView) rootView.findViewById(R.id.renderer_list);

        integrateZappos();

        return rootView;
    }

    /**
     * Initialize the ZappoTV controller, register the listener and search for devices
     */
    private void integrateZappos(){
        try {
            // initialize must come before registerListener and searchForDevices; an
            // InvalidKeyException from it skips every later step, leaving listView without an
            // adapter.
            ZappoTVController.initialize(getActivity(), "YOUR_ZAPPOTV_API_KEY");
            zappoTVHandler = new ZappoTVHandler();
            ZappoTVController.registerListener(zappoTVHandler);
            ZappoTVController.searchForDevices();
            // Takes only what has been discovered right after the search starts; devices found
            // later arrive through onRendererListUpdate.
            renderers = ZappoTVController.getDiscoveredRenderers();
            populateRenderers();
        } catch (InvalidKeyException e) {
        }
    }
    /**
     * Populates the renderers list
     * */
    private void populateRenderers(){
        final DeviceRendererAdapter zappoAdapter = new DeviceRendererAdapter(getActivity() , R.layout.item_zappo , (ArrayList)renderers);
        // When listView is null, as before onCreateView has run, the renderers field is still
        // updated but nothing is shown.
        if(listView!=null){
            listView.setAdapter(zappoAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    playOnTV(position);
                }
            });
        }
    }

    private void playOnTV(int position){
        // position comes from the list view, whose adapter wraps this same list, so the index
        // refers to the renderer that was tapped.
        ZappoTVRenderer selectedRenderer = renderers.get(position);
        if(selectedRenderer!=null){
            Intent intent = new Intent(getActivity() , TVMediaActivity.class);
            intent.putExtra(DeviceRendererActivity.MOVIE_EXTRA , movie);
            // TVMediaActivity receives only the UUID in the intent; the renderer object itself is
            // handed over through CinematixApplication.
            intent.putExtra(TVMediaActivity.SELECTED_DEVICE_ID, selectedRenderer.getUuid() );
            if(selectedRenderer!=null){
                CinematixApplication.getInstance().setTVRenderer(selectedRenderer);
            }
            getActivity().startActivity(intent);
        }
    }

    /**
     * ZappoTV listener
     * */
    public class ZappoTVHandler extends ZappoTVListener {

        @Override
        public void onCurrentItemUpdate(){
        }
        @Override
        public void onLoopModeUpdate(BRecv.LoopMode loopMode){

        }
        @Override
        public void onPlaylistUpdate(){
            Log.i(null , "OnPlayListUpdate");
        }
        @Override
        public void onPlaylistPositionUpdate(int position){
        }
        @Override
        public void onRendererListUpdate(){
            renderers = ZappoTVController.getDiscoveredRenderers();
            populateRenderers();
        }
        @Override
        public void onMediaServerListUpdate(){

        }
        @Override
        public void onVolumeUpdate(int vol){
            Log.i(null, "OnVolumn updated");
        }
        @Override
        public void onMuteUpdate(boolean muted){
            Log.i(null, "OnMuteUpdate");
        }
        @Override
        public void onNetworkUpdate(boolean hasNetwork){

        }
        @Override
        public void onTimeElapsedUpdate(int millisec){

        }
        @Override
        public void onTransportStateUpdate(){

        }
        @Override
        public void onTransportStatusUpdate(){

        }
        @Override
        public void onIsAirPlayDeviceUpdate(){
            Log.i(null , "Air play device update");
        }
        @Override
        public void onSelectedRendererUpdate(){

        }

        @Override
        public void onAirPlayPasswordRequested(){}

        @Override
        public void onMediaPlaybackEndedUpdate(){}

    }


}
