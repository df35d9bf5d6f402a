/*
 * Stand-in for Realm's Android library (io.realm), whose native core and build-time bytecode step
 * don't run on this JVM. One default store of objects shared by every thread, written to
 * default.realm in the app's files folder at each commit and read back by init.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Realm defaultInstance = new Realm();
    private static File file;

    final List<RealmObject> objects = new CopyOnWriteArrayList<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
        defaultInstance.load();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        // The default file is the only one this stand-in keeps.
    }

    public static Realm getDefaultInstance() {
        if (file == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return defaultInstance;
    }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        objects.clear();
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            objects.addAll((List<RealmObject>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Can't read " + file, e);
        }
    }

    private synchronized void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(objects));
        } catch (IOException e) {
            throw new IllegalStateException("Can't write " + file, e);
        }
    }

    /** The one store stays open for every thread, so a closed instance releases nothing. */
    public void close() {
    }

    public void beginTransaction() {
        // The ReentrantLock lets a thread begin again inside its own transaction, whereas Realm
        // throws IllegalStateException for a nested beginTransaction.
        writeLock.lock();
    }

    public void commitTransaction() {
        try {
            save();
        } finally {
            writeLock.unlock();
        }
    }

    /** Drops what the transaction changed by reading the store back from its file. */
    public void cancelTransaction() {
        try {
            load();
        } finally {
            writeLock.unlock();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> type) {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        try {
            E object = type.getConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (field.getType() == RealmList.class) field.set(object, new RealmList<>());
            }
            // The new object joins the shared list at once, so other threads see it before the
            // commit, unlike Realm, which shows uncommitted writes only inside their transaction.
            objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " can't be created", e);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        List<E> matching = new ArrayList<>();
        for (RealmObject object : objects) {
            if (type.isInstance(object)) matching.add((E) object);
        }
        return new RealmQuery<>(this, matching);
    }

    void delete(List<? extends RealmObject> deleted) {
        // No transaction is checked here, while Realm refuses deleteAllFromRealm outside a write
        // transaction.
        objects.removeAll(deleted);
    }
}
