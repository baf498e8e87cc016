package models.request.response;

import com.drarotro.easycapture.core.model.users.OBUser;

/**
 * Carries either a token with user and session, or an error message.
 */
public class TokenResponse {
    public final String token;
    public final OBUser user;
    public final String sessionID;

    public final String error;

    public TokenResponse(String token, OBUser user, String sessionID, String error){
        this.token = token;
        this.user = user;
        this.error = error;
        this.sessionID = sessionID;
    }
}
