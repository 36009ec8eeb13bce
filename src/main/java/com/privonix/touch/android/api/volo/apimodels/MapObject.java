/*
 * Models a mapped location that can hold child locations and a list of WKT shapes. Each shape has
 * a type, a color and points parsed from text coordinates. getAsNonTree flattens a forest of these
 * objects into a single list. Equality is by id, and as a QMRecipient the object binds itself into
 * a round list item using a shared location icon and background color.
 */
package com.privonix.touch.android.api.volo.apimodels;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;
import com.privonix.touch.android.drawables.DrawableDrawer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model used to represent a location on the mapView
 */
public class MapObject implements QMRecipient, Serializable
{
	/**
	 * Built once when the class loads, so App.getContext must already be available. Every instance
	 * shares this one drawable.
	 */
	private final static Drawable ROUND_ITEM_ICON =
		new DrawableDrawer(ContextCompat.getDrawable(App.getContext(), R.drawable.icon_location_black),
			new DrawableDrawer.LayoutParams(25,31.3f));
	private static final int ROUND_ITEM_BACKGROUND_COLOR = ContextCompat.getColor(App.getContext(), R.color.gray_xl);
	private static final long serialVersionUID = 2L;

	public int                      id;
	/**
	 * The name is read from "lname" or, when that key is absent, from "name".
	 */
	@SerializedName(value = "lname", alternate = "name") public String name;
	public String                   stat;
	public String                   cname;
	public String                   cphone;
	public ArrayList<Wkt>           wkts;
	/**
	 * Child locations form the tree that getAsNonTree walks. Each node needs a non-null list here,
	 * even an empty one, because the walk iterates over it directly.
	 */
	public ArrayList<MapObject>     locations;

	public static class Wkt implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int id;
		@CustomDeserialization public Type type;
		@SerializedName("colorId") @CustomDeserialization public Color color;
		@SerializedName("wkt") @CustomDeserialization public List<Point> points;

		/**
		 * The points are converted in order, so the LatLng list keeps the shape's vertex order.
		 */
		public ArrayList<LatLng> getPointsAsLatLngList()
		{
			ArrayList<LatLng> latLngPoints = new ArrayList<>();
			for (Point point : points)
			{
				latLngPoints.add(point.getAsLatLng());
			}
			return latLngPoints;
		}
	}

	public static class Point implements Serializable
	{
		private static final long serialVersionUID = 0L;

		public double lat;
		public double lng;

		/**
		 * Double.parseDouble throws NumberFormatException for non-numeric text and
		 * NullPointerException for null.
		 */
		public Point(String lat, String lng)
		{
			this.lat = Double.parseDouble(lat);
			this.lng = Double.parseDouble(lng);
		}

		public LatLng getAsLatLng()
		{
			return new LatLng(lat, lng);
		}
	}

	public enum Type
	{
		POINT(1),
		POLYGON(2);

		@ApiIntValue
		private int type;

		Type(int type)
		{
			this.type = type;
		}
	}

	/**
	 * Each color pairs its server code with a hue in degrees on the color wheel: 240 for blue, 0
	 * for red and 120 for green.
	 */
	public enum Color
	{
		BLUE (1,240f),
		RED (2,0f),
		GREEN (3, 120f);

		@ApiIntValue
		private int colorType;
		private float hue;

		Color(int colorType, float colorHue)
		{
			this.colorType = colorType;
			this.hue = colorHue;
		}

		public float getHue()
		{
			return this.hue;
		}
	}

	/**
	 * The result is a depth-first, pre-order list where each parent comes before its children. For
	 * example, A with children B (itself holding C) and D gives [A, B, C, D].
	 */
	public static ArrayList<MapObject> getAsNonTree(ArrayList<MapObject> mapObjectContainers)
	{
		ArrayList<MapObject> mapObjectList = new ArrayList<>();
		for (MapObject mapObjectLocations : mapObjectContainers)
		{
			addMapObjects(mapObjectList, mapObjectLocations);
		}
		return mapObjectList;
	}

	private static void addMapObjects(ArrayList<MapObject> mapObjectList, MapObject mapObject)
	{
		mapObjectList.add(mapObject);

		for (MapObject mapObjectLocation : mapObject.locations)
		{
			addMapObjects(mapObjectList, mapObjectLocation);
		}
	}

	/**
	 * The id alone is the hash, so equal ids mean equal objects.
	 */
	@Override public int hashCode()
	{
		return id;
	}

	@Override public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof MapObject))
			return false;
		MapObject objectToCompare = (MapObject)o;

		return hashCode() == objectToCompare.hashCode();  // IDs match
	}

	@Override public void bindToViewHolder(RoundItemViewHolder.Binder binder)
	{
		binder.setTitle(name);
		binder.setImage(ROUND_ITEM_ICON);
		binder.setBackgroundColor(ROUND_ITEM_BACKGROUND_COLOR);
	}
}
