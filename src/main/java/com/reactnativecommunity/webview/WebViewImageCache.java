/*
 * Serves image and map-tile subresource requests from the WebView out of a disk cache under the
 * app's files directory, downloading and storing them on a miss. shouldInterceptRequest filters
 * requests and makes requests for the same URL take turns through a counted lock in inFlightLocks.
 * A hit is answered from disk; a miss calls fetchAndCache under one of a few download permits.
 * fetchAndCache sends the WebView's headers and cookies, decodes compressed bodies, writes a .part
 * file, renames it into place and adds a sidecar .mime file holding the content type. Entries are
 * named by the SHA-256 hex of the fragment-free URL, and evictOldFiles trims the oldest once the
 * directory passes its size cap; any failure returns null so the WebView loads the resource
 * itself.
 */
package com.reactnativecommunity.webview;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.brotli.dec.BrotliInputStream;

/**
 * Cross-page image cache for the Android WebView.
 *
 * Caches:
 * - Regular image assets (photos, icons, uploads)
 * - Vector map tiles (.pbf / XYZ map tile APIs)
 *
 * Uses {@link BrotliInputStream} (Brotli) plus gzip
 * Content-Encoding handling for compressed response bodies.
 */
public abstract class WebViewImageCache {
  private static final String TAG = "SampleImageCache";
  private static final String CACHE_DIR_NAME = "sample-media-v2";
  /** Raster images + vector tiles (same disk cap). */
  private static final long MAX_CACHE_BYTES = 512L * 1024L * 1024L;
  /** Largest single response that is written to disk. */
  private static final long MAX_FILE_BYTES = 20L * 1024L * 1024L;
  private static final int CONNECT_TIMEOUT_MS = 15000;
  private static final int READ_TIMEOUT_MS = 20000;

  private static final Pattern tilePathPattern =
      Pattern.compile(
          "/\\d{1,2}/\\d{1,8}/\\d{1,8}(?:@[12]x)?(?:\\.[a-z0-9]+)?$");

  /** One lock per URL, with how many requests hold it; it leaves the map when the last is done. */
  private static final ConcurrentHashMap<String, AtomicInteger> inFlightLocks =
      new ConcurrentHashMap<>();

  /**
   * Caps concurrent downloads at four; callers use tryAcquire, so a fifth concurrent miss is not
   * queued but bypassed.
   */
  private static final Semaphore downloadPermits = new Semaphore(4);

  /** Intercepts cache-friendly GETs from the WebView and serves / stores them on disk. */
  public static WebResourceResponse shouldInterceptRequest(
      WebView view, WebResourceRequest request) {
    if (view == null
        || view.getContext() == null
        || request == null
        || request.getUrl() == null) {
      // Returning null from the intercept hands the request back to the WebView, which loads it
      // normally; every bail-out below relies on this.
      return null;
    }

    // Top-level documents are never cached; only subresources are considered.
    if (request.isForMainFrame()) {
      return null;
    }

    String method = request.getMethod();
    // A null method is treated as GET; any other verb bypasses the cache.
    if (method != null && !"GET".equalsIgnoreCase(method)) {
      return null;
    }

    Uri uri = request.getUrl();
    String scheme = uri.getScheme();
    if (scheme == null) {
      return null;
    }
    String lowerScheme = scheme.toLowerCase(Locale.US);
    if (!"https".equals(lowerScheme) && !"http".equals(lowerScheme)) {
      return null;
    }

    // Dropping the fragment makes "icon.png#a" and "icon.png" share one entry, and this same
    // string is the URL actually fetched.
    String cacheKey = stripFragment(uri.toString());
    boolean imageRequest = isImageRequest(uri);
    // Tile rules are tested only when the image rules fail, so tileRequest marks requests that
    // need the broader tile MIME checks in isCacheableResponse.
    boolean tileRequest = !imageRequest && isTileRequest(uri);
    if (!imageRequest && !tileRequest) {
      return null;
    }

    Map<String, String> requestHeaders = request.getRequestHeaders();
    // Entries hold whole bodies and are always answered with a full 200, so partial-content
    // requests are left alone.
    if (hasHeader(requestHeaders, "Range")) {
      return null;
    }

    // compute runs atomically per key, so concurrent requests for one URL share a single
    // AtomicInteger whose count is how many are using it.
    AtomicInteger lock = inFlightLocks.compute(cacheKey, (k, held) -> {
      AtomicInteger holders = held == null ? new AtomicInteger() : held;
      holders.incrementAndGet();
      return holders;
    });

    try {
      // Callers for the same URL run one at a time: if two ask at once, the second waits here and
      // then finds the file the first stored, so the URL is downloaded once.
      synchronized (lock) {
        File cacheDir = getMediaCacheDir(view);
        File cachedFile = new File(cacheDir, sha256Hex(cacheKey));
        File metaFile = new File(cacheDir, sha256Hex(cacheKey) + ".mime");

        // A hit needs a non-empty body and the .mime file; an entry whose .mime is not yet written
        // is treated as a miss.
        if (cachedFile.isFile() && cachedFile.length() > 0 && metaFile.isFile()) {
          // Refreshing the timestamp on each hit is what makes eviction drop the least recently
          // used entries first.
          cachedFile.setLastModified(System.currentTimeMillis());
          String mime = readMimeFile(metaFile);
          if (mime != null && !mime.isEmpty()) {
            return buildCachedResponse(
                mime, cachedFile, matchingOrigin(cacheKey, getHeaderIgnoreCase(requestHeaders, "Origin")),
                cacheKey, requestHeaders);
          }
          // An entry whose type file is empty or unreadable is discarded and fetched again below.
          cachedFile.delete();
          metaFile.delete();
        }

        // The per-URL lock is still held here, but tryAcquire never blocks, so a full pool sends
        // the request straight back to the WebView.
        if (!downloadPermits.tryAcquire()) {
          return null;
        }

        try {
          return fetchAndCache(view, cacheKey, uri.getPath(), requestHeaders, tileRequest);
        } finally {
          downloadPermits.release();
        }
      }
    } catch (Throwable t) {
      // Any error, including an Error, becomes a bypass, so the WebView loads the request instead
      // of it failing.
      Log.w(TAG, "Image cache bypass for " + cacheKey, t);
      return null;
    } finally {
      // Decrements the holder count and returns null at zero, which removes the key so the map
      // does not grow with every URL ever seen.
      inFlightLocks.computeIfPresent(cacheKey, (k, held) -> held.decrementAndGet() == 0 ? null : held);
    }
  }

  private static WebResourceResponse fetchAndCache(
      WebView view,
      String cacheKey,
      String urlPath,
      Map<String, String> requestHeaders,
      boolean tileRequest)
      throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(cacheKey).openConnection();
    conn.setInstanceFollowRedirects(true);
    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
    conn.setReadTimeout(READ_TIMEOUT_MS);
    // Keeps HttpURLConnection from answering from or writing to its own response cache.
    conn.setUseCaches(false);
    conn.setRequestMethod("GET");

    // Forwards the WebView's request headers, minus those isSkippedHeader drops, and adds WebView
    // cookies when none were sent.
    applyRequestHeaders(conn, cacheKey, requestHeaders);

    // Ask the server for an uncompressed body.
    conn.setRequestProperty("Accept-Encoding", "identity");

    int code;
    try {
      // getResponseCode sends the request; on failure the connection is closed before the
      // exception reaches the intercept's catch, which bypasses the cache.
      code = conn.getResponseCode();
    } catch (IOException e) {
      conn.disconnect();
      throw e;
    }

    // Reduces e.g. "Image/PNG; charset=binary" to "image/png"; a missing header yields "".
    String mime = normalizeContentType(conn.getContentType());
    if ((mime == null || mime.isEmpty())
        && tileRequest
        && isVectorTilePath(urlPath)) {
      // Gives an untyped .pbf or .mvt tile a stored type, since an empty type read back from the
      // .mime file is treated as a miss.
      mime = "application/vnd.mapbox-vector-tile";
    }

    // Only a final 200 is stored, after redirects are followed; 304, 206 and error replies go back
    // to the WebView.
    if (code != HttpURLConnection.HTTP_OK || !isCacheableResponse(mime, urlPath, tileRequest)) {
      conn.disconnect();
      return null;
    }

    // The download bypasses the WebView's networking, so any Set-Cookie headers are copied into
    // its cookie store here.
    storeCookies(conn, cacheKey);

    File cacheDir = getMediaCacheDir(view);
    String hash = sha256Hex(cacheKey);
    // The body goes to a .part file first and is renamed only when complete, so a reader never
    // sees a partial file under the final name.
    File tempFile = new File(cacheDir, hash + ".part");
    File cachedFile = new File(cacheDir, hash);
    File metaFile = new File(cacheDir, hash + ".mime");

    boolean tooLarge = false;
    try (InputStream in = openResponseStream(conn);
        FileOutputStream out = new FileOutputStream(tempFile)) {
      byte[] buffer = new byte[8192];
      long total = 0;
      int read;
      while ((read = in.read(buffer)) != -1) {
        total += read;
        // The count is checked before writing, so the chunk that crosses the limit is not written;
        // a 21 MiB body stops once just over 20 MiB has been read.
        if (total > MAX_FILE_BYTES) {
          tooLarge = true;
          break;
        }
        out.write(buffer, 0, read);
      }
    } finally {
      conn.disconnect();
    }

    if (tooLarge) {
      tempFile.delete();
      return null;
    }

    // A zero-length file would never count as a hit, so it is not kept.
    if (!tempFile.isFile() || tempFile.length() == 0) {
      tempFile.delete();
      return null;
    }

    // File.renameTo is not guaranteed to replace an existing target, so any older copy is removed
    // first.
    if (cachedFile.exists() && !cachedFile.delete()) {
      tempFile.delete();
      return null;
    }
    if (!tempFile.renameTo(cachedFile)) {
      tempFile.delete();
      return null;
    }

    // The type file is written after the rename; until then the entry is still a miss at the
    // lookup step.
    writeString(metaFile, mime);
    // Eviction runs after every store, while this URL's lock is held.
    evictOldFiles(cacheDir);

    return buildCachedResponse(
        mime, cachedFile, matchingOrigin(cacheKey, getHeaderIgnoreCase(requestHeaders, "Origin")),
        cacheKey, requestHeaders);
  }

  /** Returns the Origin header when it names the same scheme, host and port as the URL, else null. */
  private static String matchingOrigin(String url, String origin) {
    // A request without Origin gets no echoed origin; buildCachedResponse then decides on a
    // wildcard.
    if (origin == null || origin.isEmpty()) {
      return null;
    }
    Uri target = Uri.parse(url);
    Uri source = Uri.parse(origin);
    String targetScheme = target.getScheme();
    String targetHost = target.getHost();
    if (targetScheme == null || targetHost == null
        || !targetScheme.equalsIgnoreCase(source.getScheme())
        || !targetHost.equalsIgnoreCase(source.getHost())
        || effectivePort(target) != effectivePort(source)) {
      return null;
    }
    return origin;
  }

  private static int effectivePort(Uri uri) {
    if (uri.getPort() != -1) {
      return uri.getPort();
    }
    // Any scheme other than https falls back to 80.
    return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  /**
   * Wraps the body in a Brotli or gzip decoder when the encoding header or the gzip magic bytes call for it.
   */
  private static InputStream openResponseStream(HttpURLConnection conn) throws IOException {
    String enc = conn.getContentEncoding();
    PushbackInputStream in =
        new PushbackInputStream(new BufferedInputStream(conn.getInputStream()), 2);
    String e = enc == null ? "" : enc.toLowerCase(Locale.US);
    // Brotli is chosen on a "br" substring in the encoding header, before any sniffing.
    if (e.contains("br")) {
      return new BrotliInputStream(in);
    }
    // Peeks at up to two bytes and pushes them back, so the decoder or caller still reads from the
    // first byte; on an empty body n is -1 and nothing is unread.
    byte[] magic = new byte[2];
    int n = in.read(magic);
    if (n > 0) {
      in.unread(magic, 0, n);
    }
    // Gzip is used when the header names it or the body starts with the two gzip magic bytes,
    // covering a server that compresses despite the identity request.
    if (e.contains("gzip") || (n == 2 && magic[0] == (byte) 0x1f && magic[1] == (byte) 0x8b)) {
      return new GZIPInputStream(in);
    }
    return in;
  }

  private static void evictOldFiles(File cacheDir) {
    File[] files = cacheDir.listFiles();
    if (files == null || files.length == 0) {
      return;
    }

    // Only data files count toward the cap; .mime and .part files are left out of the total.
    long total = 0;
    for (File file : files) {
      if (isCacheEntry(file)) {
        total += file.length();
      }
    }
    if (total <= MAX_CACHE_BYTES) {
      return;
    }

    // Sorted by lastModified, oldest first; hits refresh this time, so rarely used entries go
    // first.
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    // E.g. at 530 MiB against the 512 MiB cap, the oldest entries are deleted until the total is
    // at or under 512 MiB.
    for (File file : files) {
      if (total <= MAX_CACHE_BYTES) {
        break;
      }
      if (!isCacheEntry(file)) {
        continue;
      }
      long len = file.length();
      File meta = new File(cacheDir, file.getName() + ".mime");
      // The total drops only for a file actually deleted, and its .mime goes with it so no orphan
      // type remains.
      if (file.delete()) {
        total -= len;
        meta.delete();
      }
    }
  }

  private static boolean isCacheEntry(File file) {
    String name = file.getName();
    return file.isFile()
        && !name.endsWith(".mime")
        && !name.endsWith(".part");
  }

  private static boolean isCacheableResponse(
      String mime, String urlPath, boolean tileRequest) {
    if (isImageResponse(mime, urlPath)) {
      return true;
    }
    if (!tileRequest) {
      return false;
    }
    return isTileResponse(mime, urlPath);
  }

  /** True for common image types, including SVG served as XML or text. */
  private static boolean isImageResponse(String mime, String urlPath) {
    String path = urlPath == null ? "" : urlPath.toLowerCase(Locale.US);
    if (mime == null || mime.isEmpty()) {
      return isImagePath(path);
    }
    if (mime.startsWith("image/")) {
      return true;
    }
    // SVG sent as XML or text is kept only when the path ends in .svg.
    if (path.endsWith(".svg") && (mime.contains("xml") || mime.startsWith("text/"))) {
      return true;
    }
    // A generic binary type is accepted only with an image file extension.
    if (isImagePath(path)
        && ("application/octet-stream".equals(mime) || "binary/octet-stream".equals(mime))) {
      return true;
    }
    return false;
  }

  /** Vector tiles (gzip, protobuf, etc.); text, JSON, HTML and XML are rejected. */
  private static boolean isTileResponse(String mime, String urlPath) {
    if (mime == null || mime.isEmpty()) {
      return isVectorTilePath(urlPath);
    }
    // Textual types are rejected first, so a JSON or HTML body is never stored even on a .pbf
    // path.
    if (mime.startsWith("text/")
        || mime.contains("json")
        || mime.contains("html")
        || mime.contains("xml")) {
      return false;
    }
    return mime.startsWith("image/")
        || mime.contains("protobuf")
        || mime.contains("mapbox-vector-tile")
        || mime.contains("octet-stream")
        || "application/gzip".equals(mime)
        || "application/x-gzip".equals(mime)
        || isVectorTilePath(urlPath);
  }

  private static boolean isImagePath(String path) {
    return path.endsWith(".png")
        || path.endsWith(".jpg")
        || path.endsWith(".jpeg")
        || path.endsWith(".gif")
        || path.endsWith(".webp")
        || path.endsWith(".svg")
        || path.endsWith(".ico")
        || path.endsWith(".avif")
        || path.endsWith(".bmp")
        || path.endsWith(".heic")
        || path.endsWith(".heif");
  }

  private static boolean isVectorTilePath(String path) {
    if (path == null) {
      return false;
    }
    String lower = path.toLowerCase(Locale.US);
    return lower.endsWith(".pbf") || lower.endsWith(".mvt");
  }

  static boolean isImageRequest(Uri uri) {
    if (uri == null) {
      return false;
    }

    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
    if (isImagePath(path)) {
      return true;
    }

    // Substring checks, so any path containing these fragments counts.
    if (path.contains("/_next/image")
        || path.contains("favicon")
        || path.contains("apple-touch-icon")) {
      return true;
    }

    // Whole-segment matches: "/static/img/a" qualifies through "img", "/imgs/a" does not.
    String[] segments = path.split("/");
    for (String segment : segments) {
      if ("images".equals(segment)
          || "image".equals(segment)
          || "img".equals(segment)
          || "icons".equals(segment)
          || "icon".equals(segment)
          || "photos".equals(segment)
          || "photo".equals(segment)
          || "avatars".equals(segment)
          || "avatar".equals(segment)
          || "uploads".equals(segment)) {
        return true;
      }
    }

    return false;
  }

  static boolean isTileRequest(Uri uri) {
    if (uri == null) {
      return false;
    }

    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
    // A .pbf or .mvt path counts as a tile on its own, without the host or segment checks.
    if (isVectorTilePath(path)) {
      return true;
    }

    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
    // Other paths need the z/x/y shape or x, y and z query parameters, and then also a tile-like
    // path segment or host.
    if (!tilePathPattern.matcher(path).find() && !hasXyzQuery(uri)) {
      return false;
    }
    return hasTilePathSegment(path) || isTileHost(host);
  }

  private static boolean hasXyzQuery(Uri uri) {
    return uri.getQueryParameter("x") != null
        && uri.getQueryParameter("y") != null
        && uri.getQueryParameter("z") != null;
  }

  private static boolean hasTilePathSegment(String path) {
    // Substring tests, so "/tiles" and "/vtx" also match.
    return path.contains("/tile")
        || path.contains("/vt")
        || path.contains("/vector")
        || path.contains("/maps/");
  }

  private static boolean isTileHost(String host) {
    // Substring and suffix tests on the lowercased host; a host containing "tile" anywhere
    // qualifies.
    return host.contains("tile")
        || host.contains("mapbox")
        || host.contains("maptiler")
        || host.contains("maplibre")
        || host.contains("openstreetmap")
        || host.contains("carto")
        || host.contains("stadiamaps")
        || host.contains("arcgis")
        || host.contains("neshan")
        || host.contains("map.ir")
        || host.contains("mapir")
        || host.endsWith("google.com")
        || host.endsWith("googleapis.com")
        || host.endsWith("gstatic.com");
  }

  private static String normalizeContentType(String mime) {
    if (mime == null) {
      return "";
    }
    // Drops parameters after the first semicolon, then trims and lowercases.
    int semi = mime.indexOf(';');
    if (semi >= 0) {
      mime = mime.substring(0, semi);
    }
    return mime.trim().toLowerCase(Locale.US);
  }

  private static void applyRequestHeaders(
      HttpURLConnection conn, String urlString, Map<String, String> headers) {
    boolean hasCookie = false;
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        String name = entry.getKey();
        String value = entry.getValue();
        // Null names or values and the skipped headers are never forwarded.
        if (name == null || value == null || isSkippedHeader(name)) {
          continue;
        }
        // Header names are compared case-insensitively so the WebView's cookies are not added on
        // top of an explicit Cookie header.
        if ("cookie".equals(name.toLowerCase(Locale.US))) {
          hasCookie = true;
        }
        try {
          // setRequestProperty rejects some names and values with IllegalArgumentException; those
          // headers are dropped and the rest still sent.
          conn.setRequestProperty(name, value);
        } catch (IllegalArgumentException ignored) {
          // Skip invalid header values.
        }
      }
    }
    if (!hasCookie) {
      try {
        // A CookieManager failure leaves the request without cookies rather than failing it.
        String cookies = CookieManager.getInstance().getCookie(urlString);
        if (cookies != null && !cookies.isEmpty()) {
          conn.setRequestProperty("Cookie", cookies);
        }
      } catch (Exception ignored) {
        // Cookies are optional; continue without them.
      }
    }
  }

  /** True when a fetch of the URL carries the user's cookies, its own or the WebView's. */
  private static boolean sendsCookies(String urlString, Map<String, String> headers) {
    // Mirrors applyRequestHeaders: an explicit Cookie header or WebView cookies for the URL mean
    // the fetch carried credentials.
    if (hasHeader(headers, "Cookie")) {
      return true;
    }
    try {
      String cookies = CookieManager.getInstance().getCookie(urlString);
      return cookies != null && !cookies.isEmpty();
    } catch (Exception ignored) {
      return false;
    }
  }

  private static boolean isSkippedHeader(String name) {
    String lower = name.toLowerCase(Locale.US);
    // Connection-managed headers are not forwarded; range and validator headers could bring 206 or
    // 304 replies, which are never stored; Accept-Encoding is replaced with identity.
    return "host".equals(lower)
        || "connection".equals(lower)
        || "content-length".equals(lower)
        || "range".equals(lower)
        || "if-none-match".equals(lower)
        || "if-modified-since".equals(lower)
        || "accept-encoding".equals(lower);
  }

  private static void storeCookies(HttpURLConnection conn, String urlString) {
    try {
      List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
      if (setCookies != null) {
        CookieManager manager = CookieManager.getInstance();
        for (String cookie : setCookies) {
          if (cookie != null && !cookie.isEmpty()) {
            manager.setCookie(urlString, cookie);
          }
        }
        manager.flush();
      }
    } catch (Exception ignored) {
      // Best-effort only.
    }
  }

  private static WebResourceResponse buildCachedResponse(
      String mime, File file, String origin, String urlString, Map<String, String> requestHeaders)
      throws FileNotFoundException {
    Map<String, String> headers = new HashMap<>();
    // A matching origin is echoed with credentials allowed, and Vary marks the response as
    // differing by Origin.
    if (origin != null && !origin.isEmpty()) {
      headers.put("Access-Control-Allow-Origin", origin);
      headers.put("Access-Control-Allow-Credentials", "true");
      headers.put("Vary", "Origin");
    } else if (!sendsCookies(urlString, requestHeaders)) {
      // Any origin may read what the user's cookies do not reach; what they reach stays same-origin.
      headers.put("Access-Control-Allow-Origin", "*");
    }
    // 31536000 seconds is 365 days.
    headers.put("Cache-Control", "public, max-age=31536000");
    headers.put("Content-Length", Long.toString(file.length()));

    // Only SVG and text types get a UTF-8 charset; binary images get none.
    String encoding = mime.contains("svg") || mime.startsWith("text/") ? "utf-8" : null;
    // The WebView takes the opened FileInputStream as the response body.
    return new WebResourceResponse(
        mime, encoding, HttpURLConnection.HTTP_OK, "OK", headers, new FileInputStream(file));
  }

  private static File getMediaCacheDir(WebView view) {
    // Lives under the app's private files directory, shared by every WebView in the app.
    File dir = new File(view.getContext().getApplicationContext().getFilesDir(), CACHE_DIR_NAME);
    // isDirectory is checked again in case another thread created it between the calls; a failure
    // is only logged, and later file writes then throw into the intercept's catch.
    if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
      Log.w(TAG, "Could not create " + dir.getAbsolutePath());
    }
    return dir;
  }

  private static String stripFragment(String url) {
    int fragment = url.indexOf('#');
    return fragment >= 0 ? url.substring(0, fragment) : url;
  }

  private static String sha256Hex(String value) {
    try {
      // Yields 64 lowercase hex characters, one pair per digest byte.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(hash.length * 2);
      for (byte b : hash) {
        hex.append(String.format(Locale.US, "%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      // Falls back to the hex of String.hashCode, which is shorter and can collide between URLs.
      return Integer.toHexString(value.hashCode());
    }
  }

  private static void writeString(File file, String value) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(value.getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String readMimeFile(File metaFile) {
    try (FileInputStream in = new FileInputStream(metaFile)) {
      // One read of at most 128 bytes; longer content is truncated, and the result is trimmed.
      byte[] buffer = new byte[128];
      int read = in.read(buffer);
      if (read <= 0) {
        return null;
      }
      return new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      return null;
    }
  }

  private static String getHeaderIgnoreCase(Map<String, String> headers, String name) {
    if (headers == null) {
      return null;
    }
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      // The first key matching case-insensitively wins; null keys are skipped.
      if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
        return entry.getValue();
      }
    }
    return null;
  }

  private static boolean hasHeader(Map<String, String> headers, String name) {
    // A header present with a null value counts as absent.
    return getHeaderIgnoreCase(headers, name) != null;
  }
}
