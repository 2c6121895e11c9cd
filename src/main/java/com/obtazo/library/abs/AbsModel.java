/*
 * Serializable base for model classes; neither constructor does any work, so the JSONObject one
 * leaves parsing to subclasses.
 */
package com.obtazo.library.abs;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class AbsModel implements Serializable
{
	public AbsModel()
	{
	}

	public AbsModel(JSONObject jsonObject)
	{
	}
}
