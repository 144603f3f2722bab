/*
 * Checks an email address and reports a Boolean or an IOException.
 */
package com.torbetec.android.basis.peak.service;

import java.io.IOException;

public interface EmailVerificationService {
    void verifyEmail(String email, CompletionHandler<Boolean, IOException> completionHandler);
}
