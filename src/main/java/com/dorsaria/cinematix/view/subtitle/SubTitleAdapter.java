/*
 * Draws subtitle choices as rows with a name and a checkbox: position 0 is a fixed Off entry and
 * position n shows the language of caption n-1, which is why getCount adds one. The caption given
 * as current decides the checked row: Off when it is null, otherwise the row whose caption index
 * matches. Holders stored as view tags let recycled rows skip view lookups.
 */
package com.dorsaria.cinematix.view.subtitle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Caption;
import com.dorsaria.cinematix.util.FontUtil;

import java.util.ArrayList;

public class SubTitleAdapter extends ArrayAdapter<Caption> {
    Context mContext;
    ArrayList<Caption> subtitles;
    Caption currentCaption;
    SubtitleItemHolder itemHolder;

    public SubTitleAdapter(Context context, int resource, ArrayList<Caption> subs, Caption current) {
        super(context, resource);

        this.mContext = context;
        this.subtitles = subs;
        this.currentCaption = current;
    }

    @Override
    public Caption getItem(int position) {
        return subtitles.get(position);
    }

    @Override
    public int getCount() {
        // One extra row for the "Off" entry
        return this.subtitles.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_subtitle, null);
            itemHolder = new SubtitleItemHolder();

            itemHolder.nameTextView = (TextView) convertView.findViewById(R.id.subtitle_tv);
            // The typeface is set only at inflation; it never changes, so recycled rows keep it.
            itemHolder.nameTextView.setTypeface(FontUtil.getLightFontType(mContext));
            itemHolder.selectedCheckbox = (CheckBox) convertView.findViewById(R.id.selected_subtitle_chk);
            convertView.setTag(itemHolder);
        }
        else{
            itemHolder = (SubTitleAdapter.SubtitleItemHolder) convertView.getTag();
        }

        // Reset first so a recycled row that was checked does not stay checked; the caption branch
        // leaves the box untouched when currentCaption is null.
        itemHolder.selectedCheckbox.setChecked(false);
        if (position == 0) {
            if (currentCaption == null) {
                itemHolder.selectedCheckbox.setChecked(true);
            } else {
                itemHolder.selectedCheckbox.setChecked(false);
            }

            itemHolder.nameTextView.setText("Off");
        } else {
            // Shifted by one for the Off row: position 1 shows subtitles[0].
            Caption subtitle = this.subtitles.get(position-1);
            itemHolder.nameTextView.setText(subtitle.language);

            if ((currentCaption != null)) {
                // Compares the index fields, not the Caption objects themselves.
                if (currentCaption.index == subtitle.index) {
                    itemHolder.selectedCheckbox.setChecked(true);
                } else {
                    itemHolder.selectedCheckbox.setChecked(false);
                }
            }
        }

        return convertView;
    }


    public static class SubtitleItemHolder {
        private TextView nameTextView;
        private CheckBox selectedCheckbox;
    }
}
