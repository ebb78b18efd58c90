/*
 * Feeds a list view with one row per DeviceInfo, showing only its device name. nodifyData replaces
 * the whole list and refreshes the view, and getView reuses rows through a holder stored in each
 * row's tag.
 */
package com.selmetix.ui.ble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmetix.ui.R;
import com.selmetix.vo.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter  extends BaseAdapter {
    private Context context;
    private List<DeviceInfo> deviceInfoList;

    public DeviceAdapter(Context context) {
        this.context = context;
        this.deviceInfoList = new ArrayList<DeviceInfo>();
    }

    public void nodifyData(List<DeviceInfo> deviceInfoList) {
        // Copies into a fresh list, so later changes to the caller's list do not reach the adapter
        // until the next call.
        this.deviceInfoList = new ArrayList<DeviceInfo>();
        this.deviceInfoList.addAll(deviceInfoList);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return deviceInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the device,
        // across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder messageViewHolder = null;
        // Inflates and looks up views only for a new row; recycled rows take their holder back
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ble_layout, null);
            messageViewHolder = new MessageViewHolder();
            messageViewHolder.deviceLay = convertView.findViewById(R.id.deviceLay);
            messageViewHolder.deviceNameText = convertView.findViewById(R.id.deviceNameText);
            convertView.setTag(messageViewHolder);
        } else {
            messageViewHolder = (MessageViewHolder) convertView.getTag();
        }

        DeviceInfo deviceInfo = deviceInfoList.get(position);
        // Concatenating with "" turns the name into text, and a null name shows as "null".
        messageViewHolder.deviceNameText.setText(deviceInfo.deviceName + "");

        return convertView;
    }

    class MessageViewHolder {
        View deviceLay;
        TextView deviceNameText;

    }
}
