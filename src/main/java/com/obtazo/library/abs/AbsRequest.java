package com.obtazo.library.abs;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A request's parameters are the public fields of its concrete class.
 */
public abstract class AbsRequest
{
	/**
	 * @return one name/value pair per public instance field that holds a value, named as the field
	 */
	public List<NameValuePair> getBody(Context context)
	{
		List<NameValuePair> params = new ArrayList<>();
		for (Field field : getClass().getFields())
		{
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
			{
				continue;
			}
			try
			{
				Object value = field.get(this);
				if (value != null)
				{
					params.add(new BasicNameValuePair(field.getName(), String.valueOf(value)));
				}
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		return params;
	}
}
