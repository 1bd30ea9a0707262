/*
 * Callbacks for the rater dialog's neutral, positive, negative and cancel choices.
 */
package com.landaria.apprater;

public interface IAppRater {
    void _handleNeutralChoice();
    void _handlePositiveChoice();
    void _handleNegativeChoice();
    void _handleCancel();
}
