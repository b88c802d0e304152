/*
 * Configures the inherited event-based provider for the http_retry table, naming oid as its object
 * id column.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    private static final String AUTHORITY = "com.pelnenix.app0PcyRShptp.httpretry.provider";

    private static final String TABLE_NAME = "http_retry";

    /**
     * Builds a URI under this provider's authority from eventInfo, passing the fixed "httpRetry"
     * argument.
     */
    public static Uri.Builder getUri(String eventInfo) {
        return getUri(AUTHORITY, eventInfo, "httpRetry");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }
}
