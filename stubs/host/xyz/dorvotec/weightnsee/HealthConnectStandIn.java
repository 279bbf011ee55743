// Stand-in for the phone's Health Connect system service (android.health.connect.HealthConnectManager),
// which Robolectric lacks. It holds the step records a watch's fitness app would have written and its
// aggregate sums those inside the asked time range. Absent unless a run or test puts it in place:
// @Config(shadows = {HealthConnectStandIn.Manager.class, HealthConnectStandIn.Registry.class}), then install().
package xyz.dorvotec.weightnsee;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.SystemServiceRegistry;
import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemServiceRegistry;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.util.reflector.WithType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class HealthConnectStandIn {
    private static HealthConnectManager service;
    private static Application owner;

    private HealthConnectStandIn() {}

    /** Puts the service on this phone (the application of the running test), with no records yet. */
    public static synchronized void install() {
        Application app = RuntimeEnvironment.getApplication();
        service = ReflectionHelpers.callConstructor(HealthConnectManager.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(IHealthConnectService.class, null));
        owner = app;
    }

    /** Writes a step record as a watch's fitness app would. */
    public static void writeSteps(Instant start, Instant end, long count) {
        Manager store = Shadow.extract(service());
        store.records.add(new StepsRecord.Builder(new Metadata.Builder().build(), start, end, count).build());
    }

    /** The installed service, or null when none was put on this phone. */
    static synchronized HealthConnectManager service() {
        return owner == RuntimeEnvironment.getApplication() ? service : null;
    }

    @Implements(HealthConnectManager.class)
    public static class Manager {
        final List<StepsRecord> records = new ArrayList<>();

        @Implementation
        protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
                OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
            // This stub handles only a TimeInstantRangeFilter; a LocalTimeRangeFilter, which the
            // platform also accepts, would throw ClassCastException here.
            TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
            Map<Integer, AggregateResult<?>> results = new HashMap<>();
            for (AggregationType<T> type : request.getAggregationTypes()) {
                // In this stub, any aggregation type other than the step total is skipped and left
                // out of the response, whereas the platform computes each requested type.
                if (!type.equals(StepsRecord.STEPS_COUNT_TOTAL)) continue;
                long total = 0;
                // This stub ignores the request's data origin filters and counts every stored
                // record, unlike the platform, which limits the sum to the listed origins.
                for (StepsRecord record : records) {
                    if (!record.getStartTime().isBefore(range.getStartTime()) && !record.getEndTime().isAfter(range.getEndTime())) {
                        total += record.getCount();
                    }
                }
                results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(total));
            }
            AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(results);
            executor.execute(() -> callback.onResult(response));
        }
    }

    /** Makes getSystemService(HealthConnectManager.class) and getSystemService("healthconnect") return the service. */
    @Implements(SystemServiceRegistry.class)
    public static class Registry extends ShadowSystemServiceRegistry {
        @Implementation
        protected static String getSystemServiceName(Class<?> serviceClass) {
            if (serviceClass == HealthConnectManager.class) return Context.HEALTHCONNECT_SERVICE;
            return reflector(RegistryReflector.class).getSystemServiceName(serviceClass);
        }

        @Implementation
        protected static Object getSystemService(@ClassName("android.app.ContextImpl") Object context, String name) {
            if (Context.HEALTHCONNECT_SERVICE.equals(name)) return service();
            return reflector(RegistryReflector.class).getSystemService(context, name);
        }
    }

    @ForType(SystemServiceRegistry.class)
    interface RegistryReflector {
        @Static @Direct String getSystemServiceName(Class<?> serviceClass);

        @Static @Direct Object getSystemService(@WithType("android.app.ContextImpl") Object context, String name);
    }
}
