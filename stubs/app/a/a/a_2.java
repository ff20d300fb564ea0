package a.a;

/**
 * Stand-in for the acknowledge of the obfuscated socket.io client (not served): passed with each
 * message to {@link b}; the app never calls it.
 */
public class a_2 {
}
