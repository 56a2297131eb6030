/*
 * Serializable list of search hotwords, where each nested SearchHotwordModel pairs a hotword
 * string with a subtitle string.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import java.io.Serializable;
import java.util.List;

public class SearchHotwordListModel implements Serializable {

    public List<SearchHotwordModel> hotwordList;

    public static class SearchHotwordModel implements Serializable {
        public String hotword;
        public String subtitle;
    }

}
