/*
 * Contract for managing index templates: creating, editing, deleting and listing the generic ones,
 * and resetting or customising the versions that a buyer or third party derives from a parent
 * template. It also covers applying batches of index update messages per session and listing
 * export variables. It binds document management metadata to template extractors and resets the
 * progression and pending-message state kept per session.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageBundle;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

/** Generic templates and the changes of the owners' versions. */
public interface ITemplateLoader {

	void createIndexTemplate(Template template);

	void editIndexTemplate(Template template);

	void deleteIndexTemplate(String templateID);

	Template loadDefaultIndexesGenericTemplateByType(String documentTypeID);

	List<Template> getGenericTemplates();

	void resetBuyerTemplate(String buyerID, String parentID) throws DaoDatabaseException, OBIndexException;

	void resetThirdPartTemplate(String thirdPartID, String parentID) throws DaoDatabaseException, OBIndexException;

	/**
	 * Messages sent with isLast false are only collected for the session. The call with isLast
	 * true applies the whole batch to the template chosen by updateType, templateID and ownerID.
	 */
	void updateMessages(IndexUpdateMessageBundle bundle, OBUser user, String sessionID, boolean isLast, String updateType, String templateID,
			String ownerID) throws OBException;

	void SetIndexZoneParamsForIndex(OBUser user, String parentID, ZoneIndexCustomization[] zones, String buyerID, String thirdPartID) throws OBException;

	boolean resetIndexZones(String parentID, String buyerID, String thirdPartID, String indexID);

	List<ExportVariableModel> getCommonVariablesToExport();

	List<ExportVariableModel> getAccountingEnvironmentVariables();

	DMSTypeBind addExtractorsFromDMSType(DMSType dmsType, DocumentType documentType);

	boolean forceProgressionToResetFromSession(String sessionID);

	void forceResetIndexUpdateLedger();
}
