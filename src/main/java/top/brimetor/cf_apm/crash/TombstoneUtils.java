/*
 * Turns crash tombstone files into CrashEvent objects and keeps their directory bounded.
 * listCrashReports lists tombstones and skips any that have a ".rtd" marker beside them. It parses
 * the rest through parseTombstone, which reads TombstoneParser fields and branches on the java,
 * native or anr crash type, then trims the directory. trimTombstones deletes files whose name
 * timestamp is more than 30 days old. While the remaining size is still above 1000 MiB, it deletes
 * tombstones oldest first, together with their markers. markTombstonesDone creates those markers,
 * so later listings skip the marked files.
 */
package top.brimetor.cf_apm.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xcrash.TombstoneParser;

public abstract class TombstoneUtils {
    public static void trimTombstones(File dir) {
        // 1000 × 1024 × 1024 bytes is 1000 MiB. The month is a fixed 30 days, which is
        // 2,592,000,000 ms.
        final long MAX_TOMBSTONE_DIR_SIZE = 1000L * 1024L * 1024L;
        final long A_MONTH_IN_MILLIS = 1000L * 60L * 60L * 24L * 30L;

        // listFiles gives null when dir is not a readable directory; that case and an empty
        // directory both return here.
        File[] tombstones = dir.listFiles();
        if (tombstones == null || tombstones.length == 0) {
            return;
        }

        long totalSize = 0;
        long now = System.currentTimeMillis();
        List<File> deletable = new ArrayList<>();
        for (File file : tombstones) {
            // Subdirectories are neither counted toward the size nor considered for deletion.
            if (file == null || !file.isFile()) {
                continue;
            }
            long fileTs = parseFileTimestamp(file);
            // A timestamp of 0 means the name had none, so such files never expire by age. Any
            // file whose name timestamp is 31 days old is deleted here, tombstone or not. It is
            // dropped from the size total even if the delete fails.
            if (fileTs > 0 && (now - fileTs) > A_MONTH_IN_MILLIS) {
                boolean ok = file.delete();
                CrashEnv.getLogger().i("CrashCollector", "delete expire file: " + file.getAbsolutePath() + ", result: " + ok);
                continue;
            }
            // Every remaining file counts toward the size, including markers and other files, but
            // only tombstones become deletion candidates.
            totalSize += file.length();
            if (isTombstone(file)) {
                deletable.add(file);
            }
        }

        // When over the limit with no tombstone candidates, nothing can be freed, so the method
        // stops.
        if (totalSize <= MAX_TOMBSTONE_DIR_SIZE || deletable.isEmpty()) {
            return;
        }

        // oldest first; files without a timestamp in their name fall back to lastModified
        Collections.sort(deletable, (a, b) -> {
            long at = parseFileTimestamp(a);
            long bt = parseFileTimestamp(b);
            if (at <= 0) {
                at = a.lastModified();
            }
            if (bt <= 0) {
                bt = b.lastModified();
            }
            return Long.compare(at, bt);
        });

        // The limit is checked before each deletion, so deleting stops as soon as the total fits.
        for (File file : deletable) {
            if (totalSize <= MAX_TOMBSTONE_DIR_SIZE) {
                break;
            }
            // Freed bytes include the marker, whose size was already counted in totalSize. A
            // failed delete returns 0 and leaves the total unchanged.
            long freed = deleteOversized(file);
            if (freed > 0) {
                totalSize -= freed;
            }
        }

        // The total can remain over the limit when non-tombstone files fill the directory or
        // deletions fail.
        if (totalSize > MAX_TOMBSTONE_DIR_SIZE) {
            CrashEnv.getLogger().i("CrashCollector", "tombstone dir still over size limit: " + totalSize);
        }
    }

    /**
     * The file size is read before deleting, because a deleted file reports length 0. The marker
     * is removed only after the tombstone itself is deleted, and its size is added only if it is
     * deleted too.
     */
    public static long deleteOversized(File f) {
        long deletedSize = f.length();
        boolean ok = f.delete();
        CrashEnv.getLogger().i("CrashCollector", "delete oversize file: " + f.getAbsolutePath() + ", result: " + ok);
        if (!ok) {
            return 0;
        }
        File mark = new File(f.getAbsolutePath() + ".rtd");
        if (mark.exists()) {
            long markSize = mark.length();
            if (mark.delete()) {
                deletedSize += markSize;
            }
        }
        return deletedSize;
    }

    /**
     * Returns the trimmed text between the first '(' and the first ')', so "a ( b c ) d" gives "b
     * c". With no such pair, or with ')' before '(', it returns the whole trimmed string; null or
     * empty input gives "".
     */
    public static String extractParenthesized(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        int left = raw.indexOf('(');
        int right = raw.indexOf(')');
        if (left >= 0 && right > left) {
            return raw.substring(left + 1, right).trim();
        }
        return raw.trim();
    }

    /**
     * A name needs at least three "_" parts, and its second part is read as microseconds. For
     * example, "tombstone_1700000000000000_x" gives 1700000000000 ms. Names with fewer parts or a
     * non-numeric second part give 0, which callers treat as having no timestamp.
     */
    public static long parseFileTimestamp(File f) {
        String name = f.getName();
        String[] parts = name.split("_");
        if (parts.length <= 2) {
            return 0;
        }
        String microPart = parts[1];
        try {
            long micro = Long.parseLong(microPart);
            return micro / 1000L;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static long parseTimeMillis(String timeStr) {
        // A new SimpleDateFormat is built per call because that class is not thread-safe. The Z
        // field expects an offset such as +0800.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            // A null timeStr throws here and lands in the catch. A missing or malformed time
            // therefore falls back to the current time rather than 0.
            Date date = formatter.parse(timeStr);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception e) {
            CrashEnv.getLogger().e("CrashCollector", e.toString());
        }
        return System.currentTimeMillis();
    }

    public static long getStartTime(Map<String, String> info) {
        // A missing "Start time" key yields the current time through parseTimeMillis.
        return parseTimeMillis(info.get("Start time"));
    }

    public static long getCrashTime(Map<String, String> info) {
        return parseTimeMillis(info.get("Crash time"));
    }

    public static boolean isTombstone(File file) {
        // Markers share the "tombstone_" prefix, so the ".rtd" suffix must be excluded explicitly.
        return file.getName().startsWith("tombstone_") && !file.getName().endsWith(".rtd");
    }

    // a ".rtd" sibling file marks a tombstone as already reported
    public static void markTombstonesDone(List<String> filePaths) {
        for (String path : filePaths) {
            File source = new File(path);
            // Paths with no file are skipped, so no orphan marker is created. An existing marker
            // is left as is.
            if (!source.exists()) {
                continue;
            }
            File marker = new File(path + ".rtd");
            if (marker.exists()) {
                continue;
            }
            try {
                // createNewFile returns false if the marker appeared in the meantime; exceptions
                // are logged, and the loop moves on to the next path.
                boolean created = marker.createNewFile();
                CrashEnv.getLogger().i("CrashCollector", "mark tombstone done: " + source.getName() + ", result: " + created);
            } catch (Exception e) {
                CrashEnv.getLogger().w("CrashCollector", "mark tombstone failed", e);
            }
        }
    }

    /**
     * Returns null for a null path, an unknown crash type or any Throwable during parsing. A
     * missing "Crash type" value throws in the switch, so it also ends as null.
     */
    public static CrashEvent parseTombstone(String filePath) {
        if (filePath == null) {
            return null;
        }
        try {
            Map<String, String> resultMap = TombstoneParser.parse(filePath, null);
            String processName = resultMap.get("pname");
            String threadName = resultMap.get("tname");
            String appVer = resultMap.get("App version");
            long appStartTime = getStartTime(resultMap);
            long errorTime = getCrashTime(resultMap);
            String stacktrace = resultMap.get("java stacktrace");
            String backtrace = resultMap.get("backtrace");
            String crashType = resultMap.get("Crash type");

            CrashType type;
            String msg;
            String errInfo = null;
            String trackId = null;
            String errType = null;

            switch (crashType) {
                case "java":
                    type = CrashType.Java;
                    if (stacktrace == null) {
                        msg = null;
                        break;
                    }
                    String[] split = stacktrace.split("\n");
                    if (split.length > 0) {
                        // The first stack line is split at its first colon only.
                        // "java.lang.IllegalStateException: bad state" gives type
                        // "java.lang.IllegalStateException" and message " bad state", leading
                        // space kept. A line without a colon becomes the type with a null message.
                        String[] errInfos = split[0].split(":", 2);
                        if (errInfos.length == 2) {
                            errType = errInfos[0];
                            msg = errInfos[1];
                        } else if (errInfos.length == 1) {
                            errType = errInfos[0];
                            msg = null;
                        } else {
                            msg = null;
                        }
                    } else {
                        msg = null;
                    }
                    break;
                case "native": {
                    type = CrashType.Native;
                    String signal = resultMap.get("signal");
                    String code = resultMap.get("code");
                    // The signal and code names are combined. For example, signal "x (A)" with
                    // code "y (B)" gives "A(B)". Any "|" in the result is then replaced with "I".
                    String signalName = extractParenthesized(signal);
                    String codeName = extractParenthesized(code);
                    if (!TextUtils.isEmpty(codeName)) {
                        signalName = signalName + "(" + codeName + ")";
                    }
                    if (!TextUtils.isEmpty(signalName)) {
                        signalName = signalName.replaceAll("\\|", "I");
                    }
                    errType = signalName;
                    String abortMessage = resultMap.get("Abort message");
                    if (!TextUtils.isEmpty(abortMessage)) {
                        abortMessage = abortMessage.replaceAll("\\|", "I");
                    }
                    msg = abortMessage;
                    // The track id is the SHA-256 of the whole tombstone file, so byte-identical
                    // files get the same id; a hashing failure makes the whole parse return null.
                    trackId = FileHasher.sha256Hex(new File(filePath));
                    break;
                }
                case "anr": {
                    type = CrashType.Anr;
                    // The thread is forced to "main", and the stacktrace is replaced by the main
                    // thread's block from "other threads"; the backtrace stays as parsed.
                    threadName = "main";
                    String otherThreadsMessage = resultMap.get("other threads");
                    String mainThreadMessage;
                    // The message and track log come from the system's not-responding record for
                    // this process. If there is none, the message is fixed text and the track log
                    // is null.
                    ActivityManager.ProcessErrorStateInfo errorState = findOwnErrorState(CrashEnv.getContext());
                    if (errorState != null) {
                        mainThreadMessage = errorState.shortMsg;
                        errInfo = errorState.shortMsg;
                    } else {
                        mainThreadMessage = "XCRASH ANR MSG USE LASER TO GET MORE INFO";
                        errInfo = null;
                    }
                    stacktrace = extractMainThread(otherThreadsMessage);
                    errType = "anr";
                    msg = mainThreadMessage;
                    break;
                }
                default:
                    CrashEnv.getLogger().w("CrashCollector", "unknown crash type: " + crashType);
                    return null;
            }

            // Fields no branch assigned stay null: the track log is set only for anr, the track id
            // only for native, and errType can be null for java.
            return new CrashEvent.CrashEventBuilder()
                    .setType(type)
                    .setAppVer(appVer)
                    .setProcessName(processName)
                    .setThreadName(threadName)
                    .setAppStartTime(appStartTime)
                    .setErrorTime(errorTime)
                    .setErrorType(errType)
                    .setErrorMsg(msg)
                    .setStacktrace(stacktrace)
                    .setBacktrace(backtrace)
                    .setTrackLog(errInfo)
                    .setTrackId(trackId)
                    .setFilePath(filePath)
                    .build();
        } catch (Throwable e) {
            CrashEnv.getLogger().e("CrashCollector", e.toString());
            return null;
        }
    }

    /**
     * Returns the first error-state entry that has this process's pid and the NOT_RESPONDING
     * condition. It returns null for a null context, a missing ActivityManager, a null error list
     * or no match.
     */
    public static android.app.ActivityManager.ProcessErrorStateInfo findOwnErrorState(android.content.Context context) {
        if (context == null) {
            return null;
        }
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        int myPid = android.os.Process.myPid();
        java.util.List<android.app.ActivityManager.ProcessErrorStateInfo> errorList = am.getProcessesInErrorState();
        if (errorList != null) {
            for (android.app.ActivityManager.ProcessErrorStateInfo info : errorList) {
                if (info.pid == myPid && info.condition == android.app.ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Collects lines from one starting with "\"main\"" up to the next empty line. A later "main"
     * line would start collecting again. Given lines "\"main\" prio=5", "  at a.b", "" and
     * "\"t2\"", the result is the first two, each ending in "\n". Null or empty input gives "",
     * and every "|" in the output becomes "&".
     */
    public static String extractMainThread(String stacktrace) {
        StringBuilder mainThread = new StringBuilder();
        if (!TextUtils.isEmpty(stacktrace)) {
            stacktrace = stacktrace.trim();
            String[] lines = stacktrace.split("\n");
            boolean main = false;
            for (String line : lines) {
                if (line.startsWith("\"main\"")) {
                    main = true;
                }
                if (TextUtils.isEmpty(line)) {
                    main = false;
                }
                if (main) {
                    mainThread.append(line);
                    mainThread.append("\n");
                }
            }
        }
        return mainThread.toString().replaceAll("\\|", "&");
    }

    public static List<CrashEvent> listCrashReports() {
        List<CrashEvent> out = new ArrayList<>();
        try {
            // A null listing throws on files.length; the outer catch logs it and returns whatever
            // was collected.
            File[] files = TombstoneFiles.listTombstones();
            CrashEnv.getLogger().i("CrashCollector", "size = " + files.length);
            if (files.length != 0) {
                for (File file : files) {
                    // Each file has its own try, so one unreadable tombstone does not stop the
                    // others from being parsed.
                    try {
                        File markerFile = new File(file.getPath() + ".rtd");
                        if (!markerFile.exists()) {
                            CrashEvent eventPart = parseTombstone(file.getPath());
                            if (eventPart != null) {
                                out.add(eventPart);
                            }
                        }
                    } catch (Exception e) {
                        CrashEnv.getLogger().w("CrashCollector", "parse tombstones failed", e);
                    }
                }

                // Trimming runs after the parse loop, so every listed file is read before any are
                // deleted. Trimming ignores markers, so an unreported tombstone can still be
                // removed for age or size.
                String tombstoneDirPath = CrashEnv.getTombstoneDir();
                if (!TextUtils.isEmpty(tombstoneDirPath)) {
                    File tombstoneDir = new File(tombstoneDirPath);
                    if (tombstoneDir.exists()) {
                        trimTombstones(tombstoneDir);
                    }
                }
            }
        } catch (Exception e) {
            CrashEnv.getLogger().w("CrashCollector", "report failed: " + e);
        }
        return out;
    }
}
