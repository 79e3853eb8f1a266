// Stand-in for the app server's JAX-RS multipart API: a multipart/form-data request body as its
// list of parts, in the order they were sent.
package com.ibm.websphere.jaxrs20.multipart;

import java.util.List;

public interface IMultipartBody {

    List<IAttachment> getAllAttachments();
}
