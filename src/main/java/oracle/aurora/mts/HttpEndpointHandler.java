package oracle.aurora.mts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import oracle.aurora.mts.servlet.ServletRequestImpl;
import oracle.aurora.mts.servlet.StreamServletResponse;
import oracle.aurora.util.http.HttpRequestHeaders;
import oracle.aurora.util.http.HttpResponseHeaders;

/**
 * Serves one HTTP request a call: reads its request line and headers, runs it through the
 * service's pipeline and writes the reply, 200 with the servlets' content, or 500 with the
 * pipeline's exceptions. The connection stays open when the request asks to keep it
 * (HTTP/1.1 by default, HTTP/1.0 with Connection: Keep-Alive).
 */
public class HttpEndpointHandler implements EndpointHandler {

	protected Service service;
	protected ProcessingState state;

	public void init(Service service, ServiceEndpoint se) {
		this.service = service;
		state = service.createProcessingState(this);
	}

	public void handleRequest(TcpEndpoint endpoint) throws IOException {
		InputStream in = endpoint.getInputStream();
		HttpRequestHeaders request = new HttpRequestHeaders(in,
			new URL("http", endpoint.getLocalHostAddress(), endpoint.getLocalPort(), "/"));
		ServletRequestImpl req = new ServletRequestImpl(service, request, in, endpoint);
		StreamServletResponse res = new StreamServletResponse();

		HttpResponseHeaders reply = new HttpResponseHeaders();
		reply.protocol = request.protocol;
		byte[] body;
		if (service.process(state, req, res)) {
			reply.code = 200;
			reply.status = "OK";
			body = res.getContent();
			if (res.getType() != null)
				reply.setContentType(res.getType());
		} else {
			reply.code = 500;
			reply.status = "Internal Server Error";
			StringBuffer text = new StringBuffer();
			PipelineExceptions failures = state.getPipelineExceptions();
			for (int i = 0; i < failures.getExceptionStackLength(); i++)
				text.append(failures.getException(i)).append("\r\n");
			body = text.toString().getBytes("8859_1");
			reply.setContentType("text/plain");
		}
		req.finish();
		String connection = request.firstHeader("Connection");
		boolean keep = request.protocol.equals("HTTP/1.1")
			? !"close".equalsIgnoreCase(connection) : request.getKeepAlive();
		if (keep)
			reply.setKeepAlive();
		else
			reply.setHeader("Connection", "close");
		reply.setContentLength(body.length);
		OutputStream out = endpoint.getOutputStream();
		reply.write(out);
		out.write(body);
		out.flush();
		if (!keep)
			endpoint.close();
	}
}
