/*
 * Fills the sharing grid with one cell per explicit intent, showing the icon and label of the
 * activity that intent resolves to. A cell is inflated only when the grid passes no convertView to
 * reuse. The PackageManager comes from LLSharingActivity.instance, so that activity must set
 * instance before the grid draws.
 */
package com.beldavel.LLSharingManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LLSharingGridAdapter extends BaseAdapter {
    private Context context;
    private Intent[] intents;
    private LayoutInflater inflater;

    public LLSharingGridAdapter(Context context, Intent[] intents){
        this.context = context;
        this.intents = intents;
    }

    @Override
    public int getCount() {
        return intents.length;
    }

    @Override
    public Object getItem(int position) {
        return intents[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gridcell_layout, null);
        }

        ImageView appIcon = convertView.findViewById(R.id.appIcon);
        TextView appTitle = convertView.findViewById(R.id.appNameText);

        // The intent names an explicit component, built in LLSharingActivity.GetSharingIntents, so
        // each cell shows that exact activity.
        final ResolveInfo info = LLSharingActivity.instance.getPackageManager().resolveActivity(intents[position], 0);

        appIcon.setImageDrawable(info.loadIcon(LLSharingActivity.instance.getPackageManager()));
        appTitle.setText(info.loadLabel(LLSharingActivity.instance.getPackageManager()));
        return convertView;
    }
}
