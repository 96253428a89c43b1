// Stand-in for the container framework's annotation USInfo.
package pridalia.ubsi.annotation;

public @interface USInfo {
}
