// Stand-in for the container framework's annotation USConfigGet.
package pridalia.ubsi.annotation;

public @interface USConfigGet {
}
