/*
 * Renders each AppSubscription as a list row showing its description and price, reusing row views
 * through a view holder kept in each row's tag. The list is held in this class rather than passed
 * to ArrayAdapter's constructor, so getItem and getCount are overridden to read it directly.
 */
package com.dorsaria.cinematix.view.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.AppSubscription;
import com.dorsaria.cinematix.util.FontUtil;

import java.util.ArrayList;

public class PremiumAdapter extends ArrayAdapter<AppSubscription> {
    private Context mContext;
    ArrayList<AppSubscription> subscriptions;
    /**
     * Holder of the row currently being bound; it is overwritten on every getView call, so it only
     * has meaning within that call.
     */
    AppSubscriptionItemHolder itemHolder;
    
    public PremiumAdapter(Context context, int resource, ArrayList<AppSubscription> subscriptions) {
        super(context, resource);
        this.mContext = context;
        this.subscriptions = subscriptions;
    }
    
    @Override
    public AppSubscription getItem(int position) {
        return subscriptions.get(position);
    }
    
    @Override
    public int getCount() {
        return subscriptions.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppSubscription subscription = subscriptions.get(position);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row already carries its holder as a tag, so child views are looked up only
        // when a row is first inflated.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_subscription, null);
            itemHolder = new AppSubscriptionItemHolder();
            itemHolder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow_image);
            itemHolder.descTv = (TextView) convertView.findViewById(R.id.desc_tv);
            itemHolder.priceTv = (TextView) convertView.findViewById(R.id.price_tv);
            convertView.setTag(itemHolder);
        }else {
            itemHolder = (AppSubscriptionItemHolder) convertView.getTag();
        }
        // Fonts are applied on every bind, recycled rows included, together with the text.
        itemHolder.descTv.setTypeface(FontUtil.getThinFontType(mContext));
        itemHolder.priceTv.setTypeface(FontUtil.getLightFontType(mContext));
        itemHolder.descTv.setText(subscription.desc);
        itemHolder.priceTv.setText(subscription.price);
        return convertView;
    }
    
    public static class AppSubscriptionItemHolder {
        private ImageView arrowImage;
        private TextView descTv;
        private TextView priceTv;
    }
}
