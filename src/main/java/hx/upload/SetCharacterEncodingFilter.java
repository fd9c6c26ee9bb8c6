/*
 * Sets the request character encoding before passing each request down the filter chain. The
 * encoding init parameter applies to every request, unless an exception suffix is configured and
 * the servlet path ends with it; those requests get UTF-8 instead.
 */
package hx.upload;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class SetCharacterEncodingFilter extends HttpServlet implements Filter {

    private static final long serialVersionUID = -5952536613526860427L;
    private String encoding = null;
    private String exception = null;


    public SetCharacterEncodingFilter() {
        super();
    }

    /**
     * Initialize this filter
     */
    public void init(FilterConfig filterConfig)
    {

        System.out.println("--------------------filter init---------------");
        this.encoding = filterConfig.getInitParameter("encoding");
        this.exception = filterConfig.getInitParameter("exception");

    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest=(HttpServletRequest)request;
        String url=httpRequest.getServletPath();
        // With no exception suffix, or an empty one, no path is singled out and only the
        // configured encoding, if any, is applied.
        if(null ==exception ||"".equals(exception)){
              if (null != encoding) {
                      request.setCharacterEncoding(encoding);
              }
                   filterChain.doFilter(request, response);
        }else{
                  // Plain suffix match: with exception "upload.jsp", the path "/file/upload.jsp"
                  // takes the UTF-8 branch while "/file/list.jsp" takes the configured encoding.
                  if (!url.endsWith(exception)) {
                          if (null != encoding) {
                              request.setCharacterEncoding(encoding);
                          }
                          filterChain.doFilter(request, response);
                   } else {
                          // Set before the chain runs, since the encoding only affects parameters
                          // that are read after it is set.
                          request.setCharacterEncoding("UTF-8");
                          filterChain.doFilter(request, response);
                          System.out.println("上传组建页面使用UTF-8过滤");
                   }
        }
    }

    public void destroy() {
        this.encoding = null;

    }
}
