/*
 * Shows the purchasable premium subscriptions in a list and turns a tap on one into a billing
 * request. showSubscription is the entry point: a non-empty list is shown at once, otherwise the
 * plans are fetched with Volley, converted from Gson's LinkedTreeMap form to JSONObject and then
 * to AppSubscription, and shown the same way. A tapped row posts a BillingEvent on the default
 * EventBus and closes the activity, leaving the purchase to whatever subscribes to that event. A
 * long press on the logo opens a promo code dialog whose server check can also unlock premium and
 * close the activity.
 */
package com.dorsaria.cinematix.view.premium;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.event.BillingEvent;
import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.AppSubscription;
import com.dorsaria.cinematix.service.request.GetAppPurchaseServiceRequest;
import com.dorsaria.cinematix.service.request.GetPromoCodeServiceRequest;
import com.dorsaria.cinematix.service.response.GetAppPurchaseResponse;
import com.dorsaria.cinematix.service.response.GetPromoCodeServiceResponse;
import com.dorsaria.cinematix.util.FontUtil;
import com.google.gson.internal.LinkedTreeMap;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Premium Version
 */
public class PremiumActivityFragment extends Fragment {

    ListView listView;
    TextView descTv;
    
    ArrayList<AppSubscription> allSubscriptions;
    public PremiumActivityFragment() {
    }


    /**
     * Only binds views and wires the logo; the list stays empty until showSubscription runs, and
     * listView must be set here before that call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView =  inflater.inflate(R.layout.fragment_premium, container, false);
            listView = (ListView) rootView.findViewById(R.id.list_view);
        
        descTv = (TextView) rootView.findViewById(R.id.desc_tv);
        descTv.setTypeface(FontUtil.getThinFontType(getActivity()));
        ImageView companyLogo = (ImageView) rootView.findViewById(R.id.company_logo);
        // A long press on the logo is the only way this class opens the promo code dialog;
        // returning false reports the press as not consumed.
        companyLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPromoCodeOption();
                return false;
            }
        });
        return rootView;
    }
    
    /**
     * A non-empty list is used as given; a null or empty one triggers a server fetch, whose
     * response fills the list later through populateSubscription.
     */
    public void showSubscription(ArrayList<AppSubscription> subs) {
        if(subs != null && subs.size() > 0) {
            this.allSubscriptions = subs;
            PremiumAdapter adapter = new PremiumAdapter(getActivity(), R.layout.item_subscription, allSubscriptions);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(position < allSubscriptions.size()) {
                        AppSubscription appSubscription = allSubscriptions.get(position);
                        if(appSubscription != null) {
                            // The purchase is not started here: the subscription id goes out as a
                            // BillingEvent on the default bus and the activity is finished right
                            // after.
                            EventBus.getDefault().post(new BillingEvent(appSubscription.subscriptionId));
                            getActivity().finish();
                        }
                    }
                }
            });
        }else {
            fetchForSubscription();
        }
    }
    
    /**
     * Builds a dialog with one text field, forces the soft keyboard open and on OK sends the code
     * to the server; each button path toggles the keyboard again to close it.
     */
    private void showPromoCodeOption() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        final EditText edittext = new EditText(getActivity());
        // No suggestions plus the visible-password variation keeps the keyboard from
        // autocorrecting or predicting the code while leaving it readable.
        edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edittext.setTextColor(getResources().getColor(R.color.dark_label_color));
        edittext.setPadding(20,0,20,0);
        alert.setMessage(getResources().getString(R.string.enter_promo_code));
        alert.setTitle(getResources().getString(R.string.promo_code));
        edittext.setFocusable(true);
        alert.setView(edittext);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String passCode = edittext.getText().toString();
                // Codes of two characters or fewer are rejected locally without a request, so "AB"
                // shows the invalid toast while "ABC" is sent.
                if(passCode.length() > 2) {
                    GetPromoCodeServiceRequest request = new GetPromoCodeServiceRequest(passCode, getActivity(), new Response.Listener<GetPromoCodeServiceResponse>() {
                        @Override
                        public void onResponse(GetPromoCodeServiceResponse response) {
                            // The response can arrive after the fragment is detached, when
                            // getActivity would return null, so nothing is touched unless it is
                            // still added.
                            if (isAdded()) {
                                if(response.isValid) {
                                    // A valid code sets the promo flag on the application's in-app
                                    // billing manager and closes the screen instead of buying a
                                    // plan.
                                    CinematixApplication.getInstance().getIabManager().setValidPromoCode(true);
                                    getActivity().finish();
                                }else {
                                    Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                                }
                                InputMethodManager imm = (InputMethodManager)
                                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Toggles the keyboard that showPromoCodeOption forced open, so it
                                // closes once the result is handled.
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    RequestQueue queue = CinematixApplication.getInstance().getRequestQueue();
                    queue.add(request);
                    
                }else {
                    Toast.makeText(getActivity(), "Invalid Promo code", Toast.LENGTH_LONG).show();
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        AlertDialog alertDialog = alert.show();
        // Applied to the shown dialog's window: SOFT_INPUT_STATE_VISIBLE asks for the keyboard,
        // and clearing the two flags lets the window take focus and input so the EditText can
        // receive typing.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        edittext.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is toggled, which is why the OK and Cancel
        // handlers toggle it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Asks the server for the plan list; a failed request reaches the empty error listener and the
     * list stays as it was.
     */
    private void fetchForSubscription() {
        GetAppPurchaseServiceRequest request = new GetAppPurchaseServiceRequest(getActivity(),
                new Response.Listener<GetAppPurchaseResponse>() {
            @Override
            public void onResponse(GetAppPurchaseResponse response) {
                if (isAdded()) {
                    Log.i(null, response.toString());
                    populateSubscription(response.subscriptions);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        RequestQueue queue = CinematixApplication.getInstance().getRequestQueue();
        queue.add(request);
    }

    /**
     * Rebuilds allSubscriptions from the raw maps Gson produced, then installs a new adapter and
     * the same tap-to-bill listener as showSubscription; an empty response still installs an
     * adapter over an empty list.
     */
    private void populateSubscription(ArrayList<LinkedTreeMap> subscriptions) {
        this.allSubscriptions = new ArrayList<>();
        if(subscriptions.size() > 0) {
            for( LinkedTreeMap subscription : subscriptions) {
                AppSubscription appSubscription = new AppSubscription();
                JSONObject jsonObject = convertKeyValueToJSON(subscription);
                try {
                    appSubscription.populateJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An entry whose JSON fails to parse is still added, after its stack trace is
                // printed.
                this.allSubscriptions.add(appSubscription);
            }
        }
        PremiumAdapter adapter = new PremiumAdapter(getActivity(), R.layout.item_subscription, this.allSubscriptions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position < allSubscriptions.size()) {
                    AppSubscription appSubscription = allSubscriptions.get(position);
                    if(appSubscription != null) {
                        EventBus.getDefault().post(new BillingEvent(appSubscription.subscriptionId));
                        getActivity().finish();
                    }
                }
            }
        });
    }

    /**
     * Copies a Gson LinkedTreeMap into a JSONObject, recursing into nested maps; other values,
     * lists included, are put as they are. For example {"id":"m1","meta":{"days":30}} yields a
     * JSONObject whose "meta" is itself a JSONObject holding "days" 30. An entry JSONObject
     * rejects is printed and skipped while the rest are still copied.
     */
    public static JSONObject convertKeyValueToJSON(LinkedTreeMap<String, Object> map) {

        JSONObject jsonObject = new JSONObject();
        Object[] objArray = map.entrySet().toArray();

        for(int i = 0; i < objArray.length; i++)
        {
            Map.Entry<String, Object> obj = (Map.Entry<String, Object>) objArray[i];
            try {
                if(obj.getValue() instanceof LinkedTreeMap){
                    jsonObject.put(obj.getKey().toString(), convertKeyValueToJSON((LinkedTreeMap) obj.getValue()));
                } else {
                    jsonObject.put(obj.getKey().toString(), obj.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return jsonObject;
    }

}
