/*
 * Returns a fixed list that pairs each index type with a regular expression for its values, the
 * same for every host. Matched against a whole value, AMOUNT accepts "1 234,56" and "1234.56" but
 * not "12,5", and DATE accepts "31/12/24" or "31.12.2024".
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.template.TypeIndexModel;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

public class TypeIndexModelService implements ITypeIndexModelService {

	@Inject
	public TypeIndexModelService(@Assisted HostContext hostContext) {
	}

	@Override
	public List<TypeIndexModel> getTypeIndexModels() {
		return List.of(new TypeIndexModel(DocIndexType.STRING, ".+"),
				new TypeIndexModel(DocIndexType.NUMBER, "\\d+"),
				new TypeIndexModel(DocIndexType.AMOUNT, "\\d{1,3}(?:[ .]?\\d{3})*(?:[.,]\\d{2})?"),
				new TypeIndexModel(DocIndexType.DATE, "\\d{2}[/.-]\\d{2}[/.-]\\d{2,4}"),
				new TypeIndexModel(DocIndexType.BOOLEAN, "(?i)true|false|oui|non|yes|no"),
				new TypeIndexModel(DocIndexType.TABLE, ".+"));
	}
}
