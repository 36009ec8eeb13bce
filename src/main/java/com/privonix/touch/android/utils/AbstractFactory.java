/*
 * Produces items for descriptors through the subclass's generateItem and keeps them in a bounded
 * cache keyed by descriptor. getItem returns one item synchronously. getItems builds a whole list
 * on a new thread and posts the results back through a Handler created on the calling thread, so
 * it must be called from a thread with a Looper. Starting a new batch cancels the previous one,
 * and the results of a canceled batch are dropped.
 */
package com.privonix.touch.android.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class AbstractFactory <ID extends AbstractFactory.ItemDescriptor, I> {
	private final int cacheSize;
	/**
	 * Insertion-ordered, so the first key is the oldest entry added; a lookup does not move an
	 * entry.
	 */
	private LinkedHashMap<ID,I> cache;
	
	private ItemGenerator itemGenerator;
	private Callback clientCallback;
	
	protected AbstractFactory(int cacheSize) {
		this.cacheSize = cacheSize;
		this.cache = new LinkedHashMap<ID,I>();
	}
	
	public void getItems(ArrayList<ID> itemDescriptors, Callback<ID, I> clientCallback) {
		if (this.itemGenerator != null)
			this.itemGenerator.cancel();
		this.clientCallback = clientCallback;
		this.itemGenerator = new ItemGenerator(itemDescriptors);
		this.itemGenerator.start();
	}
	
	public I getItem(ID itemDescriptor) {
		synchronized (cache) {
			I item = cache.get(itemDescriptor);
			if (item == null) {
				item = generateItem(itemDescriptor);
				// When full, the oldest inserted entry is evicted before the new one is added;
				// e.g. with cacheSize 2 and A then B cached, a miss on C removes A.
				if (cache.size() == cacheSize) {
					ID minDescriptor = cache.keySet().iterator().next();
					cache.remove(minDescriptor);
				}
				cache.put(itemDescriptor, item);
			}
			return item;
		}
	}
	
	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
	
	private class ItemGenerator implements Runnable {
		private Handler handler;
		private Thread thread;
		private boolean isCanceled;
		private ArrayList<ID> itemDescriptors;
		
		ItemGenerator(ArrayList<ID> itemDescriptors) {
			this.itemDescriptors = itemDescriptors;
			this.handler = new Handler();
		}
		
		void start() {
			this.thread = new Thread(this);
			this.thread.start();
		}
		
		void cancel() {
			this.isCanceled = true;
			this.thread.interrupt();
		}
		
		public void run() {
			ArrayList<Result<ID,I>> results = new ArrayList<Result<ID,I>>();
			// Holding the cache lock for the whole batch keeps other getItem and clearCache calls
			// out until it ends; getItem's own lock on the same monitor is reentrant.
			synchronized (cache) {
				for (ID id : itemDescriptors) {
					I item = getItem(id);
					results.add(new Result<ID, I>(id, item));
				}
			}
			
			// Cancellation is only noticed here, after every item is built, so a canceled batch
			// still fills the cache but posts nothing.
			if (this.thread.isInterrupted())
				return;
			
			ResultPoster resultPoster = new ResultPoster(results);
			handler.post(resultPoster);
		}
		
		private class ResultPoster implements Runnable {
			private ArrayList<Result<ID,I>> results;
			
			ResultPoster(ArrayList<Result<ID,I>> results) {
				this.results = results;
			}
			
			public void run() {
				if (isCanceled)
					return;
				
				// Runs on the Handler's thread; the generator reference is cleared only if no
				// newer batch has replaced it, and the current clientCallback field is the one
				// notified.
				if (AbstractFactory.this.itemGenerator == ItemGenerator.this)
					AbstractFactory.this.itemGenerator = null;
				clientCallback.onItemsReady(results);
			}
		}
	}
	
	public static interface Callback<ID, I> {
		void onItemsReady(ArrayList<Result<ID,I>> results);
	}
	
	public static class Result<ID, I> {
		public ID itemDescriptor;
		public I item;
		
		private Result(ID itemDescriptor, I item) {
			this.itemDescriptor = itemDescriptor;
			this.item = item;
		}
	}
	
	protected abstract I generateItem(ID itemDescriptor);
	
	/**
	 * Subclasses supply equality and hash through isThisEqualTo and getHashCode; equals accepts
	 * any instance of this descriptor's runtime class, subclasses included, before delegating.
	 */
	public static abstract class ItemDescriptor <ID extends ItemDescriptor> {
		protected abstract boolean isThisEqualTo(ID itemDescriptor);
		protected abstract int getHashCode();
		
		@Override
		@SuppressWarnings("unchecked")
		public boolean equals(Object o) {
			if (o == this)
				return true;
			else if (this.getClass().isInstance(o))
				return isThisEqualTo((ID) o);
			else
				return false;
		}
		
		@Override
		public int hashCode() {
			return getHashCode();
		}
	}
}
