/*
 * Supplies an Apache HttpClient SSLSocketFactory whose TLS context accepts a server certificate
 * when either the platform's default trust store or a given KeyStore trusts it. The constructor
 * builds its own SSLContext with a single composite trust manager, and both createSocket overrides
 * take their sockets from that context. The nested trust manager collects X509TrustManagers from
 * the default factory first and then from each extra key store. Server checks try them in that
 * order and stop at the first that accepts. Client checks consult only the first, default manager.
 */
package com.rallanor.android.streamer.client.model;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory
{
        /**
         * Field initializers run just after the super call, so this context exists before the
         * constructor body initializes it; getInstance can throw NoSuchAlgorithmException, which
         * the constructor declares.
         */
        protected SSLContext sslContext = SSLContext.getInstance("TLS");

        public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore)
                        throws NoSuchAlgorithmException, KeyManagementException,
                        KeyStoreException, UnrecoverableKeyException
        {
                // The superclass gets only nulls; the two createSocket overrides in this class
                // draw their sockets from sslContext.
                super(null, null, null, null, null, null);
                // Null key managers and a null SecureRandom make SSLContext fall back to the
                // installed providers' defaults; only the trust decisions are replaced.
                sslContext.init(null, new TrustManager[] {
                        new AdditionalKeyStoresTrustManager(keyStore) }, null);
        }

        /**
         * Wraps an already connected socket in TLS, using the combined trust manager, and checks
         * the certificate's host name as the superclass does.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                        boolean autoClose) throws IOException
        {
                // Layers TLS onto a socket that is already connected; with autoClose true, closing
                // the TLS socket also closes the underlying one.
                Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port,
                                autoClose);
                // A host name that does not match the certificate makes verify throw IOException,
                // so no socket is returned.
                getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
                return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException
        {
                // Returns an unconnected socket from the same context; the host name check in the
                // overload above is not run here.
                return sslContext.getSocketFactory().createSocket();
        }

        public static class AdditionalKeyStoresTrustManager implements
                        X509TrustManager
        {

                /**
                 * Order matters: entries from the default trust store come first, so
                 * checkClientTrusted reads index 0 and checkServerTrusted tries them first.
                 */
                protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();

                /**
                 * Varargs, so the outer constructor passes its single key store; an empty array
                 * leaves only the default managers.
                 */
                protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores)
                {
                        final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

                        try
                        {
                                // The default Trustmanager with default keystore
                                final TrustManagerFactory original = TrustManagerFactory
                                                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                // A null KeyStore makes the factory load the system's default
                                // trust store.
                                original.init((KeyStore) null);
                                factories.add(original);

                                for (KeyStore keyStore : additionalkeyStores)
                                {
                                        final TrustManagerFactory additionalCerts = TrustManagerFactory
                                                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                        additionalCerts.init(keyStore);
                                        factories.add(additionalCerts);
                                }

                        }
                        catch (Exception e)
                        {
                                // Wraps the checked factory exceptions because the constructor
                                // declares none.
                                throw new RuntimeException(e);
                        }

                        /*
                         * Iterate over the returned trustmanagers, and hold on to any that
                         * are X509TrustManagers
                         */
                        for (TrustManagerFactory tmf : factories)
                                for (TrustManager tm : tmf.getTrustManagers())
                                        if (tm instanceof X509TrustManager)
                                                x509TrustManagers.add((X509TrustManager) tm);

                        // Without at least one manager, checkClientTrusted would fail on get(0)
                        // and every server check would be rejected.
                        if (x509TrustManagers.size() == 0)
                                throw new RuntimeException(
                                                "Couldn't find any X509TrustManagers");

                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException
                {
                        // Only the default trust store decides client chains; the extra key stores
                        // have no effect here.
                        final X509TrustManager defaultX509TrustManager = x509TrustManagers.get(0);
                        defaultX509TrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException
                {
                        // Example: a chain signed by a CA found only in the added key store makes
                        // the default manager throw; the next manager accepts and the method
                        // returns.
                        for (X509TrustManager tm : x509TrustManagers)
                        {
                                try
                                {
                                        tm.checkServerTrusted(chain, authType);
                                        return;
                                }
                                catch (CertificateException e)
                                {
                                        // not trusted by this manager, try the next one
                                }
                        }
                        // Reached only when every manager rejected the chain; the individual
                        // exceptions are dropped, so this one carries no message.
                        throw new CertificateException();
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                        // Joins the issuers of every manager, default ones first, without removing
                        // duplicates.
                        final ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
                        for (X509TrustManager tm : x509TrustManagers)
                                list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
                        return list.toArray(new X509Certificate[list.size()]);
                }

        }

}
