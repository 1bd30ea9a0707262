package com.landaria.share;

/**
 * Callback for the result of a share attempt.
 */
public interface IShare {
    void shareSuccess(TShare type);
    void shareFailed(TShare type);
}
