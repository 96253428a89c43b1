// Stand-in for the container framework's annotation USDepend.
package pridalia.ubsi.annotation;

public @interface USDepend {
	String name();
}
