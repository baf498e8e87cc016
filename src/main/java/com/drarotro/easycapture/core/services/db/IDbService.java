package com.drarotro.easycapture.core.services.db;

import com.drarotro.easycapture.core.model.exceptions.OBException;

import java.io.File;

/** Maintenance of a host's database: archive, download, clean. */
public interface IDbService {

	void saveDB(String token) throws OBException;

	/** The finished archive of this token, or null. */
	File getDB(String token);

	/** A final state removes the archive. */
	void setDownloadDBState(DownloadDBState state, String errorMessage, String token);

	void cleanDB(CleanDBParameters parameters) throws OBException;
}
