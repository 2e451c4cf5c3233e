/*
 * Adapts a list of ZappoTV renderers to list rows that show each device's friendly name in the
 * app's book font. Rows come from the devices list passed in, not from ArrayAdapter's own storage.
 * getCount, getItem and getView all index into that list, and updateList refills it in place.
 */
package com.dorsaria.cinematix.view.zappo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.util.FontUtil;
import com.dortelix.sdk.ZappoTVRenderer;

import java.util.ArrayList;

public class DeviceRendererAdapter extends ArrayAdapter<ZappoTVRenderer> {



    ArrayList<ZappoTVRenderer> devices ;
    ZappoItemHolder itemHolder;
    private Context mContext;

    public DeviceRendererAdapter(Context context, int textViewResourceId,ArrayList<ZappoTVRenderer> renderers) {
        // No items go to the super constructor, so ArrayAdapter's own list stays empty and only
        // the overrides below make rows appear.
        super(context, textViewResourceId);
        // Kept by reference, so the caller and this adapter share one list object.
        devices = renderers;
        mContext = context;
    }


    /**
     * Holder for the list items.
     */
    public static class ZappoItemHolder{
        private TextView deviceName;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ZappoTVRenderer renderer = devices.get(position);
        View view = convertView;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are recycled: only when convertView is null is a row inflated and its holder stored
        // as the tag, which saves a findViewById on each reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.item_zappo, null);
            itemHolder = new ZappoItemHolder();

            itemHolder.deviceName = (TextView) view.findViewById(R.id.renderer_name);

            view.setTag(itemHolder);
        } else {
            itemHolder = (ZappoItemHolder) view.getTag();
        }

	    // The font and the text are set on every call, since a recycled row still carries the
	    // previous device's name.
	    itemHolder.deviceName.setTypeface(FontUtil.getBookFontType(mContext) );

        itemHolder.deviceName.setText(renderer.getFriendlyName());

        return view;
    }

    public int getCount() {
        return devices.size();
    }

    public ZappoTVRenderer getItem(int position) {
        return devices.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public void updateList(ArrayList<ZappoTVRenderer> renderers){
        // Clearing comes first, so passing devices itself as renderers leaves the list empty.
        devices.clear();
        devices.addAll(renderers);
        notifyDataSetChanged();
    }

}
