// Stand-in for the app server's JAX-RS multipart API: one part of a multipart body, its content
// and all its headers (header names match case-insensitively).
package com.ibm.websphere.jaxrs20.multipart;

import javax.activation.DataHandler;
import javax.ws.rs.core.MultivaluedMap;

public interface IAttachment {

    DataHandler getDataHandler();

    MultivaluedMap<String, String> getHeaders();
}
