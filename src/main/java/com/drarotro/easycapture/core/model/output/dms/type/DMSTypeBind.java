package com.drarotro.easycapture.core.model.output.dms.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

// Maps a DMS type onto capture: per DMS metadata id, the name of the capture variable whose value fills it.
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTypeBind {

	private String idDMSType;
	private String nameType;
	private Map<String, String> binds = new LinkedHashMap<>();

	public DMSTypeBind() {
	}

	public DMSTypeBind(DMSType type) {
		this.idDMSType = type.getId();
		this.nameType = type.getNameType();
	}

	public void bind(String idMetadata, String variable) {
		binds.put(idMetadata, variable);
	}

	public String getIdDMSType() { return idDMSType; }
	public void setIdDMSType(String idDMSType) { this.idDMSType = idDMSType; }
	public String getNameType() { return nameType; }
	public void setNameType(String nameType) { this.nameType = nameType; }
	public Map<String, String> getBinds() { return binds; }
	public void setBinds(Map<String, String> binds) { this.binds = binds; }
}
