package models.request;

import org.bson.types.ObjectId;

import play.mvc.PathBindable;

/**
 * Lets a Mongo ObjectId appear directly as a route path parameter, parsed from and written back as
 * hex.
 */
public class OBObjectID implements PathBindable<OBObjectID> {

    private ObjectId objectId;

    public OBObjectID(ObjectId objectId) {
        this.objectId = objectId;
    }

    /**
     * No-arg constructor leaves objectId null; getId and unbind would then throw.
     */
    public OBObjectID() {
    }

    public String getId() {
        return objectId.toHexString();
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    @Override
    public OBObjectID bind(String key, String txt) {
        // An invalid hex string makes the ObjectId constructor throw instead of returning a value.
        return new OBObjectID(new ObjectId(txt));
    }

    @Override
    public String unbind(String key) {
        return objectId.toHexString();
    }

    @Override
    public String javascriptUnbind() {
        return null;
    }

}
