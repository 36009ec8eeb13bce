/*
 * Groups map items whose on-screen marker rectangles overlap into clusters on a background thread,
 * then delivers the cluster list to a callback on the thread that asked for it. Each item starts
 * as a one-item cluster and the callback assigns its marker size and anchor. Overlapping clusters
 * are then merged one pair at a time, with the callback asked for new properties after each merge,
 * until none overlap. A new getClusters call or cancel interrupts the running combiner, and a
 * canceled run's results are never delivered; getClusters needs a Looper thread, since the Handler
 * is created there.
 */
package com.privonix.touch.android.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class ClusterCreator {
	private ClusterCombiner clusterCombiner;
	private Callback clientCallback;
	
	public ClusterCreator(Callback clientCallback) {
		this.clientCallback = clientCallback;
	}
	
	public void getClusters(ArrayList<Item> items) {
		this.cancel();
		this.clusterCombiner = new ClusterCombiner(items);
		this.clusterCombiner.start();
	}
	
	public void cancel() {
		if (this.clusterCombiner != null) {
			this.clusterCombiner.cancel();
			this.clusterCombiner = null;
		}
	}
	
	private class ClusterCombiner implements Runnable {
		private Thread thisThread;
		private boolean isCanceled;
		private ArrayList<Item> items;
		private Handler handler;
		
		ClusterCombiner(ArrayList<Item> items) {
			this.items = items;
			this.handler = new Handler();
		}
		
		/**
		 * Rect.intersect shrinks item1Pos to the shared region, so its size is the overlap; e.g.
		 * (0,0,10,10) and (5,5,15,15) give 5 by 5, area 25. Rects that only touch do not
		 * intersect.
		 */
		private int getOverlapArea(ClusteredItem item1, ClusteredItem item2) {
			// Returns -1 if items do not overlap
			Rect item1Pos = item1.getRect();
			Rect item2Pos = item2.getRect();
			return item1Pos.intersect(item2Pos) ? 
					(item1Pos.right - item1Pos.left)*(item1Pos.bottom - item1Pos.top) :
					-1;
		}
		
		private void combineClusters(ArrayList<ClusteredItem> pool) {
			ClusteredItem bestClusteredItem1 = null;
			ClusteredItem bestClusteredItem2 = null;
			// Starting at 0 means only a positive overlap counts.
			int maxOverlapArea = 0;
			for (int i = 0; i < pool.size() - 1; ++i) {
				ClusteredItem item1 = pool.get(i);
				for (int j = i + 1; j < pool.size(); ++j) {
					ClusteredItem item2 = pool.get(j);
					int overlapArea = this.getOverlapArea(item1, item2);
					// Both loops stop at the first overlapping pair in list order, so the pair
					// merged is the first one found, not the one with the largest overlap.
					if (overlapArea > maxOverlapArea) {
						bestClusteredItem1 = item1;
						bestClusteredItem2 = item2;
						maxOverlapArea = overlapArea;
						break;
					}
				}
				if (maxOverlapArea > 0)
					break;
			}
			
			if (maxOverlapArea > 0) {
				// The second cluster is folded into the first, which needs fresh properties since
				// its item count and position changed; the merged one leaves the pool and the
				// search repeats until no pair overlaps or the thread is interrupted.
				bestClusteredItem1.add(bestClusteredItem2);
				clientCallback.getRepresentationProperties(bestClusteredItem1);
				pool.remove(bestClusteredItem2);
				if (!this.thisThread.isInterrupted())
					this.combineClusters(pool);
			}
		}
		
		void start() {
			this.thisThread = new Thread(this);
			this.thisThread.start();
		}
		
		void cancel() {
			this.thisThread.interrupt();
			this.isCanceled = true;
		}
		
		public void run() {
			if (this.thisThread.isInterrupted())
				return;
			
			ArrayList<ClusteredItem> result = new ArrayList<ClusteredItem>();
			for (Item item : this.items) {
				ClusteredItem clusteredItem = new ClusteredItem(item);
				// The callback must set properties here, since getRect reads them during
				// combining.
				clientCallback.getRepresentationProperties(clusteredItem);
				result.add(clusteredItem);
			}
			this.combineClusters(result);
			
			// An interrupted run posts nothing; a cancel after this check is caught by isCanceled
			// in ResultPoster.
			if (!this.thisThread.isInterrupted()) {
				ResultPoster resultPoster = new ResultPoster(result);
				this.handler.post(resultPoster);
			}
		}
		
		private class ResultPoster implements Runnable {
			private ArrayList<ClusteredItem> result;
			
			ResultPoster(ArrayList<ClusteredItem> result) {
				this.result = result;
			}
			
			public void run() {
				// Clears the creator's reference only if no newer combiner has replaced this one.
				if (clusterCombiner == ClusterCombiner.this)
					clusterCombiner = null;
				if (!isCanceled)
					clientCallback.onResult(this.result);
			}
		}
	}
	
	public interface Callback {
		void getRepresentationProperties(ClusteredItem clusteredItem);
		void onResult(ArrayList<ClusteredItem> result);
	}
	
	public static class RepresentationProperties {
		int width;
		int height;
		float anchorX;
		float anchorY;
		
		public RepresentationProperties(int width, int height, float anchorX, float anchorY) {
			this.width = width;
			this.height = height;
			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}
		
		/**
		 * Anchors are fractions of the size measured from the left and top; e.g. width 40, height
		 * 60 and anchor (0.5, 1.0) at (100, 200) give left 80, top 140, right 120, bottom 200,
		 * placing the position at the bottom center.
		 */
		public Rect getRect(Point position) {
			Rect rect = new Rect();
			rect.left = (int) (position.x - this.width*this.anchorX);
			rect.top = (int) (position.y - this.height*this.anchorY);
			rect.right = rect.left + this.width;
			rect.bottom = rect.top + this.height;
			return rect;
		}
	}
	
	public static class ClusteredItem {
		public RepresentationProperties properties;
		public ArrayList<Item> items;
		public Point position;
		public LatLng latLng;
		
		private ClusteredItem(Item item) {
			this.items = new ArrayList<Item>();
			this.position = item.position;
			this.latLng = item.latLng;
			this.items.add(item);
		}
		
		/**
		 * Moves latLng toward the other cluster by curItemsSize's share of the combined count,
		 * which add has already updated. Longitude deltas are wrapped into -180 to 180 to take the
		 * short way across the antimeridian, and the result is wrapped again; e.g. one item at 170
		 * and one at -160 give a delta of 30 and a longitude of 185, stored as -175. Latitude is
		 * averaged the same way without wrapping.
		 */
		private void integrateSecondaryPosition(LatLng curItemLatLng, int curItemsSize) {
			double deltaLng = curItemLatLng.longitude - this.latLng.longitude;
			if (deltaLng > 180)
				deltaLng -= 360;
			else if (deltaLng < -180)
				deltaLng += 360;
			double deltaLat = curItemLatLng.latitude - this.latLng.latitude;
			double lng = this.latLng.longitude + (deltaLng/this.items.size())*curItemsSize;
			if (lng > 180)
				lng -= 360;
			else if (lng < -180)
				lng += 360;
			double lat = this.latLng.latitude + (deltaLat/this.items.size())*curItemsSize;
			this.latLng = new LatLng(lat, lng);
		}
		
		/**
		 * Weighted average of positions: after addAll the size is the combined count, so the
		 * position moves by the other cluster's share; e.g. three items at x 0 and one at x 8 give
		 * 0 + 8/4*1 = 2. Point coordinates are ints, so fractions are dropped.
		 */
		private void add(ClusteredItem anotherClusteredItem) {
			this.items.addAll(anotherClusteredItem.items);
			float deltaX = anotherClusteredItem.position.x - this.position.x;
			float deltaY = anotherClusteredItem.position.y - this.position.y;
			this.position.x += (deltaX/this.items.size())*anotherClusteredItem.items.size();
			this.position.y += (deltaY/this.items.size())*anotherClusteredItem.items.size();
			this.integrateSecondaryPosition(anotherClusteredItem.latLng,
					anotherClusteredItem.items.size());
		}
		
		public Rect getRect() {
			return this.properties.getRect(this.position);
		}
	}
	
	public static class Item<T> {
		public Point position;
		public LatLng latLng;
		public T payload;
		
		public Item(Point position, LatLng latLng) {
			this.position = position;
			this.latLng = latLng;
		}
	}
}
