<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jspf/common.jspf" %>
<% boolean view = false; %>
<%@ include file="/WEB-INF/jspf/fileList.jspf" %>
