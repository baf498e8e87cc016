package com.drarotro.easycapture.core.accounting.template.export;

/** Script export: JavaScript whose last value is the file; it sees "rows" and "bundle". */
public class AccountingExportTemplateScript extends AccountingExportTemplate {

	private String script;

	public String getScript() { return script; }
	public void setScript(String script) { this.script = script; }
}
