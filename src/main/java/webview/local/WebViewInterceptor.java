/*
 * Serves local files to Android WebViews under a configurable custom URL scheme, shared by every
 * WebView it is attached to. Callers register files keyed by URL path, may change the scheme, and
 * attach an intercepting client to a WebView found through the Flutter webview plugin by instance
 * id. The wrapper keeps whatever client was installed before, read by reflection, and forwards
 * every callback to it. Matching requests are answered from the static entries map: 204 for
 * OPTIONS, the file stream when the key is registered, or 404; all other URLs go to the kept
 * client.
 */
package webview.local;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class WebViewInterceptor {

    /**
     * Volatile so a value written by setScheme is seen by the threads that serve requests;
     * buildResponse compares it case-insensitively with each request URI's scheme.
     */
    public static volatile String scheme = "cf-file";
    /**
     * Keys are slash-led paths such as "/spine/abc/ch1.html", built by registerFiles and looked up
     * with toCacheKey; the concurrent map also lets removeSpines delete while iterating its key
     * set.
     */
    public static final ConcurrentMap<String, FileEntry> entries =
        new ConcurrentHashMap<>();
    /**
     * Weak keys mean this map does not keep a WebView alive; the synchronized wrapper guards
     * single calls, and attachClient also locks on the map for its check-then-put step.
     */
    public static final Map<WebView, InterceptingWebViewClient> wrappedClients =
        Collections.synchronizedMap(new WeakHashMap<WebView, InterceptingWebViewClient>());

    /**
     * The file was only checked to be a regular file when registered; it can vanish later, which
     * buildResponse turns into a 404.
     */
    public static final class FileEntry {
        public final File file;
        public final String mimeType;

        public FileEntry(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }

    /** Serves registered local files for the custom scheme and forwards everything else to the original client. */
    public static final class InterceptingWebViewClient extends WebViewClient {
        /**
         * May be null when getWebViewClient found no client; each override then falls back to the
         * base WebViewClient behaviour.
         */
        public final WebViewClient delegate;

        public InterceptingWebViewClient(WebViewClient delegate) {
            this.delegate = delegate;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
            // A non-null result means the scheme matched (204, 404 or 200), so such requests never
            // reach the delegate.
            WebResourceResponse response =
                intercept(request.getUrl(), request.getMethod());
            if (response != null) {
                return response;
            }
            return delegate == null
                ? super.shouldInterceptRequest(view, request)
                : delegate.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
            WebView view, String url) {
            // This string overload carries no HTTP method, so it is treated as GET and an OPTIONS
            // preflight cannot get the 204 answer here.
            WebResourceResponse response =
                intercept(Uri.parse(url), "GET");
            if (response != null) {
                return response;
            }
            return delegate == null
                ? super.shouldInterceptRequest(view, url)
                : delegate.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Navigation is not intercepted: custom-scheme page loads are decided by the delegate
            // or the default, and only their resource requests are served above.
            return delegate == null
                ? super.shouldOverrideUrlLoading(view, request)
                : delegate.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return delegate == null
                ? super.shouldOverrideUrlLoading(view, url)
                : delegate.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(
            WebView view, String url, boolean isReload) {
            // This and every callback below only forwards, keeping the wrapped client's behaviour
            // unchanged.
            if (delegate == null) {
                super.doUpdateVisitedHistory(view, url, isReload);
            } else {
                delegate.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onFormResubmission(
            WebView view, Message dontResend, Message resend) {
            if (delegate == null) {
                super.onFormResubmission(view, dontResend, resend);
            } else {
                delegate.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (delegate == null) {
                super.onLoadResource(view, url);
            } else {
                delegate.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (delegate == null) {
                super.onPageCommitVisible(view, url);
            } else {
                delegate.onPageCommitVisible(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (delegate == null) {
                super.onPageFinished(view, url);
            } else {
                delegate.onPageFinished(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (delegate == null) {
                super.onPageStarted(view, url, favicon);
            } else {
                delegate.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedClientCertRequest(
            WebView view, ClientCertRequest request) {
            if (delegate == null) {
                super.onReceivedClientCertRequest(view, request);
            } else {
                delegate.onReceivedClientCertRequest(view, request);
            }
        }

        @Override
        public void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
            if (delegate == null) {
                super.onReceivedError(view, request, error);
            } else {
                delegate.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedError(
            WebView view, int errorCode, String description, String failingUrl) {
            if (delegate == null) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                delegate.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(
            WebView view, HttpAuthHandler handler, String host, String realm) {
            if (delegate == null) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (delegate == null) {
                super.onReceivedHttpError(view, request, response);
            } else {
                delegate.onReceivedHttpError(view, request, response);
            }
        }

        @Override
        public void onReceivedLoginRequest(
            WebView view, String realm, String account, String args) {
            if (delegate == null) {
                super.onReceivedLoginRequest(view, realm, account, args);
            } else {
                delegate.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        public void onReceivedSslError(
            WebView view, SslErrorHandler handler,
            SslError error) {
            if (delegate == null) {
                super.onReceivedSslError(view, handler, error);
            } else {
                delegate.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (delegate == null) {
                super.onScaleChanged(view, oldScale, newScale);
            } else {
                delegate.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (delegate == null) {
                super.onUnhandledKeyEvent(view, event);
            } else {
                delegate.onUnhandledKeyEvent(view, event);
            }
        }

    }

    /**
     * Returns false only when no WebView is found; it returns true both when the WebView was
     * already wrapped and when it is wrapped now.
     */
    public static boolean attachClient(FlutterEngine engine, long webViewInstanceId) {
        final WebView webView = findWebView(engine, webViewInstanceId);
        if (webView == null) {
            return false;
        }

        // Holding the lock across check, wrap and put keeps two concurrent calls from wrapping the
        // same WebView twice, which would make the second wrapper delegate to the first.
        synchronized (wrappedClients) {
            if (wrappedClients.containsKey(webView)) {
                return true;
            }

            // The current client must be read before setWebViewClient runs, or the wrapper would
            // read itself and the original client would be lost.
            final InterceptingWebViewClient wrapped = new InterceptingWebViewClient(
                getWebViewClient(webView));
            webView.setWebViewClient(wrapped);
            // Recorded after installing, so any later call for this WebView returns early instead
            // of wrapping again.
            wrappedClients.put(webView, wrapped);
        }
        return true;
    }

    // The second argument is accepted but not used.
    public static void setScheme(String value, String forwardCompatScheme) {
        // A blank or invalid value leaves the scheme unchanged; " CF-File " becomes "cf-file",
        // while "1abc" is rejected because it does not start with a letter.
        final String normalizedScheme = normalizeScheme(value);
        if (normalizedScheme != null) {
            scheme = normalizedScheme;
        }
    }

    /**
     * Items are skipped without error when they are not maps, when urlPath, path or mimeType is
     * missing or blank, or when path is not an existing regular file; a repeated urlPath replaces
     * the earlier entry.
     */
    public static void registerFiles(List files) {
        if (files == null) {
            return;
        }

        for (Object obj : files) {
            if (!(obj instanceof Map)) {
                continue;
            }
            final Map item = (Map) obj;

            final String urlPath = toTrimmedString(item.get("urlPath"));
            final String path = toTrimmedString(item.get("path"));
            final String mimeType = toTrimmedString(item.get("mimeType"));
            if (urlPath == null || path == null || mimeType == null) {
                continue;
            }

            final File file = new File(path);
            if (!file.isFile()) {
                continue;
            }

            // Only a leading slash is added ("spine/a/x.html" becomes "/spine/a/x.html"); trailing
            // or doubled slashes are kept, so the key must match what toCacheKey builds for the
            // request.
            entries.put(withLeadingSlash(urlPath), new FileEntry(file, mimeType));
        }
    }

    /**
     * Each id removes every entry under "/spine/<id>/", with outer slashes stripped from the id,
     * so "/abc/" gives the prefix "/spine/abc/".
     */
    public static void removeSpines(List spineIds) {
        if (spineIds == null || spineIds.isEmpty()) {
            return;
        }

        for (Object obj : spineIds) {
            final String spineId = toTrimmedString(obj);
            if (spineId == null || spineId.isEmpty()) {
                continue;
            }

            // The closing slash keeps id "abc" from also removing keys under "/spine/abcd/".
            final String prefix = "/spine/" + trimSlashes(spineId) + "/";
            for (String key : entries.keySet()) {
                if (key.startsWith(prefix)) {
                    // Removing during iteration is allowed here because ConcurrentHashMap key-set
                    // iterators are weakly consistent and do not throw
                    // ConcurrentModificationException.
                    entries.remove(key);
                }
            }
        }
    }

    public static WebView findWebView(FlutterEngine engine, long webViewInstanceId) {
        try {
            // The static getter is looked up by reflection, so if it is absent or fails the
            // Throwable is swallowed and the plugin fallback runs.
            final Method externalGetter = WebViewFlutterAndroidExternalApi.class
                .getMethod("getWebView", FlutterEngine.class, long.class);
            final Object maybeWebView =
                externalGetter.invoke(null, engine, webViewInstanceId);
            if (maybeWebView instanceof WebView) {
                return (WebView) maybeWebView;
            }
        } catch (Throwable ignored) {
        }

        // Fallback: look the WebView up through the plugin's instance manager.
        try {
            // Null when the webview plugin is not registered on this engine, which ends the
            // lookup.
            final FlutterPlugin plugin =
                engine.getPlugins().get(WebViewFlutterPlugin.class);
            if (plugin == null) {
                return null;
            }

            final Method getInstanceManager = WebViewFlutterPlugin.class
                .getMethod("getInstanceManager");
            final Object instanceManager = getInstanceManager.invoke(plugin);
            if (instanceManager == null) {
                return null;
            }

            // The method is looked up on the manager's runtime class, since its type is not
            // referenced here; any reflective failure falls through to the final null.
            final Method getInstance = instanceManager.getClass()
                .getMethod("getInstance", long.class);
            final Object maybeWebView =
                getInstance.invoke(instanceManager, webViewInstanceId);
            if (maybeWebView instanceof WebView) {
                return (WebView) maybeWebView;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    // Reads the currently installed client via reflection, since WebView exposes no getter for it here.
    public static WebViewClient getWebViewClient(WebView webView) {
        try {
            // Three places are tried in order: the field on the WebView, the provider's client
            // field, then a client field on the WebView; the first that holds a WebViewClient
            // wins, otherwise null is returned.
            final Object direct = readField(webView, "currentWebViewClient");
            if (direct instanceof WebViewClient) {
                return (WebViewClient) direct;
            }

            final Object provider = readField(webView, "mProvider");
            final Object providerClient =
                provider == null ? null : readField(provider, "mClient");
            if (providerClient instanceof WebViewClient) {
                return (WebViewClient) providerClient;
            }

            final Object legacyClient = readField(webView, "mClient");
            if (legacyClient instanceof WebViewClient) {
                return (WebViewClient) legacyClient;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Walks from the runtime class up through its superclasses and reads the first declared field
     * with this name; null means no class declares it, or that the field itself holds null, and
     * callers only test the result with instanceof.
     */
    public static Object readField(Object target, String name)
        throws IllegalAccessException {
        Class current = target.getClass();
        while (current != null) {
            try {
                final Field field =
                    current.getDeclaredField(name);
                // Needed because the fields read are not public; errors thrown here reach
                // getWebViewClient, which catches Throwable.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    public static WebResourceResponse intercept(
        Uri uri,
        String method
    ) {
        // Returning null means "not handled", which both shouldInterceptRequest overloads take as
        // the signal to call the delegate.
        return buildResponse(uri, method);
    }

    public static WebResourceResponse buildResponse(
        Uri uri,
        String method
    ) {
        // A URI with no scheme gives null, and equalsIgnoreCase(null) is false, so such requests
        // are also passed on.
        if (!scheme.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        // Preflight is answered before the lookup, so it gets 204 even for unregistered paths.
        if ("OPTIONS".equalsIgnoreCase(method)) {
            return createResponse(
                "text/plain",
                204,
                "No Content",
                new ByteArrayInputStream(new byte[0])
            );
        }

        final FileEntry entry = entries.get(toCacheKey(uri));
        if (entry == null) {
            return createResponse(
                "text/plain",
                404,
                "Not Found",
                new ByteArrayInputStream("File not found".getBytes())
            );
        }

        try {
            // The stream is opened on each request and handed to the response for the WebView to
            // read.
            return createResponse(
                entry.mimeType,
                200,
                "OK",
                new FileInputStream(entry.file)
            );
        } catch (Exception ignored) {
            // Opening fails when the file was deleted or became unreadable after registration;
            // this gives the same 404 as an unknown key.
            return createResponse(
                "text/plain",
                404,
                "Not Found",
                new ByteArrayInputStream("File not found".getBytes())
            );
        }
    }

    // The URI host, if present, is treated as the first path segment of the lookup key.
    public static String toCacheKey(Uri uri) {
        final String host = toTrimmedString(uri.getHost());
        final String path = withLeadingSlash(uri.getPath());
        if (host == null) {
            return path;
        }

        return withLeadingSlash(trimSlashes(host) + path);
    }

    /**
     * Removes only leading and trailing '/' and keeps inner ones: "//a/b//" becomes "a/b", and
     * "///" becomes "". The value must not be null.
     */
    public static String trimSlashes(String value) {
        int start = 0;
        int end = value.length();

        while (start < end && value.charAt(start) == '/') {
            start++;
        }
        while (end > start && value.charAt(end - 1) == '/') {
            end--;
        }
        return value.substring(start, end);
    }

    public static String withLeadingSlash(String value) {
        // Null or empty becomes "/", "a" becomes "/a", and "/a" is returned unchanged.
        if (value == null || value.isEmpty()) {
            return "/";
        }

        return value.startsWith("/") ? value : "/" + value;
    }

    public static String toTrimmedString(Object value) {
        if (value == null) {
            return null;
        }

        // Any object is turned into text, so an Integer 42 in a raw map becomes "42";
        // whitespace-only text becomes null, so callers treat blank the same as missing.
        final String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    public static String normalizeScheme(String value) {
        final String trimmed = toTrimmedString(value);
        if (trimmed == null) {
            return null;
        }

        // Locale.ROOT keeps lowercasing the same on every device, whatever the user's locale.
        final String lower = trimmed.toLowerCase(Locale.ROOT);
        // Accepts a letter followed by letters, digits, '+', '.' or '-', the characters a URI
        // scheme may use.
        if (!lower.matches("^[a-z][a-z0-9+.-]*$")) {
            return null;
        }

        return lower;
    }

    public static WebResourceResponse createResponse(
        String mimeType,
        int statusCode,
        String reasonPhrase,
        InputStream data
    ) {
        // The prefix test is case-sensitive, so "text/html" gets UTF-8 while "Text/html" and
        // non-text types get a null encoding; mimeType must not be null.
        final String encoding = mimeType.startsWith("text/") ? "UTF-8" : null;
        final Map<String, String> headers = new HashMap<>();
        // These CORS headers let a page of any origin fetch the files with GET and pass the
        // OPTIONS preflight, and no-cache asks for a fresh check on each use.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Headers", "*");
        headers.put("Access-Control-Allow-Methods", "GET, OPTIONS");
        headers.put("Cache-Control", "no-cache");

        return new WebResourceResponse(
            mimeType,
            encoding,
            statusCode,
            reasonPhrase,
            headers,
            data
        );
    }
}
