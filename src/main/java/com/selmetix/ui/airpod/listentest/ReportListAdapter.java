/*
 * Feeds ReportInfo.DataBean rows to a list view. nodifyData swaps in a copy and refreshes the
 * list. getView binds each row through a recycled ViewHolder and decodes the report JSON on demand
 * when no parsed object is attached.
 */
package com.selmetix.ui.airpod.listentest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmetix.ui.R;
import com.selmetix.vo.ReportBean;
import com.selmetix.vo.ReportInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter showing one row per hearing report: its local time and the left/right pure-tone
 * averages.
 */
public class ReportListAdapter extends BaseAdapter {
    private Context context;
    private List<ReportInfo.DataBean> reportList;

    public ReportListAdapter(Context context) {
        this.context = context;
        // Starts empty, so getCount is 0 until the first nodifyData call.
        this.reportList = new ArrayList<ReportInfo.DataBean>();
    }

    /**
     * Copies the given list, so the rows change only when this is called again.
     */
    public void nodifyData(List<ReportInfo.DataBean> reportList) {
        // A null list throws here, because the ArrayList copy constructor needs a collection.
        this.reportList = new ArrayList<ReportInfo.DataBean>(reportList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return reportList.size();
    }

    @Override
    public Object getItem(int position) {
        return reportList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not follow a report across nodifyData
        // calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once with their TextViews cached in the tag; recycled views reuse that
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_report_list, parent, false);
            holder = new ViewHolder();
            holder.timeText = convertView.findViewById(R.id.reportTimeText);
            holder.valueText = convertView.findViewById(R.id.reportValueText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ReportInfo.DataBean dataBean = reportList.get(position);
        // Server rows carry only the JSON text until opened, so it is read here for the summary.
        ReportBean report = dataBean.reportObject;
        if (report == null && dataBean.reportData != null) {
            // The parsed result is not stored back, so the JSON is parsed again each time this row
            // is bound.
            report = new Gson().fromJson(dataBean.reportData, ReportBean.class);
        }
        // The time falls back from the row's own localTime to the report's, then to an empty
        // string.
        String time = dataBean.localTime != null ? dataBean.localTime
                : (report != null ? report.localTime : "");
        holder.timeText.setText(time);
        if (report != null) {
            // Casting to int drops any fraction, so 32.7 shows as 32.
            holder.valueText.setText(context.getString(R.string.screens_report_row,
                    (int) report.pureToneLeft, (int) report.pureToneRight));
        } else {
            // Cleared so a recycled view does not keep the previous row's values.
            holder.valueText.setText("");
        }
        return convertView;
    }

    static class ViewHolder {
        TextView timeText;
        TextView valueText;
    }
}
