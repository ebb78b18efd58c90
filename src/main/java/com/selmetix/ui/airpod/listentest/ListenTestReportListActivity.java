/*
 * Shows the user's hearing test reports and opens one in detail. requestReport picks the source
 * from languageAreaType: for 1 or 2 it reads a JSON array of report strings from shared
 * preferences, and otherwise it GETs the list from the server with the saved username. Either way
 * the results fill reportInfoList, which the adapter displays. Exactly one of three layouts is
 * then made visible: the list, the no-data view, or the network-error view, whose reload button
 * repeats the load. Tapping a row parses that report's JSON, writes its pure-tone and comfort
 * results into the shared deviceInfo, and passes the same arrays to ListenTestReportActivity.
 */
package com.selmetix.ui.airpod.listentest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.UITools;
import com.selmetix.ui.R;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.ReportBean;
import com.selmetix.vo.ReportInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ListenTestReportListActivity extends BaseActivity {

    private ListView listView;
    /**
     * The adapter is given this same list instance and row positions index into it; each load
     * clears and refills it rather than replacing it.
     */
    private List<ReportInfo.DataBean> reportInfoList;
    private ReportListAdapter listAdapter;
    private RelativeLayout noDataViewLayout;
    private RelativeLayout networkErrorLayout;
    /**
     * Raw report JSON strings read from preferences; the list is rebuilt on each local load.
     */
    private ArrayList<String> unUploadReportArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置显示内容
        setContentView(R.layout.activity_listen_test_report_list);

        noDataViewLayout = findViewById(R.id.none_data_view_layout);
        // The no-data view stays visible until the first load decides what to show.
        noDataViewLayout.setVisibility(View.VISIBLE);

        networkErrorLayout = findViewById(R.id.network_error);
        Button reload_data_btn = findViewById(R.id.reload_data_btn);

        reload_data_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPageData();
            }
        });

        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListenTestReportListActivity.this.finish();
            }
        });
        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_report));

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is an index into reportInfoList, which matches the adapter's rows
                // because both use the same list.
                ReportInfo.DataBean dataBean = reportInfoList.get(position);

                // The report is parsed again from its stored JSON string on every tap, replacing
                // any reportObject set earlier.
                dataBean.reportObject = new Gson().fromJson(dataBean.reportData,ReportBean.class);

                DeviceInfo deviceInfo = DataApplication.getContext().deviceInfo;
                //解析json 数据，获取信息，将信息写如 deviceinfo的纯音和舒适阈数据
                Intent intent = new Intent(ListenTestReportListActivity.this,ListenTestReportActivity.class);

                // Result i is written to sound[i], so each sound array must hold at least as many
                // entries as the result list. Each value is cast to int and then to byte, keeping
                // the low 8 bits: 40 stays 40, and 200 would become -56.
                for (int i = 0; i < dataBean.reportObject.pureToneResult.size(); i++) {
                    ReportBean.ReportResult reportResult = dataBean.reportObject.pureToneResult.get(i);
                    deviceInfo.leftChunSoundInfo.sound[i] = (byte) (int) reportResult.left;
                    deviceInfo.rightChunSoundInfo.sound[i] = (byte) (int) reportResult.right;
                }

                // Comfort results use the same indexing and the same narrowing, into the comfort
                // arrays.
                for (int i = 0; i < dataBean.reportObject.notPureToneResult.size(); i++) {
                    ReportBean.ReportResult reportResult = dataBean.reportObject.notPureToneResult.get(i);
                    deviceInfo.leftComfortSoundInfo.sound[i] = (byte) (int) reportResult.left;
                    deviceInfo.rightComfortSoundInfo.sound[i] = (byte) (int) reportResult.right;
                }

                // These values were written into deviceInfo rather than into local arrays, so the
                // shared device state keeps this report's values after the detail screen opens.
                intent.putExtra("REPORT_LIST","REPORT_LIST");
                intent.putExtra("SOUD_LEFT",deviceInfo.leftChunSoundInfo.sound);
                intent.putExtra("SOUD_RIGHT",deviceInfo.rightChunSoundInfo.sound);
                intent.putExtra("COMFORT_LEFT",deviceInfo.leftComfortSoundInfo.sound);
                intent.putExtra("COMFORT_RIGHT",deviceInfo.rightComfortSoundInfo.sound);
                startActivity(intent);

            }
        });

        // Starts with an empty list so the adapter has data before the first load finishes.
        reportInfoList = new ArrayList<>();
        listAdapter = new ReportListAdapter(this);
        listView.setAdapter(listAdapter);
        listAdapter.nodifyData(reportInfoList);

        loadPageData();
    }

    private void loadPageData() {
        requestReport();
    }

    private void requestReport() {
        //languageAreaType 为 1 或 2 时读取本地存储的报告json数据，否则向服务器请求
        if (DataApplication.getInstance().languageAreaType == 2 || DataApplication.getInstance().languageAreaType == 1) {
            // The empty-string default means nothing was saved, which gives an empty list and the
            // no-data view.
            String reportArrayJsonStr = SharedPrefsUtil.getValue(DataApplication.getContext(), "USERSAVEREPORT", "");
            Log.d("BaseActivity", "requestReport: " + reportArrayJsonStr);
            reportInfoList.clear();
            if (reportArrayJsonStr.length() == 0) {
                unUploadReportArray = new ArrayList<>();

            } else {
            // 转换为ArrayList，按倒序加入列表
                unUploadReportArray = new Gson().fromJson(reportArrayJsonStr,ArrayList.class);
                // Walking from the last index down puts the last stored report first: stored [A,
                // B, C] shows as C, B, A. Each entry is itself a JSON string parsed into a
                // ReportBean, and its localTime is copied onto the row.
                for (int i = unUploadReportArray.size()-1; i >= 0 ; i--) {
                    ReportInfo.DataBean dataBean = new ReportInfo.DataBean();
                    Log.d("BaseActivity", "requestReport: " + unUploadReportArray.get(i));
                    dataBean.reportObject = new Gson().fromJson(unUploadReportArray.get(i),ReportBean.class);
                    dataBean.reportData = unUploadReportArray.get(i);
                    dataBean.localTime = dataBean.reportObject.localTime;
                    reportInfoList.add(dataBean);
                }
            }

            // Same visibility choice as the server path: any rows show the list, no rows show the
            // no-data view, and the error view is always hidden here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (reportInfoList.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        noDataViewLayout.setVisibility(View.GONE);
                        networkErrorLayout.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        noDataViewLayout.setVisibility(View.VISIBLE);
                        networkErrorLayout.setVisibility(View.GONE);
                    }
                    Log.d("BaseActivity", "reportInfoList: " + reportInfoList.size());
                    listAdapter.nodifyData(reportInfoList);
                }
            });
        } else {

            JSONObject js_request = UITools.getResquestBaseJson();
            String userName =  SharedPrefsUtil.getValue(ListenTestReportListActivity.this, "USERSAVENAMEKEY", "");
            // The username comes from prefs, is empty if none was saved, and goes into the query
            // string encoded.
            RequestParams params = UITools.getRequestParams("/client/reports/query?username="+ Uri.encode(userName));
            // The JSON from UITools.getResquestBaseJson is sent as JSON body content, even though
            // the request is a GET.
            params.setAsJsonContent(true);
            params.setBodyContent(js_request.toString());
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // 在这里拿到服务器返回来的数据
                    Log.e("", "/client/reports/query" + result);

                    // An empty body changes nothing, so the views stay as they were before the
                    // request.
                    if (!TextUtils.isEmpty(result)) {
                        ReportInfo reportInfo = new Gson().fromJson(result, ReportInfo.class);
                        // Only a code equal to RET_OK replaces the list. Any other code shows the
                        // network error view and leaves the old rows in memory.
                        if (reportInfo.getCode().intValue() == HandRehabDefine.RET_OK) {
                            Log.d("BaseActivity", "code == 200");
                            reportInfoList.clear();
                            reportInfoList.addAll(reportInfo.getData());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (reportInfoList.size() > 0) {
                                        listView.setVisibility(View.VISIBLE);
                                        noDataViewLayout.setVisibility(View.GONE);
                                        networkErrorLayout.setVisibility(View.GONE);
                                    } else {
                                        listView.setVisibility(View.GONE);
                                        noDataViewLayout.setVisibility(View.VISIBLE);
                                        networkErrorLayout.setVisibility(View.GONE);
                                    }

                                    Log.d("BaseActivity", "reportInfoList: " + reportInfoList.size());
                                    listAdapter.nodifyData(reportInfoList);
                                }
                            });
                        } else {
                            Log.d("BaseActivity", "code != 200");
                            showNetworkErrorView();
                        }

                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // String.valueOf turns a null message into the text "null" before it is
                    // logged.
                    Log.e("", String.valueOf(ex.getLocalizedMessage()));
                    // 在这里处理网络异常
                    showNetworkErrorView();
                }

                // Cancel and finish need no handling; the views are changed only in the success
                // and error callbacks.
                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Hides both the list and the no-data view, so only the error layout with its reload button
     * shows.
     */
    private void showNetworkErrorView() {
        listView.setVisibility(View.GONE);
        noDataViewLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.VISIBLE);
    }
}
