/*
 * A Serializable holder whose files list carries UploadFilePathModel entries, each able to build
 * its own object address.
 */
package com.rennorel.android.biz.me;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of oss/getUploadConfig: one upload target per requested file.
 */
public class UploadConfigModel implements Serializable {
    public List<UploadFilePathModel> files;
}
