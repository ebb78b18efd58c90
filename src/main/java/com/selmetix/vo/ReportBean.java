/*
 * Holds a test report: per-frequency left/right results for pure-tone and non-pure-tone tests,
 * per-ear summary values, a language rate and a local time string.
 */
package com.selmetix.vo;

import java.util.ArrayList;

import lombok.Data;

public class ReportBean {

    public ArrayList<ReportResult> pureToneResult;
    public ArrayList<ReportResult> notPureToneResult;

    public float pureToneLeft;
    public float pureToneRight;
    public float notPureToneLeft;
    public float notPureToneRight;
    public Integer languageRate;
    public String localTime;

    /**
     * 纯音测试内结果
     */
    @Data
    public static class ReportResult {
        public float frequency;
        public float right;
        public float left;
    }
}
