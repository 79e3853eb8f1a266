/*
 * Captures the response body while still sending it to the client. The output stream it hands out
 * writes every byte both to the container's stream and to an in-memory copy. The writer is built
 * on that same stream, so text output is copied too. After the chain has run, SIAudit calls
 * getResponseBody to read the copy.
 */
package com.ibm.sifs.services.common.audit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SIResponseWrapper extends HttpServletResponseWrapper
{
    private SIServletOutputStream copiedOutputStream;

    private PrintWriter copiedWriter;

    public SIResponseWrapper(HttpServletResponse response)
    {
        super(response);      
    }


    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        // Created lazily and reused, so the stream and the writer feed a single copy.
        if (copiedOutputStream == null)
        {
            copiedOutputStream = new SIServletOutputStream(getResponse().getOutputStream());
        }
            
        return copiedOutputStream;
    }

    public PrintWriter getWriter() throws IOException
    {
        if (copiedWriter == null)
        {
            // Encodes with the response's character encoding; autoflush acts only on println,
            // printf and format, so getResponseBody flushes again before reading.
            copiedWriter = new PrintWriter( new OutputStreamWriter(getOutputStream(), getResponse().getCharacterEncoding() ), true);
        }
        return copiedWriter;
    }

    @Override
    public void flushBuffer() throws IOException
    {
        if (copiedWriter != null)
        {
            copiedWriter.flush();
        }
        if (copiedOutputStream != null)
        {
            copiedOutputStream.flush();
        }
        super.flushBuffer();
    }

    public String getResponseBody()
    {
        if (copiedWriter != null)
        {
            copiedWriter.flush();
        }
        if (copiedOutputStream != null)
        {
            // Decoded with the platform default charset, which may differ from the encoding the
            // writer used.
            return new String(copiedOutputStream.getCopy());
        }
        
        // Nothing was written through this wrapper, so the body is empty.
        return new String();
    }


    public class SIServletOutputStream extends ServletOutputStream {
 
        private OutputStream outputStream;
    
        private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
    
        public SIServletOutputStream(OutputStream outputStream) {
            this.outputStream = outputStream;
        }
    
        /**
         * Only the one-byte write is overridden; OutputStream's array writes call it once per
         * byte, so they reach both targets too.
         */
        public void write(int b) throws IOException {
            outputStream.write(b);
            byteArrayOutputStream.write(b);
        }
    
        public byte[] getCopy() {
            return byteArrayOutputStream.toByteArray();
        }

        public boolean isReady()
        {
            return true;
        }

        public void setWriteListener(WriteListener arg0)
        {
            
        }
    
    }
}
