// Stand-in for Cloud Firestore (firebase-firestore, not served): an in-memory document store for
// the current FirebaseApp. Documents are field maps kept by full path ("a/b/c/d"); snapshot
// listeners get the current data on the main thread, again after each change, and are removed
// when their activity stops.
// It applies the store's access rule to every read: a signed-in user reads everything under their
// own "<uid>/..." path; another user may read a param document "<uid>/data/params/<id>" and that
// param's entries only while the param's shareLinkEnabled is true. Any other read is refused: the
// listener gets a "Missing or insufficient permissions." FirebaseFirestoreException, no
// snapshot, and is removed.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final FirebaseApp app;
    // Sorted by path, so the documents of a collection come in document id order.
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application watchedApplication;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    // Settings are only held; the store is in memory whatever they say.
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    Map<String, Object> get(String path) {
        return documents.get(path);
    }

    void put(String path, Map<String, Object> fields) {
        documents.put(path, fields);
        changed(path);
    }

    void remove(String path) {
        if (documents.remove(path) != null) {
            changed(path);
        }
    }

    /** The documents directly in a collection (not those of subcollections). */
    List<Map<String, Object>> documentsIn(String collectionPath) {
        String prefix = collectionPath + "/";
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    /** Takes a snapshot of the listened data at the moment of a change. */
    interface SnapshotSource {
        Object take();
    }

    ListenerRegistration listen(Activity activity, String path, boolean collection,
                                SnapshotSource source, EventListener<?> listener) {
        watch(activity.getApplication());
        Registration registration = new Registration(activity, path, collection, source, listener);
        registrations.add(registration);
        deliver(registration);
        return registration;
    }

    private void changed(String documentPath) {
        String parent = documentPath.substring(0, Math.max(0, documentPath.lastIndexOf('/')));
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.path.equals(r.collection ? parent : documentPath)) {
                deliver(r);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(final Registration r) {
        final FirebaseFirestoreException refused = readable(r.path) ? null
                : new FirebaseFirestoreException("Missing or insufficient permissions.");
        final Object snapshot = refused == null ? r.source.take() : null;
        mainHandler.post(() -> {
            if (registrations.contains(r)) {
                if (refused != null) {
                    registrations.remove(r);
                }
                ((EventListener<Object>) r.listener).onEvent(snapshot, refused);
            }
        });
    }

    private boolean readable(String path) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return false;
        }
        if (path.startsWith(user.getUid() + "/")) {
            return true;
        }
        if (!path.matches("[^/]+/data/params/[^/]+(/entries)?")) {
            return false;
        }
        Map<String, Object> param = documents.get(path.replaceFirst("/entries$", ""));
        return param != null && Boolean.TRUE.equals(param.get("shareLinkEnabled"));
    }

    private void watch(Application application) {
        if (application == null || application == watchedApplication) {
            return;
        }
        watchedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                Iterator<Registration> it = registrations.iterator();
                while (it.hasNext()) {
                    if (it.next().activity == activity) {
                        it.remove();
                    }
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private class Registration implements ListenerRegistration {
        final Activity activity;
        final String path;
        final boolean collection;
        final SnapshotSource source;
        final EventListener<?> listener;

        Registration(Activity activity, String path, boolean collection,
                     SnapshotSource source, EventListener<?> listener) {
            this.activity = activity;
            this.path = path;
            this.collection = collection;
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void remove() {
            registrations.remove(this);
        }
    }
}
