// Stand-in for the app server's JAX-RS multipart support: reads a multipart/form-data request body
// into an IMultipartBody with the mimepull parser (large parts spill to temporary files). Every part
// is kept with all its headers; each getInputStream() on a part's DataHandler reads it from the start.
package com.ibm.websphere.jaxrs20.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.AbstractMultivaluedMap;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.jvnet.mimepull.Header;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEParsingException;
import org.jvnet.mimepull.MIMEPart;

@Provider
@Consumes(MediaType.MULTIPART_FORM_DATA)
public class MultipartBodyReader implements MessageBodyReader<IMultipartBody> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == IMultipartBody.class
                && mediaType != null
                && "multipart".equalsIgnoreCase(mediaType.getType())
                && "form-data".equalsIgnoreCase(mediaType.getSubtype());
    }

    @Override
    public IMultipartBody readFrom(Class<IMultipartBody> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
            throws IOException {
        String boundary = mediaType.getParameters().get("boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new BadRequestException("multipart/form-data request without a boundary");
        }
        boundary = boundary.replace("\"", "");
        List<IAttachment> attachments = new ArrayList<>();
        try {
            MIMEMessage message = new MIMEMessage(entityStream, boundary, new MIMEConfig());
            for (MIMEPart part : message.getAttachments()) {
                attachments.add(new Attachment(part));
            }
        } catch (MIMEParsingException e) {
            throw new BadRequestException("Malformed multipart body: " + e.getMessage(), e);
        }
        List<IAttachment> all = Collections.unmodifiableList(attachments);
        return () -> all;
    }

    /** One parsed part: headers copied into a case-insensitive map, content read from the parser's store. */
    private static final class Attachment implements IAttachment {

        private final MultivaluedMap<String, String> headers =
                new AbstractMultivaluedMap<String, String>(new TreeMap<>(String.CASE_INSENSITIVE_ORDER)) { };
        private final DataHandler dataHandler;

        Attachment(MIMEPart part) {
            for (Header header : part.getAllHeaders()) {
                headers.add(header.getName(), header.getValue());
            }
            String contentType = headers.getFirst("Content-Type");
            String partType = contentType != null ? contentType : MediaType.TEXT_PLAIN;
            this.dataHandler = new DataHandler(new DataSource() {
                @Override
                public InputStream getInputStream() {
                    return part.read();
                }

                @Override
                public java.io.OutputStream getOutputStream() throws IOException {
                    throw new IOException("A received part is read-only");
                }

                @Override
                public String getContentType() {
                    return partType;
                }

                @Override
                public String getName() {
                    return part.getContentId();
                }
            });
        }

        @Override
        public DataHandler getDataHandler() {
            return dataHandler;
        }

        @Override
        public MultivaluedMap<String, String> getHeaders() {
            return headers;
        }
    }
}
