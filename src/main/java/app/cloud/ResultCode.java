/*
 * Only ResultOk lets the chained requests here go on to their next step.
 */
package app.cloud;

/**
 * Outcome of a cloud request; CloudConnector.toResult maps an HTTP status to it (0: no answer).
 */
public enum ResultCode {
    ResultOk,
    ResultFailed,
    ResultNoConnection,
    ResultUnauthorized,
    ResultForbidden,
    ResultNotFound
}
