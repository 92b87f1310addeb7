/*
 * Feeds a list view with one row per ABKey device, each showing a signal-strength icon chosen from
 * its RSSI, a formatted path line and a binding mark. refreshList swaps in a new list, sorts it by
 * the elements' natural order and redraws. clear empties the current list in place. Both methods
 * are synchronized on the adapter. The binding mark needs two separate checks in AKeyManager to
 * pass.
 */
package com.view.asim.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.model.ABKey;

import java.util.Collections;
import java.util.List;

public class ABKeyDeviceAdapter extends BaseAdapter {
    private static final String TAG = "AKeyDeviceAdapter";

    private Context context;
    private LayoutInflater mInflater;
    private List<ABKey> mAKeyDevices;

    public ABKeyDeviceAdapter(Context context, List<ABKey> devices) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mAKeyDevices = devices;
    }

    /**
     * Collections.sort works in place on the passed list, so the caller's list is reordered as
     * well.
     */
    public synchronized void refreshList(List<ABKey> devices) {
        mAKeyDevices = devices;
        Collections.sort(mAKeyDevices);
        notifyDataSetChanged();
    }

    /**
     * Empties the very list object the caller supplied; with isNotify false no invalidation is
     * sent, and the refresh is left to the caller.
     */
    public synchronized void clear(boolean isNotify) {

        Log.i(TAG, "refresh device list clear");

        mAKeyDevices.clear();

        if (isNotify) {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        // A null list reads as empty, but getItem and getView expect a non-null list.
        return mAKeyDevices == null ? 0 : mAKeyDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mAKeyDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when refreshList re-sorts.
        return position;
    }

    /**
     * Returns an empty string for a null or empty path; otherwise the path is inserted into the
     * abkey_address resource pattern.
     */
    private String getDeviceAddress(ABKey device) {
        Resources res = context.getResources();
        String addresss = device.getPath();
        if (addresss == null || addresss.length() == 0) {
            return "";
        } else {
            return String.format(res.getString(R.string.abkey_address), device.getPath());
        }
    }

    //less than -120 ---- 1
    //less than -90 ---- 2
    //less than -60 ---- 3
    //-60 or more ---- 4
    private int getDeviceRssi(ABKey device) {
        int rssi = device.getRssi();

        // Thresholds are tested from strongest down: for example -75 fails the -60 test but passes
        // -90, giving abkey_rssi3.
        return rssi >= -60 ? R.drawable.abkey_rssi4 :
                (rssi >= -90 ? R.drawable.abkey_rssi3 : (rssi >= -120 ? R.drawable.abkey_rssi2 : R.drawable.abkey_rssi1));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ABKey device = mAKeyDevices.get(position);

        ViewHolder holder;
        // Rows are recycled: a null convertView gets a fresh inflate with a ViewHolder cached in
        // its tag, otherwise the cached holder is reused, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.abkey_device_item, null);
            holder = new ViewHolder();
            holder.ivRssi = (ImageView) convertView.findViewById(R.id.device_rssi_img);
            holder.tvName = (TextView) convertView.findViewById(R.id.device_name_txt);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.abkey_device_address_tv);
            holder.ivBinding = (ImageView) convertView.findViewById(R.id.binding_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ivRssi.setImageResource(getDeviceRssi(device));
        holder.tvAddress.setText(getDeviceAddress(device));
        int ret = AKeyManager.getInstance().judgeAKeyBinding(device);
        // Shows the mark only when judgeAKeyBinding returns CASE_BINDED_AND_AKEY_SAME and
        // judgeABKeyBinding is also true; the else branch is needed because a recycled row may
        // still show an earlier mark.
        if (ret == AKeyManager.CASE_BINDED_AND_AKEY_SAME && AKeyManager.getInstance().judgeABKeyBinding(device)) {
            holder.ivBinding.setVisibility(View.VISIBLE);
        } else {
            holder.ivBinding.setVisibility(View.INVISIBLE);
        }

        // Stores the device on the name view's tag so that code handling the row can recover it.
        holder.tvName.setTag(device);
        return convertView;
    }

    private class ViewHolder {

        public ImageView ivRssi;
        public TextView tvName;
        public TextView tvAddress;
        public ImageView ivBinding;
    }
}
