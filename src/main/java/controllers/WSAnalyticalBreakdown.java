/*
 * HTTP endpoints that read, delete or add the analytical breakdown of one buyer, each requiring a
 * bearer token. Every handler takes the authenticated user and the host context from request
 * attributes and gets the breakdown service for that context from a factory. Access is checked
 * with user.canAccessBuyer, and a denial is answered with HTTP 500 "Buyer not found", not a 4xx
 * status.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSAnalyticalBreakdown extends Controller {

    private final IBuyerServiceFactory buyerServiceFactory;

    private final IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory;

    @Inject
    public WSAnalyticalBreakdown(IBuyerServiceFactory pBuyerServiceFactory, IAnalyticalBreakDownServiceFactory pAnalyticalBreakDownServiceFactory) {
        this.buyerServiceFactory = pBuyerServiceFactory;
        this.analyticalBreakDownServiceFactory = pAnalyticalBreakDownServiceFactory;
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAnalyticalBreakdown(Http.Request request, OBObjectID buyerID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        // A user without access gets the same 500 as a missing buyer in the add endpoint, so the
        // two cases look alike to the caller.
        if (!user.canAccessBuyer(buyerID.getId())) {
            return internalServerError("Buyer not found");
        }

        AAnalyticalBreakdown analyticalBreakdown = analyticalBreakDownServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAnalyticalBreakDownByBuyer(buyerID.getId());

        // When no breakdown exists the reply is 200 with an empty body, not 404; clients must
        // treat an empty body as none.
        if (analyticalBreakdown != null) {
            return ok(Json.toJson(analyticalBreakdown));
        }
        return ok("");
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result removeBuyerAnalyticalBreakdown(Http.Request request, OBObjectID buyerID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        if (!user.canAccessBuyer(buyerID.getId())) {
            return internalServerError("Buyer not found");
        }

        // User has access to this Buyer. delete AnalyticalBreakdowns
        return ok(Long.toString(analyticalBreakDownServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).deleteAnalyticalBreakDownForBuyer(buyerID.getId())));
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result addAnalyticalBreakdownPartToBuyer(Http.Request request, OBObjectID buyerID) {

        // asJson yields null when the body is not JSON, which is answered with 400.
        JsonNode json = request.body().asJson();

        // Fields left out of the request stay null, or false for mandatory, and are passed on to
        // the service that way.
        AVentilateGrid ventilatedGrid = null;
        Section[] section = null;
        String planName = null;
        String planCode = null;
        String ventilationClass = null;
        boolean mandatory = false;
        GroupSectionDetails groupSectionDetails = null;
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {

            // Any present key passes this test, even an explicit JSON null whose text is "null",
            // so such a value still goes to Json.fromJson.
            if (json.get("ventilateGrid") != null && !json.get("ventilateGrid").toString().isEmpty()) {
                ventilatedGrid = Json.fromJson(json.get("ventilateGrid"), AVentilateGrid.class);
            }
            if (json.get("groupSectionDetails") != null && !json.get("groupSectionDetails").toString().isEmpty()) {
                groupSectionDetails = Json.fromJson(json.get("groupSectionDetails"), GroupSectionDetails.class);
            }
            if (json.get("section") != null && !json.get("section").toString().isEmpty()) {
                section = Json.fromJson(json.get("section"), Section[].class);
            }
            // Text fields need both a non-null node and non-empty text, so a missing key, a null
            // and "" all leave the value null.
            if (json.hasNonNull("planName") && !json.get("planName").asText().isEmpty()) {
                planName = json.get("planName").asText();
            }
            if (json.hasNonNull("planCode") && !json.get("planCode").asText().isEmpty()) {
                planCode = json.get("planCode").asText();
            }
            if (json.hasNonNull("ventilationClass") && !json.get("ventilationClass").asText().isEmpty()) {
                ventilationClass = json.get("ventilationClass").asText();
            }
            // asBoolean gives true only for values it reads as true; text such as "yes" gives
            // false.
            if(json.get("mandatory") != null){
                mandatory = json.get("mandatory").asBoolean();
            }

            // The whole body is parsed above, before the buyer is looked up or access is checked.
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            IBuyerService buyerService = buyerServiceFactory.create(hostContext);
            Buyer buyer = buyerService.getBuyerByID(buyerID.getId());
            // A denied user and a missing buyer both end here with 500, before anything is
            // written.
            if (!user.canAccessBuyer(buyerID.getId()) || buyer == null) {
                return internalServerError("Buyer not found");
            }
            //User has access to this Buyer. Add Ventilation
            analyticalBreakDownServiceFactory.create(hostContext).addAnalyticalBreakdownPartToBuyer(buyerID.getId(), ventilationClass, planName, planCode, mandatory, groupSectionDetails, section, ventilatedGrid);

            // The service call returns nothing that is checked; the reply is always "OK" once it
            // returns.
            return ok("OK");
        }
    }
}
