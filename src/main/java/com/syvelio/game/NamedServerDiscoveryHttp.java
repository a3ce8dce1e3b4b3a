/*
 * Runs one HTTP request per instance in the background, either a form-encoded discovery POST or an
 * asset GET, and exposes its outcome through a polled Snapshot. The constructor arms a timeout on
 * a shared timer and hands run to a small worker pool. run builds the connection, streams and
 * size-checks the body, and reports through finish. finish and the timer only replace a pending
 * result, while cancel always replaces it with state 0. abortTransport interrupts the worker and
 * closes the connection on a separate pool.
 */
package com.syvelio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Native HTTP discovery transport. Each request runs on a daemon worker thread and publishes
 * only an immutable snapshot.
 */
public final class NamedServerDiscoveryHttp {
    /**
     * Limit of 1 MiB for discovery responses and for the CA bundle file; asset requests use 64 MiB
     * instead.
     */
    private static final int MAXIMUM_BODY = 1048576;
    private static final ThreadFactory THREADS = runnable -> {
        Thread thread = new Thread(runnable, "Syvelio discovery");
        thread.setDaemon(true);
        return thread;
    };
    /**
     * With no core threads and a SynchronousQueue, at most four requests run at once. A fifth
     * submission is rejected instead of queued, and the constructor reports that as could not
     * start.
     */
    private static final ExecutorService NETWORK = new ThreadPoolExecutor(0, 4, 30L,
        TimeUnit.SECONDS, new SynchronousQueue<>(), THREADS);
    /**
     * Disconnects run here so that cancel and the timer thread do not wait for a socket close.
     */
    private static final ExecutorService DISCONNECT = Executors.newCachedThreadPool(THREADS);
    private static final ScheduledExecutorService TIMER =
        Executors.newSingleThreadScheduledExecutor(THREADS);

    /**
     * state is 1 while pending, 2 on success with the body, 3 on failure with a message in error,
     * and 0 after cancel. httpStatus stays 0 when no response code was read.
     */
    public static final class Snapshot {
        public final int state;
        public final long httpStatus;
        public final byte[] body;
        public final String error;

        Snapshot(int state, long httpStatus, byte[] body, String error) {
            this.state = state;
            this.httpStatus = httpStatus;
            this.body = body;
            this.error = error;
        }
    }

    private final boolean assetRequest;
    private final int maximumBody;
    /**
     * Written only under the instance lock, which snapshot also takes.
     */
    private Snapshot result = new Snapshot(1, 0L, new byte[0], "");
    /**
     * Volatile because run checks it between steps without holding the lock.
     */
    private volatile boolean aborted;
    private volatile HttpURLConnection connection;
    private volatile Thread worker;
    private ScheduledFuture<?> timeout;

    public NamedServerDiscoveryHttp(String url, byte[] body, String extraAuthoritiesPath) {
        this(url, body, extraAuthoritiesPath, false);
    }

    public NamedServerDiscoveryHttp(String url, byte[] body, String extraAuthoritiesPath,
            boolean assetRequest) {
        this.assetRequest = assetRequest;
        maximumBody = assetRequest ? 64 * 1024 * 1024 : MAXIMUM_BODY;
        // The copy keeps later changes to the caller's array out of the request.
        byte[] request = body.clone();
        // The future is stored under the lock that finish and cancel hold when they read it, so
        // they see it and can cancel it.
        synchronized (this) {
            timeout = TIMER.schedule(() -> {
                synchronized (this) {
                    // Does nothing if the worker already published a result or cancel already ran.
                    if (result.state != 1 || aborted) return;
                    result = new Snapshot(3, 0L, new byte[0],
                        assetRequest ? "Asset download timed out." : "Server discovery timed out.");
                    aborted = true;
                }
                // Called after leaving the lock because abortTransport takes the lock itself.
                abortTransport();
            }, assetRequest ? 30L : 10L, TimeUnit.SECONDS);
        }
        try {
            // A full pool throws RejectedExecutionException, which the catch turns into a failed
            // snapshot.
            NETWORK.execute(() -> run(url, request, extraAuthoritiesPath));
        } catch (RuntimeException e) {
            finish(3, 0, new byte[0], assetRequest
                ? "Asset download could not start." : "Server discovery could not start.");
        }
    }

    /**
     * Interrupts the worker and schedules a disconnect. worker and connection are read under the
     * lock so that run's finally cannot clear them halfway through this read.
     */
    private void abortTransport() {
        HttpURLConnection active;
        synchronized (this) {
            if (worker != null) worker.interrupt();
            active = connection;
        }
        if (active != null) {
            DISCONNECT.execute(active::disconnect);
        }
    }

    /**
     * Reads a PEM bundle of at most 1 MiB and returns a socket factory that accepts a server chain
     * trusted either by the platform store or by the certificates in the bundle.
     */
    private static SSLSocketFactory additionalAnchors(String path)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Written as a subtraction so the sum cannot overflow. With 1,045,000 bytes read,
                // a further 8192-byte chunk exceeds the 3,576 bytes left and fails.
                if (read > MAXIMUM_BODY - pem.size()) {
                    throw new IOException("CA bundle is too large");
                }
                pem.write(buffer, 0, read);
            }
        }
        Collection<? extends Certificate> decoded = CertificateFactory.getInstance("X.509")
            .generateCertificates(new ByteArrayInputStream(pem.toByteArray()));
        // An empty or certificate-free file is an error rather than an empty trust set.
        if (decoded.isEmpty()) throw new CertificateException("Empty CA bundle");
        KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
        anchors.load(null, null);
        int ordinal = 0;
        for (Certificate value : decoded) {
            anchors.setCertificateEntry("fixture-" + ordinal, value);
            ordinal++;
        }
        // Fixture anchors extend the platform store; they never replace or weaken normal PKI.
        final X509TrustManager systemTrust = trustManager(null);
        final X509TrustManager extraTrust = trustManager(anchors);
        X509TrustManager combined = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                systemTrust.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // The bundle is consulted only after platform validation fails, so a chain signed
                // by a bundled test root passes through the second check.
                try {
                    systemTrust.checkServerTrusted(chain, authType);
                } catch (CertificateException systemFailure) {
                    extraTrust.checkServerTrusted(chain, authType);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] system = systemTrust.getAcceptedIssuers();
                X509Certificate[] extra = extraTrust.getAcceptedIssuers();
                X509Certificate[] all = new X509Certificate[system.length + extra.length];
                System.arraycopy(system, 0, all, 0, system.length);
                System.arraycopy(extra, 0, all, system.length, extra.length);
                return all;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {combined}, null);
        return context.getSocketFactory();
    }

    /**
     * Always cancels the timer, even when the result is left unchanged.
     */
    private synchronized void finish(int state, long status, byte[] body, String error) {
        // A timeout or cancellation may already have published the terminal result.
        if (!aborted && result.state == 1) {
            result = new Snapshot(state, status, body, error);
        }
        if (timeout != null) timeout.cancel(false);
    }

    /**
     * Executes on a NETWORK thread. Every path ends in finish or an early return, and the finally
     * block releases the connection and the timer.
     */
    private void run(String url, byte[] body, String extraAuthoritiesPath) {
        synchronized (this) {
            if (aborted) return;
            worker = Thread.currentThread();
        }
        HttpURLConnection active = null;
        long status = 0;
        try {
            // aborted is checked again before each blocking step, because cancel or the timer can
            // set it at any moment.
            if (aborted) return;
            if (!validURL(url)) throw new IOException("Invalid discovery URL");
            active = (HttpURLConnection) new URL(url).openConnection();
            // Published so abortTransport can disconnect a call that is blocked.
            connection = active;
            if (aborted) return;
            active.setConnectTimeout(5000);
            active.setReadTimeout(assetRequest ? 30000 : 5000);
            // Redirects are not followed, so a 3xx response fails the status check below.
            active.setInstanceFollowRedirects(false);
            active.setUseCaches(false);
            active.setRequestMethod(assetRequest ? "GET" : "POST");
            active.setDoOutput(!assetRequest);
            if (!assetRequest) {
                // Sends exactly body.length bytes without buffering the whole request internally.
                active.setFixedLengthStreamingMode(body.length);
                active.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            active.setRequestProperty("User-Agent", "SyveLio/2.71");
            // Without compression, Content-Length counts the same bytes that are read, which the
            // length check after the loop relies on.
            if (assetRequest) active.setRequestProperty("Accept-Encoding", "identity");
            if (active instanceof HttpsURLConnection && !extraAuthoritiesPath.isEmpty()) {
                ((HttpsURLConnection) active).setSSLSocketFactory(
                    additionalAnchors(extraAuthoritiesPath));
            }
            if (!assetRequest) {
                try (OutputStream out = active.getOutputStream()) {
                    if (aborted) return;
                    out.write(body);
                }
            }
            if (aborted) return;
            status = active.getResponseCode();
            if (status < 200 || status >= 300) {
                finish(3, status, new byte[0], assetRequest
                    ? "Asset download returned HTTP " + status + "."
                    : "Server discovery returned HTTP " + status + ".");
                return;
            }
            // -1 when the server sends no length, which passes this check and the one after the
            // loop.
            long declared = active.getContentLengthLong();
            if (declared > maximumBody) {
                finish(3, status, new byte[0], assetRequest
                    ? "Asset download response is too large." : "Server discovery response is too large.");
                return;
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream in = active.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                // Stops early once aborted. The finish calls below then leave the
                // already-published result alone.
                while (!aborted && (read = in.read(buffer)) != -1) {
                    if (read > maximumBody - received.size()) {
                        finish(3, status, new byte[0], assetRequest
                            ? "Asset download response is too large."
                            : "Server discovery response is too large.");
                        return;
                    }
                    // Discovery responses are text, so NUL bytes are rejected; asset downloads
                    // skip this check.
                    if (!assetRequest) {
                        for (int index = 0; index < read; index++) {
                            if (buffer[index] == 0) {
                                finish(3, status, new byte[0], "Server discovery returned invalid text.");
                                return;
                            }
                        }
                    }
                    received.write(buffer, 0, read);
                }
            }
            // For example, a declared length of 1000 with the stream ending at 600 bytes counts as
            // truncated. Discovery responses skip this check.
            if (assetRequest && declared >= 0 && received.size() != declared) {
                finish(3, status, new byte[0], "Asset download ended before the expected size.");
            } else if (received.size() == 0) {
                finish(3, status, new byte[0], assetRequest
                    ? "Asset download returned an empty response."
                    : "Server discovery returned an empty response.");
            } else finish(2, status, received.toByteArray(), "");
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            finish(3, status, new byte[0], assetRequest
                ? "Unable to download server asset." : "Unable to contact server discovery.");
        } finally {
            // Runs on every path, including early returns.
            if (active != null) active.disconnect();
            connection = null;
            synchronized (this) {
                worker = null;
                // Cancelled here as well because early returns on abort skip finish.
                if (timeout != null) timeout.cancel(false);
            }
        }
    }

    /**
     * With null anchors the factory uses the platform default store. Otherwise it trusts only the
     * given KeyStore.
     */
    private static X509TrustManager trustManager(KeyStore anchors) throws GeneralSecurityException {
        TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(anchors);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }

    public static boolean validURL(String url) {
        // Rejects empty, very long, or control-character and whitespace URLs before parsing. For
        // example, a space inside the path fails this loop.
        if (url == null || url.isEmpty() || url.length() > 4096) return false;
        for (int index = 0; index < url.length(); index++) {
            char value = url.charAt(index);
            if (value <= 0x20 || value == 0x7f) return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // Requires an http or https scheme and a non-empty host, and rejects user info and
            // fragments. getPort returns -1 when no port is given.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty()
                && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && uri.getPort() >= -1 && uri.getPort() <= 65535;
        } catch (Exception discard) {
            return false;
        }
    }

    /**
     * Replaces the result even when the request already finished, so callers see state 0 after
     * cancel.
     */
    public void cancel() {
        synchronized (this) {
            aborted = true;
            result = new Snapshot(0, 0L, new byte[0], "");
            if (timeout != null) timeout.cancel(false);
        }
        abortTransport();
    }

    /**
     * Returns the current reference. Each update swaps in a new Snapshot instead of mutating the
     * old one.
     */
    public synchronized Snapshot snapshot() {
        return result;
    }
}
