/*
 * Folder node of a DMS tree. getKind gives "folder", where DMSDocument gives "document".
 */
package com.drarotro.easycapture.core.model.output.dms;

public class DMSFolder extends DMSItem {

	public DMSFolder() {
	}

	public DMSFolder(String idDMS, String dmsConfigID) {
		super(idDMS, dmsConfigID);
	}

	@Override
	public String getKind() { return "folder"; }
}
