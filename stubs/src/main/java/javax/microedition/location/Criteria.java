/* Stand-in for the JSR-179 location API (no registry serves it): only what the game calls. */
package javax.microedition.location;

public class Criteria {
}
