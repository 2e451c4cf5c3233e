/*
 * Hosts the WebView and a progress spinner for WebActivity. The spinner is shown as soon as the
 * view is built and is hidden when the WebView client reports that a page has finished. The
 * activity starts loading through loadWebUrl.
 */
package com.dorsaria.cinematix.view.web;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorsaria.cinematix.R;

public class WebActivityFragment extends Fragment {
    WebView webView;
    ProgressBar progressBar;

    public WebActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_web, container, false);
	    webView = (WebView) rootView.findViewById(R.id.webview);
	    progressBar = (ProgressBar) rootView.findViewById(R.id.web_progress);
	    // Nothing here turns the spinner back on, so only the first load shows it and later
	    // navigation inside the WebView runs without it.
	    webView.setWebViewClient(new WebViewClient(){
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	Log.i(null , "OOO : page loaded");
			    // Guarded because the callback can arrive after the fragment is detached, when
			    // getActivity returns null.
			    if(getActivity()!=null)
			    {
				    getActivity().runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
						    showProgress(false);
					    }
				    });
			    }
		    }
	    });

	    // Shown before any URL is loaded, so the spinner stays up until the first page finishes,
	    // or for good if loadWebUrl is never called.
	    showProgress(true);

        return rootView;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // Both branches simply show or hide the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if(progressBar!=null)progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        } else {
            if(progressBar!=null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Needs onCreateView to have run first, since webView is assigned there.
     */
    public void loadWebUrl(String url){
        webView.loadUrl(url);
    }

}
