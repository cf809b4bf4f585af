/*
 * Stand-in, built with the app: a small working replacement for androidx.collection.SimpleArrayMap
 * of androidx.collection, which no registry this build reaches serves. blankj's LogUtils (and a
 * few other utilcode classes) need it to load; they use only the constructor, get, put and isEmpty.
 */
package androidx.collection;

import java.util.HashMap;

public class SimpleArrayMap<K, V> extends HashMap<K, V> {
}
