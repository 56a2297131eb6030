package com.rennorel.android.download;

/**
 * description: 下载状态
 */
public class CloudDownLoadStatus {

    /* 准备状态 */
    public static final int STATUS_PREPARE = 0;

    /* 下载中 */
    public static final int STATUS_DOWNLOADING = 1;

    /* 成功 */
    public static final int STATUS_SUCCESS = 2;

    /* 下载失败 */
    public static final int STATUS_FAILURE = 3;
}
