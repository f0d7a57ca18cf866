/*
 * Carries the outcome of one import from executeImport back to the executor. isError alone decides
 * whether the error workbook at errorFile is uploaded, while status, errorInfo and errorUrl are
 * what gets written to the log row and pushed. The flag and the status are separate fields, so a
 * failing import must set both. The defaults describe a success with no error file.
 */
package com.valvalio.biz.task;

/**
 * 通用导入任务返回结果<br>
 * 
 */
public class CustomTaskInfo {
	
	/* 错误信息 */
	private String errorInfo = "";
	/* 错误文件URL */
	private String errorUrl = null;
	/* 状态码【ok、error】 */
	private String status = "ok";
	/* 错误标识  */ 
	private boolean isError = false;
	
	/* 失败文件地址 */
	private String errorFile = null;
 
	/* 成功后记录的信息 */
	private String successInfo = "导入成功"; 
	
	public String getErrorFile() { 
		return this.errorFile;
	}
	/* 失败文件地址 */
	public void setErrorFile(String errorFile) { 
		this.errorFile = errorFile;
	} 
	 
	public boolean isError() {
		return isError;
	}
	public void setError(boolean isError) {
		this.isError = isError;
	}
	public String getErrorInfo() {
		return errorInfo;
	}
	public String getErrorUrl() {
		return errorUrl;
	}
	public String getStatus() {
		return status;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	public void setErrorUrl(String errorUrl) {
		this.errorUrl = errorUrl;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSuccessInfo() {
		return successInfo;
	}
	public void setSuccessInfo(String successInfo) {
		this.successInfo = successInfo;
	}
}
