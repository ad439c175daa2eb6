/*
 * An Apache SSLSocketFactory whose constructor only passes the given KeyStore to the superclass as
 * its truststore, so trust comes from that store's certificates.
 */
package net.obsavo.cashback;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that trusts the certificates of the given KeyStore.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }
}
