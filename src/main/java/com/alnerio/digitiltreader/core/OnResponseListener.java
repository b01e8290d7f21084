/*
 * Callbacks for a probe request: response, failed CRC response, or timeout.
 */
package com.alnerio.digitiltreader.core;

import com.alnerio.digitiltreader.model.Response;

public interface OnResponseListener {
	public void onResponse(Response response);
	public void onCRCFail(Response failedResponse);
	public void onTimeout();
}
