package com.rennorel.android.download.tool;

import android.net.Uri;
import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.FileManager;

import java.io.File;

public class AnalyzeUtils {

    /**
     * Splits a virtual-host style OSS URL. With "https://b.oss-x.aliyuncs.com/dir/a.mp4" the results
     * are bucket "b", endpoint "https://oss-x.aliyuncs.com" and filename "dir/a.mp4". The endpoint
     * keeps the URL's scheme and port, so the client reaches the server the URL names.
     */
    public static CloudBasisModel analyzeUrl(String url){
        CloudBasisModel cloudBasisModel = new CloudBasisModel();
        // Returns null only for empty input. A URL with no host makes getHost() return null, and
        // the split then throws.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String[] hostArr = host.split("\\.");
        cloudBasisModel.bucket = hostArr[0];
        // Needs a host containing at least one dot. Otherwise substring runs past the end and
        // throws.
        cloudBasisModel.endpoint = host.substring(hostArr[0].length() + 1);
        cloudBasisModel.endpoint = uri.getScheme() + "://" + cloudBasisModel.endpoint + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        cloudBasisModel.filename = uri.getPath().substring(1);
        cloudBasisModel.path = FileManager.getSavePath(BizApplication.getInstance()) + File.separator + cloudBasisModel.filename;
        return cloudBasisModel;
    }
}
