package com.jalvetro.dexguard.runtime.net;

/**
 * Listener that SimpleSSLPinningWebViewClient notifies when the certificate of a loaded page is not
 * trusted.
 */
public interface WrongSSLCertificateListener
{
    /**
     * Takes no arguments, so listeners learn nothing of the refused certificate.
     */
    void onWrongCertificate();
}
