/*
 * Declares two ways to run a script: evaluateSourceCode evaluates a scripted object's source with
 * parameters, a heavy-task priority and extra bindings, and evaluateScriptIndex runs a named
 * script for one index of a template against a document's indexes. Both answer later with a
 * ScriptResult.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.scripts.INTERPRETATION_MODE;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface IScriptService {

	CompletionStage<ScriptResult> evaluateSourceCode(IOBScriptedObj scriptedObj, ScriptParameters parameters, HeavyTaskPriority priority,
			Map<String, Object> extraBindings);

	CompletionStage<ScriptResult> evaluateScriptIndex(int idUnit, String buyerID, String thirdPartID, String parentTemplateID, String indexID,
			String scriptName, List<AIndexInfo> indexes, String documentBeanID, INTERPRETATION_MODE mode, OBUser user);
}
