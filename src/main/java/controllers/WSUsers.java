/*
 * Serves the HTTP endpoints for users, groups, login tokens and two application-wide switches:
 * authentication and keep-connection. Each action reads the calling user and a per-host
 * HostContext from request attributes. Most actions build their DAOs, log service and message
 * translator from that context through the injected factories, so nothing per-host is kept between
 * requests. Write actions save through a DAO first and then send an audit Log carrying the acting
 * user's login. Group edits and deletes also rewrite each affected user's own group list and save
 * that user.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.LicenceResult;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.ElementRegistered;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.services.user.IUserService;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import models.request.response.TokenResponse;

import org.bson.types.ObjectId;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Web service authentification & Authorisation
 */
public class WSUsers extends Controller {
    /**
     * Factories are held instead of DAOs or services because every DAO, log service and translator
     * is created per request for that request's HostContext.
     */
    private final UserDAOFactory userDAOFactory;
    private final GroupDAOFactory groupDAOFactory;
    private final AppInformationDAOFactory appInformationDAOFactory;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final IUserServiceFactory userServiceFactory;

    /**
     * The parameter order differs from the field order, so match arguments by type, not position,
     * when building this by hand.
     */
    @Inject
    public WSUsers(final UserDAOFactory pUserDAOFactory, final GroupDAOFactory pGroupDAOFactory, final AppInformationDAOFactory pAppInformationDAOFactory, final ILogServiceFactory pLogServiceFactory, IUserServiceFactory userServiceFactory, final IMessagesI18nFactory pMessagesI18nFactory) {
        userDAOFactory = pUserDAOFactory;
        groupDAOFactory = pGroupDAOFactory;
        logServiceFactory = pLogServiceFactory;
        appInformationDAOFactory = pAppInformationDAOFactory;
        messagesI18nFactory = pMessagesI18nFactory;
        this.userServiceFactory = userServiceFactory;
    }


    /**
     * Returns the caller read from the request attributes, with profile options filled by the user
     * service; a null caller gives 404 with a plain-text message.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getUser(Http.Request request) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        if (user == null) {
            return notFound("Can not found user");
        }
        OBUser userFilled = userServiceFactory.create(hostContext).fillUserProfileOptions(user);
        return ok(Json.toJson(userFilled));
    }


    /**
     * Issues a token for the caller and registers it as a licensed client. Responses are 200 with
     * token, filled user and the registered client's session ID; 403 with the filled user and the
     * licence result name; or 500 when no token was produced.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.ANY_WITHOUT_SESSION)
    public Result getTokenAuthentication(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        String token = hostContext.getAuthenticationContext().getTokenAuthentication(user);
        if (token != null) {
            //Count client number
            LicenceResult result = hostContext.getAuthenticationContext().increaseNbClient(token, user, Duration.ofMinutes(hostContext.getHostConfiguration().getClientRegisteredTimeoutInMinutes()));
            // Filled before branching so both the 200 and the 403 bodies carry profile options.
            user = userServiceFactory.create(hostContext).fillUserProfileOptions(user);
            if (result == LicenceResult.OK) {
                ElementRegistered clientR = hostContext.getAuthenticationContext().getUserAlreadyConnected(token);
                if (clientR != null) {
                    return ok(Json.toJson(new TokenResponse(token, user, clientR.getSessionID(), null)));
                }
            }
            // Reached on any licence result other than OK, and also on OK when no registered
            // client is found for the token; in that second case the error field holds the text
            // OK.
            return forbidden(Json.toJson(new TokenResponse(null, user, null, result.name())));
        } else {
            return internalServerError("Can't generated token");
        }
    }

    /**
     * Returns every user of the host as stored, without the profile-option filling done by getUser
     * and getUserByID.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getUsers(Http.Request request) {
        return ok(Json.toJson(userDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
    }

    /**
     * Looks a user up by its string ID; an unknown ID gives 404, otherwise the user is returned
     * with profile options filled.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getUserByID(Http.Request request, String userID) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = userDAOFactory.create(hostContext).getByID(userID);
        if (user == null) {
            return notFound("Can not found user");
        }
        OBUser userFilled = userServiceFactory.create(hostContext).fillUserProfileOptions(user);
        return ok(Json.toJson(userFilled));
    }

    /**
     * The list is fixed, not read from storage: the simple class names CaptureUser then DMSUser.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getUserTypes(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        List<String> types = new ArrayList<>();
        //Add capture user
        types.add(CaptureUser.class.getSimpleName());
        //Add DMS user
        types.add(DMSUser.class.getSimpleName());
        return ok(Json.toJson(types));
    }

    /**
     * Returns every group of the host as stored.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getGroups(Http.Request request) {
        return ok(Json.toJson(groupDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
    }

    /**
     * Creates or updates a group from body field group, then aligns the stored users with the ID
     * list in body field users. Current members that are not listed lose the group, listed members
     * get a refreshed copy, and listed non-members gain it. The response is the group ID as plain
     * text.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editGroup(Http.Request request) {
        JsonNode json = request.body().asJson();
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);

        // A null body, or a body without a decodable group, falls through to the 500 at the end of
        // the method.
        if (json != null && !json.toString().isEmpty()) {
            Group group = Json.fromJson(json.get("group"), Group.class);
            String[] usersParameters = Json.fromJson(json.get("users"), String[].class);
            // Null entries are dropped and each remaining string is parsed as a hex ObjectId. The
            // list is shrunk later as existing members are matched, so only users still to add
            // remain in it.
            List<ObjectId> users = Arrays.stream(usersParameters).filter(Objects::nonNull).map(ObjectId::new).collect(Collectors.toList());

            if (group != null) {
                GroupDAO groupDAO = groupDAOFactory.create(hostContext);

                // Read before save so the add or update log reflects the incoming body; a group
                // without an ID is treated as new.
                boolean addAction = group.getId() == null;
                if (addAction) {
                    //Vérifie si un group à le même nom
                    Group existingGroup = groupDAO.getGroupByName(group.getName());
                    // On add, a name clash returns the existing group's ID with 200, and nothing
                    // is saved, logged or changed in membership.
                    if (existingGroup != null) {
                        return ok(existingGroup.getIdString());
                    }
                }

                groupDAO.save(group);

                ILogService logService = logServiceFactory.create(hostContext);
                if (addAction) {
                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.group.add"), Log.ACTION.ADD, Log.TOPIC.GROUPS, group.getIdString(), user.getLogin()));
                } else {
                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.group.update"), Log.ACTION.UPDATE, Log.TOPIC.GROUPS, group.getIdString(), user.getLogin()));
                }

                //On récupère les user dans le groupe
                UserDAO userDAO = userDAOFactory.create(hostContext);
                // When the DAO returns null, the add loop below is skipped as well, so listed
                // users are not attached in that case.
                Iterable<OBUser> userList = userDAO.getUsersInGroup(group.getId());
                if (userList != null) {
                    for (OBUser userl : userList) {
                        //Vrai si l'ID du user n'est pas dans la liste des users
                        if (users.stream().noneMatch(u -> u.equals(userl.getId()))) {
                            //On retire le groupe du user
                            userl.removeGroupById(group.getId());
                            userDAO.save(userl);
                            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.remove.user.from.group") + " " + group.getName(), Log.ACTION.UPDATE, Log.TOPIC.USERS, userl.getIdString(), user.getLogin()));
                        } else {
                            //On ajoute le user au groupe quoi qu'il arrive
                            userl.removeGroupById(group.getId());
                            userl.addGroup(group);
                            //On l'enleve du checkup de la list des users du groupe
                            users.remove(userl.getId());
                            userDAO.save(userl);
                        }
                    }
                    //On ajoute
                    for (ObjectId userId : users) {
                        // Listed IDs with no stored user are skipped without a log entry.
                        OBUser nUser = userDAO.getByID(userId);
                        if (nUser != null) {
                            nUser.addGroup(group);
                            userDAO.save(nUser);
                            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.add.group.to.user") + " " + group.getName(), Log.ACTION.UPDATE, Log.TOPIC.USERS, nUser.getIdString(), user.getLogin()));
                        }
                    }
                }
                return ok(group.getIdString());
            }
        }
        // The message includes the raw JSON, which prints as null when there was no JSON body.
        return internalServerError("BAD JSON : " + json);
    }

    /**
     * Deletes a group by ID, then removes it from every user that still holds it and logs each
     * removal. The group record is already deleted before users are read, so the name used in the
     * logs comes from a user's embedded copy.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteGroup(Http.Request request, String id) {
        OBUser user = request.attrs().get(OBAttrs.USER);

        if (id == null || id.isEmpty()) {
            return internalServerError("Bad id : " + id);
        } else {
            // Stays null until a user's embedded group with the matching ID supplies the name.
            Group group = null;

            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);

            GroupDAO groupDAO = groupDAOFactory.create(hostContext);
            groupDAO.delete(id);
            logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18n.getMessage("log.message.group.delete"), Log.ACTION.DELETE, Log.TOPIC.GROUPS, id, user.getLogin()));

            //On récupère les user dans le groupe
            UserDAO userDAO = userDAOFactory.create(hostContext);
            // id must be a valid hex ObjectId string; this parse runs after the delete and its log
            // entry.
            ObjectId objectId = new ObjectId(id);

            Iterable<OBUser> userList = userDAO.getUsersInGroup(objectId);
            if (userList == null) {
                return ok("OK Without OBUser");
            } else {
                for (OBUser userl : userList) {
                    if (group == null) {
                        // Searched only until a name is found; users examined before any match are
                        // left unchanged.
                        List<Group> filteredGroup = userl.getGroups().stream().filter(uG -> uG.getId().equals(objectId)).collect(Collectors.toList());
                        //Get name
                        if (!filteredGroup.isEmpty()) {
                            group = filteredGroup.get(0);
                        }
                    }
                    if (group != null) {
                        //On retire le groupe de l'utilisateur
                        List<Group> groupUser = userl.getGroups().stream().filter(e -> !e.getId().equals(objectId)).collect(Collectors.toList());
                        userl.setGroups(groupUser);
                        userDAO.save(userl);
                        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18n.getMessage("log.message.remove.user.from.group") + " " + group.getName(), Log.ACTION.UPDATE, Log.TOPIC.USERS, userl.getIdString(), user.getLogin()));
                    }
                }
            }
            // An empty but non-null user list also ends here, so the response text only tells
            // whether the DAO returned null.
            return ok("OK With OBUser");
        }
    }

    /**
     * Creates or updates a user from body field user and returns the saved user as JSON. The
     * instanceof checks below branch on whether the decoded object is a DMSUser or a CaptureUser.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editUser(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // A missing user field gives 400; a body that is not JSON gives 400 earlier.
            if (json.get("user") == null || json.get("user").toString().equals("")) {
                return badRequest("Missing parameter [user]");
            } else {
                OBUser user = Json.fromJson(json.get("user"), OBUser.class);
                OBUser userAction = request.attrs().get(OBAttrs.USER);

                if (user == null) {
                    // A user field that decodes to null gives 500 with an empty body.
                    return internalServerError("");
                } else {
                    //Check user info has not already been added and if user has not been added from his IDDMS already exists
                    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
                    IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
                    UserDAO userDAO = userDAOFactory.create(hostContext);
                    // A new DMS user that carries a DMS ID is matched on that ID together with its
                    // DMS config ID; if a match exists it is returned and nothing is saved or
                    // logged.
                    if (user instanceof DMSUser && user.getId() == null && ((DMSUser) user).getIdDMSUser() != null) {
                        DMSUser existingDMSUser = userDAO.getUsersFromIDDMS(((DMSUser) user).getIdDMSUser(), ((DMSUser) user).getIdDMSConfig());
                        if (existingDMSUser != null) {
                            //Return the existing user from the DMS IDDMS
                            return ok(Json.toJson(existingDMSUser));
                        }
                    }

                    // Only a capture user with a non-empty password is considered for
                    // changePassword.
                    if (user instanceof CaptureUser && user.getPassword() != null && !user.getPassword().isEmpty()) {
                        OBUser oldUser = user.getId() != null ? userDAO.getByID(user.getId()) : null;
                        // changePassword runs for a new user, for a stored user without a
                        // password, or when the value differs from the stored one. A value equal
                        // to the stored one, as when a client sends back what it read, is saved
                        // unchanged.
                        if (oldUser == null || oldUser.getPassword() == null || !oldUser.getPassword().equals(user.getPassword())) {
                            user.changePassword(user.getPassword());
                        }
                    }

                    // Read before save so the add or update log reflects the incoming body.
                    boolean addAction = user.getId() == null;
                    userDAO.save(user);

                    ILogService logService = logServiceFactory.create(hostContext);
                    if (addAction) {
                        logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.user.add"), Log.ACTION.ADD, Log.TOPIC.USERS, user.getIdString(), userAction.getLogin()));
                    } else {
                        logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.user.update"), Log.ACTION.UPDATE, Log.TOPIC.USERS, user.getIdString(), userAction.getLogin()));
                    }

                    return ok(Json.toJson(user));
                }
            }
        }
    }

    /**
     * Sets the caller's password from a text body that the host's context crypt decrypts into JSON
     * holding newPassword; the change is logged with the caller's own login.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.ANY_WITHOUT_SESSION)
    public Result changePassword(Http.Request request) throws OBException {
        String rawBody = request.body().asText();
        if (rawBody == null || rawBody.isEmpty()) {
            return badRequest("Expecting body data");
        } else {
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            OBUser user = request.attrs().get(OBAttrs.USER);

            // Decryption and parsing come before the DMS check, so a DMS caller with a malformed
            // body gets 400, not 403.
            String decryptedString = hostContext.getAuthenticationContext().getContextCrypt().decrypt(rawBody);
            JsonNode newPasswordStructure = Json.parse(decryptedString);
            // A missing newPassword or a JSON null for it gives 400.
            if (newPasswordStructure == null || !newPasswordStructure.hasNonNull("newPassword")) {
                return badRequest("Invalid parameters");
            }

            // DMS users always get 403; their passwords are never changed here.
            if (user instanceof DMSUser) {
                return Action.forbidden("Passwords of DMS user can not be changed");
            } else {
                IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
                UserDAO userDAO = userDAOFactory.create(hostContext);
                user.changePassword(newPasswordStructure.get("newPassword").asText());
                userDAO.save(user);

                ILogService logService = logServiceFactory.create(hostContext);
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.user.change.password"), Log.ACTION.UPDATE, Log.TOPIC.USERS, user.getIdString(), user.getLogin()));

                return ok();
            }
        }
    }

    /**
     * An empty or null ID gives 500. Otherwise the user is deleted and logged, and the response is
     * OK whether or not such a user existed.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteUser(Http.Request request, String pUserID) {
        if (pUserID == null || pUserID.isEmpty()) {
            return internalServerError("Can't delete clientID: " + pUserID);
        } else {
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
            UserDAO userDAO = userDAOFactory.create(hostContext);
            userDAO.delete(pUserID);
            logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18n.getMessage("log.message.user.delete"), Log.ACTION.DELETE, Log.TOPIC.USERS, pUserID, user.getLogin()));
            return ok("OK");
        }
    }

    /**
     * Reports the stored authentication flag as the plain text ACTIVATE or DEACTIVATE; it uses the
     * annotation's default mode.
     */
    @OBAuthentication
    public Result checkAuthentificationActivated(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        AppInformationDAO appInformationDAO = appInformationDAOFactory.create(hostContext);
        AppInformation appInformation = appInformationDAO.getAppInformation();
        if (appInformation.getCheckAuthentification()) {
            return ok("ACTIVATE");
        } else {
            return ok("DEACTIVATE");
        }
    }

    /**
     * Same contract as checkAuthentificationActivated, applied to the keep-connection flag.
     */
    @OBAuthentication
    public Result checkKeepConnexionActivated(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        AppInformationDAO appInformationDAO = appInformationDAOFactory.create(hostContext);
        AppInformation appInformation = appInformationDAO.getAppInformation();
        if (appInformation.getEnableKeepConnexion()) {
            return ok("ACTIVATE");
        } else {
            return ok("DEACTIVATE");
        }
    }

    /**
     * Expects a body such as {"state":"ACTIVATE"}. Any other string turns authentication off, so
     * "on" or "activate" store false. A state that is not a JSON string, such as true, makes
     * textValue null and gives 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result setAuthentification(Http.Request request) {
        JsonNode json = request.body().asJson();
        String pState = json.get("state").textValue();

        if (pState != null) {
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
            AppInformationDAO appInformationDAO = appInformationDAOFactory.create(hostContext);

            AppInformation appInformation = appInformationDAO.getAppInformation();
            // The comparison is exact and case-sensitive, and the same test below picks the
            // activated or deactivated log message.
            appInformation.setCheckAuthentification(pState.equals("ACTIVATE"));
            appInformationDAO.save(appInformation);

            // Created from the same context attribute as hostContext, so the log goes to the same
            // host.
            ILogService logService = logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            if (pState.equals("ACTIVATE")){
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.authentication.activated"), Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "", user.getLogin()));
            } else {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.authentication.deactivated"), Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "", user.getLogin()));
            }
            return ok("OK");
        } else {
            return internalServerError("Malformed JSON: " + request.body().asJson().toString());
        }
    }

    /**
     * Same body contract and outcomes as setAuthentification, applied to the keep-connection flag
     * with its own log messages.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result setKeepConnexion(Http.Request request) {
        JsonNode json = request.body().asJson();
        String pState = json.get("state").textValue();

        if (pState != null) {
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
            AppInformationDAO appInformationDAO = appInformationDAOFactory.create(hostContext);

            AppInformation appInformation = appInformationDAO.getAppInformation();
            // Exact, case-sensitive match: only ACTIVATE stores true.
            appInformation.setEnableKeepConnexion(pState.equals("ACTIVATE"));
            appInformationDAO.save(appInformation);

            ILogService logService = logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            if (pState.equals("ACTIVATE")){
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.keepConnexion.activated"), Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "", user.getLogin()));
            } else {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.keepConnexion.deactivated"), Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "", user.getLogin()));
            }

            return ok("OK");
        } else {
            return internalServerError("Malformed JSON: " + request.body().asJson().toString());
        }
    }

    /**
     * Returns the page rights for the host's configured application mode, serialized as JSON; no
     * storage is read.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getPageRight(Http.Request request) {
        ApplicationMode applicationMode = request.attrs().get(OBAttrs.OB_CONTEXT).getHostConfiguration().getApplicationMode();
        return ok(Json.toJson(PAGE_RIGHT.getRights(applicationMode)));
    }

    /**
     * Returns the action rights for the host's configured application mode, in the same way as
     * getPageRight.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getActionRight(Http.Request request) {
        ApplicationMode applicationMode = request.attrs().get(OBAttrs.OB_CONTEXT).getHostConfiguration().getApplicationMode();
        return ok(Json.toJson(ACTION_RIGHT.getRights(applicationMode)));
    }
}
