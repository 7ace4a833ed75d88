/*
 * Holds the extra keys shared by intents that carry navigation targets and a content-report
 * success flag.
 */
package com.quarolin.buyer.service;

public class IntentExtras {
    public static final String EXTRA_NAVIGATION_TYPE_URL = "url";
    public static final String EXTRA_NAVIGATION_TYPE = "navigation_type";
    public static final String EXTRA_NAVIGATE_TO = "navigate_to";
    public static final String EXTRA_SHOW_CONTENT_REPORT_SUCCESS = "show_content_report_success";

}
