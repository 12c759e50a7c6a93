package com.jalvetro.dexguard.runtime.net;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager that trusts a certificate chain only when one of its certificates carries one of
 * the given public keys and each certificate before it is signed by the next: keys as the hex digits
 * of their encoded form, or as their hash codes.
 */
public class PublicKeyTrustManager implements X509TrustManager
{
    private final int[]    keyHashes;
    private final String[] keys;

    /**
     * The array is kept as given, not copied; the string list stays empty.
     */
    public PublicKeyTrustManager( int[] keyHashes )
    {
        this.keyHashes = keyHashes;
        this.keys      = new String[0];
    }

    public PublicKeyTrustManager( String[] keys )
    {
        this.keyHashes = new int[0];
        this.keys      = keys;
    }

    public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
    {
        // Walks from the leaf and returns at the first certificate whose key is pinned, so
        // certificates after it are never read. An empty chain skips the loop and is refused.
        for (int i = 0; i < chain.length; i++)
        {
            PublicKey publicKey = chain[i].getPublicKey();
            if (i > 0)
            {
                try
                {
                    // Each certificate must be signed by the key of the one after it. This runs
                    // before the pin match, so a pinned key deeper in the chain counts only if
                    // every link below it verifies.
                    chain[i - 1].verify( publicKey );
                }
                catch (GeneralSecurityException e)
                {
                    throw new CertificateException( "The certificate chain is not signed in order", e );
                }
            }
            // The bytes are read as an unsigned number and written as lower-case hex without
            // leading zeros. Pinned strings must have this form, though case is ignored.
            String    hex       = new BigInteger( 1, publicKey.getEncoded() ).toString( 16 );
            for (String key : keys)
            {
                if (key.equalsIgnoreCase( hex ))
                {
                    return;
                }
            }
            for (int keyHash : keyHashes)
            {
                if (keyHash == publicKey.hashCode())
                {
                    return;
                }
            }
        }
        throw new CertificateException( "No trusted public key in the certificate chain" );
    }

    public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
    {
        // Client chains are held to the same pins and signing order.
        checkServerTrusted( chain, authType );
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // No issuers are named, so trust rests only on the pins.
        return new X509Certificate[0];
    }
}
