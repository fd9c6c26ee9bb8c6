<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jspf/common.jspf" %>
<%
	//提供本页面的Servlet，上传请求发给它
	Object servletPath = request.getAttribute("javax.servlet.forward.servlet_path");
	String servlet = ctx + (servletPath == null ? "/UploadServlet" : servletPath);
	String[] names = { "ENTITY_NAME", "BIG_TYPE", "SMALL_TYPE_CODE", "PACKAGE_ID", "CREATE_USER", "ATT_FORMAT", "ATT_SIZE", "ATT_MORE" };
	String query = query(request, "ENTITY_NAME", "BIG_TYPE", "SMALL_TYPE_CODE", "PACKAGE_ID", "CREATE_USER", "PATH_ARGS",
			"IS_NAILS", "IS_EN");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= en ? "Upload" : "附件上传" %></title>
</head>
<body>
<table border="1" cellspacing="0" cellpadding="3">
<% for (String name : names) { %>
	<tr><th><%= name %></th><td id="<%= name %>"><%= html(value(request, name)) %></td></tr>
<% } %>
</table>
<p>
	<input type="file" id="files"<%= "1".equals(value(request, "ATT_MORE")) ? " multiple" : "" %>>
	<button type="button" onclick="uploadAll()"><%= en ? "Upload" : "上传" %></button>
</p>
<pre id="result"></pre>
<script>
var BLOCK_SIZE = 131072;
var SERVLET = "<%= servlet %>";
var QUERY = "<%= query %>";
var ATT_FORMAT = "<%= html(value(request, "ATT_FORMAT")) %>";
var ATT_SIZE = "<%= html(value(request, "ATT_SIZE")) %>";

function show(text) {
	document.getElementById("result").textContent += text + "\n";
}

//文件标识：由文件名、大小和修改时间得到的字母和数字
function fileId(file) {
	var hash = 0, key = file.name + "|" + file.size + "|" + file.lastModified;
	for (var i = 0; i < key.length; i++) {
		hash = (hash * 31 + key.charCodeAt(i)) | 0;
	}
	return "F" + (hash >>> 0).toString(36) + file.size.toString(36) + file.lastModified.toString(36);
}

//格式和大小检查，返回错误信息
function check(file) {
	var ext = file.name.lastIndexOf(".") < 0 ? "" : file.name.substring(file.name.lastIndexOf(".") + 1).toLowerCase();
	if (ATT_FORMAT != "" && ATT_FORMAT.toLowerCase().split(",").indexOf(ext) < 0) {
		return "<%= en ? "File type not allowed: " : "不允许的文件格式：" %>" + file.name;
	}
	if (ATT_SIZE != "" && file.size > parseFloat(ATT_SIZE) * 1024 * 1024) {
		return "<%= en ? "File larger than " : "文件超过" %>" + ATT_SIZE + " MB: " + file.name;
	}
	return null;
}

function post(method, body) {
	return fetch(SERVLET + "?method=" + method + "&" + QUERY, { method: "POST", body: body }).then(function (r) {
		return r.text().then(function (text) {
			if (!r.ok) {
				throw new Error(method + ": HTTP " + r.status + " " + text);
			}
			return text;
		});
	});
}

async function upload(file) {
	var fields = { NTKOLF_FileMd5ID: fileId(file), NTKOLF_FileOriginalName: file.name, NTKOLF_FileSize: file.size };
	var status = await post("filestatus", new URLSearchParams(fields));
	if (status.indexOf("NTKOLF_FileFinished=true") >= 0) {
		show(file.name + ": <%= en ? "already uploaded" : "已上传" %>");
		return;
	}
	var match = /NTKOLF_ExistFileParts=([0-9,]*)/.exec(status);
	var saved = match ? match[1].split(",") : [];
	for (var seq = 0; seq * BLOCK_SIZE < file.size; seq++) {
		if (saved.indexOf(String(seq)) >= 0) {
			continue;
		}
		var block = file.slice(seq * BLOCK_SIZE, (seq + 1) * BLOCK_SIZE);
		var form = new FormData();
		form.append("NTKOLF_FileMd5ID", fields.NTKOLF_FileMd5ID);
		form.append("NTKOLF_FileOriginalName", file.name);
		form.append("NTKOLF_FileBlockSeqNo", seq);
		form.append("NTKOLF_FileBlockSize", block.size);
		form.append("NTKO_LF_BLOCK", block, file.name);
		await post("savefileblocks", form);
		show(file.name + ": " + Math.min(100, Math.round((seq + 1) * BLOCK_SIZE * 100 / file.size)) + "%");
	}
	var answer = await post("finishedupload", new URLSearchParams(fields));
	show(file.name + ": <%= en ? "done" : "上传完成" %> " + answer);
}

async function uploadAll() {
	var files = document.getElementById("files").files;
	for (var i = 0; i < files.length; i++) {
		var error = check(files[i]);
		if (error) {
			show(error);
			continue;
		}
		try {
			await upload(files[i]);
		} catch (e) {
			show(files[i].name + ": <%= en ? "failed" : "上传失败" %> " + e.message);
		}
	}
}
</script>
</body>
</html>
