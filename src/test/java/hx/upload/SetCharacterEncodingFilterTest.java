/*
 * Checks which request encoding SetCharacterEncodingFilter sets for a servlet path, with JDK
 * dynamic proxies standing in for the container's request and filter config.
 */
package hx.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class SetCharacterEncodingFilterTest {

	/** The encoding that the filter gives a request for the path, before the chain runs on. */
	private static String encodingFor(SetCharacterEncodingFilter filter, final String servletPath) throws Exception {
		final Map<String, String> seen = new HashMap<String, String>();
		// Records the encoding passed to setCharacterEncoding and answers getServletPath with the
		// given path. Every other method returns null.
		HttpServletRequest request = proxy(HttpServletRequest.class, (p, method, args) -> {
			if (method.getName().equals("setCharacterEncoding")) {
				seen.put("encoding", (String) args[0]);
			}
			return method.getName().equals("getServletPath") ? servletPath : null;
		});
		// The chain copies the encoding seen so far, so the result is what was set before the
		// chain ran. The assertion below fails if the chain never ran.
		FilterChain chain = (ServletRequest req, ServletResponse res) -> seen.put("chain", seen.get("encoding"));
		filter.doFilter(request, null, chain);
		assertTrue(seen.containsKey("chain"));
		return seen.get("chain");
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	@Test
	public void givesUploadPagesUtf8AndOtherPathsTheSetEncoding() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("encoding", "GBK");
		params.put("exception", "Servlet");
		SetCharacterEncodingFilter filter = new SetCharacterEncodingFilter();
		// Answers each getInitParameter(name) from params.
		filter.init(proxy(FilterConfig.class, (p, method, args) -> params.get(args[0])));
		// The exception parameter is Servlet. /UploadManagerServlet contains it and is expected to
		// get UTF-8, while the JSP path does not contain it and gets the configured GBK.
		assertEquals("UTF-8", encodingFor(filter, "/UploadManagerServlet"));
		assertEquals("GBK", encodingFor(filter, "/upload/jsp/fileManager.jsp"));
	}
}
