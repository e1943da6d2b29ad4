package com.evrerel.ping.handler;

import android.content.Context;

/**
 * Base of the report builders of a test.
 */
public abstract class DetailReportManipulate {
    protected Context mContext;

    public DetailReportManipulate(Context context) {
        mContext = context;
    }

    /**
     * Drops the records collected so far.
     */
    public abstract void reset();
}
