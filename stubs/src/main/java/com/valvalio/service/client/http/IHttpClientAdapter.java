// Stand-in for the framework class com.valvalio.service.client.http.IHttpClientAdapter (the framework itself is not available).
package com.valvalio.service.client.http;

import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;

/**
 * The project's side of remote service calls over HTTP: where to send ({@link #getServiceUrl}),
 * the request body ({@link #buildPostDataString}) and the output made from the reply
 * ({@link #buildDataOutput}).
 */
public interface IHttpClientAdapter {

    String buildPostDataString(IDataInput input);

    String getServiceUrl(IDataInput input) throws Exception;

    IDataOutput buildDataOutput(IDataInput input, String dataString) throws Exception;
}
