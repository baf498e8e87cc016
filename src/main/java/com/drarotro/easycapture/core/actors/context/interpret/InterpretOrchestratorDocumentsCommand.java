/*
 * Gets the DAO factory on the actor thread, then, on the common fork-join pool, finds the buyer's
 * unlocked documents whose state allows reinterpretation, narrowed by third party, type and
 * template. Each one is locked as the system capture server, moved to REINTERPRETATION and saved.
 * It is then sent back to the actor as a single-document command with NORMAL priority and no reply
 * target.
 */
package com.drarotro.easycapture.core.actors.context.interpret;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.conversions.Bson;

/** Reinterprets the unlocked documents of a buyer and third party (or without third party) of one type (and template). */
public record InterpretOrchestratorDocumentsCommand(HostContext hostContext, String buyerID, String thirdPartID,
		String parentTemplateID, boolean emptyThirdPart, String typeID, boolean unlockAfter) implements ExecutableCommand {
	private static final OBLogger logger = new OBLogger(InterpretOrchestratorDocumentsCommand.class);

	@Override
	public void execute(CaptureRuntime runtime) {
		DocumentBeanDaoFactory daoFactory = runtime.get(DocumentBeanDaoFactory.class);
		CompletableFuture.runAsync(() -> {
			DocumentBeanDao dao = daoFactory.create(hostContext);
			// ne("locked", true) also matches documents that have no locked field.
			List<Bson> filters = new ArrayList<>(List.of(Filters.eq("buyer.id", buyerID), Filters.ne("locked", true),
					Filters.in("state", Arrays.stream(DocumentState.values()).filter(DocumentState::canBeReinterpreted)
							.map(Enum::name).toList())));
			// emptyThirdPart and a null thirdPartID both select documents whose thirdPart is null
			// or absent, since an equality with null matches both in MongoDB.
			if (emptyThirdPart || thirdPartID == null)
				filters.add(Filters.eq("thirdPart", null));
			else
				filters.add(Filters.eq("thirdPart.id", thirdPartID));
			if (typeID != null)
				filters.add(Filters.eq("documentType", typeID));
			if (parentTemplateID != null)
				filters.add(Filters.eq("templateID", parentTemplateID));
			int count = 0;
			for (DocumentBean bean : dao.find(Filters.and(filters))) {
				bean.lock(true, "SYSTEM_CAPTURE_SERVER", null, "SYSTEM_CAPTURE_SERVER");
				bean.changeState(DocumentState.REINTERPRETATION);
				dao.saveWithoutRpage(bean);
				// keepThirdPartAndTemplate is false and this command's unlockAfter is passed
				// along; with replyTo null, the single command sends no answer.
				runtime.self().tell(new InterpretOrchestratorSingleDocumentCommand(hostContext, HeavyTaskPriority.NORMAL,
						null, bean, false, unlockAfter));
				count++;
			}
			logger.info(hostContext, "Reinterpretation of " + count + " documents of buyer " + buyerID);
		});
	}
}
