/*
 * A plain Serializable data holder with no logic. Whether ossFileId or audioFileName applies
 * depends on audioType.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;

/**
 * An audio of a course or motion (BGM, prompts). audioType 3 = fetched from OSS by ossFileId,
 * otherwise a raw resource named audioFileName.
 */
public class AudioModel implements Serializable {
    public String ossFileId;
    public int audioType;
    public String audioFileName;
}
