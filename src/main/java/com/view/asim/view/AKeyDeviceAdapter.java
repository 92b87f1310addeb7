/*
 * Renders each key device as a row whose avatar, title, serial line and binding mark depend on its
 * type string (akey.bt, akey.tf, akey.sw, with any other type falling to the aukey/ukey resources)
 * and on whether it is working. refreshList replaces the list reference and redraws. For software
 * keys the binding mark also requires the device to be the same object AKeyManager reports as the
 * working key.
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
import com.view.asim.manager.AKeyManager;
import com.view.asim.model.AKey;

import java.util.List;

public class AKeyDeviceAdapter extends BaseAdapter {
	private static final String TAG = "AKeyDeviceAdapter";

	private Context context;
	private LayoutInflater mInflater;
	private List<AKey> mAKeyDevices;

	public AKeyDeviceAdapter(Context context, List<AKey> devices) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mAKeyDevices = devices;
	}

	/**
	 * Keeps the given list as it is, with no sorting; a null list makes getCount return 0.
	 */
	public void refreshList(List<AKey> devices) {
		mAKeyDevices = devices;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAKeyDevices == null ? 0 : mAKeyDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mAKeyDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String getDeviceName(AKey device) {
		// Maps akey.bt to abkey, akey.tf to atkey, akey.sw to askey, and every other type,
		// akey.usb included, to aukey; getType must not be null because equals is called on it.
		return device.getType().equals("akey.bt") ?
				context.getResources().getString(R.string.abkey) : (
				device.getType().equals("akey.tf") ?
						context.getResources().getString(R.string.atkey) : (
						device.getType().equals("akey.sw") ?
								context.getResources().getString(R.string.askey) : (
								context.getResources().getString(R.string.aukey))));
	}

	/**
	 * Builds the serial line from the akey_sn pattern. For akey.bt the raw getSerialNumber value
	 * is formatted; other types use sn, where null becomes empty. A software key with a blank
	 * serial (for example "  ", which trims to empty) or an unrecognised type shows the
	 * unknown-type text instead.
	 */
	private String getTypeAndSN(AKey device) {
		Resources res = context.getResources();
		String sn = device.getSerialNumber();
		if (sn == null || sn.length() == 0) {
			sn = "";
		}
		return device.getType().equals("akey.bt") ?
				String.format(res.getString(R.string.akey_sn), device.getSerialNumber()) : (
				device.getType().equals("akey.tf") ?
						String.format(res.getString(R.string.akey_sn), sn) : (
						device.getType().equals("akey.sw") ?
								(sn != null && !sn.trim().isEmpty() ? String.format(res.getString(R.string.akey_sn), sn) : res.getString(R.string.asim_little_type_unknown)) : (
								device.getType().equals("akey.usb") ?
										String.format(res.getString(R.string.akey_sn), sn) : (
										res.getString(R.string.asim_little_type_unknown)))));
	}

	/**
	 * Bluetooth and TF keys switch to their second drawable when not working; software and other
	 * keys ignore isWorking.
	 */
	private int getDeviceAvatar(AKey device) {
		return device.getType().equals("akey.bt") ? (device.isWorking() ? R.drawable.bkey_normal : R.drawable.bkey_normal1) : (
				device.getType().equals("akey.tf") ? (device.isWorking() ? R.drawable.tkey_normal : R.drawable.tkey_normal1) : (
						device.getType().equals("akey.sw") ? R.drawable.skey_normal : R.drawable.ukey_normal));
	}

	private int getDeviceNameColor(AKey device) {
		Resources res = context.getResources();
		// Working devices get gray titles, all others lightgray.
		return device.isWorking() ? res.getColor(R.color.gray) : res.getColor(R.color.lightgray);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AKey device = mAKeyDevices.get(position);

		ViewHolder holder;
		// A ViewHolder is cached in the row's tag on first inflate and reused for recycled rows.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.akey_device_item, null);
			holder = new ViewHolder();
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.device_avatar_img);
			holder.tvName = (TextView) convertView.findViewById(R.id.device_name_txt);
			holder.tvSN = (TextView) convertView.findViewById(R.id.device_sn_txt);
			holder.ivBinding = (ImageView) convertView.findViewById(R.id.binding_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.ivAvatar.setImageResource(getDeviceAvatar(device));
		holder.tvName.setText(getDeviceName(device));
		holder.tvName.setTextColor(getDeviceNameColor(device));
		holder.tvSN.setText(getTypeAndSN(device));
		//a software key counts only when it is the working key
		boolean isWork = true;
		// The comparison is by reference with ==, so an equal but distinct AKey object does not
		// count as the working key.
		if ("akey.sw".equals(device.getType())) {
			isWork = (device == AKeyManager.getInstance().getWorkingAKey()) ? true : false;
		}

		int ret = AKeyManager.getInstance().judgeAKeyBinding(device);
		// For a bound key, a working device shows the selected icon and a non-working one the
		// forbidden icon; otherwise the mark is hidden with INVISIBLE, which still reserves its
		// space.
		if (isWork && (ret == AKeyManager.CASE_BINDED_AND_AKEY_SAME)) {
			if (device.isWorking()) {
				holder.ivBinding.setImageResource(R.drawable.selected);
			} else {
				holder.ivBinding.setImageResource(R.drawable.forbidden_select_contact);
			}

			holder.ivBinding.setVisibility(View.VISIBLE);
		} else {
			holder.ivBinding.setVisibility(View.INVISIBLE);
		}

		// Stores the device on the name view's tag so that code handling the row can recover it.
		holder.tvName.setTag(device);
		return convertView;
	}

	private class ViewHolder {

		public ImageView ivAvatar;
		public TextView tvName;
		public TextView tvSN;
		public ImageView ivBinding;
	}
}
