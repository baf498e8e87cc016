/*
 * Supplies the index types together with the patterns for their values.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.template.TypeIndexModel;

import java.util.List;

public interface ITypeIndexModelService {

	List<TypeIndexModel> getTypeIndexModels();
}
