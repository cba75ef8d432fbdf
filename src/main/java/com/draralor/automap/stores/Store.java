package com.draralor.automap.stores;

import android.content.Context;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of all stores: holds the list, a ready flag and a one-shot latch that await() blocks on
 * until ready.
 */
public abstract class Store<T extends Model> {
	protected final Context mContext;
	private CountDownLatch latch = new CountDownLatch(1);
	protected List<T> _list = null;
	private AtomicBoolean mReady = new AtomicBoolean(false);
	private AtomicBoolean mLoading = new AtomicBoolean(false);
	private StoreIsReadyListener mListener;

	protected Store(Context context) {
		this.mContext = context;
		this._list = new ArrayList<>();
	}

	/**
	 * Загрузить данные в хранилище
	 */
	public abstract void fetch();

	/**
	 * @return стандартный list
	 */
	public List<T> getAll() {
		return this._list;
	}

	/**
	 * Метод добавления списков в хранилище
	 */
	protected boolean addAll(Collection<? extends T> list) {
		return this._list.addAll(list);
	}

	/**
	 * @param id
	 * @return искомый объект
	 */
	public T getById(Long id) {
		// Returns null while not ready, even if the item is present.
		if (getReady()) {
			for (T model : this._list) {
				if (model.getId().equals(id)) {
					return model;
				}
			}
		}
		return null;
	}

	/**
	 * @param index
	 * @return искомый объект
	 */
	public T get(int index) {
		// A negative index is not checked and throws.
		if (this._list != null && this._list.size() > index) {
			return this._list.get(index);
		}
		return null;
	}

	public boolean isEmpty() {
		return this._list.isEmpty();
	}

	/**
	 * @return количество объектов в списке
	 */
	public int size() {
		return this._list.size();
	}

	/**
	 * Очистка хранилища
	 */
	public void clear() {
		this._list.clear();
		// A released latch is replaced so later await() calls block until the next setReady(true);
		// one not yet released is kept, so the threads already waiting on it are released too.
		if (latch.getCount() == 0) latch = new CountDownLatch(1);
	}

	/**
	 * @return готовность хранилища
	 */
	public boolean getReady() {
		return mReady.get();
	}

	public boolean isLoading() {
		return mLoading.get();
	}

	/**
	 * Завершает загрузку и выставляет готовность хранилища через {@link Store<T>#setReady(boolean)}
	 */
	public void complete() {
		setLoading(false);
		setReady(true);
	}

	/**
	 * Метод нотификации ожидающих данное хранилище
	 *
	 * @param ready
	 */
	public void setReady(boolean ready) {
		mReady.set(ready);
		// setReady(false) only clears the flag; it does not reset the latch, so waiters already
		// released stay released.
		if (ready) {
			latch.countDown();
			if (mListener != null) {
				mListener.onReady();
			}
		}
	}

	/**
	 * Установить флаг загрузки
	 * @param loading
	 * @return the flag as it was, read and set in one step
	 */
	protected boolean setLoading(boolean loading) {
		return mLoading.getAndSet(loading);

	}

	/**
	 * Заблокировать код в ожидании загруки
	 * @throws InterruptedException
	 */
	public void await() throws InterruptedException {
		// Blocks on the latch current at the time of the call; clear() swaps only a released one.
		latch.await();
	}

	/**
	 * Для обсервера наблюдающего готовность хранилища
	 *
	 * @param listener
	 */
	public void setReadyListener(StoreIsReadyListener listener) {
		mListener = listener;
	}

	public void removeReadyListener() {
		mListener = null;
	}

	/**
	 * @return список хранилищ, от которых зависит данное хранилище
	 */
	public List<Stores> dependsOn() {
		// Null means no dependencies.
		return null;
	}

}
