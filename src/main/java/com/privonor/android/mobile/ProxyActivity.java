/*
 * Runs a non-animated activity for callers: it hands the activity to a listener when it opens and
 * reports how it closed. RequestManager, a main-thread singleton, queues requests, keeps at most
 * one in flight as its state, and caps outstanding requests at four slots. A request moves to
 * Launched when its intent is started and to Activated when the new instance claims it by the id
 * in that intent. When that instance is destroyed it releases the request, and the next queued one
 * launches. Each listener hears once whether the open failed or succeeded and, after success,
 * hears once of the close.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ProxyActivity extends AppCompatActivity
{

    /**
     * Only queues the request; nothing starts inside this call, and the listener may be null.
     */
    @UiThread
    public static void open(@NonNull Activity activity, @Nullable IListener listener)
    {
        RequestManager.getInstance().enqueueRequest(activity, listener);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Touching outside the window does not finish the activity; it ends only through the close
        // paths below.
        setFinishOnTouchOutside(false);
        // A restored instance finishes before claiming a request, so mActiveRequest stays null and
        // onDestroy returns early.
        if (savedInstanceState != null)
        {
            finish();
            return;
        }
        // Succeeds only if the intent's id matches the request currently Launched; a stale intent
        // or one without the id gets null.
        Request request = RequestManager.getInstance().claimLaunchedRequest(getIntent());
        if (request == null)
        {
            finish();
            return;
        }
        mWasAlreadyPaused = false;
        mWasAlreadyClosed = false;
        mActiveRequest = request;
        try
        {
            // If the listener throws, finish leads to onDestroy, which reports a close with a null
            // result and releases the request.
            request.listener.onProxyActivityOpened(Either.right(this));
        }
        catch (Throwable throwable)
        {
            Logger.error(throwable, "[ProxyActivity] The listener threw on being told the instance opened");
            finish();
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent)
    {
        super.onNewIntent(intent);
        Logger.error("[ProxyActivity] A request was redelivered into a live instance instead of creating one");
        // Fails the launch whose intent landed here, instead of leaving it to wait for the reclaim
        // timeout.
        RequestManager.getInstance().discardLaunchedRequest(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mWasAlreadyPaused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first resume after any pause closes with a null result. When a started activity
        // returns a result, onActivityResult runs before onResume and closes first, so this call
        // then does nothing.
        if (mWasAlreadyPaused && mActiveRequest != null)
        {
            handleFinish(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        handleFinish(new Result(requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Null for an instance that was restored or never claimed a request.
        if (mActiveRequest == null)
        {
            return;
        }
        try
        {
            notifyClosed(null);
        }
        finally
        {
            // In finally so the request is released and the queue advances even if the close path
            // throws.
            RequestManager.getInstance().releaseActiveRequest(mActiveRequest);
            mActiveRequest = null;
        }
    }

    private boolean notifyClosed(@Nullable Result result)
    {
        // Makes the close callback run at most once per instance, whichever of onActivityResult,
        // onResume or onDestroy comes first; the return value tells handleFinish whether to
        // finish.
        boolean firstClose = !mWasAlreadyClosed;
        if (firstClose)
        {
            mWasAlreadyClosed = true;
            try
            {
                // The wrapped listener frees this request's slot before passing the result on.
                mActiveRequest.listener.onProxyActivityClosed(result);
            }
            catch (Throwable throwable)
            {
                Logger.error(throwable, "[ProxyActivity] The listener threw on being told the instance closed");
            }
        }
        return firstClose;
    }

    private void handleFinish(@Nullable Result result)
    {
        if (notifyClosed(result))
        {
            finish();
        }
    }

    private boolean mWasAlreadyPaused;
    private boolean mWasAlreadyClosed;
    @Nullable
    private Request mActiveRequest;

    public ProxyActivity()
    {
        mActiveRequest = null;
        mWasAlreadyPaused = false;
        mWasAlreadyClosed = false;
    }

    /**
     * Both state constructors are private, so a Launched state becomes Activated only through
     * toActivated.
     */
    private abstract static class RequestState
    {

        RequestState(@NonNull Request _request)
        {
            request = _request;
        }

        @NonNull
        public final Request request;

        public static final class Activated extends RequestState
        {

            private Activated(@NonNull Launched launched)
            {
                super(launched.request);
            }
        }

        public static final class Launched extends RequestState
        {

            @NonNull
            public Activated toActivated()
            {
                return new Activated(this);
            }

            private Launched(@NonNull Request _request)
            {
                super(_request);
            }
        }

    }

    /**
     * Opening reports the live activity or an Error; closing passes a Result, or null when the
     * activity ended without one.
     */
    public static interface IListener
    {

        public abstract void onProxyActivityOpened(@NonNull Either<Error, Activity> either);

        public abstract void onProxyActivityClosed(@Nullable Result result);
    }

    @UiThread
    static final class RequestManager
    {
        private static final class InstanceHolder
        {

            @NonNull
            public static final RequestManager instance = new RequestManager();
        }


        public void enqueueRequest(@NonNull Activity activity, @Nullable IListener listener)
        {
            // A slot of zero or less means all four are taken, and the failure reaches the
            // listener on a later main-thread turn.
            final int slot = slotAllocator.alloc();
            if (slot <= 0)
            {
                MainThreadScheduler.schedule(() -> notifyFailedToOpen(listener, Error.of("Cannot hold another proxy activity request, as many are outstanding as can be held (max_count=%d)", MAX_NUM_ACTIVITIES)));
                return;
            }
            int requestId = nextRequestId;
            // Ids wrap from Integer.MAX_VALUE back to 1 and skip 0, which readRequestId returns
            // for an intent without the extra, so such an intent never matches.
            nextRequestId = requestId != Integer.MAX_VALUE ? requestId + 1 : 1;
            // The wrapper holds the slot until the open fails or the activity closes and frees it
            // in just those two cases before forwarding to the caller's listener.
            queuedRequests.add(new Request(requestId, slot, activity, new IListener() {

                @Override
                public void onProxyActivityOpened(@NonNull Either<Error, Activity> result) {
                    result.ifLeft(error -> slotAllocator.free(slot));

                    if (listener != null) {
                        listener.onProxyActivityOpened(result);
                    }
                }

                @Override
                public void onProxyActivityClosed(@Nullable Result result) {
                    slotAllocator.free(slot);

                    if (listener != null) {
                        listener.onProxyActivityClosed(result);
                    }
                }
            }));
            MainThreadScheduler.schedule(this::launchNextRequest);
        }

        @Nullable
        public Request claimLaunchedRequest(@NonNull Intent intent)
        {
            RequestState.Launched launched = launchedRequestFor(readRequestId(intent));
            if (launched == null)
            {
                return null;
            }
            else
            {
                // Once the request is Activated, its pending reclaim timer finds no match and does
                // nothing.
                requestState = launched.toActivated();
                return requestState.request;
            }
        }

        public void discardLaunchedRequest(@NonNull Intent intent)
        {
            RequestState.Launched launched = launchedRequestFor(readRequestId(intent));
            if (launched != null)
            {
                abandonLaunchedRequest(launched.request, Error.of("The proxy activity request was redelivered into a live instance that will never serve it (id=%d)", launched.request.id));
            }
        }

        public void releaseActiveRequest(@NonNull Request request)
        {
            // The identity check keeps an instance from clearing state for a request it does not
            // hold.
            if ((requestState instanceof RequestState.Activated) && requestState.request == request)
            {
                requestState = null;
                launchNextRequest();
                return;
            }
            else
            {
                Logger.warn("[ProxyActivity] Ignored a slot release from an instance that does not hold it (id=%d)", request.id);
                return;
            }
        }

        private void launchNextRequest()
        {
            // Only one request may be launched or active at a time; the others wait here until
            // release.
            if (requestState != null || queuedRequests.isEmpty())
            {
                return;
            }
            Request request = queuedRequests.remove(0);
            Activity activity = request.activityRef.get();
            // The source activity is held weakly; a dropped request reports failure, which frees
            // its slot, and the next request is tried.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
            {
                Logger.warn("[ProxyActivity] Dropped a queued request, the activity it was made from is either gone or being destroyed (id=%d)", request.id);
                notifyFailedToOpen(request.listener, Error.of("The activity the proxy activity was requested from is gone or being destroyed (id=%d)", request.id));
                launchNextRequest();
                return;
            }
            Intent intent = new Intent(activity, ProxyActivity.class);
            intent.putExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, request.id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Set before starting, so an onCreate that runs later finds this request as Launched.
            requestState = new RequestState.Launched(request);
            try
            {
                RequestManager.startActivitySafely(activity, intent);
                // After 5000 ms a launch no instance has claimed is failed and the queue moves on.
                MainThreadScheduler.scheduleDelayed(() -> reclaimUnlaunchedRequest(request), LAUNCH_RECLAIM_TIMEOUT_MS);
            }
            catch (Exception error)
            {
                Logger.errorD(error, "[ProxyActivity] Failed to start the proxy activity (id=%d activity=%s)", request.id, activity.getClass().getName());
                // Clearing the state lets the next queued request launch.
                requestState = null;
                notifyFailedToOpen(request.listener, Error.of(error, "The platform refused to start the proxy activity (id=%d activity=%s)", request.id, activity.getClass().getName()));
                launchNextRequest();
                return;
            }

        }

        private void reclaimUnlaunchedRequest(@NonNull Request request)
        {
            if ((requestState instanceof RequestState.Launched) && requestState.request == request)
            {
                Logger.warn("[ProxyActivity] Reclaiming the slot of a launch no instance ever claimed (id=%d)", request.id);
                abandonLaunchedRequest(request, Error.of("The proxy activity start produced no instance to serve the request (id=%d timeout_ms=%d)", request.id, LAUNCH_RECLAIM_TIMEOUT_MS));
            }
        }

        private void abandonLaunchedRequest(@NonNull Request request, @NonNull Error error)
        {
            requestState = null;
            notifyFailedToOpen(request.listener, error);
            launchNextRequest();
        }

        @Nullable
        private RequestState.Launched launchedRequestFor(int pendingActivityId)
        {
            if ((requestState instanceof RequestState.Launched) && requestState.request.id == pendingActivityId)
            {
                return (RequestState.Launched)requestState;
            }
            else
            {
                return null;
            }
        }

        private static int readRequestId(@NonNull Intent intent)
        {
            // 0 is the default when the extra is absent, and no request is given that id.
            return intent.getIntExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, 0);
        }

        private static void notifyFailedToOpen(@Nullable IListener listener, @NonNull Error error)
        {
            if (listener != null)
            {
                try
                {
                    // A Left result makes the wrapped listener free the request's slot.
                    listener.onProxyActivityOpened(Either.left(error));
                }
                catch (Exception listenerError)
                {
                    Logger.errorD(listenerError, "[ProxyActivity] A listener threw while handling a request that will not open (error=%s)", error);
                }
            }
        }

        @NonNull
        final FreeIdList slotAllocator;
        /**
         * Key of the intent extra that carries the request id from launchNextRequest to the new
         * instance.
         */
        private static final String INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID = String.format("%08X", new Object[] {
            Integer.valueOf(0xa37f3031)
        });
        private static final long LAUNCH_RECLAIM_TIMEOUT_MS = 5000L;
        private static final int MAX_NUM_ACTIVITIES = 4;
        @NonNull
        public static RequestManager getInstance()
        {
            return InstanceHolder.instance;
        }

        @NonNull
        private final ArrayList<Request> queuedRequests;
        @Nullable
        private RequestState requestState;
        private int nextRequestId;

        private RequestManager()
        {
            slotAllocator = new FreeIdList(MAX_NUM_ACTIVITIES);
            queuedRequests = new ArrayList<>();
            requestState = null;
            nextRequestId = 1;
        }

        public static void startActivitySafely(Activity activity, Intent intent) {
            com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
            // A null intent starts nothing.
            if(intent == null) {
                return;
            }

            activity.startActivity(intent);
        }
    }

    private static final class Request
    {

        public final int id;
        public final int slot;
        @NonNull
        public final WeakReference<Activity> activityRef;
        @NonNull
        public final IListener listener;

        public Request(int _id, int _slot, @NonNull Activity activity, @NonNull IListener _listener)
        {
            id = _id;
            slot = _slot;
            activityRef = new WeakReference<>(activity);
            listener = _listener;
        }
    }

    /**
     * Carries the request code, result code and data from onActivityResult to the listener's close
     * callback.
     */
    public static final class Result
    {

        public int getRequestCode()
        {
            return requestCode;
        }

        public int getCode()
        {
            return code;
        }

        @Nullable
        public Intent getData()
        {
            return data;
        }

        private final int requestCode;
        private final int code;
        @Nullable
        private final Intent data;

        Result(int _requestCode, int _code, @Nullable Intent _data)
        {
            requestCode = _requestCode;
            code = _code;
            data = _data;
        }
    }

}
