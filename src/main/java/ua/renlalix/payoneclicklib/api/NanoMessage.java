/*
 * Base for requests to the one-click server, binding Message to this library's Session. getUrl
 * reads the system property on every call, so a value set before a request's address is read takes
 * effect.
 */
package ua.renlalix.payoneclicklib.api;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.model.Session;

public abstract class NanoMessage<R extends Response> extends Message<Session, R> {

    /**
     * The one-click server's base address; each request appends its path.
     */
    public static final String URL_PROPERTY = "payoneclick.url";

    public NanoMessage(Api api, Session session) {
        super(api, session);
    }

    @Override
    protected String getUrl() {
        return System.getProperty(URL_PROPERTY, "http://localhost:8080/");
    }
}
