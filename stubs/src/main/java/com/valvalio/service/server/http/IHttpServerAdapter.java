// Stand-in for the framework class com.valvalio.service.server.http.IHttpServerAdapter (the framework itself is not available).
package com.valvalio.service.server.http;

import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;

/**
 * The project's side of the HTTP service interface; the server calls, in order, createDataInput,
 * handleInput, invoke, handleOutput and createOutStr.
 */
public interface IHttpServerAdapter {

    IDataInput createDataInput(String datastr);

    IDataInput handleInput(IDataInput input);

    IDataOutput invoke(IDataInput input) throws Exception;

    IDataOutput handleOutput(IDataInput input, IDataOutput output) throws Exception;

    String createOutStr(IDataInput input, IDataOutput output);
}
