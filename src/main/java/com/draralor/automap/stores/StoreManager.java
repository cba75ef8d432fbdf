/*
 * Holds one instance of each registered store class and loads them, either on the calling thread
 * or on a shared pool of background threads. The static alias-to-class registry has to be filled
 * through register or registerAllStores before getInstance is first called, because the private
 * constructor reads it only once, when the lazily held singleton is built. getStore returns a
 * store and, if it is not ready, loads it and waits for it. preloadStores resets every store,
 * queues the requested ones on the pool, and fires the all-stores listener once enough stores have
 * reported ready.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.enums.Stores;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreManager {


    private AllStoresIsReadyListener mAllStoresReadyListener;

    private final HashMap<String,Store> mStoresContainer = new HashMap<>();

    private ExecutorService mExecutorService;

    /**
     * Alias to store class; it is only read when the singleton is built, so anything registered
     * afterwards has no instance.
     */
    private static final HashMap<String,Class> sStores = new HashMap<>();


    /**
     * Each class must declare a constructor taking a Context; it is called with the application
     * object. A class that fails is logged and skipped, so its alias has no store and getStore
     * returns null for it.
     */
    private StoreManager(){

        for (Map.Entry<String, Class> stringClassEntry : sStores.entrySet()) {
            Class<?> aClass = stringClassEntry.getValue();
            try {
                Constructor<? extends Store> constructor = aClass.asSubclass(Store.class).getDeclaredConstructor(Context.class);
                Store store = constructor.newInstance(AutomapApplication.get());
                mStoresContainer.put(stringClassEntry.getKey(),store);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    public static void registerAllStores(){
        for (Stores stores : Stores.values()) {
            register(stores);
        }
    }

    /**
     * Returns true only for a new alias; for a duplicate alias the first class stays registered.
     */
    public static boolean register(Stores store){
        boolean result=false;
        if(!sStores.containsKey(store.getAlias())){
            sStores.put(store.getAlias(),store.getStoreClass());
            result=true;
        }
        return result;
    }

    /**
     * shutdown lets queued loads finish but refuses new ones; the next preloadStore call creates a
     * fresh pool.
     */
    public void stop(){
        if(mExecutorService!=null){
            mExecutorService.shutdown();
        }
    }



    /**
     * Holder idiom: the instance is built on the first call, and JVM class initialisation makes
     * that happen exactly once across threads.
     */
    public static StoreManager getInstance(){ return StoreManagerHolder.instance;}

    public boolean isStoreReady(Stores stores){
        return isStoreReady(stores.getAlias());
    }

    public boolean isStoreReady(String alias){
        return getStoreInternal(alias).getReady();
    }


    public Store getStore(Stores stores){
        return getStore(stores.getAlias());
    }

    /**
     * The caller blocks while a store that is not ready loads; an unknown alias returns null
     * without loading anything.
     */
    public Store getStore(String alias){
        Store store = getStoreInternal(alias);
        if (store!=null&&!store.getReady()){
            fetchStore(store);
        }
        return store;
    }

    public  void fetchStore(Stores stores){
        fetchStore(getStore(stores.getAlias()));
    }

    /**
     * Only when setLoading(true) returns false does this thread run the load: start dependency
     * loads, fetch, wait for the dependencies, then complete. Either way the thread then waits on
     * the store's await.
     */
    private void fetchStore(final Store store){

        if(!store.setLoading(true)){
            resolveDependency(store.dependsOn());
            store.fetch();
            awaitDependecy(store.dependsOn());
            store.complete();
        }
        try {
            store.await();
        } catch (InterruptedException e){
        }
    }

    private Store getStoreInternal(Stores stores){
       return getStoreInternal(stores.getAlias());
    }

    /**
     * Returns null for an alias that has no instance.
     */
    private Store getStoreInternal(String alias){
        return mStoresContainer.containsKey(alias)?mStoresContainer.get(alias):null;
    }

    /**
     * Only starts background loads for dependencies that are neither loading nor ready;
     * awaitDependecy does the waiting.
     */
    public  void resolveDependency(List<Stores> stores){
        if(stores!=null&&stores.size()>0){
            for(Stores storeName:stores){
                Store store = getStoreInternal(storeName);
                if(store!=null&&!store.isLoading()&&!store.getReady()){
                   preloadStore(store);
                }
            }
        }
    }

    /**
     * clearStores runs first, so every store is reset before the requested ones are queued.
     */
    public void preloadStores(final Stores[] stores){
        clearStores();
        // Shared by all the listeners and compared against stores.length.
        final AtomicInteger counter = new AtomicInteger();

        for(final Stores storeType:stores){
            final Store store = getStoreInternal(storeType);
            if(store!=null&&!store.getReady()&&!store.isLoading()){
                preloadStore(store);
                store.setReadyListener(new StoreIsReadyListener() {
                    @Override
                    public void onReady() {
                        // Incremented atomically, from whichever threads report ready.
                        if(counter.incrementAndGet() ==stores.length) mAllStoresReadyListener.onReady();
                        // The listener removes itself after counting once.
                        store.removeReadyListener();
                    }
                });
            }
        }
    }

    /**
     * The pool is created lazily and rebuilt after stop(); its size of 7 limits how many loads run
     * at once.
     */
    private void preloadStore(final Store store){
        if (mExecutorService==null||mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(7);
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                StoreManager.getInstance().fetchStore(store);
            }
        });
    }


    /**
     * Waits on the dependencies one after another in list order; aliases with no store are
     * skipped.
     */
    public  void awaitDependecy(List<Stores> stores){
        if(stores!=null&&stores.size()>0) {
            for (Stores storeName : stores) {
                Store store = getStoreInternal(storeName);
                try {
                    if (store != null) store.await();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Every store is emptied and has its ready and loading flags set to false.
     */
    public void clearStores(){
        for (Map.Entry<String, Store> stringStoreEntry : mStoresContainer.entrySet()) {
            stringStoreEntry.getValue().clear();
            stringStoreEntry.getValue().setReady(false);
            stringStoreEntry.getValue().setLoading(false);
        }
    }

    public void setAllStoresIsReadyListener(AllStoresIsReadyListener listener){
        mAllStoresReadyListener = listener;
    }

    public void removeAllStoresIsReadyListener(){
        mAllStoresReadyListener =null;
    }

    private static class StoreManagerHolder {
        private static final StoreManager instance = new StoreManager();
    }

}
