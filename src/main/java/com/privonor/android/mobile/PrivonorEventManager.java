/*
 * Drives polling from one scheduled timer thread: applyQueryProfile and start each ask for an
 * immediate tick, and each tick drops expired profiles, counts a tick on the rest, polls and
 * reschedules itself. Requests go through call, which uses the project and token set by start;
 * getEvents parses the feed, and dispatch hands each unseen event to the listeners. Profile,
 * project, token and seen-id state is guarded by the instance lock, while the listener list is
 * copy-on-write.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Polls the purchase events feed while query profiles are applied, at the shortest period among
 * them, and only while the app is in the foreground. A profile ends after its tick count or its
 * timeout. Each new event is offered to the listeners in order: the first answer decides, and
 * CONSUME consumes the event while HANDLED only marks it seen.
 */
@AnyThread
final class PrivonorEventManager {
    /**
     * A listener's answer: CONSUME also asks the server to consume the event, and either answer
     * keeps later listeners from seeing it.
     */
    enum ListenerResult { CONSUME, HANDLED }

    /** A named query profile. */
    static final class QueryProfileArgs {
        @NonNull
        final String name;
        @NonNull
        final EventQueryProfile profile;

        QueryProfileArgs(@NonNull String name, @NonNull EventQueryProfile profile) {
            this.name = name;
            this.profile = profile;
        }
    }

    @NonNull
    private final FocusMonitor focusMonitor;
    @NonNull
    private final ThreadPool threadPool;
    /**
     * A single thread runs every tick, so ticks never overlap.
     */
    @NonNull
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            new BillingThreadFactory("PrivonorMobileSDK-Events"));
    /**
     * Copy-on-write, so dispatch can walk the list without a lock while addListener runs.
     */
    @NonNull
    private final List<Function<PrivonorEvent, Optional<ListenerResult>>> listeners = new CopyOnWriteArrayList<>();
    /** Profile name to the applied profile. */
    @NonNull
    private final Map<String, AppliedProfile> profiles = new LinkedHashMap<>();
    /**
     * Ids already dispatched; an id leaves again only when its consume call fails, so the event is
     * offered anew on a later poll.
     */
    @NonNull
    private final Set<Integer> seenEvents = new HashSet<>();
    @Nullable
    private ProjectId projectId;
    @Nullable
    private AuthToken authToken;
    @Nullable
    private ScheduledFuture<?> nextTick;
    private boolean shutDown;

    PrivonorEventManager(@NonNull ConfigWithoutIntegration.Common common, @NonNull FocusMonitor focusMonitor,
                         @NonNull ThreadPool threadPool) {
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    /** Applies the profile under the name, from now; it replaces one of the same name. */
    void applyQueryProfile(@NonNull String name, @NonNull EventQueryProfile profile) {
        synchronized (this) {
            // The new AppliedProfile starts its tick count and timeout afresh, even when it
            // replaces one of the same name.
            profiles.put(name, new AppliedProfile(profile, System.currentTimeMillis()));
        }
        // Called outside the lock; scheduleTick takes the lock itself and does nothing until start
        // has set a project.
        scheduleTick(0);
    }

    void applyQueryProfile(@NonNull QueryProfileArgs args) {
        applyQueryProfile(args.name, args.profile);
    }

    synchronized void purgeQueryProfile(@NonNull QueryProfileArgs args) {
        // Only the map entry goes; a pending tick still runs and, when no profiles remain,
        // schedules no further tick.
        profiles.remove(args.name);
    }

    void addListener(@NonNull Function<PrivonorEvent, Optional<ListenerResult>> listener) {
        listeners.add(listener);
    }

    /** Polls for this project and user from now on; a later start takes the newer token. */
    @NonNull
    Either<Error, Void> start(@NonNull ProjectId projectId, @NonNull AuthToken authToken) {
        synchronized (this) {
            if (shutDown) return Either.left(Error.of("The event manager has been shut down"));
            this.projectId = projectId;
            this.authToken = authToken;
        }
        scheduleTick(0);
        return Either.rightUnit();
    }

    synchronized void shutdown() {
        shutDown = true;
        profiles.clear();
        // The pending tick never runs after this, and later scheduleTick calls return early on
        // shutDown.
        timer.shutdownNow();
    }

    /** The events the feed holds now. */
    @NonNull
    CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents() {
        // A JSON answer without an "events" array, or with an entry that is not an object, becomes
        // a left Error holding the whole answer.
        return FutureUtils.map(call("/events", null), answer -> answer.flatMapRight(json -> {
            try {
                final JSONArray array = json.getJSONArray("events");
                final List<PrivonorEvent> events = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) events.add(PrivonorEvent.fromJson(array.getJSONObject(i)));
                return Either.right(events);
            } catch (JSONException e) {
                return Either.left(Error.of(e, "Unexpected events: %s", json));
            }
        }), threadPool.getExecutorService());
    }

    @NonNull
    CompletableFuture<Either<Error, JSONObject>> consumeEvent(int eventId) {
        // The empty body makes call send a POST rather than a GET.
        return call("/events/" + eventId + "/consume", RequestBody.create(new byte[0]));
    }

    @NonNull
    private CompletableFuture<Either<Error, JSONObject>> call(@NonNull String path, @Nullable RequestBody body) {
        final ProjectId project;
        final AuthToken token;
        // Both are read together under the lock, so a concurrent start can't pair one project with
        // another call's token.
        synchronized (this) {
            project = projectId;
            token = authToken;
        }
        if (project == null || token == null) {
            return FutureUtils.completedAsLeft(Error.of("The event manager has not been started"));
        }
        try {
            final Request.Builder requestBuilder = new Request.Builder()
                    .url(Server.url("/projects/" + project.value + path).build())
                    .addHeader("Authorization", "Bearer " + token.getValue());
            if (body != null) requestBuilder.post(body);
            return Server.send(requestBuilder.build(), threadPool.getExecutorService());
        } catch (RuntimeException e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to query the events feed"));
        }
    }

    private synchronized void scheduleTick(long delayMillis) {
        // Without a project nothing can be polled, so ticks wait for start.
        if (shutDown || projectId == null) return;
        if (nextTick != null && !nextTick.isDone()) {
            // A pending tick due no later than asked already serves: with 300 ms left, a request
            // for 0 cancels it and runs now, while a request for 5000 keeps it.
            if (nextTick.getDelay(TimeUnit.MILLISECONDS) <= delayMillis) return;
            nextTick.cancel(false);
        }
        nextTick = timer.schedule(this::tick, delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Ends used-up profiles, polls once when in the foreground, and schedules the next tick. */
    private void tick() {
        final long period;
        synchronized (this) {
            final long now = System.currentTimeMillis();
            profiles.values().removeIf(entry -> {
                final EventQueryProfile profile = entry.profile;
                // A limit of 0 or less is off; a profile with a max tick count of 3 polls three
                // times and is removed on the fourth tick, once its count has reached 3.
                return (profile.getMaxTickCount() > 0 && entry.ticks >= profile.getMaxTickCount())
                        || (profile.getTimeoutMillis() > 0 && now - entry.startMillis >= profile.getTimeoutMillis());
            });
            // With no profile left, no next tick is scheduled until the next applyQueryProfile or
            // start.
            if (profiles.isEmpty()) return;
            long shortest = Long.MAX_VALUE;
            for (AppliedProfile entry : profiles.values()) {
                entry.ticks++;
                // For example, periods of 10000 and 2000 ms give 2000, so the profile that asks
                // most often sets the pace.
                shortest = Math.min(shortest, entry.profile.getPeriod().getPeriodMillis());
            }
            period = shortest;
        }
        // In the background the profiles still age and count the tick, but no request is sent.
        if (focusMonitor.isInForeground()) {
            FutureUtils.ifCompleted(getEvents(), events -> events.voidFold(
                    error -> Logger.debug("[Events] Failed to poll the events feed: %s", error),
                    this::dispatch), threadPool.getExecutorService());
        }
        scheduleTick(period);
    }

    private void dispatch(@NonNull List<PrivonorEvent> events) {
        for (PrivonorEvent event : events) {
            synchronized (this) {
                // Set.add returns false for a known id, so each event reaches the listeners once
                // unless its consume call fails.
                if (!seenEvents.add(event.getId())) continue;
            }
            for (Function<PrivonorEvent, Optional<ListenerResult>> listener : listeners) {
                final Optional<ListenerResult> result = listener.apply(event);
                // Without an answer the event passes to the next listener; an event that no
                // listener answers stays seen.
                if (!result.isPresent()) continue;
                if (result.get() == ListenerResult.CONSUME) {
                    FutureUtils.ifCompleted(consumeEvent(event.getId()), consumed -> consumed.ifLeft(error -> {
                        Logger.debug("[Events] Failed to consume event %d: %s", event.getId(), error);
                        synchronized (this) {
                            // Forgetting the id lets the next poll offer the event to the
                            // listeners again.
                            seenEvents.remove(event.getId());
                        }
                    }));
                }
                break;
            }
        }
    }

    /** A profile with its start time and its ticks so far. */
    private static final class AppliedProfile {
        @NonNull
        private final EventQueryProfile profile;
        private final long startMillis;
        private long ticks;

        AppliedProfile(@NonNull EventQueryProfile profile, long startMillis) {
            this.profile = profile;
            this.startMillis = startMillis;
        }
    }
}
