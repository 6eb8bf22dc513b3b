package jason.framework;

/**
 *
 * Constants of the Jason framework, implemented by the compiler's Main.
 *
 */
public interface Constants {
}
