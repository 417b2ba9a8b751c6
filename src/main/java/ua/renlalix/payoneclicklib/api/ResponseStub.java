package ua.renlalix.payoneclicklib.api;

import ua.renlalix.framework.api.Response;

/**
 * The answer of a request that decodes nothing but its status.
 */
public class ResponseStub implements Response {
}
