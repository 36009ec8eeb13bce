package com.privonix.touch.android.api.volo.apimodels;

/**
 * Model used by APIService interface to represent an entity with an id
 */
public class Id
{
	/**
	 * Holds just an id for requests or responses needing no more.
	 */
	public int id;
}
