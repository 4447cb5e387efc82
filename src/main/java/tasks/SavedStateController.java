/*
 * One class with three modes chosen by the constructor, in which the fields attached, owner and
 * registry mean different things. With a credential it puts a bearer token on each HTTP request
 * and, on the first 401, clears that cached token once. With a SavedStateOwner it attaches a
 * registry to the owner's lifecycle, restores state from a Bundle and writes it back. With no
 * arguments, owner is a plain lock, and registry becomes a FIFO queue of completion listeners that
 * flush drains.
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.t_2;
import androidx.lifecycle.j_2;
import androidx.lifecycle.n_2;
import androidx.savedstate.Recreator;

import auth.AuthException;
import auth.AuthFailureException;
import auth.AuthUtil;

import authio.AuthRequiredException;
import authio.RecoverableAuthException;

import collection.IterableMap;
import collection.MapEntryIterator;

import com.google.android.gms.auth.UserRecoverableAuthException;

import core.SafFile;

import errors.WrappedAuthException;

import http.HttpRequest;
import http.HttpResponse;
import http.RequestInitializer;
import http.UnsuccessfulResponseHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;

import state.RegistryObserver;
import state.SavedStateOwner;
import state.StateProvider;

/**
 * Serves one of three uses, chosen by the constructor: a queue of completion listeners, a saved
 * state controller for an owner, or the auth token handler of HTTP requests.
 */
public final class SavedStateController implements RequestInitializer, UnsuccessfulResponseHandler {
    /**
     * Auth mode: set after the first 401. Saved-state mode: set by performAttach. Queue mode: true
     * while flush is draining.
     */
    public boolean attached;
    public Object owner;
    /**
     * A credential, a t_2 registry, or a lazily created ArrayDeque, depending on mode.
     */
    public Object registry;

    public SavedStateController() {
        owner = new Object();
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        try {
            androidx.fragment.app.g_2 credential = (androidx.fragment.app.g_2) registry;
            // The fetched token is kept in owner so handleResponse can clear that exact token
            // later.
            owner = AuthUtil.getToken((Context) credential.e, (String) credential.g, (String) credential.f);
            request.headers.setAuthorization("Bearer " + (String) owner);
        } catch (AuthException cannotContinueEx) {
            throw new AuthRequiredException(cannotContinueEx);
        } catch (UserRecoverableAuthException userRecoverableEx) {
            throw new RecoverableAuthException(userRecoverableEx);
        } catch (AuthFailureException fatalEx) {
            throw new WrappedAuthException(fatalEx);
        }
    }

    @Override
    public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry)
            throws IOException {
        // Returns true only for the first 401 this controller sees; later 401s and all other
        // statuses return false, so the token is cleared at most once.
        try {
            // drop the cached token once on a 401
            if (response.statusCode == 401 && !attached) {
                attached = true;
                AuthUtil.clearToken((Context) ((androidx.fragment.app.g_2) registry).e, (String) owner);
                return true;
            }
            return false;
        } catch (AuthFailureException fatalEx) {
            throw new WrappedAuthException(fatalEx);
        }
    }

    /**
     * Must run while the owner's lifecycle state is INITIALIZED. registry.a is set true at the
     * end, so a second call throws.
     */
    public void performAttach() {
        SavedStateOwner owner = (SavedStateOwner) this.owner;
        n_2 lifecycle = owner.getLifecycle();
        if (lifecycle.b != j_2.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.a(new Recreator(owner));
        t_2 registry = (t_2) this.registry;
        if (registry.a) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }
        lifecycle.a(new RegistryObserver(registry));
        registry.a = true;
        attached = true;
    }

    /**
     * Attaches first if needed. savedState may be null, which stores null and still marks
     * registry.b, so a second restore throws either way.
     */
    public void performRestore(Bundle savedState) {
        if (!attached) {
            performAttach();
        }
        n_2 lifecycle = ((SavedStateOwner) owner).getLifecycle();
        if (lifecycle.b.a(j_2.STARTED)) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.b);
        }
        t_2 registry = (t_2) this.registry;
        if (!registry.a) {
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
        }
        if (registry.b) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        registry.e_3 = savedState != null
                ? savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key") : null;
        registry.b = true;
    }

    /**
     * Restored entries are copied first and each provider's bundle is written after, so a
     * provider's key overrides a restored one with the same key. If nothing is collected,
     * outBundle is left untouched.
     */
    public void performSave(Bundle outBundle) {
        t_2 registry = (t_2) this.registry;
        Bundle bundle = new Bundle();
        Bundle restoredState = (Bundle) registry.e_3;
        if (restoredState != null) {
            bundle.putAll(restoredState);
        }
        IterableMap components = (IterableMap) registry.d_3;
        MapEntryIterator iterator = new MapEntryIterator(components);
        components.iterators.put(iterator, Boolean.FALSE);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            bundle.putBundle((String) entry.getKey(), ((StateProvider) entry.getValue()).saveState());
        }
        if (!bundle.isEmpty()) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle);
        }
    }

    /**
     * owner must be non-null to lock on; the no-argument constructor sets it. The deque is created
     * on first use.
     */
    public void enqueue(CompletionListener listener) {
        synchronized (owner) {
            if ((ArrayDeque) registry == null) {
                registry = new ArrayDeque<>();
            }
            ((ArrayDeque) registry).add(listener);
        }
    }

    /**
     * Returns at once if nothing was ever enqueued or a flush is already running, so a flush
     * started from inside a listener does nothing. Each listener is polled under the lock but
     * called outside it, so listeners added meanwhile are drained in the same loop. Example: with
     * A and B queued, A then B run, the empty poll resets attached and returns.
     */
    public void flush(SafFile task) {
        synchronized (owner) {
            if ((ArrayDeque) registry == null || attached) {
                return;
            }
            attached = true;
        }
        while (true) {
            CompletionListener listener;
            synchronized (owner) {
                listener = (CompletionListener) ((ArrayDeque) registry).poll();
                if (listener == null) {
                    attached = false;
                    return;
                }
            }
            listener.onComplete(task);
        }
    }

    public SavedStateController(androidx.fragment.app.g_2 credential) {
        registry = credential;
    }

    public SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
        registry = new t_2();
    }
}
