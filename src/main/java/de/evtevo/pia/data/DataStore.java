package de.evtevo.pia.data;

import android.content.Context;

import de.evtevo.pia.file.FileUtil;

import java.io.File;
import java.io.Serializable;

/**
 * Data store of Pia
 */
public class DataStore {

  private static final String APP_NAME = "Pia";

  private static final String DATA = "PiaData";

  private static final String TAG = "DataStore";

  /**
   * Instance to access data
   */
  private static DataStore instance;

  private final File baseDir;

  private final String packageName;

  /**
   * @param context which must not be {@code null}
   */
  private DataStore(Context context) {
    this.packageName = context.getPackageName();
    // getDir creates the directory if needed, private to this app.
    this.baseDir = context.getDir(DATA, Context.MODE_PRIVATE);
  }

  /**
   * The instance this data handler is based on. The instance maintains the base directory of
   * {@link #DATA} as private directory in Android's application folder at
   * {@code Context#getDir(DATA, Context.MODE_PRIVATE)}.
   *
   * @param context which must not be {@code null}
   * @throws IllegalArgumentException if there already is an instance registered for another
   *           package name
   * @throws NullPointerException if the given context is null
   */
  public static DataStore instanceFor(Context context) {
    if (context == null) {
      throw new NullPointerException("context");
    }
    // The first context fixes the package; later calls get the same instance.
    if (instance == null) {
      instance = new DataStore(context);
    } else if (!context.getPackageName().equals(instance.packageName)) {
      String message = TAG + " (single instance) already registered for " + instance.packageName
        + ", which is not " + context.getPackageName();
      throw new IllegalArgumentException(message);
    }
    return instance;
  }

  public File baseDir() {
    return baseDir;
  }

  public void store(String key, Serializable value, boolean overwrite) {
    // Each key is a file name inside baseDir, one object per file.
    File file = new File(baseDir, key);
    // Existence is checked before writing. Without overwrite, an existing key throws and the
    // stored file is kept.
    if (!overwrite && file.exists()) {
      String message = "can't store " + value
        + " as there is another object already stored with same name " + key;
      throw new IllegalStateException(message);
    }
    FileUtil.writeObject(file, value, key, false);
  }

  public Serializable storedSerializable(String key) {
    File file = new File(baseDir, key);
    Object result = FileUtil.readObject(file, key);
    // A null read result passes the cast and is returned as null. Only a non-Serializable object
    // reaches the catch.
    try {
      return (Serializable) result;
    } catch (ClassCastException e) {
      String message = key + "'s stored object is " + (result == null ? "null"
                                                                     : "a " + result.getClass().getName() + " instance, but not Serializable");
      throw new IllegalArgumentException(message, e);
    }
  }

  public void removeStoredSerializable(String key) {
    File file = new File(baseDir, key);
    // A missing file is not an error; only a failed delete throws.
    if (file.exists() && !file.delete()) {
      String message = "can't delete " + file.getAbsolutePath();
      throw new IllegalStateException(message);
    }
  }

}
