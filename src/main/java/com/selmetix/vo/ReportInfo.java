package com.selmetix.vo;

import java.util.List;

import lombok.Data;

/**
 * Reply of /client/reports/query. Each entry holds the report as JSON text (reportData, a
 * ReportBean) and its localTime; reportObject is the parsed report, filled in by the app.
 */
@Data
public class ReportInfo {
    private Integer code;
    private String msg;
    private List<DataBean> data;

    public static class DataBean {
        /**
         * Stays null until the app parses reportData into it.
         */
        public ReportBean reportObject;
        public String reportData;
        public String localTime;
    }
}
