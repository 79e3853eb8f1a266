/*
 * Keeps the full request body in memory so it can be read both by the resource and later by the
 * audit. The constructor drains the container's stream once. getInputStream and getReader then
 * serve fresh streams over a copy of the cached bytes, and getRequestBody gives SIAudit its own
 * copy.
 */
package com.ibm.sifs.services.common.audit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SIRequestWrapper extends HttpServletRequestWrapper
{
	private byte[] requestBody;

	public SIRequestWrapper(HttpServletRequest request) throws IOException
	{
		super(request);

		InputStream inputStream =  request.getInputStream();
		if (inputStream != null)
		{
			requestBody = readAllBytesFromInputStream(inputStream);
		}
	}

	@Override
	public ServletInputStream getInputStream() throws IOException
	{

		// Each call starts a new stream at byte zero, so the body can be read any number of times.
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(getRequestBody());

		return new ServletInputStream() {
			@Override
			public int read() throws IOException
			{
				return byteArrayInputStream.read();
			}

			public boolean isFinished()
			{
				// True once every cached byte has been read; for an empty body it is true at once.
				return (byteArrayInputStream.available() == 0);
			}

			public boolean isReady()
			{
				return true;
			}

			public void setReadListener(ReadListener arg0)
			{
				throw new RuntimeException("Not implemented");
			}
		};
	}

	public BufferedReader getReader() throws IOException
	{
		return new BufferedReader(new InputStreamReader(this.getInputStream()));
	}

	public byte[] getRequestBody() throws IOException
	{

		// Returns a copy, so callers cannot change the cached bytes.
		return Arrays.copyOf(requestBody, requestBody.length);
	}

	private byte[] readAllBytesFromInputStream(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream byteArrayOnputStream = new ByteArrayOutputStream();

		// Reads in 100 KB chunks until end of stream; the whole body is held in memory however
		// large it is.
		byte[] data = new byte[100 * 1024];
		int bytesRead = -1;
		while ( (bytesRead = inputStream.read(data, 0, data.length)) != -1) 
		{
			byteArrayOnputStream.write(data, 0, bytesRead);
		}

		byteArrayOnputStream.flush();

		return byteArrayOnputStream.toByteArray();
	}
}
