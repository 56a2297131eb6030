/*
 * Plain Serializable holder with public fields and no logic, so an instance can travel as a
 * Serializable extra in an Intent or Bundle.
 */
package com.rennorel.android.core;

import java.io.Serializable;

/**
 * An object in cloud storage (bucket, endpoint, object key) and where the app keeps it.
 */
public class CloudBasisModel implements Serializable {
    public String bucket;
    public String endpoint;
    public String filename;
    public String path;
    public String originUrl;
    public String signedUrl;
    public String appSaveFileName;
    public String appSavePath;
}
