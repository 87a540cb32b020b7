/*
 * Persists clothing-collection state in a private SharedPreferences file and serves it through one
 * lazily created instance. Server collections and purchased collections are stored as Gson JSON
 * strings and parsed into in-memory lists on first read; later reads come from those lists. The
 * current collection is saved twice: as an index into the purchased list and as that entry's own
 * JSON. Two preference listeners turn writes of the index key, and of a true ready flag, into
 * callbacks on the registered OnCollectionChangeListener objects.
 */
package com.obredex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obredex.objects.Clothing;
import com.obredex.objects.ServerCollectionResponse;
import com.obredex.wtfweather.AppFolderManager;
import com.obredex.wtfweather.WtfWeatherApp;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CollectionsModel {
    private static final String TAG = CollectionsModel.class.getSimpleName();
    public static final String PREFS_KEY_CURRENT_COLLECTION = "CurrentCollection";
    public static final String PREFS_KEY_COLLECTIONS = "Collections";
    public static final String PREFS_KEY_PURCHASED_COLLECTIONS = "PurchasedCollections";
    public static final String PREFS_KEY_CURRENT_COLLECTION_PATH = "CurrentCollectionPath";
    public static final String PREFS_KEY_COLLECTION_READY_FLAG = "CollectionReady";
    public static final String PREFS_KEY_CURRENT_COLLECTION_INDEX = "CurrentCollectionIndex";
    public static final String DB_INITIALIZED = "db_initialized";
    /**
     * Returned by getCurrentCollection when nothing is stored, and used as the only entry of the
     * purchased list when no purchases are saved.
     */
    private static final Clothing DEFAULT_COLLECTION = new Clothing("Basic Collection", "obredex.wtf.basic.color");
    /**
     * Built once, when the class is initialised, from the app directory. getCurrentCollectionPath
     * returns it until a path is stored.
     */
    private static final String DEFAULT_COLLECTION_PATH = AppFolderManager.single().getAppDir() + File.separator + "Basic Collection";
    private static CollectionsModel instance;
    private SharedPreferences prefs;
    /**
     * Cache of the JSON under PREFS_KEY_COLLECTIONS. It stays null until a read finds stored JSON.
     */
    private List<ServerCollectionResponse> collections;
    private List<Clothing> purchasedCollections;
    /**
     * -1 means no index has been set in this instance yet, so getCurrentCollectionIndex falls back
     * to the stored value.
     */
    private int currentCollectionIndex = -1;
    /**
     * Filled by addDataChangeListener. Null entries are skipped when the callbacks are dispatched.
     */
    private List<OnCollectionChangeListener> listeners;

    /**
     * Fires onCurrentCollectionChanged on every listener whenever the index key is written, for
     * example by setCurrentCollection.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener currentCollectionListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals(PREFS_KEY_CURRENT_COLLECTION_INDEX)) {
                for (OnCollectionChangeListener listener : listeners) {
                    if (listener != null) {
                        listener.onCurrentCollectionChanged();
                    }
                }
            }
        }
    };
    /**
     * Fires onCollectionReadyForUse only when the ready flag is written and now reads true.
     * Writing false notifies no one.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener collectionReadyForUseListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if(key.equals(PREFS_KEY_COLLECTION_READY_FLAG) && isCollectionReady()) {
                        for (OnCollectionChangeListener listener : listeners) {
                            if (listener != null) {
                                Log.d(TAG, "New collection is ready for use");
                                listener.onCollectionReadyForUse();
                            }
                        }
                }
            }
    };

    private CollectionsModel(Context context) {
        listeners = new ArrayList<>();
        prefs = context.getSharedPreferences("CollectionsModel", Context.MODE_PRIVATE);
        // SharedPreferences keeps only weak references to change listeners. Holding both listeners
        // in fields of this instance keeps them registered for as long as the instance lives.
        prefs.registerOnSharedPreferenceChangeListener(currentCollectionListener);
        prefs.registerOnSharedPreferenceChangeListener(collectionReadyForUseListener);
    }

    /**
     * Creates the instance on the first call, using the application context, and returns that same
     * object on every later call.
     */
    public static final CollectionsModel single() {
        if (instance == null)
            instance = new CollectionsModel(WtfWeatherApp.getContext());
        return instance;
    }

    public void clearCollections() {
        // Removes every stored key in this file. The lists and index already cached in this
        // instance keep their values.
        prefs.edit().clear().commit();
    }

    public void addPurchasedCollection(Clothing collection) {
        // Loading through getPurchasedCollections means that, if nothing was saved before, the
        // list already holds the default. Example: with empty prefs, adding "Winter" stores [Basic
        // Collection, Winter].
        purchasedCollections = getPurchasedCollections();
        if(purchasedCollections == null) {
            purchasedCollections = new ArrayList<>();
        }
        // Duplicates are matched by name only, so an item with a known name but a different
        // product id is not added.
        if(!haveSuchClothing(purchasedCollections, collection)) {
            purchasedCollections.add(collection);
            savePurchasedCollectionsToPrefs();
        }
    }

    /**
     * A null item never matches, so it makes this return false.
     */
    private boolean haveSuchClothing(List<Clothing> list, Clothing item) {
        for(Clothing c:list) {
            if(item != null && c.name.equals(item.name)) {
                return true;
            }
        }
        return false;
    }

    private void savePurchasedCollectionsToPrefs() {
        Gson g = new Gson();
        // The whole cached list is written on each call, replacing the earlier JSON.
        String purchasedCollections = g.toJson(this.purchasedCollections);
        prefs.edit().putString(PREFS_KEY_PURCHASED_COLLECTIONS, purchasedCollections).commit();
    }

    public void setCurrentCollectionPath(String path) {
        prefs.edit().putString(PREFS_KEY_CURRENT_COLLECTION_PATH, path).commit();
    }

    public String getCurrentCollectionPath() {
        return prefs.getString(PREFS_KEY_CURRENT_COLLECTION_PATH, DEFAULT_COLLECTION_PATH);
    }

    /**
     * The index must be valid for the purchased list; getCollectionByIndex throws for an index
     * outside it.
     */
    public void setCurrentCollection(int collectionIndex) {
        this.currentCollectionIndex = collectionIndex;
        Clothing currentCollection = getCollectionByIndex(currentCollectionIndex);
        Gson g = new Gson();
        Type listType = new TypeToken<Clothing>(){}.getType();
        // Both keys go into one commit, so the stored index and the stored JSON are written
        // together.
        prefs.edit()
                .putInt(PREFS_KEY_CURRENT_COLLECTION_INDEX, currentCollectionIndex)
                .putString(PREFS_KEY_CURRENT_COLLECTION, g.toJson(currentCollection, listType)).commit();
    }

    /**
     * Stores the raw JSON unchanged. A list already parsed into this instance is not reread.
     */
    public void setCollections(String collections) {
        prefs.edit().putString(PREFS_KEY_COLLECTIONS, collections).commit();
    }

    /**
     * Reads the JSON saved by setCurrentCollection, so the result can differ from the purchased
     * list if that list has changed since.
     */
    public Clothing getCurrentCollection() {
        Gson g = new Gson();
        Type listType = new TypeToken<Clothing>(){}.getType();
        String currentCollection = prefs.getString(PREFS_KEY_CURRENT_COLLECTION, null);
        if(currentCollection != null) {
            return g.fromJson(currentCollection, listType);
        } else {
            return DEFAULT_COLLECTION;
        }
    }

    public int getCurrentCollectionIndex() {
        // Example: in a fresh instance with 2 stored, this returns 2. After
        // setCurrentCollection(1), it returns 1 without reading prefs.
        return this.currentCollectionIndex == -1 ? prefs.getInt(PREFS_KEY_CURRENT_COLLECTION_INDEX, 0) : this.currentCollectionIndex;
    }

    /**
     * Returns purchased collections or a list holding only the default collection if nothing was saved
     */
    public List<Clothing> getPurchasedCollections() {
        // Once loaded, the cached list is returned as is. Changes reach prefs only through
        // savePurchasedCollectionsToPrefs.
        if(purchasedCollections == null) {
            String purchasedCollections = prefs.getString(PREFS_KEY_PURCHASED_COLLECTIONS, null);
            if(purchasedCollections != null) {
                Gson g = new Gson();
                Type listType = new TypeToken<List<Clothing>>(){}.getType();
                this.purchasedCollections = g.fromJson(purchasedCollections, listType);
            } else {
                this.purchasedCollections = new ArrayList<Clothing>();
                this.purchasedCollections.add(DEFAULT_COLLECTION);
            }
        }
        return this.purchasedCollections;
    }

    public List<String> getPurchasedCollectionsNames() {
        List<Clothing> clothingList = getPurchasedCollections();
        List<String> result = new ArrayList<>();
        for(Clothing clothing:clothingList) {
            result.add(clothing.name);
        }
        return result;
    }

    /**
     * Parses the stored server list on first use in the same way as getCollections.
     */
    public ServerCollectionResponse getCollectionByProductId(String productId) {
        ServerCollectionResponse collection = null;
        if(this.collections == null) {
            String collections = prefs.getString(PREFS_KEY_COLLECTIONS, null);
            if(collections != null) {
                Gson g = new Gson();
                Type listType = new TypeToken<List<ServerCollectionResponse>>(){}.getType();
                this.collections = g.fromJson(collections, listType);
            }
        }
        // The scan does not stop at the first match, so if several entries share a product id, the
        // last one is returned.
        for(ServerCollectionResponse c:this.collections) {
            if(productId.equals(c.clothing.product_id)) {
                collection = c;
            }
        }
        return collection;
    }

    /**
     * Returns null when nothing matches. When several entries match, the last one is returned.
     */
    public Clothing getPurchasedCollectionByProductId(String productId) {
        Clothing collection = null;
        purchasedCollections = getPurchasedCollections();
        if(purchasedCollections != null) {
            for (Clothing c : purchasedCollections) {
                // Entries named "Basic Collection" are never returned, even if their product id
                // matches.
                if (productId.equals(c.product_id) && !c.name.equals("Basic Collection")) {
                    collection = c;
                }
            }
        }
        return collection;
    }

    /**
     * The index is the position in the list from getPurchasedCollections, where the default
     * collection comes first when no purchases are saved.
     */
    public Clothing getCollectionByIndex(int index) {
        purchasedCollections = getPurchasedCollections();
        return purchasedCollections == null ? null : purchasedCollections.get(index);
    }

    /**
     * Returns null when no collections JSON has been stored.
     */
    public List<ServerCollectionResponse> getCollections() {
        if(this.collections == null) {
            String collections = prefs.getString(PREFS_KEY_COLLECTIONS, null);
            if(collections != null) {
                Gson g = new Gson();
                Type listType = new TypeToken<List<ServerCollectionResponse>>(){}.getType();
                this.collections = g.fromJson(collections, listType);
            }
        }
        return this.collections;
    }

    /**
     * Writing true notifies listeners through collectionReadyForUseListener.
     */
    public void setCollectionReadyFlag(boolean flag) {
        prefs.edit().putBoolean(PREFS_KEY_COLLECTION_READY_FLAG, flag).commit();
    }

    public boolean isCollectionReady() {
        return prefs.getBoolean(PREFS_KEY_COLLECTION_READY_FLAG, false);
    }

    public void addDataChangeListener(OnCollectionChangeListener callback) {
        listeners.add(callback);
    }

    public void removeDataChangeListener(OnCollectionChangeListener callback) {
        listeners.remove(callback);
    }

    /**
     * Implementations are added with addDataChangeListener and are called from the preference
     * listeners above.
     */
    public static interface OnCollectionChangeListener {
            public void onCurrentCollectionChanged();
            public void onCollectionReadyForUse();
    }
}
