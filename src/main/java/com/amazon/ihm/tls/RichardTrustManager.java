/*
 * An X509TrustManager that wraps delegate trust managers and adds key pinning for a single
 * endpoint. A server check first runs every X509 delegate and then takes the leaf certificate of
 * the chain. If the leaf's subject alternative names include the endpoint host, the SHA-256 hash
 * of its public key must equal one of two fixed values, and each pin check records match counters
 * in a metrics event. Client checks are delegated, and accepted issuers are merged from the
 * delegates.
 */
package com.amazon.ihm.tls;

import android.util.Base64;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ObjectArrays;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RichardTrustManager implements X509TrustManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RichardTrustManager.class);
    /**
     * The endpoint is read once, when the class loads, from the app_endpoint knob, with a built-in
     * fallback; only its host is used, for matching against certificate names.
     */
    private static final String FENCE_ENDPOINT =
            Knobs.get("app_endpoint", "https://fence.example/");
    private final TrustManager[] trustManagers;
    private final MetricsFactory metricsFactory;

    public RichardTrustManager(TrustManager[] trustManagers, MetricsFactory metricsFactory) {
        // The array is cloned, so later changes to the caller's array don't alter the delegates.
        // Non-X509 entries are kept but skipped by every method.
        this.trustManagers = trustManagers.clone();
        this.metricsFactory = metricsFactory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Every X509 delegate must accept the chain; the first one that throws aborts the check.
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                ((X509TrustManager) trustManager).checkClientTrusted(chain, authType);
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // The delegates validate the chain before pinning, so a pinned key on a chain they reject
        // is still refused.
        checkDefaultTrustManager(chain, authType);
        X509Certificate leafCertificate = getLeafCertificate(chain);
        LOGGER.debug("Checking certificate {}", leafCertificate.getSubjectDN());

        // Pinning applies only when the leaf names the endpoint host; any other certificate passes
        // once the delegates accept it. A leaf with no subject alternative names is rejected
        // outright, because hostnameMatchesFence throws.
        if (hostnameMatchesFence(leafCertificate) && !spkiMatchesFence(leafCertificate)) {
            throw new CertificateException(
                    "Verification of SPKI failed for certificate " + leafCertificate.getSubjectDN());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Starts empty and appends each X509 delegate's issuers in order; with no X509 delegates,
        // it returns an empty array.
        X509Certificate[] result = new X509Certificate[0];
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                result = ObjectArrays.concat(result,
                        ((X509TrustManager) trustManager).getAcceptedIssuers(), X509Certificate.class);
            }
        }
        return result;
    }

    void checkDefaultTrustManager(X509Certificate[] chain, String authType)
            throws CertificateException {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        }
    }

    /**
     * The leaf is element 0 of a CertPath built from the chain, so for a chain of [leaf,
     * intermediate] the leaf is returned. An empty chain gives an empty path and a
     * CertificateException, and a non-X509 first entry is also rejected.
     */
    X509Certificate getLeafCertificate(X509Certificate[] chain) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(chain));
        List<? extends Certificate> certificates = certPath.getCertificates();

        if (certificates.isEmpty()) {
            throw new CertificateException(
                    "No trusted certificates provided in chain:" + Joiner.on('\n').join(chain));
        }

        Certificate leaf = certificates.get(0);
        if (leaf instanceof X509Certificate) {
            return (X509Certificate) leaf;
        }
        throw new CertificateException(
                "CertPath returned non-X509 certificate: " + leaf.getClass());
    }

    boolean hostnameMatchesFence(X509Certificate cert) throws CertificateException {
    // A malformed endpoint or a name extension that cannot be parsed is rethrown as a
    // CertificateException, so the handshake fails instead of passing.
    try{
        String host = new URL(FENCE_ENDPOINT).getHost();
        Collection<List<?>> subjectNames = cert.getSubjectAlternativeNames();
        if (subjectNames == null) {
            throw new CertificateException(
                    "No subject alternative names in certificate " + cert.getSubjectDN());
        }
        for (List<?> subjectName : subjectNames) {
            // Each name entry is a list of a type number and then a value. Type 2 is a DNS name
            // under X.509, and only those entries are compared, ignoring case, so [2, "HOST.test"]
            // matches the host "host.test".
            int type = (Integer) subjectName.get(0);

            if ((type == 2 /* dNSName */) && host.equalsIgnoreCase((String) subjectName.get(1))) {
                LOGGER.debug("Hostname for Fence ({}) matched certificate {}", host, cert.getSubjectDN());
                return true;
            }
        }
        return false;
    } catch(CertificateParsingException cpe){
        throw new CertificateException("Error parsing certificate", cpe);
    } catch(MalformedURLException me){
        throw new CertificateException("Error parsing endpoint:", me);
    }
    }

    boolean spkiMatchesFence(X509Certificate cert) {
        String hash = getBase64SpkiHash(cert);
        // A new event is created and recorded on every call, so each pinned handshake reports
        // exactly one set of counters.
        MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", "CertificatePinning");
        boolean primaryHashMatch = "uRZLH2kTcf63BIcuKEdzdb+d5K4bKR+Db8i61JNW2QY=".equals(hash);
        boolean backupHashMatch = "l4wAj6J6PfoCK2jFTnr4EUSYLiS/fyMROsoyyhqrp7E=".equals(hash);
        boolean spkiMatch;
        if (primaryHashMatch) {
            spkiMatch = true;
        } else if (backupHashMatch) {
            LOGGER.warn("Falling back to backup SPKI");
            spkiMatch = true;
        } else {
            spkiMatch = false;
        }
        LOGGER.debug("SPKI {} {} for Fence", hash, spkiMatch ? "matched" : "didn't match");
        // Each counter is 0 or 1. A backup-only match records mismatch 0, primary 0 and secondary
        // 1, logs a warning and still returns true; a match on neither value records mismatch 1.
        event.addCounter("CertificatePinMismatch", !spkiMatch ? 1 : 0);
        event.addCounter("CertificatePinPrimaryMatch", primaryHashMatch ? 1 : 0);
        event.addCounter("CertificatePinSecondaryMatch", backupHashMatch ? 1 : 0);
        metricsFactory.record(event);

        return spkiMatch;
    }

    private String getBase64SpkiHash(X509Certificate cert) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The encoded public key is hashed with SHA-256 and Base64-encoded without line
            // breaks, which gives 44 characters to compare with the pinned strings. A missing
            // SHA-256 provider is rethrown unchecked.
            byte[] encoded = cert.getPublicKey().getEncoded();
            byte[] hash = sha256.digest(encoded);
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw Throwables.propagate(e);
        }
    }
}
