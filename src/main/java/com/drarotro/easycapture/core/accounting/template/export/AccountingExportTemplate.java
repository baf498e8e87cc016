/*
 * Abstract base of export templates. Jackson writes a "type" property with the subtype name and
 * maps it back to one of the three registered subtypes when reading.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import com.drarotro.easycapture.core.accounting.template.AccountingTemplate;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** How bundles of account entries are exported. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(AccountingExportTemplateTxtCSV.class), @JsonSubTypes.Type(AccountingExportTemplateScript.class),
		@JsonSubTypes.Type(AccountingExportTemplateSageOMC.class) })
public abstract class AccountingExportTemplate extends AccountingTemplate {

	// Defaults to UTF-8 and txt. The encoding is kept as a name string and is not checked against
	// the charsets the platform supports.
	private String encoding = "UTF-8";
	private String fileExtension = "txt";

	public String getEncoding() { return encoding; }
	public void setEncoding(String encoding) { this.encoding = encoding; }
	public String getFileExtension() { return fileExtension; }
	public void setFileExtension(String fileExtension) { this.fileExtension = fileExtension; }
}
