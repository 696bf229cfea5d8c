/**
 * A container that turns the resource URLs of its items (such as icon paths) into loadable paths.
 */
public interface ResourceResolver {

    String resolve(String url, Animatable container);
}
