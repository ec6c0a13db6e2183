/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * Route: the handler of one path; it returns the JSON object text of the reply.
 */
package cashier;

@FunctionalInterface
public interface Route {
    String handle(Request r) throws Exception;
}
