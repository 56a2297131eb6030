/*
 * Serializable holder of temporary storage credentials: key id, key secret, security token and
 * expiration, all kept as strings.
 */
package com.rennorel.android.download.model;

import java.io.Serializable;

/**
 * The temporary OSS credentials of oss/assumeRole (STS).
 */
public class CloudTokenModel implements Serializable {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String expiration;
}
