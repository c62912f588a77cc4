/*
 * Lets the web layer check for Health Connect, ask for read permissions, and pull heart-rate
 * samples (with workout flags) and heart-rate-variability samples for a time window. Each read
 * first checks supported() and the matching permission, and resolves an empty samples list without
 * reading when either fails. Otherwise it hands off to the nested Api34 class, which issues
 * asynchronous Health Connect requests and resolves the call from their callbacks on the main
 * executor. A heart-rate read chains a second exercise-session read whose sessions mark samples
 * taken during or just after a workout. Permission requests finish in annotated callbacks that
 * look only at the primary alias.
 */
package za.co.calvetra.app;

import android.content.Context;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.os.Build;
import android.os.OutcomeReceiver;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Capacitor bridge to Health Connect heart rate, exercise and HRV reads (Android 14 +).
 * Reads happen on demand; there is no background reader.
 */
@CapacitorPlugin(
        name = "GuardRouteHeart",
        permissions = {
                @Permission(alias = "heart", strings = { "android.permission.health.READ_HEART_RATE" }),
                @Permission(alias = "exercise", strings = { "android.permission.health.READ_EXERCISE" }),
                @Permission(alias = "hrv", strings = { "android.permission.health.READ_HEART_RATE_VARIABILITY" })
        }
)
public final class GuardRouteHeartPlugin extends Plugin {

    // =====================================================================
    // AVAILABILITY + PERMISSION
    // =====================================================================

    @PluginMethod
    public void available(PluginCall call) {
        // Resolves {available, source}. available is false below API 34 or when the Health Connect
        // system service is absent, and source is always "health_connect".
        JSObject result = new JSObject();
        result.put("available", supported());
        result.put("source", "health_connect");
        call.resolve(result);
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // Without Health Connect the call resolves granted:false rather than rejecting, so callers
        // need no error handling for this case.
        if (!supported()) {
            granted(call, false);
            return;
        }
        // An already-granted heart-rate permission short-circuits even if exercise was never
        // granted; exercise is only ever asked for alongside heart rate.
        if (getPermissionState("heart") == PermissionState.GRANTED) {
            granted(call, true);
            return;
        }
        // Asks for heart rate and exercise in one prompt; Capacitor calls accessResult, found by
        // that name, once the user answers.
        requestPermissionForAliases(new String[] { "heart", "exercise" }, call, "accessResult");
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        // Only heart rate decides the answer. A user who denies exercise still gets granted:true,
        // and recent() then returns samples with every workout flag false.
        granted(call, getPermissionState("heart") == PermissionState.GRANTED);
    }

    // Shared by both permission flows, and by the unsupported and already-granted shortcuts;
    // resolves {granted: value}.
    private void granted(PluginCall call, boolean value) {
        JSObject result = new JSObject();
        result.put("granted", value);
        call.resolve(result);
    }

    // =====================================================================
    // READ
    // =====================================================================

    @PluginMethod
    public void recent(PluginCall call) {
        // Missing support or missing heart-rate permission resolves an empty samples array, so
        // callers cannot tell this apart from a window with no readings.
        if (!supported() || getPermissionState("heart") != PermissionState.GRANTED) {
            JSObject empty = new JSObject();
            empty.put("samples", new JSArray());
            call.resolve(empty);
            return;
        }
        // Exercise permission is optional. Without it no session read is made and no sample is
        // flagged as a workout.
        boolean readExercise = getPermissionState("exercise") == PermissionState.GRANTED;

        // If an explicit window is given, use it. Otherwise fall back to a
        // trailing-minutes poll window.
        if (call.getData().has("from")) {
            // Times are epoch milliseconds. "to" defaults to the current time, and a "from" that
            // optLong cannot read as a number becomes 0, the epoch.
            long fromMs = call.getData().optLong("from", 0L);
            long toMs = call.getData().optLong("to", System.currentTimeMillis());
            int limit = call.getInt("limit", 1000);
            // The limit becomes the Health Connect page size, clamped to 1..5000, so 0 becomes 1
            // and 9000 becomes 5000. It caps records, not samples, because one record can carry
            // many samples.
            Api34.readRange(getContext(), Instant.ofEpochMilli(fromMs), Instant.ofEpochMilli(toMs), Math.max(1, Math.min(5000, limit)), readExercise, call);
            return;
        }

        // Without "from", the window trails the current time. The 15-minute default, or any given
        // value, is clamped to 1..120 minutes, so 0.5 becomes 1 and 300 becomes 120.
        double minutes = call.getDouble("minutes", 15.0d);
        Api34.read(getContext(), Math.max(1, Math.min(120, minutes)), readExercise, call);
    }

    // =====================================================================
    // READ — HEART RATE VARIABILITY
    // =====================================================================

    @PluginMethod
    public void requestHrvAccess(PluginCall call) {
        // Same shape as requestAccess, but for the HRV alias, with heart rate requested in the
        // same prompt.
        if (!supported()) {
            granted(call, false);
            return;
        }
        if (getPermissionState("hrv") == PermissionState.GRANTED) {
            granted(call, true);
            return;
        }
        requestPermissionForAliases(new String[] { "hrv", "heart" }, call, "hrvAccessResult");
    }

    @PermissionCallback
    private void hrvAccessResult(PluginCall call) {
        // Only the HRV permission decides the result, whatever the user answers for heart rate.
        granted(call, getPermissionState("hrv") == PermissionState.GRANTED);
    }

    @PluginMethod
    public void hrv(PluginCall call) {
        // Mirrors recent(): no support or no HRV permission resolves empty samples rather than
        // rejecting.
        if (!supported() || getPermissionState("hrv") != PermissionState.GRANTED) {
            JSObject empty = new JSObject();
            empty.put("samples", new JSArray());
            call.resolve(empty);
            return;
        }
        if (call.getData().has("from")) {
            long fromMs = call.getData().optLong("from", 0L);
            long toMs = call.getData().optLong("to", System.currentTimeMillis());
            // Explicit windows default to 500 records, clamped to 1..2000.
            int limit = call.getInt("limit", 500);
            Api34.readHrvRange(getContext(), Instant.ofEpochMilli(fromMs), Instant.ofEpochMilli(toMs), Math.max(1, Math.min(2000, limit)), call);
            return;
        }
        // The trailing window defaults to 240 minutes (four hours) and is clamped to 5..720
        // minutes, so it reaches at most 43200 seconds, twelve hours, back.
        double minutes = call.getDouble("minutes", 240.0d);
        Api34.readHrv(getContext(), Math.max(5, Math.min(720, minutes)), call);
    }

    // =====================================================================
    // BACKGROUND
    // =====================================================================

    @PluginMethod
    public void startBackground(PluginCall call) {
        // Always resolves background:false without starting anything, and stopBackground resolves
        // with no data.
        JSObject result = new JSObject();
        result.put("background", false);
        call.resolve(result);
    }

    @PluginMethod
    public void stopBackground(PluginCall call) {
        call.resolve();
    }

    private boolean supported() {
        // The version test runs first, and && short-circuits, so Api34.manager is only called on
        // API 34 and above. A null system service also counts as unsupported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Api34.manager(getContext()) != null;
    }

    /** HealthConnectManager exists only on API 34+, so every call is isolated here. */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private static final class Api34 {

        @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        static HealthConnectManager manager(Context context) {
            // Repeats the version check so the method returns null on an older device instead of
            // asking for a class the platform lacks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return null;
            }
            return context.getSystemService(HealthConnectManager.class);
        }

        /**
         * For 15 minutes the start is now minus 900 seconds. The cast truncates, so 1.5 minutes
         * gives 90 seconds and 1.01 minutes gives 60. The page size here is fixed at 200 records,
         * unlike the caller-supplied limit in the explicit-window path.
         */
        static void read(Context context, double minutes, boolean readExercise, PluginCall call) {
            Instant end = Instant.now();
            Instant start = end.minusSeconds((long) (minutes * 60));
            readRange(context, start, end, 200, readExercise, call);
        }

        static void readRange(Context context, Instant start, Instant end, int pageSize, boolean readExercise, PluginCall call) {
            HealthConnectManager manager = manager(context);

            // Only one page is requested and no page token is followed, so at most pageSize
            // heart-rate records come back for the window.
            ReadRecordsRequestUsingFilters<HeartRateRecord> hrRequest = new ReadRecordsRequestUsingFilters.Builder<>(HeartRateRecord.class)
                    .setTimeRangeFilter(new TimeInstantRangeFilter.Builder()
                            .setStartTime(start)
                            .setEndTime(end)
                            .build())
                    .setPageSize(pageSize)
                    .build();

            OutcomeReceiver<ReadRecordsResponse<HeartRateRecord>, HealthConnectException> hrReceiver =
                    new OutcomeReceiver<ReadRecordsResponse<HeartRateRecord>, HealthConnectException>() {
                        @Override
                        public void onResult(ReadRecordsResponse<HeartRateRecord> heartResponse) {
                            List<HeartRateRecord> heartRate = heartResponse.getRecords();

                            // Without exercise permission the call resolves at once with an empty
                            // session list, so every sample gets workout:false.
                            if (!readExercise) {
                                resolve(call, heartRate, new ArrayList<>());
                                return;
                            }

                            // The session query starts 10800 seconds (three hours) before the
                            // heart-rate window, so for a window opening at 10:00 sessions are
                            // searched from 07:00. At most 30 sessions are fetched.
                            ReadRecordsRequestUsingFilters<ExerciseSessionRecord> exerciseRequest = new ReadRecordsRequestUsingFilters.Builder<>(ExerciseSessionRecord.class)
                                    .setTimeRangeFilter(new TimeInstantRangeFilter.Builder()
                                            .setStartTime(start.minusSeconds(3 * 3600))
                                            .setEndTime(end)
                                            .build())
                                    .setPageSize(30)
                                    .build();

                            OutcomeReceiver<ReadRecordsResponse<ExerciseSessionRecord>, HealthConnectException> exerciseReceiver =
                                    new OutcomeReceiver<ReadRecordsResponse<ExerciseSessionRecord>, HealthConnectException>() {
                                        @Override
                                        public void onResult(ReadRecordsResponse<ExerciseSessionRecord> exerciseResponse) {
                                            resolve(call, heartRate, exerciseResponse.getRecords());
                                        }

                                        @Override
                                        public void onError(HealthConnectException error) {
                                            // A failed session read does not fail the call: the
                                            // heart-rate samples are still resolved, all with
                                            // workout:false.
                                            resolve(call, heartRate, new ArrayList<>());
                                        }
                                    };

                            // The session read starts only after heart rate succeeds, so on this
                            // path the call is resolved from one of the two session callbacks.
                            manager.readRecords(exerciseRequest, context.getMainExecutor(), exerciseReceiver);
                        }

                        @Override
                        public void onError(HealthConnectException error) {
                            // A heart-rate read failure rejects the call, unlike session and HRV
                            // read failures, which resolve.
                            call.reject("Could not read heart rate", error);
                        }
                    };

            // Callbacks run on the main executor, so resolve and reject happen on the main thread.
            manager.readRecords(hrRequest, context.getMainExecutor(), hrReceiver);
        }

        /**
         * Uses the same trailing-window arithmetic as read(), with a fixed page size of 100 HRV
         * records.
         */
        static void readHrv(Context context, double minutes, PluginCall call) {
            Instant end = Instant.now();
            Instant start = end.minusSeconds((long) (minutes * 60));
            readHrvRange(context, start, end, 100, call);
        }

        static void readHrvRange(Context context, Instant start, Instant end, int pageSize, PluginCall call) {
            HealthConnectManager hc = manager(context);
            ReadRecordsRequestUsingFilters<HeartRateVariabilityRmssdRecord> req =
                    new ReadRecordsRequestUsingFilters.Builder<>(HeartRateVariabilityRmssdRecord.class)
                            .setTimeRangeFilter(new TimeInstantRangeFilter.Builder()
                                    .setStartTime(start)
                                    .setEndTime(end)
                                    .build())
                            .setPageSize(pageSize)
                            .build();
            hc.readRecords(req, context.getMainExecutor(),
                    new OutcomeReceiver<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>, HealthConnectException>() {
                        @Override
                        public void onResult(ReadRecordsResponse<HeartRateVariabilityRmssdRecord> result) {
                            JSArray samples = new JSArray();
                            for (HeartRateVariabilityRmssdRecord record : result.getRecords()) {
                                JSObject sample = new JSObject();
                                // Each HRV record is one RMSSD value in milliseconds at a single
                                // instant, so it maps to exactly one sample.
                                sample.put("ms", record.getHeartRateVariabilityMillis());
                                sample.put("at", record.getTime().toEpochMilli());
                                sample.put("kind", "rmssd");
                                samples.put(sample);
                            }
                            JSObject out = new JSObject();
                            out.put("samples", samples);
                            call.resolve(out);
                        }

                        @Override
                        public void onError(HealthConnectException error) {
                            // An HRV read failure resolves an empty list instead of rejecting, the
                            // same shape as missing permission.
                            JSObject empty = new JSObject();
                            empty.put("samples", new JSArray());
                            call.resolve(empty);
                        }
                    });
        }

        /**
         * Flattens records into one entry per heart-rate reading, so a record holding 60 samples
         * yields 60 entries, each carrying that record's source package name. Every sample is
         * checked against every session, so the work grows with samples times sessions.
         */
        private static void resolve(PluginCall call, List<HeartRateRecord> heartRecords, List<ExerciseSessionRecord> exercises) {
            JSArray samples = new JSArray();

            for (HeartRateRecord record : heartRecords) {
                String sourcePackageName = record.getMetadata().getDataOrigin().getPackageName();

                for (HeartRateRecord.HeartRateSample sample : record.getSamples()) {
                    Instant sampleTime = sample.getTime();
                    boolean isWorkout = false;

                    // A sample counts as workout if it falls in a session or up to five minutes after it.
                    for (ExerciseSessionRecord exercise : exercises) {
                        // Both ends are inclusive. For a session ending at 10:30:00, a sample at
                        // 10:35:00 is flagged and one at 10:35:01 is not; a sample before the
                        // session start never is.
                        if (!sampleTime.isBefore(exercise.getStartTime()) && !sampleTime.isAfter(exercise.getEndTime().plusSeconds(300))) {
                            isWorkout = true;
                            break;
                        }
                    }

                    JSObject raw = new JSObject();
                    raw.put("bpm", sample.getBeatsPerMinute());
                    raw.put("at", sampleTime.toEpochMilli());
                    raw.put("source", sourcePackageName);
                    raw.put("workout", isWorkout);
                    samples.put(raw);
                }
            }

            JSObject result = new JSObject();
            result.put("samples", samples);
            call.resolve(result);
        }
    }
}
