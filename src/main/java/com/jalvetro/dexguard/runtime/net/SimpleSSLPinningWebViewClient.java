package com.jalvetro.dexguard.runtime.net;

import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

/**
 * WebViewClient that checks the public key of the server certificate of a loaded page against a
 * set of trusted public keys.
 * <p>
 * This WebViewClient notifies its WrongSSLCertificateListeners when the certificate of a loaded
 * page is not trusted.
 *
 * @see WrongSSLCertificateListener
 * @see PublicKeyTrustManager
 */
public class SimpleSSLPinningWebViewClient extends WebViewClient { private final PublicKeyTrustManager trustManager;
    private final LinkedList listeners = new LinkedList();

    /**
     * Creates a new SimpleSSLPinningWebViewClient that uses the given trust manager.
     *
     * @param aTrustManager
     *            the trust manager that will trust the given public keys
     */
    private SimpleSSLPinningWebViewClient( PublicKeyTrustManager aTrustManager )
    {
        trustManager = aTrustManager;
    }

    /**
     * Creates a new SimpleSSLPinningWebViewClient that trusts the given public keys.
     *
     * @param keyHashes
     *            the hash codes of the public keys to trust
     */
    public SimpleSSLPinningWebViewClient( int[] keyHashes )
    {
        this( new PublicKeyTrustManager( keyHashes ) );
    }

    /**
     * Creates a new SimpleSSLPinningWebViewClient that trusts the given public keys.
     *
     * @param keys
     *            the public keys to trust
     */
    public SimpleSSLPinningWebViewClient( String[] keys )
    {
        this( new PublicKeyTrustManager( keys ) );
    }

    @Override
    public void onPageFinished( WebView    view,
                                String     url )
    {
        try
        {
            super.onPageFinished(view, url);

            // Only urls with the expected prefix are checked.
            if (!url.startsWith( decodeString( encodedStrings[23], (byte) -encodedStrings[27], encodedStrings[130] ) ))
            {
                return;
            }

            // Compare the public key of the certificate of the loaded page.
            X509Certificate x509 = extractCertificate( view.getCertificate( ) );
            boolean        incidentReported;

            if (x509 == null)
            {
                // No certificate could be extracted, so it can't be trusted.
                incidentReported = true;
            }
            else
            {
                try {
                    X509Certificate[] chain =
                            (X509Certificate[]) Array.newInstance( Class.forName( decodeString( encodedStrings[33], (byte) 120, encodedStrings[6] ) ), 1 );
                    chain[0] = x509;
                    trustManager.checkServerTrusted( chain, null );
                    incidentReported = false;
                }
                catch (CertificateException e)
                {
                    incidentReported = true;
                }
            }

            if (incidentReported)
            {
                for (Object listener : listeners)
                {
                    ((WrongSSLCertificateListener) listener).onWrongCertificate( );
                }

                int sdk = Build.VERSION.SDK_INT;

                // Below API level 18 the view is cleared instead of loading another url.
                if ( sdk < 18 )
                {
                    view.clearView();
                    view.destroyDrawingCache();
                }
                else
                {
                    view.loadUrl( decodeString( (byte) (keyByte & 0x5a), (byte) (keyByte >>> 2), encodedStrings[112] ) );
                    view.destroyDrawingCache();
                }
            }
        }
        catch (Throwable e)
        {
            throw rethrow( e );
        }
    }

    /**
     * Extracts the X509 certificate from an SslCertificate.
     *
     * @param sslCert
     *          an SslCertificate
     * @return
     *          the actual certificate contained in this SslCertificate, or null
     */
    private static X509Certificate extractCertificate( SslCertificate sslCert ) throws Throwable
    {
        Bundle storedCertificate = SslCertificate.saveState( sslCert );
        byte[] certificateBytes  = storedCertificate.getByteArray( decodeString( (byte) -encodedStrings[11], (byte) -encodedStrings[87], encodedStrings[23] ) );

        final X509Certificate x509;
        if (certificateBytes == null)
        {
            x509 = null;
        }
        else
        {
            // Reconstruct the certificate from its stored bytes through reflection.
            try {
                String                          instanceArgument = decodeString( encodedStrings[23], (byte) (encodedStrings[23] | 0x13), encodedStrings[12] );
                Object                          instance         =
                        Class.forName( decodeString( encodedStrings[12], (byte) (encodedStrings[12] | 0x57), encodedStrings[6] ) )
                             .getMethod( decodeString( (byte) (keyByte & 0x5a), encodedStrings[12], (byte) -encodedStrings[87] ), String.class )
                             .invoke   ( null, instanceArgument );
                ByteArrayInputStream            byteStream       =
                        new ByteArrayInputStream( certificateBytes );

                x509 = (X509Certificate) Class.forName( decodeString( encodedStrings[12], (byte) (encodedStrings[12] | 0x57), encodedStrings[6] ) )
                                              .getMethod( decodeString( encodedStrings[6], (byte) (keyByte & 0x61), (byte) -encodedStrings[87] ), InputStream.class )
                                              .invoke   ( instance, byteStream );
            }
            catch (Throwable e)
            {
                Throwable originalException = e.getCause();

                // The exception in reflection wraps the exceptions from the called method, so unwrap.
                if (originalException instanceof CertificateException)
                {
                    return null;
                }

                throw originalException;
            }
        }

        return x509;
    }

    /**
     * Adds a listener that will be called if an incorrect certificate was used.
     *
     * @param listener
     *            the listener that will be called
     */
    public void addWrongCertificateListener( WrongSSLCertificateListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Removes a listener so that it is no longer called if an incorrect certificate was used.
     *
     * @param listener
     *            the listener that is removed
     */
    public void removeWrongCertificateListener( WrongSSLCertificateListener listener )
    {
        listeners.remove( listener );
    }

    private static final byte[] encodedStrings = { 76, -70, -36, -1, 6, -24, 18, 48, -72, 11, -1, -21, 0, 6, -14, -8, 72, -56, -5, -16, -5, 67, -45, 32, 2, -12, -13, -37, -16, -5, 8, 0, -6, 3, -1, -22, 12, 6, -24, 18, 48, -72, 11, -1, -21, 0, 6, -14, -8, 72, -56, -5, -16, -5, 67, -24, -37, -16, -5, 8, 0, -6, 3, -1, -22, 12, 28, -30, -5, -20, 2, -6, -10, 39, -10, 2, -12, -4, -16, -9, -2, 55, -43, -13, 8, -16, 0, -15, -3, 1, -6, -1, -12, 6, -16, 14, -22, 12, 31, -37, -16, -5, 8, 0, -6, 3, -1, -22, 12, 64, 2, -12, 9, -57, -5, -16, -5, 8, 0, -6, 3, -1, -22, 12, -1, -18, 40, -40, -8, -4, 16, -16, 8, -5 };

    private static int keyByte   = 191;

    /**
     * Decodes a string from the encoded byte table: each character is derived from the previous
     * one and the next byte of the table.
     */
    private static String decodeString(byte lengthKey, byte indexKey, short valueKey)
    {
        int length = 37 - lengthKey;
        byte[] result = new byte[length];
        int value = valueKey + 88;
        int index = 124 - indexKey;

        for (int position = 0; ; position++)
        {
            result[ position ] = (byte) value;
            if (position + 1 == length)
            {
                return new String(result, 0).intern();
            }
            value = value - encodedStrings[ index++ ] - 3;
        }
    }

    /**
     * Throws the given throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable throwable ) throws T
    {
        throw (T) throwable;
    }
}
