package com.selmetix.vo;

import lombok.Data;

/**
 * Reply of the intro video query: data.videoUrl.
 */
@Data
public class PageInfo {
    private int code;
    private String msg;
    private DataBean data;

    @Data
    public static class DataBean {
        private String videoUrl;
    }
}
