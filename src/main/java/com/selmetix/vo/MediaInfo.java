package com.selmetix.vo;

import java.util.List;

import lombok.Data;

/**
 * Reply of /client/media/queryMedia: the media entries, each with its url.
 */
@Data
public class MediaInfo {
    private int code;
    private String msg;
    private List<MediaObject> data;

    public static class MediaObject {
        public String url;
    }
}
