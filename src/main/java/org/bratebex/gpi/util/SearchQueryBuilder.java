package org.bratebex.gpi.util;

import android.net.Uri;
import android.util.Log;

import org.bratebex.gpi.model.QueryParam;

/**
 * Convenience class for assembling query strings from query settings.
 */
public final class SearchQueryBuilder {
	
	/**
	 * Convert passed param settings into a query string.
	 * @param webHost Host to query against.
	 * @param service Service to query against.
	 * @param params Query parameter key/value pairs.
	 * @return form query string.
	 */
	public static String buildQueryUrl(String webHost, String service, QueryParam... params)
	{
		// The service name is used twice, as the path and as the first query token, e.g.
		// host/svc?svc&a=b.
		StringBuilder queryString = new StringBuilder(webHost+"/"+service+"?"+service);
		if (params != null)
		{
			for (QueryParam p : params)
			{
				// Null params and null values are skipped. Each value is percent-encoded, so a
				// reserved character such as '&' stays part of it.
				if (p != null && p.getValue() != null)
				{
					queryString
						.append("&")
						.append(p.getParam())
						.append("=")
						// encode the value; spaces become '%20'
						.append(Uri.encode(p.getValue()));
				}
			}
		}
		Log.d("buildQueryUrl", queryString.toString());
		return queryString.toString();
	}


}
