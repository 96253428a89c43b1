// Stand-in for the container framework's annotation USConfigSet.
package pridalia.ubsi.annotation;

public @interface USConfigSet {
}
