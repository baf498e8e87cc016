package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.bean.DocIndexType;

/** An index model: output type and the regex reading such values. */
public record TypeIndexModel(DocIndexType type, String regex) {
}
