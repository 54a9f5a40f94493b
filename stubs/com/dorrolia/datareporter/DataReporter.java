// Working JVM replacement for the luojilab DataReporter (libdata-reporter.so, JNI, not served): a queue persisted
// as one file per record under cachePath, handed to IReport.upload in batches from a daemon worker thread.
package com.dorrolia.datareporter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DataReporter {
  private static final AtomicLong KEYS = new AtomicLong(System.currentTimeMillis());
  private static final long MAX_RETRY_MS = 15 * 60 * 1000L;
  /** An unanswered batch is sent again after this: longer than the callers' 15 s call timeout. */
  private static final long IN_FLIGHT_MS = 20 * 1000L;

  private final File dir;
  private final IReport report;
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "DataReporter");
    t.setDaemon(true);
    return t;
  });
  private long expiredSeconds = 30L * 24 * 60 * 60;
  private int reportCount = 50;
  private long reportingIntervalMs = 1000;
  private long fileMaxSize = 1024 * 1024;
  private long retryIntervalMs = 3000;
  private long seq;
  private boolean started;
  /** The batch in flight (key 0: none), when it was handed over, and the failures in a row. */
  private long inFlightKey;
  private List<File> inFlight = new ArrayList<>();
  private long inFlightSince;
  private int failures;
  private long retryAt;

  private DataReporter(String cachePath, IReport report) {
    this.dir = new File(cachePath);
    this.report = report;
    dir.mkdirs();
  }

  public static DataReporter makeDataReporter(String uuid, String cachePath, String encryptKey, IReport report) {
    return new DataReporter(cachePath, report);
  }

  public synchronized void setExpiredTime(long seconds) { expiredSeconds = seconds; }
  public synchronized void setReportCount(int count) { reportCount = Math.max(1, count); }
  public synchronized void setReportingInterval(long ms) { reportingIntervalMs = Math.max(1, ms); }
  public synchronized void setFileMaxSize(int bytes) { fileMaxSize = bytes; }
  /** The first retry waits this many seconds; each further failure in a row adds 5 s, up to 15 min. */
  public synchronized void setRetryInterval(int seconds) { retryIntervalMs = seconds * 1000L; }

  public synchronized void start() {
    if (started) return;
    started = true;
    worker.scheduleWithFixedDelay(this::tick, reportingIntervalMs, reportingIntervalMs, TimeUnit.MILLISECONDS);
  }

  /** Runs now what waits: a pending retry is not waited for (a batch in flight stays in flight). */
  public void reaWaken() {
    synchronized (this) {
      retryAt = 0;
    }
    worker.execute(this::tick);
  }

  public synchronized void push(byte[] data) {
    if (data == null || data.length > fileMaxSize) return;
    dir.mkdirs();
    try {
      Files.write(new File(dir, String.format("%020d-%010d.rec", System.currentTimeMillis(), seq++)).toPath(), data);
    } catch (Exception e) {
      return;
    }
    List<File> files = records();
    long total = 0;
    for (File f : files) total += f.length();
    for (int i = 0; total > fileMaxSize && i < files.size(); i++) {
      total -= files.get(i).length();
      files.get(i).delete();
    }
  }

  public synchronized void uploadSucess(long key) {
    if (key == 0 || key != inFlightKey) return;
    for (File f : inFlight) f.delete();
    failures = 0;
    release();
  }

  public synchronized void uploadFailed(long key) {
    if (key == 0 || key != inFlightKey) return;
    failures++;
    retryAt = System.currentTimeMillis() + retryDelay();
    release();
  }

  private long retryDelay() {
    return Math.min(retryIntervalMs + 5000L * Math.max(0, failures - 1), MAX_RETRY_MS);
  }

  private void release() {
    inFlightKey = 0;
    inFlight = new ArrayList<>();
  }

  private List<File> records() {
    File[] files = dir.listFiles((d, name) -> name.endsWith(".rec"));
    if (files == null) return new ArrayList<>();
    Arrays.sort(files);
    return new ArrayList<>(Arrays.asList(files));
  }

  private void tick() {
    long key;
    byte[][] batch;
    synchronized (this) {
      long now = System.currentTimeMillis();
      if (inFlightKey != 0 && now - inFlightSince >= IN_FLIGHT_MS) release();
      if (inFlightKey != 0 || now < retryAt) return;
      List<File> picked = new ArrayList<>();
      List<byte[]> data = new ArrayList<>();
      for (File f : records()) {
        if (picked.size() >= reportCount) break;
        long pushedAt = Long.parseLong(f.getName().substring(0, 20));
        if (now - pushedAt > expiredSeconds * 1000L) {
          f.delete();
          continue;
        }
        try {
          data.add(Files.readAllBytes(f.toPath()));
          picked.add(f);
        } catch (Exception e) {
          f.delete();
        }
      }
      if (picked.isEmpty()) return;
      key = KEYS.incrementAndGet();
      inFlightKey = key;
      inFlight = picked;
      inFlightSince = now;
      batch = data.toArray(new byte[0][]);
    }
    try {
      report.upload(key, batch);
    } catch (Throwable e) {
      uploadFailed(key);
    }
  }
}
